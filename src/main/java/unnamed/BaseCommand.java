package unnamed;

/**
 * Holds a start time and a result message; clear resets both so the command can be reused.
 */
public abstract class BaseCommand extends BaseRecord {
   public SequencedEntry owner = null;
   public long startTime = -1L;
   public ResultMessage machine = new ResultMessage();

   public abstract int getStatus();

   public final void finishParse() throws MessagingIOException {
      this.machine.finishParse();
   }

   public void clear() {
      this.startTime = -1L;
      this.machine.clear();
   }
}
