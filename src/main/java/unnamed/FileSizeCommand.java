/*
 * Fetches an attachment's size over HTTP and stores the number in the saved attachment. onResponse
 * reads the whole body as characters, reports the response and parses the body as a long. If the
 * attachment still exists in the store, it is saved with that value through setTimestamp.
 * waitUntilReady runs the request with retries and logs a failure instead of throwing.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class FileSizeCommand extends HttpCommand {
   private int attachmentId;

   public FileSizeCommand(SsmImClient ssmImClient, final ImAttachment attachment) {
      super(ssmImClient, attachment);
      this.attachmentId = attachment.attachmentId;
   }

   public final String getName() {
      return "SsmGetFileSizeCommand";
   }

   public final void appendDetails(StringBuffer b) {
      super.appendDetails(b);
      b.append("/size");
   }

   public final void onResponse(HttpConnection conn) throws AppException {
      Object o = null;
      InputStream stream = null;
      InputStreamReader reader = null;
      StringBuffer buffer = new StringBuffer();
      long parseLong;
      try {
         final int responseCode = conn.getResponseCode();
         final String responseMessage = conn.getResponseMessage();
         stream = ((InputConnection)conn).openInputStream();
         reader = new InputStreamReader(stream);
         int x = 0;
         // Reads one character at a time until read returns -1 at end of stream.
         while(x >= 0) {
            if((x = reader.read()) >= 0) {
               buffer.append((char)x);
            }
         }
         final String string = buffer.toString();
         this.report(responseCode, responseMessage, string);
         parseLong = Long.parseLong(string);
      }
      catch(Exception ex) {
         throw new AppException(Integer.MAX_VALUE, ex);
      }
      finally {
         try {
            reader.close();
         }
         catch(Exception ex2) {}
         HttpJsonRequest.closeQuietly(stream, true);
      }
      final AttachmentStore store;
      final ImAttachment attachment;
      // The attachment is reloaded by id, so one that is no longer stored is skipped.
      if ((attachment = (store = this.owner.attachmentStore).loadAttachment(this.attachmentId)) != null) {
         attachment.setTimestamp(parseLong);
         store.saveAttachment(attachment);
      }
   }

   public final void waitUntilReady() throws InterruptedException {
      try {
         this.executeWithRetries(false);
      }
      catch(AppException e) {
         Log.writeError("Failed to get file size for attachment id: " + this.attachmentId, e);
      }
   }

   /**
    * Two commands are equal when they target the same attachment id.
    */
   public final boolean equals(Object o) {
      boolean b = false;
      if(o instanceof FileSizeCommand) {
         b = (this.attachmentId == ((FileSizeCommand)o).attachmentId);
      }
      return b;
   }
}
