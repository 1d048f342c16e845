package unnamed;

import java.io.IOException;

/**
 * A message task that can be cancelled; delay is the wait passed to the server info and to the
 * session wait.
 */
public abstract class Task extends ViewHolder implements Cancellable, Waiter {

   private boolean cancelled = false;
   public long delay = 0L;
   public boolean waitBeforeRun = true;

   public Task(long delay) {
      this.delay = delay;
   }

   public final boolean parseField(WireReader reader) throws IOException, MessagingIOException {
      return false;
   }

   @Override
   public final boolean isCancelled() {
      return cancelled;
   }

   @Override
   public final void cancel() {
      cancelled = true;
   }
   
   public void waitUntilReady() throws InterruptedException {
      // Errors from the connection are routed to onError and not thrown to the caller.
      final MessagingConnection queue = context.view.messagingReader;
      try {
         queue.setServer(new MessageServerInfo(context.view, delay));
         // If waitBeforeRun is false, the message is sent without waiting for a session.
         if (waitBeforeRun) {
            queue.waitForSession(delay);
         }
         queue.sendMessage(this);
      } catch (AppException error) {
         onError(error);
      }
   }

   public void onError(AppException error) {
   }

   public abstract int getPriority();
}
