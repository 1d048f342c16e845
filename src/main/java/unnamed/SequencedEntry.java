package unnamed;

public abstract class SequencedEntry extends Task implements Readiness {
   private static long lastTimestamp = 0L;
   public long uniqueId = nextUniqueId();

   /**
    * Starts at the current timestamp and then adds 1 per call, so ids are unique and increasing
    * even within one millisecond. This is not synchronized.
    */
   public static final long nextUniqueId() {
      if (lastTimestamp == 0L) {
         lastTimestamp = ServiceLocator.getInstance().currentTime();
      } else {
         ++lastTimestamp;
      }

      return lastTimestamp;
   }

   /**
    * True when the entry was still queued and is now taken off the command queue; exceptions
    * count as not ready. The task is cancelled either way.
    */
   public final boolean isReady() {
      boolean ready = false;

      try {
         ready = view.commandQueue.queue.remove(this);
      } catch (Exception exc) {
      }

      if (ready) {
         this.onSuccess();
      }

      this.cancel();
      return ready;
   }

   public void onSuccess() {
   }

   public final boolean isClosed() {
      return isCancelled();
   }

   public SequencedEntry(long time) {
      super(time);
   }

   /**
    * Gets a new id so that a reused entry sorts after the older ones.
    */
   public void clear() {
      this.uniqueId = nextUniqueId();
   }
}
