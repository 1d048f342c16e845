package unnamed;

import java.io.IOException;

/**
 * A message task that can be cancelled; threadId is the chat whose server it is sent to and
 * whose session it waits for.
 */
public abstract class Task extends ViewHolder implements Cancellable, Waiter {

   private boolean cancelled = false;
   public long threadId = 0L;
   public boolean waitBeforeRun = true;

   public Task(long threadId) {
      this.threadId = threadId;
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
      final MessagingConnection queue = view.messagingReader;
      try {
         queue.setServer(new MessageServerInfo(view, threadId));
         // If waitBeforeRun is false, the message is sent without waiting for a session.
         if (waitBeforeRun) {
            queue.waitForSession(threadId);
         }
         queue.sendMessage(this);
      } catch (AppException error) {
         onError(error);
      }
   }

   public void onError(AppException error) {
   }

   public abstract int getMessageType();
}
