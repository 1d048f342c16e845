/*
 * Applies one JSON contact record to an account in the client's settings repository. It looks the
 * account up by the "id" key and, in create mode, adds it when it is missing. Unless the record is
 * marked deleted, it copies the profile fields, status and image flags onto the account. It then
 * adjusts the muted, phone-book, notify and private flags and stamps the current time. Finally it
 * hands the account to repository.discardRecord and the UI header handler, and may queue a
 * BuddyImageCommand.
 */
package unnamed;

public final class ContactUpdater {
   /**
    * In create mode an unknown id gets a new account and the notify flag is recomputed; no
    * BuddyImageCommand is queued in this mode.
    */
   public boolean allowCreate;
   public boolean forceHidden = false;

   public final void updateContact(
           SsmImClient client, JsonObject json) {
      IndexedRecordTable repository = client.settings;
      ContactIconCache iconCache = client.userStore;
      AccountSettings account = null;
      Object message = null;
      String organizationName = null;
      Object extra = null;
      int imgstatus = 0;
      boolean deleted = false;
      if (json != null) {
         String id = json.getString("id");
         deleted = json.getBoolean("deleted", false);
         account = repository.findByName(id);
         // A new account is created only in create mode and only for records not marked deleted;
         // in any other case an unknown id leaves account null and the whole update is skipped.
         if (account == null && this.allowCreate && !deleted) {
            account = repository.createAccount();
            account.setFallbackName(id);
         }

         if (account != null) {
            if (!deleted) {
               // Each read passes the account's current value as the default, so a key missing
               // from the JSON keeps the stored value.
               organizationName = json.getString("orgname", account.alias);
               account.setAlias(organizationName);
               account.setHost(json.getString("name", account.host));
               String birthday;
               // The birthday "0000-12-31" is stored as an empty string; any other value,
               // including null when both the key and the stored value are absent, is stored as it
               // is.
               if ((birthday = json.getString("birthday", account.user)) != null && birthday.equals("0000-12-31")) {
                  account.setUser("");
               } else {
                  account.setUser(birthday);
               }

               String orgNum = json.getString("orgnum", account.title);
               account.setTitle(orgNum);
               // The same orgnum string goes into both the title and the secret.
               account.setSecret(orgNum);
               PresenceStatus status = account.options;
               // An account with no status object gets a fresh PresenceStatus(0) before the custom
               // message is applied.
               if (status == null) {
                  status = new PresenceStatus(0);
               }

               String statusMessage = json.getString("status", status.customStatusMessage);
               // An empty status text is stored as null.
               if (StringUtil.isEmpty(statusMessage)) {
                  statusMessage = null;
               }

               status.setCustomStatusMessage(statusMessage);
               account.setOptions(status);
               // A missing imgstatus counts as 4. Case 1 clears the email and turns auto-login on.
               // Cases 2 and 3 clear the cached icon and then fall through to case 4, which clears
               // the email and turns auto-login off. Any other value leaves both unchanged; for
               // example, 3 clears the icon, sets the email to "" and sets auto-login to false.
               imgstatus = json.getInt("imgstatus", 4);
               switch(imgstatus) {
               case 1:
                  account.setEmail("");
                  account.setAutoLogin(true);
                  break;
               case 2:
               case 3:
                  iconCache.clearIcon(account);
               case 4:
                  account.setEmail("");
                  account.setAutoLogin(false);
               }
            }

            // organizationName is set only in the non-deleted branch, so a deleted record always
            // counts as having no org name and reaches the phone-book call.
            boolean noOrgName = StringUtil.isEmpty(organizationName);
            boolean hasOrgName = json.hasKey("orgname");
            if (noOrgName || hasOrgName) {
               if (deleted) {
                  PhoneBookSyncThread.trySetUserToPhoneBook(false, account);
               } else {
                  account.setMuted(true);
               }
            }

            if (this.allowCreate) {
               // The notify flag stays on when the contact is blocked and already has it on.
               boolean notify = !deleted && !this.forceHidden;
               if (account.isBlocked() && account.isNotifyEnabled()) {
                  notify = true;
               }

               // Example: a non-deleted update with forceHidden false enables notifications, while
               // a deleted one disables them unless the blocked-contact rule above keeps them on.
               account.setNotifyEnabled(notify);
            }

            account.setZone(Long.toString(ServiceLocator.getInstance().currentTime()));
            if (json.hasKey("showphonenumber")) {
               // showphonenumber is read only when the org name is non-empty. With orgname "A" and
               // showphonenumber false, private becomes true; with an empty org name, private
               // becomes false whatever the key holds.
               if (!noOrgName) {
                  noOrgName = json.getBoolean("showphonenumber", noOrgName);
               }

               account.setPrivate(!noOrgName);
            }

            repository.discardRecord(account);
            client.uiHandler.handleHeader(account);
            // An image fetch is queued only outside create mode and only when auto-login is on,
            // for example after imgstatus 1.
            if (!this.allowCreate && account.isAutoLogin()) {
               client.addCommand(new BuddyImageCommand(client, account), 3, true);
            }
         }

      }
   }
}
