package unnamed;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Asks the server which client version is current. A reply that carries version information is
 * checked on the response queue by VersionCheckCommand.
 */
public final class UpgradeInfoCommand extends HttpJsonRequest {
   /**
    * Alternating name and value slots; the odd slots are filled on each request.
    */
   private String[] queryKeys = new String[]{"uid", null, "imei", null, "version", null};

   public UpgradeInfoCommand(SsmImClient client) {
      super(client);
   }

   public final String getUrlPath() {
      return "UpgradeInfoCommand";
   }

   /**
    * A failed check is only logged; the next sign-in asks again.
    */
   public final void waitUntilReady() throws InterruptedException {
      try {
         this.executeWithRetries(false);
      } catch (AppException e) {
         Log.writeException(e);
      }
   }

   public final String getRequestUrl() {
      UserProfile settings = this.owner.account;
      // The slots are refilled on every call, so a changed uid or IMEI is sent on the next check.
      this.queryKeys[1] = settings.getUid();
      this.queryKeys[3] = settings.getImei();
      // The version comes from the MIDlet-Version attribute and is null when that attribute is not
      // defined.
      this.queryKeys[5] = ((MIDlet)Config.midlet).getAppProperty("MIDlet-Version");
      return this.buildUrl("/version", this.queryKeys);
   }

   public final void onResponse(HttpConnection connection) throws AppException {
      JsonObject response = this.parseJsonResponse(connection, true);
      // A reply without a version object puts nothing on the response queue.
      if (response != null && response.getObject("version") != null) {
         this.owner.addResponse(new VersionCheckCommand(this.owner, response));
      }
   }
}
