/*
 * Requests version data that may carry a hex key pair, and stores the keys, their expiry and the
 * registration id in the account's settings. needsUpdate compares those saved settings with the
 * current state. executeIfNeeded sends the request only when the settings are stale, or when
 * forced, and fails if they are still stale afterwards.
 */
package unnamed;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class SsmVersionCommand extends HttpJsonRequest {
   /**
    * Slots alternate between name and value; getRequestUrl fills the odd-indexed values before
    * each request.
    */
   private String[] queryKeys = new String[]{"uid", null, "imei", null, "version", null, "regid", null, "pushtype", null, "region", null};

   public SsmVersionCommand(SsmImClient client) {
      super(client);
      this.useNoticeSync = false;
   }

   public final String getUrlPath() {
      return "SsmGetVersionCommand";
   }

   public final void waitUntilReady() throws InterruptedException {
      // Failures are swallowed here, so this method returns normally even when the request fails.
      try {
         this.execute();
      } catch (AppException e) {
         ;
      }

   }

   public final void execute() throws AppException {
      this.executeIfNeeded(false);
   }

   public final void executeIfNeeded(boolean force) throws AppException {
      if(force || this.needsUpdate()) {
         this.executeWithRetries(false);
         // Rechecks the stored settings; with crypto enabled, a response without a key leaves them
         // stale and ends in this exception.
         if(this.needsUpdate()) {
            throw new AppException(2147483647, "SsmGetVersionCommand failed.");
         }
      }
   }

   private boolean needsUpdate() {
      UserProfile settings = this.owner.account;
      String savedRegId = settings.getStringSetting(236, "");
      long keyExpiry = settings.getLongSetting(304, 0L);
      byte[] firstKey = settings.getBytesSetting(301, (byte[])null);
      byte[] secondKey = settings.getBytesSetting(302, (byte[])null);
      // A changed registration id always forces a request. Otherwise, with message crypto on, both
      // stored keys must be non-empty and the expiry must be 0 or later than now.
      if(!savedRegId.equals(this.owner.regId)) {
         return true;
      } else {
         long now = System.currentTimeMillis();
         if(ProvisioningManager.isMsgCryptoEnabled()) {
            if((keyExpiry == 0L || keyExpiry - 0L > now) && firstKey != null && firstKey.length != 0 && secondKey != null && secondKey.length != 0) {
               return false;
            } else {
               return true;
            }
         } else {
            return false;
         }
      }
   }

   public final String getRequestUrl() {
      UserProfile settings = this.owner.account;
      this.queryKeys[1] = settings.getUid();
      this.queryKeys[3] = settings.getImei();
      this.queryKeys[5] = ((MIDlet)Config.midlet).getAppProperty("MIDlet-Version");
      this.queryKeys[7] = this.owner.regId;
      this.queryKeys[9] = "SPP";
      this.queryKeys[11] = ProvisioningManager.getContactRegion();
      return this.buildUrl("/version", this.queryKeys);
   }

   public final void onResponse(HttpConnection connection) throws AppException {
      JsonObject response = this.parseJsonResponse(connection, true);
      long keyExpiry = response.getLong("keyexpdate", 0L);
      String key = response.getString("key", "");
      UserProfile settings = this.owner.account;
      // Without an expiry date from the server the key is kept for one day
      long expiryTime = keyExpiry == 0L?System.currentTimeMillis() + 86400000L:keyExpiry;
      if(StringUtil.isNotEmpty(key)) {
         // Exactly 64 hex characters are required; the first 32 and the last 32 become the two
         // stored keys.
         if(key.length() != 64) {
            throw new AppException(22, "Hex key string length is incorrect.");
         }

         try {
            byte[] firstKey = StringUtil.fromHex(key, 0, 32);
            byte[] secondKey = StringUtil.fromHex(key, 32, 32);
            settings.setBytesSetting(301, firstKey);
            settings.setBytesSetting(302, secondKey);
            settings.setLongSetting(304, expiryTime);
         } catch (Exception e) {
            // Any decoding or storage error is rethrown with code 22, the same code as a bad
            // length.
            throw new AppException(22, e);
         }
      }

      // The registration id is saved even when no key arrived, and flushSettings then persists all
      // the changes together.
      settings.setStringSetting(236, this.owner.regId);
      settings.flushSettings();
   }
}
