package unnamed;

/**
 * A reply: msgId echoes the request it answers, owner is that request once matched; clear resets
 * msgId and result so the command can be reused.
 */
public abstract class BaseCommand extends BaseRecord {
   public SequencedEntry owner = null;
   public long msgId = -1L;
   public ResultMessage result = new ResultMessage();

   public abstract int getStatus();

   public final void finishParse() throws MessagingIOException {
      this.result.finishParse();
   }

   public void clear() {
      this.msgId = -1L;
      this.result.clear();
   }
}
