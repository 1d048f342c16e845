package unnamed;

/**
 * Base of the protocol's enum fields: value is Integer.MIN_VALUE while unset.
 */
public abstract class IntField {
  public int value = Integer.MIN_VALUE;

  public abstract String describe();

  public abstract void validate() throws unnamed.MessagingIOException;

  /**
   * clear runs before subclass field initializers, so an overriding computeState sees those
   * fields at their defaults.
   */
  public IntField() {
    clear();
  }

  public final void clear() {
    this.value = computeState();
  }

  public int computeState() {
    return Integer.MIN_VALUE;
  }

  /**
   * True when value now differs from the unset value computeState gives.
   */
  public final boolean hasValue() {
    return this.value != computeState();
  }

  public final String toString() {
    return describe();
  }
}
