/*
 * Reads and replaces the alpha byte, bits 24 to 31, of a packed ARGB colour int.
 */
package unnamed;

public final class ArgbUtil {
    public static final int withAlpha(int argb, int alpha) {
        return argb & 16777215 | alpha << 24;
    }

    public static final int getAlpha(int argb) {
        return (argb & -16777216) >>> 24;
    }

    private ArgbUtil() {
    }
}
