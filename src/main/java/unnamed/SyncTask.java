/*
 * Worker that walks a snapshot of the auto-login account ids and queues a BuddyImageCommand for
 * each account that still exists with auto-login on. It waits for resume before each step and
 * stops when finished or out of ids.
 */
package unnamed;

public final class SyncTask extends PausableWorkerThread {
   private SsmImClient client = null;

   public SyncTask(SsmImClient client, String name) {
      super(name);
      this.client = client;
   }

   public final void execute() {
      IndexedRecordTable repository = client.settings;
      IntVector ids = repository.copyAutoLoginIds();
      int index = 0;

      while(true) {
         AccountSettings account;
         do {
            do {
               if (this.isFinished() || index >= ids.size) {
                  return;
               }
            } while(!this.awaitResume());

            account = repository.getAccount(ids.get(index));
            ++index;
         } while(account == null || !account.isAutoLogin());

         client.addCommand(new BuddyImageCommand(client, account), 3, true);
      }
   }

   public final void onPause() {
   }
}
