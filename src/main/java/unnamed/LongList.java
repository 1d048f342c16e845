/*
 * Growable array of longs that can keep itself in ascending order. indexOfSorted places a value by
 * binary search, refuses duplicates while unique is set, and appends when the list is unsorted.
 * Capacity grows by growStep each time the array is full and never shrinks; clear only resets
 * size.
 */
package unnamed;

public final class LongList {
  private final int growStep;
  private long[] items;
  private final boolean sorted;
  public int size;
  public boolean unique = true;

  public LongList(int size, int growSize, boolean sorted) {
    this.growStep = growSize;
    this.items = new long[size];
    this.sorted = sorted;
  }

  public final void add(long value) {
    if (this.size == this.items.length) {
      grow();
    }
    this.items[this.size] = value;
    this.size += 1;
  }

  /**
   * With [10, 20, 30], 25 gets findIndex 1 and goes in at 2, and 5 gets -1 and goes in at 0. An
   * existing 20 returns -1 and nothing is added.
   */
  public final int indexOfSorted(long value) {
    int index = this.size;

    if (this.sorted) {
      index = findIndex(value);
      if ((this.unique) && (index > -1) && (this.items[index] == value)) {
        return -1;
      }
      index++;
    }
    if (!insertAt(value, index)) {
      return -1;
    }
    return index;
  }

  public final boolean insertAt(long value, int index) {
    if (this.size == this.items.length) {
      grow();
    }
    if (index < this.size) {
      System.arraycopy(this.items, index, this.items, index + 1, this.size - index);
    }
    this.items[index] = value;
    this.size += 1;
    return true;
  }

  public final boolean removeAt(int index) {
    boolean result = false;
    if ((index >= 0) && (index < this.size)) {
      if (index < this.size) {
        System.arraycopy(this.items, index + 1, this.items, index, this.size - index - 1);
      }
      this.size -= 1;
      result = true;
    }
    return result;
  }

  public final void clear() {
    this.size = 0;
  }

  public final long get(int index) {
    if (index >= this.size) {
      throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("Can't read element at index ")
          .append(index).append(". size=").append(this.size).toString());
    }
    return this.items[index];
  }

  /**
   * growStep must be positive; otherwise a full list stays full and the next store throws.
   */
  private void grow() {
    long[] newArray = new long[this.items.length + this.growStep];
    System.arraycopy(this.items, 0, newArray, 0, this.items.length);
    this.items = newArray;
  }

  /**
   * A sorted search returns the index of target, or of the last element below it, and -1 when
   * every element is greater. Both ends are checked first, so appends skip the loop. high + low
   * >>> 1 shifts the sum, since + binds tighter. Unsorted lists get a linear scan.
   */
  private int findIndex(long target) {
    if (this.sorted) {
      if (this.size == 0) {
        return -1;
      }
      int low = 0;
      int high = this.size - 1;

      if (this.items[high] == target) {
        return high;
      }
      if (this.items[high] < target) {
        return high;
      }
      if (this.items[0] == target) {
        return 0;
      }
      if (this.items[0] > target) {
        return -1;
      }

      while (high - low > 1) {
        int mid = high + low >>> 1;

        if (this.items[mid] == target) {
          return mid;
        }
        if (this.items[mid] > target) {
          high = mid;
        } else {
          low = mid;
        }
      }

      return low;
    }

    for (int i = 0; i < this.size; i++) {
      if (this.items[i] == target) {
        return i;
      }
    }

    return -1;
  }
}
