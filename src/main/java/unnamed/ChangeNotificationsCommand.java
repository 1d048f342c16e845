/*
 * A request task that hands the notification setting and the account's carrier to a new
 * SppHelperThread.
 */
package unnamed;

public final class ChangeNotificationsCommand extends HttpRequestTask {
   private boolean notifyEnabled;

   public ChangeNotificationsCommand(SsmImClient client, boolean notifyEnabled) {
      super(client);
      this.notifyEnabled = notifyEnabled;
   }

   /**
    * Starts the thread and returns at once without waiting for it.
    */
   public final void waitUntilReady() throws InterruptedException {
      (new SppHelperThread(this.owner, this.notifyEnabled, this.owner.account.getCarrier())).start();
   }

   public final String toString() {
      return "SsmChangeNotificationsCommand";
   }
}
