/*
 * A composite key of handler, index and value; equals compares handler and value by reference and
 * index by value.
 */
package unnamed;

public final class CacheKey {
  public Object value;
  public AppEventHandler handler;
  public int index = 0;

  public CacheKey(AppEventHandler handler, int index, Object value) {
    this.handler = handler;
    this.value = value;
    this.index = index;
  }

  public final boolean equals(Object other) {
    if (other instanceof CacheKey) {
      if ((((CacheKey) other).handler != this.handler) ||
          (((CacheKey) other).index != this.index) ||
          (((CacheKey) other).value != this.value)) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * handler and value must both be non-null here, since hashCode is called on each of them.
   */
  public final int hashCode() {
    int hash = 7;

    hash = 31 * hash + handler.hashCode();
    hash = 31 * hash + index;
    hash = 31 * hash + value.hashCode();
    return hash;
  }
}
