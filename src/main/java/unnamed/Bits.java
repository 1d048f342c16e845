/*
 * Static helpers that test, set and clear bits of an int against a mask.
 */
package unnamed;

/** Bit mask helpers. */
public final class Bits {
  public static boolean isSet(int value, int mask) {
    // True when any bit of mask is set, not only when all are.
    return (value & mask) != 0;
  }

  public static int setBit(int value, int mask) {
    return value | mask;
  }

  public static int clearBit(int value, int mask) {
    return value & ~mask;
  }
}
