package unnamed;

public abstract class IntField {
  public int state = Integer.MIN_VALUE;

  public abstract String describe();

  public abstract void execute() throws unnamed.MessagingIOException;

  /**
   * refresh runs before subclass field initializers, so an overriding computeState sees those
   * fields at their defaults.
   */
  public IntField() {
    refresh();
  }

  public final void refresh() {
    this.state = computeState();
  }

  public int computeState() {
    return Integer.MIN_VALUE;
  }

  /**
   * True when computeState now differs from the value captured by the last refresh.
   */
  public final boolean isChanged() {
    return this.state != computeState();
  }

  public final String toString() {
    return describe();
  }
}
