/*
 * Base for commands that upload address-book data. A subclass implements execute, and
 * waitUntilReady runs it and hands any AppException's error code and message to the UI handler
 * instead of throwing. The body is sent from the compressor's buffer under deflate encoding
 * headers, while requestLog holds the text that getRequestBody returns. sendEvent then queues a
 * get-all-buddies command that carries the sent flag.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

public abstract class AddressBookUploadCommand extends HttpJsonRequest {
   private ExposedByteArrayStream compressor = null;
   private Writer requestLog = null;
   public boolean sent = false;

   static {
      int[] values = new int[4];
      values[0] = 3;
      values[1] = 1;
      values[3] = 4;
   }

   public final void waitUntilReady() {
      try {
         this.execute();
      } catch (AppException e) {
         this.owner.uiHandler.reportCode(e.errorCode, e.getMessage());
      }

   }

   public abstract void execute() throws AppException;

   /**
    * Prefers the chaton.timestamp system property and falls back to contact.timestamp when that is
    * empty. When both are empty it returns "0", so callers get that value rather than an empty
    * one.
    */
   public static final String readTimestamp() {
      String timestamp = System.getProperty("chaton.timestamp");
      Log.write("Device chaton.timestamp:" + timestamp);
      if(StringUtil.isEmpty(timestamp)) {
         timestamp = System.getProperty("contact.timestamp");
         Log.write("Device contact.timestamp:" + timestamp);
      }

      if(StringUtil.isEmpty(timestamp)) {
         timestamp = "0";
      }

      return timestamp;
   }

   public final void sendEvent() {
      SsmGetAllBuddiesCommand command = new SsmGetAllBuddiesCommand(this.owner, this.sent);
      this.owner.addCommand(command);
   }

   public AddressBookUploadCommand(SsmImClient client) {
      super(client);
   }

   /**
    * requestLog is closed before anything is sent, so the logged text is final. Only the first
    * getCount bytes of the compressor's buffer are written, and the same count is set as the
    * content length.
    */
   public OutputStream writeRequestBody(HttpConnection connection) throws IOException {
      this.requestLog.close();
      connection.setRequestProperty("Content-Encoding", "deflate");
      connection.setRequestProperty("Accept-Encoding", "deflate");
      connection.setRequestProperty("X-ChatON-Request-Encoding", "deflate");
      this.writeRequestBody(connection, "Address Book data compressed (" + this.compressor.getCount() + " bytes)");
      HttpRequests.setContentLength(connection, this.compressor.getCount());
      OutputStream stream = null;

      try {
         (stream = ((OutputConnection)connection).openOutputStream()).write(this.compressor.getBuffer(), 0, this.compressor.getCount());
         stream.flush();
      } catch (IOException e) {
         // On a write failure the stream is closed, any error from close is ignored, and null is
         // returned in place of the stream.
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception closeError) {
               ;
            }

            stream = null;
         }
      }

      return stream;
   }

   public final String getRequestBody() {
      return this.requestLog.toString();
   }

   public void onResponse(HttpConnection connection) throws AppException {
   }
}
