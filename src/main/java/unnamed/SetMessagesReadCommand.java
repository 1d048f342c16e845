/*
 * Builds an encrypted HTTP request that marks a list of messages as read. The URL carries the user
 * id and an encrypted imei parameter, the body lists the ids under "msgtid", and the response is
 * ignored. waitUntilReady sends the request with retries and only logs an AppException.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class SetMessagesReadCommand
        extends HttpJsonRequest
{
    /**
     * Name and value pairs: slots 0 and 2 hold fixed names, and slots 1 and 3 are refilled from
     * the current account on each getRequestUrl call.
     */
    private String[] urlPathParams = new String[4];
  private Vector messageIds;

  public SetMessagesReadCommand(SsmImClient client, Vector messageIds) {
    super(client);
    this.urlPathParams[0] = "uid";
    this.urlPathParams[2] = "param";
    this.messageIds = messageIds;
    this.encryptPayload = true;
  }

  public final String getUrlPath() {
    return "SsmSetMessagesReadCommand";
  }

  public final String getRequestUrl() throws AppException {
    UserProfile account = this.owner.account;
    this.urlPathParams[1] = account.getUid();
    this.urlPathParams[3] = this.encryptParamString("imei=" + account.getImei());
    return this.buildUrl("/inbox", this.urlPathParams, true);
  }

  public final void onResponse(HttpConnection conn) throws AppException {
  }

  public final String getRequestBody() {
    String result = null;
    StringBufferWriter buffer = new StringBufferWriter();

    try {
      // Any exception while writing makes the body null.
      XmlWriter writer;
      (writer = new XmlWriter(buffer)).beginObject();
      writer.key("msgtid");
      writer.startArray();
      int size = this.messageIds.size();

      for(int i = 0; i < size; ++i) {
        writer.value(this.messageIds.elementAt(i));
      }

      writer.endArray();
      writer.endObject();
      result = buffer.toString();
    } catch (Exception e) {
    }

    return result;
  }

  public final void waitUntilReady()
          throws InterruptedException
  {
    try {
      this.executeWithRetries(true);
    } catch (AppException e) {
      Log.writeException(e);
    }
  }
}
