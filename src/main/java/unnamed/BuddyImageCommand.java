/*
 * Downloads an avatar image and stores it in the contact icon cache, either for the buddy whose
 * fallbackName was given or, when none was, for the signed-in account. getRequestUrl nests a
 * form-encoded buddy parameter set inside the uid parameters and picks the image size from the
 * cache's dimensions. onResponse checks the content type, decrypts the body if needed and saves
 * the icon. It then persists the buddy or account record and notifies the UI handler. Two commands
 * are equal when their imei fields match, null included.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class BuddyImageCommand extends HttpJsonRequest {
   /**
    * Image edge lengths in descending order; the size scan in getRequestUrl relies on this order.
    */
   private static final int[] sizes = new int[]{160, 45, 40};
   private String[] uidParams = new String[]{"uid", null, "param", null};
   private String[] buddyParams = new String[]{"buddyid", null, "imei", null, "size", null};
   private String imei = null;

   public BuddyImageCommand(SsmImClient client, AccountSettings buddy) {
      super(client);
      if(buddy != null) {
         this.imei = buddy.fallbackName;
      }

   }

   public final String getUrlPath() {
      return "SsmGetBuddyImagecommand";
   }

   public final String getRequestUrl() throws AppException {
      UserProfile account = this.owner.account;
      this.uidParams[1] = account.getUid();
      // Without a buddy, the account's carrier value is sent as the buddy id.
      String buddyId = this.imei;
      if(StringUtil.isEmpty(buddyId)) {
         buddyId = account.getCarrier();
      }

      this.buddyParams[1] = buddyId;
      this.buddyParams[3] = account.getImei();
      ContactIconCache icons;
      int size = Math.min((icons = this.owner.userStore).getHeight(), icons.getWidth());

      // largest supported size that fits, else the smallest one
      int i;
      for(i = 0; i < sizes.length; ++i) {
         if(size >= sizes[i]) {
            size = sizes[i];
            break;
         }
      }

      // Example: a 50 by 60 cache gives 50, which stops the scan at 45. A 30 by 30 cache matches
      // nothing, leaves i at 3 and picks 40.
      if(i == sizes.length) {
         size = sizes[i - 1];
      }

      this.buddyParams[5] = String.valueOf(size);
      this.uidParams[3] = this.buildFormBody(this.buddyParams);
      return this.buildUrl("/buddy/image", this.uidParams, true);
   }

   public final void onResponse(HttpConnection connection) throws AppException {
      try {
         this.storeCookies(connection);
      } catch (Exception e) {
         ;
      }

      String type;
      // A non-image content type is reported as AppException code 20 carrying the type text.
      if(!(type = ((ContentConnection)connection).getType().toLowerCase()).startsWith("image/")) {
         throw new AppException(20, type);
      } else {
         InputStream stream = null;
         IndexedRecordTable settings = this.owner.settings;
         ContactIconCache icons = this.owner.userStore;
         UserProfile account = this.owner.account;
         AccountSettings buddy = null;
         // If the buddy is no longer in settings, the response is dropped without being read.
         if(this.imei != null && (buddy = settings.findByName(this.imei)) == null) {
            return;
         } else {
            try {
               stream = ((InputConnection)connection).openInputStream();
               if(this.encryptPayload) {
                  stream = new PaddedDecryptStream(stream, this.createDecryptor(), false);
               }

               if(buddy != null) {
                  icons.setIconForContact(buddy.title, stream, buddy.email);
                  buddy.setEmail("");
                  buddy.setAutoLogin(false);
               } else {
                  icons.setIcon(stream, account.getDeviceModel());
                  account.setDeviceModel("");
               }
            } catch (ServiceException e) {
               // On ServiceException the same fields are reset as on success, and the record is
               // still saved and reported below.
               if(buddy != null) {
                  buddy.setEmail("");
                  buddy.setAutoLogin(false);
               } else {
                  account.setDeviceModel("");
               }
            } catch (Exception e) {
               // Any other failure is wrapped as AppException code 2; the finally block still
               // closes the stream.
               throw new AppException(2, e);
            } finally {
               closeQuietly(stream, true);
            }

            if(buddy != null) {
               settings.discardRecord(buddy);
               this.owner.uiHandler.handleHeader(buddy);
            } else {
               account.flushSettings();
               this.owner.uiHandler.onBegin();
            }

         }
      }
   }

   /**
    * executeWithRetries is called with false, and an AppException that escapes is only logged.
    */
   public final void waitUntilReady() throws InterruptedException {
      try {
         this.executeWithRetries(false);
      } catch (AppException e) {
         Log.writeException(e);
      }

   }

   public final boolean equals(Object other) {
      boolean same = false;
      if(other instanceof BuddyImageCommand) {
         same = StringUtil.equalsNullSafe(((BuddyImageCommand)other).imei, this.imei);
      }

      return same;
   }
}
