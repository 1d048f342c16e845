/*
 * HTTP JSON request that fetches one buddy's details. getRequestUrl form-encodes the buddy
 * parameters and places them as the "param" value next to the account uid. waitUntilReady sends
 * the request only when a settings entry with the stored user id exists. Both a successful
 * response and a failure are delivered to the owner as a BuddyListRequest, which is marked done
 * first if setNotify was called.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class GetBuddyDetailsCommand extends HttpJsonRequest {
   private String userId;
   private String deviceId;
   private String buddyName;

   public GetBuddyDetailsCommand(final SsmImClient owner, final AccountSettings contact,
         final String displayName) {
      super(owner);
      // The user id comes from the contact's fallbackName and the device id from its zone.
      userId = contact.fallbackName;
      deviceId = contact.zone;
      buddyName = displayName;
      encryptPayload = true;
   }

   @Override
   public final String getUrlPath() {
      return "SsmGetBuddyDetailsCommand";
   }

   private boolean notify = false;

   public final void setNotify() {
      notify = true;
   }

   @Override
   public final String getRequestUrl() throws AppException {
      final UserProfile account = owner.account;

      // The parameter arrays alternate keys at even indices with values at odd indices. Each call
      // overwrites the values in place.
      uidParams[1] = account.getUid();
      detailParams[1] = userId;
      detailParams[3] = account.getImei();
      detailParams[5] = deviceId;
      String body = buildFormBody(detailParams);

      uidParams[3] = body;
      return buildUrl("/v2/buddy", uidParams, true);
   }

   @Override
   public final void onResponse(final HttpConnection connection) throws AppException {
      final JsonObject obj = parseJsonResponse(connection, false);
      // If the response parses to null, no BuddyListRequest is queued.
      if (obj == null) {
         return;
      }
      final BuddyListRequest command = new BuddyListRequest(owner, obj, false, buddyName);
      if (notify) {
         command.markDone();
      }
      owner.addResponse(command);
   }

   @Override
   public final void waitUntilReady() throws InterruptedException {
      // Only a known contact is looked up.
      final AccountSettings contact = owner.settings.findByName(userId);
      if (contact == null) {
         // An unknown contact ends the call without sending a request or queueing a response.
         return;
      }
      try {
         executeWithRetries(false);
      }
      catch (final AppException e) {
         // Failures still produce a response, carrying no data but the exception's error code and
         // message.
         final BuddyListRequest command = new BuddyListRequest(owner, null, false, null);
         if (notify) {
            command.markDone();
         }
         command.setError(e.errorCode, e.getMessage());
         owner.addResponse(command);
      }
   }

   @Override
   public final boolean equals(final Object obj) {
      // Two commands are equal when their user id and buddy name match, with null-safe comparison.
      // The device id and notify flag are not compared.
      if (obj instanceof GetBuddyDetailsCommand) {
         final GetBuddyDetailsCommand other = (GetBuddyDetailsCommand) obj;
         if (StringUtil.equalsNullSafe(other.userId, userId)
               && StringUtil.equalsNullSafe(other.buddyName, buddyName)) {
            return true;
         }
      }
      return false;
   }

   private String[] uidParams = new String[] { "uid", null, "param", null, };

   private String[] detailParams = new String[] { "buddyid", null, "imei", null,
         "timestamp", null, };
}
