/*
 * Stores ints in a growable array whose capacity rises in fixed growStep increments, with only the
 * first size slots holding live values. Lookups, inserts and removals all go through findIndex,
 * which does binary search when sorted and a linear scan otherwise. State round-trips through
 * writeTo and readFrom, which use the same field order, and copy or the copy constructor produce
 * independent arrays.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Growable int list. In sorted mode, lookups use binary search and insertSorted keeps the order.
 * In unsorted mode, lookups are linear and only append and insertAt add values.
 */
public final class IntVector {

    /**
     * Capacity added each time the array is full, and the divisor used by ensureCapacity.
     */
    private int growStep;
    /**
     * Only slots 0 to size - 1 hold live values; slots past size may keep stale data after
     * removals.
     */
    private int[] values;
    /**
     * Public and writable, so callers that change it directly must keep it no larger than
     * values.length.
     */
    public int size;
    private boolean sorted;
    /**
     * Only insertSorted reads this, and only in sorted mode, where it rejects a value already
     * present.
     */
    public boolean checkDuplicates = true;

    public IntVector(int initialSize, int growStep, boolean sorted) {
        this(initialSize, growStep, sorted, true);
    }

    public IntVector(int initialSize, int growStep, boolean sorted, boolean checkDuplicates) {
        this.growStep = growStep;
        values = new int[initialSize];
        this.sorted = sorted;
        this.checkDuplicates = checkDuplicates;
    }

    /**
     * The given array is used directly, not copied, and all of its slots count as live values. A
     * null array gives an empty vector. The result is unsorted because an arbitrary array may not
     * be in order.
     */
    public IntVector(int[] arr, int growStep) {
        if (arr != null) {
            values = arr;
        } else {
            values = new int[0];
        }

        this.growStep = growStep;
        sorted = false;
        size = values.length;
    }

    public IntVector(int initialSize, int growStep) {
        this(initialSize, growStep, true);
    }

    /**
     * Used only by read, which fills every field through readFrom.
     */
    private IntVector() { }

    /**
     * Copies capacity, growStep, size and sorted, but checkDuplicates keeps its field default of
     * true.
     */
    public IntVector(IntVector src) {
        values = new int[src.values.length];
        growStep = src.growStep;
        size = src.size;
        sorted = src.sorted;
        if (size > 0) {
            System.arraycopy(src.values, 0, values, 0, size);
        }
    }

    /**
     * Returns 0 for null, so callers can ask for the size of an optional vector without a null
     * check.
     */
    public static final int sizeOf(IntVector vector) {
        int size = 0;

        if (vector != null) {
            size = vector.size;
        }

        return size;
    }

    /**
     * Returns false for null instead of throwing.
     */
    public static final boolean containsIn(IntVector vector, int id) {
        boolean inIDs = false;

        if (vector != null) {
            inIDs = vector.contains(id);
        }

        return inIDs;
    }

    /**
     * Reads the layout writeTo produces: version, sorted flag, growStep, count, checkDuplicates,
     * then count ints. Values are loaded as stored and are not re-sorted or checked for
     * duplicates.
     */
    public final void readFrom(DataInput inBuffer) throws IOException {
        int ver = inBuffer.readInt();
        // writeTo always writes 2, so any version above that is refused.
        if (ver > 2) {
            throw new IOException("Invalid version in stream: " + ver);
        }

        // size stays 0 until every value has been read, so a failed read never exposes a partly
        // filled vector.
        size = 0;
        sorted = inBuffer.readBoolean();
        growStep = inBuffer.readInt();

        final int count = inBuffer.readInt();
        if (count < 0) {
            throw new IOException("Invalid count in stream: " + count);
        }

        checkDuplicates = inBuffer.readBoolean();

        // ensureCapacity divides by growStep, so a zero or negative step instead gets an array of
        // exactly count slots.
        if (growStep > 0) {
            ensureCapacity(count);
        } else {
            values = new int[count];
        }
        for (int idx = 0; idx < count; idx++) {
            values[idx] = inBuffer.readInt();

        }
        size = count;
    }

    /**
     * Returns null instead of throwing when the stream is bad or too large to allocate.
     */
    public final static IntVector read(DataInput inBuffer) {
        IntVector items = null;

        try {
            items = new IntVector();
            items.readFrom(inBuffer);
        } catch (IOException e) {
            items = null;
        } catch (OutOfMemoryError e) {
            items = null;
        }

        return items;
    }

    public final IntVector copy() {
        // Return a new collection with the same contents
        int[] valCopy = null;

        // With no live values valCopy stays null, and the wrapping constructor turns that into a
        // zero-length array.
        if (values != null && size > 0) {
            valCopy = new int[size];
            System.arraycopy(values, 0, valCopy, 0, size);
        }

        // The new array is sized exactly to size, so the copy's first append or insert grows it.
        IntVector answer = new IntVector(valCopy, growStep);
        answer.sorted = sorted;
        answer.checkDuplicates = this.checkDuplicates;

        return answer;
    }

    /**
     * Field order must match readFrom exactly; the version number lets readFrom refuse streams
     * written in a newer format.
     */
    public final void writeTo(DataOutput stream) throws IOException {
        final int version = 2;

        stream.writeInt(version);
        stream.writeBoolean(sorted);
        stream.writeInt(growStep);
        stream.writeInt(size);
        stream.writeBoolean(checkDuplicates);

        for (int idx = 0; idx < size; idx++) {
            stream.writeInt(values[idx]);
        }
    }

    /**
     * An unsorted-only operation, because appending at the end could break sorted order.
     */
    public final void append(int val) {
        if (sorted) {
            throw new IllegalStateException("IntVector: don't use append if sorted");
        }
        if (size == values.length) {
            grow();
        }
        values[size] = val;
        size++;
    }

    /**
     * Example: with length 20, newSize 45 and growStep 20, the new length is 20 + (25 / 20) * 20 +
     * 20 = 60, which is always more than newSize. The array is never shrunk.
     */
    public final void ensureCapacity(int newSize) {
        int arrLength = 0;

        if (values != null) {
            arrLength = values.length;
        }

        if (values == null || arrLength < newSize) {
            // Grow by whole steps of growStep
            int[] newArray = new int[arrLength + (newSize - arrLength) / growStep * growStep + growStep];

            if (size > 0 && values != null) {
                System.arraycopy(values, 0, newArray, 0, size);
            }

            values = newArray;
        }
    }

    /**
     * Returns the index where val landed, or -1 if it was refused as a duplicate. In unsorted mode
     * it always appends and never checks duplicates.
     */
    public final int insertSorted(int val) {
        int i;

        if (sorted) {
            // findIndex gives the index of an equal value or of the nearest smaller one, or -1 if
            // every value is larger. Example: in [3, 7, 9], inserting 8 gives index 1, so 8 goes
            // in at 2 to make [3, 7, 8, 9].
            final int index = findIndex(val);

            // When duplicates are allowed, an equal value is inserted just after the match that
            // findIndex returned.
            if (checkDuplicates && index > -1 && values[index] == val) {
                return -1;
            }
            i = index + 1;
        }
        else {
            i = size;
        }

        if (insertAt(val, i)) {
            return i;
        }

        return -1;
    }

    /**
     * The index is not range-checked; it must lie between 0 and size. The array grows by one step
     * when full, and this method always returns true.
     */
    public final boolean insertAt(int item, int index) {
        if (size == values.length) {
            grow();
        }

        // Shifts the tail right by one to open the slot, which costs time in proportion to the
        // number of values after the index.
        if (index < size) {
            System.arraycopy(values, index, values, index + 1, size - index);
        }
        values[index] = item;
        size++;

        return true;
    }

    public final boolean contains(int item) {
        final int indx = findIndex(item);

        // In sorted mode findIndex may return the nearest smaller value, so equality must be
        // confirmed here.
        if (indx > -1 && values[indx] == item) {
            return true;
        }

        return false;
    }

    public final int indexOfValue(int item) {
        final int indx = findIndex(item);

        if (indx > -1 && values[indx] == item) {
            return indx;
        }

        return -1;
    }

    /**
     * Only the count shrinks; the old value stays in the array but is no longer read.
     */
    public final boolean removeLast() {
        if (size > 0) {
            size--;

            return true;
        }

        return false;
    }

    /**
     * Removes only the one occurrence that findIndex locates, so other equal values stay.
     */
    public final boolean removeValue(int item) {
        int indx = findIndex(item);
        if (indx >= 0 && this.values[indx] == item) {
            return removeAt(indx);
        }

        return false;
    }

    /**
     * Shifts the later values left by one; an index outside 0 to size - 1 returns false instead of
     * throwing.
     */
    public final boolean removeAt(int index) {
        boolean success = false;

        if (index >= 0 && index < size) {
            if (index < size) {
                int move = size - index - 1;

                System.arraycopy(values, index + 1, values, index, move);
            }
            size--;
            success = true;
        }

        return success;
    }

    /**
     * Keeps the allocated capacity for reuse.
     */
    public final void clear() {
        size = 0;
    }

    /**
     * Returns the value it replaced. In sorted mode the caller must keep the order, because
     * nothing here checks it.
     */
    public final int setAt(int value, int index) {
        if (index >= 0 && index < size) {
            int oldVal = values[index];

            values[index] = value;

            return oldVal;
        }
        else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public final int get(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException("Can't read element at index " + index + ". size=" + size);
        }

        return values[index];
    }

    /**
     * Adds exactly growStep slots and copies the whole old array.
     */
    private void grow() {
        int newLength = values.length + growStep;
        int[] newArray = new int[newLength];

        System.arraycopy(values, 0, newArray, 0, values.length);
        values = newArray;
    }

    /**
     * Sorted mode returns an exact match, the closest index below the value, or -1 when the value
     * is smaller than every element. Unsorted mode returns the first exact match or -1.
     */
    private int findIndex(int valueToFind) {
        int answer = -1;

        if (sorted) {
            if (size == 0) {
                return -1;
            }

            int index1 = size - 1;
            int index2 = 0;
            int val;

            // Check the last element first
            val = values[index1];
            if (val == valueToFind) {
                return index1;
            }
            else if (val < valueToFind) {
                // Every element is smaller, so the last index is the closest below; this also
                // makes inserting ascending values a constant-time check.
                return index1;
            }

            // Then check the first element
            val = values[index2];
            if (val == valueToFind) {
                return index2;
            }
            else if (val > valueToFind) {
                // Every element is larger, so there is no index below the value.
                return -1;
            }

            // Binary search for others, exact match or closest below
            while ((index1 - index2) > 1) {
                // The loop keeps values[index2] below the target and values[index1] above it, so
                // when the two indexes are adjacent index2 is the closest smaller element.
                int idx = (index1 + index2) >>> 1;

                val = values[idx];

                if (val == valueToFind) {
                    return idx;
                }

                if (val > valueToFind) {
                    index1 = idx;
                }
                else {
                    index2 = idx;
                }
            }

            // Example: finding 5 in [1, 4, 6] narrows index2 to 1 (value 4), the closest below.
            answer = index2;
        }
        else {
            // Linear search for unsorted
            for (int idx = 0; idx < size; idx++) {
                if (values[idx] == valueToFind) {
                    answer = idx;
                    break;
                }
            }
        }

        return answer;
    }

    /**
     * Places the delimiter only between values, so [1, 2, 3] with ',' gives "1,2,3" and an empty
     * vector gives "".
     */
    public final String join(char delimiter) {
        StringBuffer buf = new StringBuffer();

        for (int idx = 0; idx < size; idx++) {
            buf.append(this.get(idx));
            if (idx < size - 1) {
                buf.append(delimiter);
            }
        }

        return buf.toString();
    }

    /**
     * Returns a new array holding just the live values, so changing it does not affect this
     * vector.
     */
    public final int[] toArray() {
        int[] arr = new int[size];

        if (size > 0) {
            System.arraycopy(values, 0, arr, 0, arr.length);
        }

        return arr;
    }

    /**
     * An empty vector prints a fixed marker string instead of the empty string join would return.
     */
    public final String toString() {
        if (size > 0) {
            return join(',');
        }

        return "!!empty!!";
    }

    /**
     * Throws on an empty vector, since there is no value to return.
     */
    public final int last() {
        if (size > 0) {
            return values[size - 1];
        }

        throw new ArrayIndexOutOfBoundsException();
    }

}
