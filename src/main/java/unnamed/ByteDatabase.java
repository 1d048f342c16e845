/*
 * Keeps an in-memory array of fixed-size slots on top of a FileRecordStore. Each slot holds a
 * 2-byte big-endian record id followed by fieldSize bytes of fields, and the whole slot array is
 * saved as store record 1, next to a one-byte record 2, a version byte in record 3 and extraSlots
 * empty records. Payloads live in later store records, reached through the id in the current slot.
 * Callers move one shared cursor, position, with rewind, moveToEnd, the find methods or addRecord,
 * then read or write fields at that cursor. Changing the field named by sortField moves the slot
 * so that field stays ascending, which findNextRecord can binary-search, and save or close(true)
 * writes the array back.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class ByteDatabase {
    /**
     * Shared one-byte buffer written as store record 2 whenever the header is built; this class
     * never writes into it.
     */
    private static final byte[] singleByte = new byte[1];
    /**
     * Version byte read from record 3 at open, or set from format by format(); -1 until then.
     */
    public byte version = -1;
    private byte format = -1;
    private FileRecordStore store;
    /**
     * Slot width in bytes: the 2-byte id plus fieldSize bytes, so field f lives at slot offset f +
     * 2.
     */
    private final int recordSize;
    /**
     * Slot count given to a new array and added on each growth; a value of 500 also makes save
     * skip compaction.
     */
    private final int capacity;
    /**
     * Number of empty store records after the three header records; count(false) subtracts them.
     */
    private final byte extraSlots;
    /**
     * In-memory slot array; bytes from usedBytes up to its length are spare room.
     */
    private byte[] data;
    /**
     * Bytes covered by slots, used or freed; new slots are appended at this offset.
     */
    private int usedBytes = 0;
    /**
     * Freed (zero-id) slots below usedBytes; allocateSlot only scans for a hole when this is
     * positive, and compact resets it.
     */
    private int deletedCount = 0;
    /**
     * Byte offset of the current slot: -2 until a cursor method runs, -recordSize after rewind,
     * usedBytes after moveToEnd.
     */
    private int position = -2;
    private boolean dirty = false;
    /**
     * -1 unless given to the six-argument constructor.
     */
    public int recordKind;
    /**
     * Field whose value the setters keep in ascending slot order and findNextRecord may
     * binary-search; -1 turns both off, and a failed or too-deep search sets it back to -1.
     */
    public byte sortField = -1;
    /**
     * Scratch copy of one slot, filled by backupRecord and written back by insertRecord during a
     * move.
     */
    private byte[] recordBuffer = null;
    /**
     * Recursion count of the last binary search, checked against 20 afterwards.
     */
    private int searchDepth = 0;

    /**
     * Opens or creates the store dbName. On an empty store it writes the header records; otherwise
     * it loads the saved slot array with capacity spare slots behind it and reads the version
     * byte. Example: fieldSize 8 gives recordSize 10, so capacity 50 yields a 500-byte array for a
     * new store.
     */
    public ByteDatabase(String dbName, int fieldSize, int capacity, byte extraSlots, byte format) throws RecordStoreException {
        this.recordSize = fieldSize + 2;
        this.capacity = capacity;
        this.extraSlots = extraSlots;
        this.recordBuffer = new byte[this.recordSize];
        this.format = format;
        byte[] tmp = new byte[1];
        open(dbName);
        try {
            if (this.store.getNumRecords() == 0) {
                this.data = new byte[(this.recordSize * this.capacity)];
                this.usedBytes = 0;
                // Record 1 starts as one zeroed slot while usedBytes stays 0, so the first add
                // still lands at offset 0.
                this.store.addRecord(this.data, 0, this.recordSize);
                this.store.addRecord(singleByte, 0, 1);
                tmp[0] = format;
                this.store.addRecord(tmp, 0, 1);
                // count(false) subtracts these placeholders along with the three header records.
                for (int i = 0; i < extraSlots; i++) {
                    this.store.addRecord(null, 0, 0);
                }
            } else {
                // The saved array length becomes usedBytes, and capacity spare slots are added so
                // the next appends need no growth.
                this.usedBytes = this.store.getRecordSize(1);
                this.data = new byte[(this.usedBytes + (this.recordSize * this.capacity))];
                this.store.readRecordInto(1, this.data, 0);
                this.store.readRecordInto(3, tmp, 0);
            }
        } catch (Exception e) {
            // A failure here closes the store and is thrown, so no caller gets a closed database.
            close(false);
            throw new RecordStoreException(e.toString());
        }
        // Both branches leave the version byte in tmp, so it is assigned once here.
        this.version = tmp[0];
        // The six-argument constructor overwrites this afterwards.
        this.recordKind = -1;
        Log.write(new StringBuffer(String.valueOf(dbName)).append(" is Opened. Version = ").append(this.version).toString());
    }

    /**
     * Drops the store and array and clears the cursor and dirty flag; usedBytes and deletedCount
     * keep their values.
     */
    private void reset() {
        this.store = null;
        this.data = null;
        this.position = -2;
        this.dirty = false;
    }

    public ByteDatabase(String dbName, int fieldSize, int capacity, byte extraSlots, int recordKind, byte format) throws RecordStoreException {
        this(dbName, fieldSize, capacity, extraSlots, format);
        this.recordKind = recordKind;
    }

    private void open(String dbName) throws RecordStoreException {
        Log.write(new StringBuffer("opening Database: ").append(dbName).toString());
        // A store already held is kept, so a second call opens nothing.
        if (this.store == null) {
            this.store = FileRecordStore.openStore(dbName, true);
        }
    }

    /**
     * Reads the 2-byte big-endian id at position, or at the cursor when position is negative;
     * bytes past the array count as 0. Example: bytes 0x01 0x2C give 300, and 0 means a free slot.
     */
    private final int readSlot(int position) {
        int value = 0;
        if (position < 0) {
            position = this.position;
        }
        for (int i = 0; i < 2; i++) {
            if (position + i < this.data.length) {
                value |= (this.data[position + i] & 255) << ((1 - i) * 8);
            }
        }
        return value;
    }

    /**
     * Stores the low 16 bits of value big-endian at the cursor, marking dirty only if a byte
     * really changed.
     */
    private void writeSlot(int value) {
        boolean changed = false;
        for (int i = 0; i < 2; i++) {
            if (this.data[this.position + i] != ((byte) (value >>> ((1 - i) * 8)))) {
                this.data[this.position + i] = (byte) (value >>> ((1 - i) * 8));
                changed = true;
            }
        }
        if (changed) {
            this.dirty = true;
        }
    }

    /**
     * Grows the array by extraRecords slots and copies the old bytes; usedBytes is not changed.
     */
    private void expand(int extraRecords) {
        byte[] newData = new byte[(this.data.length + (extraRecords * this.recordSize))];
        System.arraycopy(this.data, 0, newData, 0, this.data.length);
        this.data = newData;
    }

    /**
     * Picks a slot for a new entry, moves the cursor onto it and returns its 1-based slot number.
     * With freed slots it takes the first zero-id slot below usedBytes; otherwise it appends at
     * usedBytes, growing by capacity slots when full. Example: recordSize 10, usedBytes 30, no
     * freed slots give offset 30, number 30 / 10 + 1 = 4, then usedBytes 40.
     */
    private int allocateSlot() {
        int index = 1;
        int offset = 0;
        boolean found = false;
        if (this.deletedCount > 0) {
            int limit = this.usedBytes - this.recordSize;
            while (offset <= limit) {
                boolean empty = true;
                for (int i = 0; i < 2; i++) {
                    if (this.data[offset + i] != 0) {
                        empty = false;
                        break;
                    }
                }
                if (empty) {
                    found = true;
                    this.deletedCount--;
                    break;
                }
                offset += this.recordSize;
                index++;
            }
        }
        if (!found) {
            if (this.usedBytes == this.data.length) {
                expand(this.capacity);
            }
            offset = this.usedBytes;
            index = (offset / this.recordSize) + 1;
        }
        this.position = offset;
        // A reused hole lies below usedBytes, so only an append raises it.
        this.usedBytes = Math.max(this.position + this.recordSize, this.usedBytes);
        return index;
    }

    /**
     * Reads the store record whose id is in the current slot; any exception is logged and null is
     * returned.
     */
    public final byte[] getRecord() {
        byte[] result = (byte[]) null;
        try {
            return this.store.readRecord(readSlot(-2));
        } catch (Exception ex) {
            Log.writeException(ex);
            return result;
        }
    }

    public final void addRecord(byte[] rc, int start, int len) throws RecordStoreException {
        addRecord(rc, start, len, false);
    }

    /**
     * Without recordSlot the payload is stored and its store id goes into a new slot; with
     * recordSlot nothing is stored and the slot's own 1-based number is written as its id. The
     * cursor ends on the new slot, and it is not placed in sort order here; only a later change to
     * the sort field moves it.
     */
    public final void addRecord(byte[] rc, int start, int len, boolean recordSlot) throws RecordStoreException {
        int id = 0;
        // After close no store is held, so the call is logged and ignored.
        if (this.store == null) {
            Log.write("ByteDatabase.addRecord() -- Recordstore is null");
            return;
        }
        if (!recordSlot) {
            id = this.store.addRecord(rc, start, len);
            allocateSlot();
        } else {
            id = allocateSlot();
        }
        writeSlot(id);
        this.dirty = true;
    }

    public final void deleteRecord() {
        deleteRecord(false);
    }

    /**
     * Frees the current slot by zeroing it and counting it in deletedCount. Unless markDeleted is
     * set, the payload is deleted from the store first, and an id the store does not know is
     * ignored; any other exception is logged and skips the freeing, so the slot stays as it was.
     */
    public final void deleteRecord(boolean markDeleted) {
        try {
            if (!markDeleted) {
                try {
                    this.store.deleteRecord(readSlot(-2));
                } catch (InvalidRecordIdException e) {
                }
            }
            clearRecord(this.position);
            this.deletedCount++;
            this.dirty = true;
        } catch (Exception ex) {
            Log.writeException(ex);
        }
    }

    /**
     * Zeroing the whole slot also zeroes its id, which is what marks it free.
     */
    private final void clearRecord(int offset) {
        for (int i = 0; i < this.recordSize; i++) {
            this.data[offset + i] = 0;
        }
    }

    /**
     * Field offsets count from the slot's field area, after the 2-byte id.
     */
    public final long getLong(byte field) {
        if (field >= 0) {
            return DataUtil.readLong(this.data, (this.position + field) + 2);
        }
        throw new IllegalArgumentException(new StringBuffer("negative field parameter: ").append(field).toString());
    }

    public final char getChar(byte field) {
        if (field >= 0) {
            return DataUtil.readChar(this.data, (this.position + field) + 2);
        }
        throw new IllegalArgumentException(new StringBuffer("negative field parameter: ").append(field).toString());
    }

    public final byte getByte(byte field) {
        if (field >= 0) {
            return this.data[(this.position + field) + 2];
        }
        throw new IllegalArgumentException(new StringBuffer("negative field parameter: ").append(field).toString());
    }

    /**
     * Writes eight bytes; when the helper reports a change, the slot is marked dirty and reindex
     * may move it if field is the sort field, with the cursor following the slot.
     */
    public final void setLong(byte field, long value) {
        checkField(field, (byte) 1);
        if (DataUtil.writeLong(value, this.data, (this.position + field) + 2)) {
            this.dirty = true;
            reindex(field, (byte) 8);
        }
    }

    /**
     * Four-byte variant of the same write-then-reindex step; a null array skips the write.
     */
    public final void setInt(byte field, int value) {
        checkField(field, (byte) 4);
        if (this.data != null && DataUtil.writeInt(value, this.data, (this.position + field) + 2)) {
            this.dirty = true;
            reindex(field, (byte) 4);
        }
    }

    /**
     * Accepts field only when it is not negative and field + size fits in the field area. Example:
     * recordSize 10 allows fields 0 to 4 for size 4.
     */
    private void checkField(byte field, byte size) {
        if (field < 0 || 2 + field + size > this.recordSize) {
            throw new IllegalArgumentException(new StringBuffer("invalid field parameter: ").append(field).toString());
        }
    }

    // Moves the current record so that records stay ordered by the sort field.
    private void reindex(byte field, byte isUtf) {
        int newLocation;
        // isUtf carries the field width in bytes here (8, 4, 2 or 1 from the setters). The target
        // is tried in four steps: after the last used slot, at the first used slot, before the
        // first later slot whose value is not smaller, or after the first earlier slot whose value
        // is not larger.
        if (this.sortField == field) {
            byte fieldOffset = (byte) (field + 2);
            long key = readValue(this.position + fieldOffset, isUtf);
            newLocation = this.position;
            int i = 0;
            int limit = this.usedBytes - this.recordSize;
            // Skips freed slots at the tail, never going below the cursor, so limit ends on the
            // last used slot.
            while (isFree(limit) && limit > this.position) {
                limit -= this.recordSize;
            }
            if (this.position != limit) {
                long lastVal = readValue(limit + fieldOffset, isUtf);
                // Example: last value 9 and new key 12 put the slot after the last one; an equal
                // key also goes after it.
                if (lastVal <= key) {
                    newLocation = limit + this.recordSize;
                }
            }
            if (newLocation == this.position) {
                // Likewise i becomes the first used slot at or before the cursor.
                while (isFree(i) && i < this.position) {
                    i += this.recordSize;
                }
                if (this.position != i) {
                    long firstVal = readValue(i + fieldOffset, isUtf);
                    if (key <= firstVal) {
                        newLocation = i;
                    }
                }
            }
            if (newLocation == this.position) {
                // If the adjacent next slot already holds a value not smaller than key,
                // newLocation is that slot and insertRecord reuses the just-freed slot in front of
                // it, so the record ends where it began.
                int cur = this.position + this.recordSize;
                while (cur <= limit) {
                    if (!isFree(cur)) {
                        long curVal = readValue(cur + fieldOffset, isUtf);
                        if (key <= curVal) {
                            newLocation = cur;
                            break;
                        }
                    }
                    cur += this.recordSize;
                }
            }
            if (newLocation == this.position) {
                // Backward scan for a key that got smaller: the record goes right after the first
                // earlier used slot whose value is not larger.
                int cur = this.position - this.recordSize;
                while (cur >= i) {
                    if (!isFree(cur)) {
                        long curVal = readValue(cur + fieldOffset, isUtf);
                        if (key >= curVal) {
                            newLocation = cur + this.recordSize;
                            break;
                        }
                    }
                    cur -= this.recordSize;
                }
            }
            if (newLocation != this.position) {
                moveRecord(this.position, newLocation);
            }
        }
    }

    /**
     * Masks the value to its width, so 1, 2 and 4-byte fields compare as unsigned, a one-byte 0xFF
     * as 255; eight-byte fields keep their sign.
     */
    private long readValue(int offset, int length) {
        return DataUtil.readLong(this.data, offset, length) & maskForSize(length);
    }

    private static long maskForSize(int length) {
        switch (length) {
            case 1:
                return 255;
            case 2:
                return 65535;
            case 4:
                return 4294967295L;
            default:
                return -1;
        }
    }

    /**
     * Copies the slot aside and frees its place, counted as deleted until insertRecord reuses a
     * hole; the cursor follows only when it sat on the moved slot.
     */
    private void moveRecord(int from, int to) {
        backupRecord(from);
        clearRecord(from);
        this.deletedCount++;
        int newPos = insertRecord(to);
        if (this.position == from) {
            this.position = newPos;
        }
    }

    /**
     * Writes recordBuffer into a slot near pos and returns its offset. A free slot at pos is
     * reused; when pos is 0 or the slot before it is used, room is made at pos by copying later
     * bytes one slot higher, growing by capacity slots if full, and usedBytes grows one slot;
     * otherwise the free slot just before pos is reused.
     */
    private int insertRecord(int pos) {
        int actualPos = 0;
        if (pos < this.usedBytes && isFree(pos)) {
            actualPos = pos;
            // Reusing a freed slot takes it out of deletedCount.
            this.deletedCount--;
        } else if (pos - this.recordSize < 0 || !isFree(pos - this.recordSize)) {
            if (this.usedBytes == this.data.length) {
                byte[] newData = new byte[(this.data.length + (this.capacity * this.recordSize))];
                if (pos > 0) {
                    System.arraycopy(this.data, 0, newData, 0, pos);
                }
                if (this.usedBytes > pos) {
                    System.arraycopy(this.data, pos, newData, this.recordSize + pos, this.usedBytes - pos);
                }
                this.data = newData;
            } else if (this.usedBytes > this.recordSize + pos) {
                System.arraycopy(this.data, pos, this.data, this.recordSize + pos, (this.usedBytes - pos) - this.recordSize);
            }
            actualPos = pos;
            this.usedBytes += this.recordSize;
        } else {
            actualPos = pos - this.recordSize;
            this.deletedCount--;
        }
        System.arraycopy(this.recordBuffer, 0, this.data, actualPos, this.recordSize);
        this.usedBytes = Math.max(actualPos + this.recordSize, this.usedBytes);
        return actualPos;
    }

    private void backupRecord(int offset) {
        System.arraycopy(this.data, offset, this.recordBuffer, 0, this.recordSize);
    }

    /**
     * A slot is free when both id bytes are zero; negative offsets and bytes past the array end
     * also count as free.
     */
    private boolean isFree(int offset) {
        int length = this.data.length;
        if (offset >= 0) {
            for (int i = 0; i < 2 && offset + i < length; i++) {
                if (this.data[offset + i] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Two-byte variant of the same write-then-reindex step.
     */
    public final void setChar(byte field, char value) {
        checkField(field, (byte) 1);
        if (DataUtil.writeChar(value, this.data, (this.position + field) + 2)) {
            this.dirty = true;
            reindex(field, (byte) 2);
        }
    }

    public final void setByte(byte field, byte value) {
        checkField(field, (byte) 1);
        // An unchanged byte neither marks dirty nor reorders.
        if (this.data[(this.position + field) + 2] != value) {
            this.data[(this.position + field) + 2] = value;
            this.dirty = true;
            reindex(field, (byte) 1);
        }
    }

    /**
     * One slot before slot 0, so the first forward step lands on slot 0 and the binary search
     * condition on the head position holds.
     */
    public final void rewind() {
        this.position = headOffset();
    }

    /**
     * Just past the last slot, so findPrevious starts on the last slot.
     */
    public final void moveToEnd() {
        this.position = this.usedBytes;
    }

    private final int headOffset() {
        return -this.recordSize;
    }

    /**
     * Restarting from the head allows the binary search on the sort field.
     */
    public final boolean findFirst(byte field, byte size, long value) {
        rewind();
        return findNextRecord(field, size, value, false);
    }

    /**
     * Continues from the cursor, so the linear scan runs unless the cursor is still at the head.
     */
    public final boolean findNext(byte field, byte size, long value) {
        return findNextRecord(field, size, value, false);
    }

    /**
     * Binary search runs only from the rewound position, on the sort field, with more than two
     * entries, a positive size and no forceScan. It starts from slot 0.
     */
    public final boolean findNextRecord(byte field, byte isUtf, long value, boolean forceScan) {
        if (field < 0 || isUtf < 0) {
            throw new IllegalArgumentException("negative parameter");
        } else if (this.data == null) {
            return false;
        } else {
            // Masked to the field width to match readValue; with size 1, -1 becomes 255.
            value &= maskForSize(isUtf);
            int fieldOffset = field + 2;
            // Freed slots are counted too; they compare as -2 and never match.
            int numentries = this.usedBytes / this.recordSize;
            if (numentries <= 0) {
                return false;
            }
            boolean found = false;
            boolean searchOutOfMem = false;
            if (!forceScan && numentries > 2 && this.sortField == field && isUtf > (byte) 0 && this.position == headOffset()) {
                searchDepth = 0;
                try {
                    found = searchRange(fieldOffset, isUtf, value, 0, numentries - 1);
                } catch (OutOfMemoryError oome) {
                    Log.write(new StringBuffer("findNextRecord number of meta data slots = ").append(numentries).toString());
                    Log.write(new StringBuffer("findNextRecordRecursively OutOfMemoryError, recursion count = ").append(searchDepth).append(", sorting or searching may be broken").toString());
                    Log.write("disabling binary search");
                    this.sortField = (byte) -1;
                }
                // The depth check runs after the search; clearing sortField stops later binary
                // searches and reindex moves, but this call's result stands.
                if (searchDepth > 20) {
                    Log.write(new StringBuffer("findNextRecord number of meta data slots = ").append(numentries).toString());
                    Log.write(new StringBuffer("findNextRecordRecursively recursion count = ").append(searchDepth).append(", too high, sorting or searching may be broken").toString());
                    Log.write("disabling binary search");
                    this.sortField = (byte) -1;
                }
                // A binary search that misses, or one cut short by OutOfMemoryError, returns false
                // here without the linear scan.
                if (!found) {
                    searchOutOfMem = true;
                }
            }
            if (found || searchOutOfMem) {
                return found;
            }
            // Linear scan one slot at a time until a used slot's field equals value; on failure
            // the cursor is left at or past usedBytes.
            this.position += this.recordSize;
            while (this.position < this.usedBytes && compareRecord(fieldOffset, isUtf, value) != 0) {
                this.position += this.recordSize;
            }
            if (this.position < this.usedBytes) {
                return true;
            }
            return false;
        }
    }

    /**
     * Scans backward from the cursor for a used slot whose field equals value; the value is not
     * masked here, and on failure the cursor ends below 0.
     */
    public final boolean findPrevious(byte field, byte size, long value) {
        this.position -= this.recordSize;
        while (this.position >= 0 && compareRecord(field + 2, size, value) != 0) {
            this.position -= this.recordSize;
        }
        if (this.position >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Recursive binary search over slots start to end inclusive; the cursor is left on the last
     * slot examined, which is the match when true is returned. Example: slots 0 to 6 give 7
     * elements and a middle of 3.
     */
    private final boolean searchRange(int field, byte isUtf, long value, int start, int end) {
        this.searchDepth++;
        boolean found = false;
        int elements = (end - start) + 1;
        if (elements == 1) {
            this.position = this.recordSize * start;
            if (compareRecord(field, isUtf, value) == 0) {
                found = true;
            }
        } else if (elements == 2) {
            this.position = this.recordSize * start;
            if (compareRecord(field, isUtf, value) == 0) {
                found = true;
            } else {
                this.position = this.recordSize * (start + 1);
                if (compareRecord(field, isUtf, value) == 0) {
                    found = true;
                }
            }
        } else if (elements > 2) {
            int middle = start + (elements / 2);
            this.position = this.recordSize * middle;
            int result = compareRecord(field, isUtf, value);
            int middle2 = middle;
            // A free middle slot has no value, so it walks down toward start to the nearest used
            // slot; if all are free the search goes right of the original middle.
            while (result == -2 && middle2 > start) {
                middle2--;
                this.position = this.recordSize * middle2;
                result = compareRecord(field, isUtf, value);
            }
            if (result != -2) {
                middle = middle2;
            }
            if (result == 0) {
                found = true;
            } else if (result == -1) {
                // -1 means value is below the middle record, so only the left part can hold it.
                found = searchRange(field, isUtf, value, start, middle - 1);
            } else if (result == 1 || result == -2) {
                found = searchRange(field, isUtf, value, middle + 1, end);
            }
        }
        return found;
    }

    /**
     * Returns -1, 0 or 1 as value is below, equal to or above the current slot's field, or -2 when
     * the slot is free.
     */
    private int compareRecord(int field, byte isUtf, long value) {
        int compareResult = 0;
        if (readSlot(-2) != 0) {
            long recordValue = readValue(this.position + field, isUtf);
            if (value < recordValue) {
                compareResult = -1;
            } else if (value > recordValue) {
                compareResult = 1;
            } else {
                compareResult = 0;
            }
        } else {
            compareResult = -2;
        }
        return compareResult;
    }

    public final int size() {
        return count(false);
    }

    /**
     * With allSlots it counts used slots in the array; otherwise it counts store records after the
     * three header records and the extras. Example: 10 store records and extraSlots 2 give 10 - 2
     * - 2 - 1 = 5. No store gives 0.
     */
    public final int count(boolean allSlots) {
        if (this.store == null) {
            return 0;
        }
        if (allSlots) {
            return (this.usedBytes / this.recordSize) - this.deletedCount;
        }
        try {
            int numRecords = (this.store.getNumRecords() - this.extraSlots) - 2 - 1;
            if (numRecords < 0) {
                Log.write(new StringBuffer("Unexcepted number of records: ").append(numRecords).toString());
                numRecords = 0;
            }
            return numRecords;
        } catch (Exception ex) {
            Log.writeException(ex);
            return 0;
        }
    }

    /**
     * Slides each used slot down over the freed ones, keeping their order, zeros everything after
     * the last kept slot and sets usedBytes to the kept slots. Example: A, free, B, C become A, B,
     * C with usedBytes 3 * recordSize. The loop covers the whole array, not just usedBytes.
     */
    private int compact() {
        if (this.deletedCount > 0) {
            int targetPos = -1;
            int dataEnd = this.data.length - 2;
            int newUsedBytes = 0;
            int pos = 0;
            for (int curPos = 0; curPos < dataEnd + 1; curPos += this.recordSize) {
                boolean recordExists = false;
                for (int i = 0; i < 2; i++) {
                    if (this.data[curPos + i] != 0) {
                        recordExists = true;
                        newUsedBytes++;
                        break;
                    }
                }
                // targetPos is the first free slot seen; from then on each used slot is copied
                // onto it.
                if (targetPos > -1) {
                    if (recordExists) {
                        System.arraycopy(this.data, curPos, this.data, targetPos, this.recordSize);
                        targetPos += this.recordSize;
                    }
                } else if (!recordExists) {
                    targetPos = curPos;
                }
            }
            if (targetPos > -1) {
                for (int k = targetPos; k < this.data.length; k++) {
                    this.data[k] = 0;
                }
            }
            this.deletedCount = 0;
            this.usedBytes = newUsedBytes * this.recordSize;
        }
        return this.usedBytes;
    }

    /**
     * Replaces the payload whose id is in the current slot; failures are logged, not thrown. dirty
     * is set even though the array is unchanged, so the next save rewrites record 1.
     */
    public final void updateRecord(byte[] rc, int start, int len) {
        int id = readSlot(-2);
        try {
            this.store.setRecord(id, rc, start, len);
            this.dirty = true;
        } catch (Exception e) {
            Log.writeError(new StringBuffer("Exception in ByteDatabase.updateRecord id: ").append(id).toString(), e);
        }
    }

    /**
     * With capacity 500 the whole array, spare room included, is written uncompacted; otherwise
     * compact runs first and only usedBytes bytes are written. On any error dirty stays set, so a
     * later save tries again.
     */
    public final void save() {
        if (this.dirty) {
            try {
                int size;
                if (this.capacity == 500) {
                    size = this.data.length;
                } else {
                    size = compact();
                }
                this.store.setRecord(1, this.data, 0, size);
                this.dirty = false;
            } catch (OutOfMemoryError e) {
                Log.write(e.toString());
            } catch (Exception ex) {
                Log.writeException(ex);
            }
        }
    }

    /**
     * The finally block drops the store and array even when saving or committing fails; afterwards
     * count returns 0 and addRecord is ignored.
     */
    public final void close(boolean save) {
        try {
            if (save && this.dirty) {
                save();
            }
            Log.write(new StringBuffer("Close DB:").append(this.store.name).toString());
            this.store.commitStore();
        } catch (Exception e) {
            Log.write(new StringBuffer("Fail to close db.\n").append(e).toString());
        } finally {
            reset();
        }
    }

    /**
     * Rebuilds the same header layout as the constructor and sets version to the format byte, and
     * clears usedBytes and deletedCount.
     */
    public final void format() throws RecordStoreException {
        // position and dirty keep their current values.
        this.store.truncateStore();
        this.data = new byte[(this.recordSize * this.capacity)];
        this.usedBytes = 0;
        this.deletedCount = 0;
        this.store.addRecord(this.data, 0, this.recordSize);
        this.store.addRecord(singleByte, 0, 1);
        byte[] tmp = new byte[1];
        this.version = this.format;
        tmp[0] = this.format;
        this.store.addRecord(tmp, 0, 1);
        for (int i = 0; i < this.extraSlots; i++) {
            this.store.addRecord(null, 0, 0);
        }
    }
}
