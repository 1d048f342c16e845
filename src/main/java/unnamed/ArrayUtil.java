/*
 * Null-tolerant array helpers: an ordering of byte arrays, a length that counts a null array as
 * empty, and a hash with multiplier 31 over a byte range.
 */
package unnamed;

public final class ArrayUtil {
    /**
     * Null sorts after any array. At the first differing byte, the smaller signed byte sorts
     * later. If one array is a prefix of the other, the shorter sorts later, so {1,2} against
     * {1,2,3} gives 1.
     */
    public static final int compareBytes(byte[] first, byte[] second) {
        int result;
        if(first == null && second == null) {
            result = 0;
        } else if(first == null) {
            result = 1;
        } else if(second == null) {
            result = -1;
        } else {
            int end;
            for(end = 0; end < first.length && end < second.length; ++end) {
                if(first[end] < second[end]) {
                    return 1;
                }

                if(first[end] > second[end]) {
                    return -1;
                }
            }

            if(first.length == second.length) {
                result = 0;
            } else if(end == first.length) {
                result = 1;
            } else {
                result = -1;
            }
        }

        return result;
    }

    public static final int length(Object[] array) {
        return array == null?0:array.length;
    }

    /**
     * A null array hashes to 0. Otherwise the hash starts at 1 and count is clipped to the bytes
     * past offset, so bytes {2}, offset 0 and count 5 give 1*31+2 = 33.
     */
    public static final int hashBytes(byte[] bytes, int offset, int count) {
        int hash = 0;
        if(bytes != null) {
            hash = 1;
            int available = bytes.length - offset;
            int length = Math.min(count, available);
            int end = offset + length;

            for(int i = offset; i < end; ++i) {
                hash = hash * 31 + bytes[i];
            }
        }

        return hash;
    }
}
