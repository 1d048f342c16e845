/*
 * Null-safe Vector index checks and lookups. They return false or null instead of throwing for a
 * null vector or an out-of-range index; for a vector of size 3, index 3 is invalid.
 */
package unnamed;

import java.util.Vector;

public final class VectorUtil {
    public static final boolean isValidIndex(Vector arr, int index) {
        boolean result = false;
        if(arr != null && index >= 0 && index < arr.size()) {
            result = true;
        }

        return result;
    }

    /**
     * A null result can also mean that the stored element itself is null.
     */
    public static final Object getOrNull(Vector arr, int index) {
        Object result = null;
        if(isValidIndex(arr, index)) {
            result = arr.elementAt(index);
        }

        return result;
    }
}
