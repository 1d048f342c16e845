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
         lastTimestamp = ServiceLocator.getInstance().getTimestamp();
      } else {
         ++lastTimestamp;
      }

      return lastTimestamp;
   }

   /**
    * Dispatch exceptions count as not ready. The task is cancelled whether or not dispatch
    * succeeds.
    */
   public final boolean isReady() {
      boolean ready = false;

      try {
         ready = owner.session.dispatcher.dispatch(this);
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
