package unnamed;

/**
 * The client's push (SPP) state: schedules the push registration when no registration id is
 * stored, and records whether push is registered and which thread and server session are open
 * while the client is reachable over its own socket.
 */
public final class PushState {
   private final SsmImClient client;
   private Runnable pending = null;
   public boolean registered = false;
   public long openThread = 0L;
   public long connectedChat = 0L;

   public PushState(SsmImClient client) {
      this.client = client;
   }

   /**
    * Registers with the push service after the delay, when the midlet was started with push.
    */
   public final synchronized void schedule(long delay) {
      // Cancels any earlier schedule, so at most one registration is pending.
      cancel();
      // With push disabled nothing is scheduled, and any earlier schedule stays cancelled.
      if (Config.pushEnabled) {
         pending = new Runnable() {
            public final void run() {
               // Starts a new thread each time it runs.
               new SppHelperThread(client, true, client.getClientId()).start();
            }
         };
         Config.scheduler.schedule(pending, delay);
      }
   }

   public final synchronized void cancel() {
      if (pending != null) {
         Config.scheduler.cancel(pending);
         pending = null;
      }
   }

   public final void markRegistered(long time) {
      registered = true;
   }

   public final void markUnregistered(long time) {
      registered = false;
   }

   public final void onConnected(long chatId) {
      connectedChat = chatId;
   }

   public final void onDisconnected(long chatId) {
      // Clears only on a matching id, so a late disconnect of an older chat keeps the current one.
      if (connectedChat == chatId) {
         connectedChat = 0L;
      }
   }

   public final void onThreadOpened(long threadId) {
      openThread = threadId;
      Log.write("Push: thread " + threadId + " open");
   }

   public final void onThreadClosed(long threadId) {
      // Clears only on a matching id, as onDisconnected does.
      if (openThread == threadId) {
         openThread = 0L;
      }
   }
}
