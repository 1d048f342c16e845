/*
 * Accepts or rejects a record by whether its id is in the attendee set: members get the negate
 * flag, all others its opposite.
 */
package unnamed;

public final class ChatFilter {
  private IntVector attendeeSet;
  private boolean negate;

  public ChatFilter(final IntVector attendeeSet, final boolean negate) {
    this.attendeeSet = attendeeSet;
    this.negate = negate;
  }

  public final boolean accepts(final RecordBase record, final int recordId) {
    if (this.attendeeSet.contains(recordId)) {
      return this.negate;
    }
    return !this.negate;
  }
}
