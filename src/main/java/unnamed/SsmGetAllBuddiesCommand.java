/*
 * Fetches the full buddy list as a streamed JSON response and writes each contact into the local
 * stores. waitUntilReady seeds both timestamps from the account's device id, runs the request with
 * retries, then starts a sync task and a phone book sync thread. getRequestUrl sends that stored
 * value as the timestamp, and onResponse replaces it with the timestamp the server returns, so the
 * next run sends the value from this response.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public final class SsmGetAllBuddiesCommand extends HttpJsonRequest
{
  private String oldTimestamp;
  private String newTimestamp;
  private String[] keysWithUid=new String[4];
  private String[] keysWithImei=new String[4];

  /**
   * Even slots of the two key arrays hold parameter names set here; the odd slots get their values
   * in getRequestUrl.
   */
  public SsmGetAllBuddiesCommand(SsmImClient appState, boolean longPolling)
  {
    super(appState);

    this.keysWithUid[0] = "uid";
    this.keysWithUid[2] = "param";
    keysWithImei[0] = "imei";
    keysWithImei[2] = "timestamp";
    this.encryptPayload = true;
  }

  public final String getUrlPath()
  {
    return "SsmGetAllBuddiesStreamedCommand";
  }

  public final void waitUntilReady()
    throws InterruptedException
  {
    oldTimestamp = newTimestamp = this.owner.account.getDeviceId();
    try
    {
      executeWithRetries(false);
      new SyncTask(this.owner, getUrlPath()).start();
      new PhoneBookSyncThread(this.owner).start();
    }
    catch (Exception e)
    {
      Log.writeError("Caught Exception in SsmGetAllBuddiesCommand.", e);
    }
  }

  /**
   * The imei and timestamp pairs are encoded by buildFormBody, and the result becomes the value of
   * the param key, nested inside the uid request.
   */
  public final String getRequestUrl()
    throws AppException
  {
    UserProfile account = this.owner.account;
    this.keysWithUid[1] = account.getUid();
    this.keysWithImei[1] = account.getImei();
    this.keysWithImei[3] = this.oldTimestamp;
    this.keysWithUid[3] = buildFormBody(this.keysWithImei);

    return buildUrl("/v2/buddies", this.keysWithUid, true);
  }

  public final boolean isDeflateEnabled()
  {
    return true;
  }

  public final void onResponse(HttpConnection httpConnection)
    throws AppException
  {
    IndexedRecordTable contactRepository = this.owner.settings;
    ContactStore notificationHandler = this.owner.notificationHandler;
    LoggingListener uiHandler = this.owner.uiHandler;

    InputStream stream = null;
    boolean updating = false;
    try
    {
      Log.write(new StringBuffer().append(httpConnection.getResponseCode()).append(": ").append(httpConnection.getResponseMessage()).append(" - Start ------------------------------------------").toString());

      // A 204 status means there is nothing to apply: the listener gets onConnected and onClose,
      // and no store is touched.
      if (httpConnection.getResponseCode() == 204)
      {
        uiHandler.onConnected();
        uiHandler.onClose();

        Log.write(" - END - NO CONTENT  ------------------------------------------");
      }
      else if (httpConnection.getResponseCode() == 200)
      {
        stream = openResponseStream(httpConnection);

        InputReader reader = new InputReader(stream);
        Log.write("Got clear stream.\r\n Start---------------------------------");

        JsonObjectReader jsonReader = new JsonObjectReader(reader);
        // Both stores are opened for a batch update; if an exception interrupts the loop they are
        // closed in the finally block.
        contactRepository.beginUpdate();
        notificationHandler.beginUpdate();
        updating = true;

        String contactJson = null;
        int contactCount = 0;
        long totalSaveTime = 0L;
        long lastSaveTime;
        ContactUpdater updater = new ContactUpdater();
        updater.allowCreate = true;

        // Each readNext returns the text of one contact object, which is applied at once with
        // creation of new contacts allowed; the loop ends at null.
        while ((contactJson = jsonReader.readNext()) != null)
        {
          Log.write(new StringBuffer().append("Got Contact: ").append(contactJson.length()).append(" chars").toString());
          JsonObject contactObj = new JsonObject(contactJson);

          lastSaveTime = System.currentTimeMillis();

          updater.updateContact(this.owner, contactObj);

          long elapsedTime = System.currentTimeMillis() - lastSaveTime;
          totalSaveTime += elapsedTime;
          contactCount++;

          // The average is the total time over the contacts so far, so saves of 10 and 20 ms log
          // avg 15; integer division drops fractions.
          Log.write(new StringBuffer().append("Contact save: ").append(elapsedTime).append(" avg: ").append(totalSaveTime / contactCount).toString());

          // Every 11th contact (11, 22, ...) the thread yields so other threads can run during a
          // long import.
          if (0 == contactCount % 11L)
          {
            Thread.yield();
          }
        }

        // What remains after the contact objects is read as one object; only a non-empty timestamp
        // replaces the stored device id and is flushed.
        JsonObject timestampObj = jsonReader.build();
        if (timestampObj != null)
        {
          this.newTimestamp = timestampObj.optString("timestamp");
          if (StringUtil.isNotEmpty(this.newTimestamp))
          {
            Log.write(new StringBuffer().append("TIMESTAMP: oldKey: ").append(this.oldTimestamp).append(" newKey: ").append(this.newTimestamp).toString());
            this.owner.account.setDeviceId(this.newTimestamp);
            this.owner.account.flushSettings();
          }
        }
        // Cleared before endUpdate so the finally block does not end the updates a second time.
        updating = false;
        contactRepository.endUpdate();
        notificationHandler.endUpdate();
        uiHandler.onConnected();
        uiHandler.onClose();
        this.owner.account.flushSettings();

        Log.write("End ------------------------------------------");
      }
      else
      {

        // Any other status is reported with code 2 and the server's message; IOException and
        // JsonException are reported below with codes 1 and 22.
        uiHandler.reportCode(2, httpConnection.getResponseMessage());
        Log.write(" - END - ERROR  ------------------------------------------");
      }
    }
    catch (IOException e)
    {
      Log.writeError(new StringBuffer().append("IOException: - ").append(e.toString()).toString(), e);

      uiHandler.reportCode(1, e.toString());
    }
    catch (JsonException e) {
      Log.writeError(new StringBuffer().append("JSON Error: ").append(e.toString()).toString(), e);

      uiHandler.reportCode(22, e.toString());
    }
    finally
    {
      if (updating)
      {
        contactRepository.endUpdate();
        notificationHandler.endUpdate();
      }
      if (stream != null)
        try {
          stream.close();
        }
        catch (IOException ignored)
        {
        }
    }
  }
}
