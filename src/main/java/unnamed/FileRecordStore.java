package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Keeps a store of variable-length records in one paged data file. recordIndex, recordOffsets and
 * recordLengths are parallel: entry i of each describes the same record, and all three must always
 * change together. freeSizes is kept sorted by size, and freeOffsets holds the matching offset at
 * the same index.
 */
public final class FileRecordStore {

    public String name;             // Record store name
    private int version;            // Version number, incremented on every change of the records
    public long lastModified;

    private int lastRecordId;       // Last assigned record Id
    private int freeBlockOffset;    // Offset of the free space block at the end of the data file, -1 if none
    private int fileSize;           // Byte size of store file

    private IntVector recordIndex;       // Keeps record Ids in sorted order.
    private IntVector recordOffsets;     // Links array of record Offsets with array of Ids.
    private IntVector recordLengths;     // Links array of record Lengths with array of Ids.

    private IntVector freeSizes;         // Holds free block sizes.
    private IntVector freeOffsets;       // Holds offsets of free space blocks linked with sizes.

    private Lock lock = new Lock("RecordStore.m_lock");

    private PagedFile file = null;      // I/O streams for data access

    public boolean dirty = false;   	 	        // Store has changes that are not saved

    /**
     * Mirrors in-place changes: setRecord and deleteRecord call compactStore only while this is
     * zero.
     */
    private int compactionHold = 0;         // If nonzero skip automatic compaction


    public static final void lockAllStores() {
        RecordStoreManager.closeAll();
    }

    public static final void unlockAllStores() {
        RecordStoreManager.shutdown();
    }


    public static final void beginBatch() throws RecordStoreException {
        // Shutting down and deleting every store both happen while the manager lock is held. The
        // finally releases it even when deletion throws.
        RecordStoreManager.lockManager();
        try {
            RecordStoreManager.shutdown();
            RecordStoreManager.deleteAllStores();
        } finally {
            RecordStoreManager.unlockManager();
        }
    }


    public static final String[] listStoreNames() {
        return RecordStoreManager.listStoreNames();
    }


    /**
     * Open RecordStore by name, create if doesn't exist and is required
     */
    public static final FileRecordStore openStore(String name, boolean create)
            throws IllegalArgumentException, RecordStoreException {
        return RecordStoreManager.openRecordStore(name, create);
    }


    /**
     * creatMode and multiple are ignored, so this behaves exactly like openStore.
     */
    public static final FileRecordStore openStoreWithOptions(String name, boolean create, int creatMode, boolean multiple)
            throws IllegalArgumentException, RecordStoreException {
        return RecordStoreManager.openRecordStore(name, create);
    }


    public static final void deleteStore(String name)
            throws RecordStoreException, IllegalArgumentException {
        RecordStoreManager.deleteRecordStore(name);
    }

    /**
     * Reads a store description written by writeStore.
     */
    public static final FileRecordStore readStore(DataInput input) throws IOException {

        // The store is declared outside the try so that the catch block can close a data file that
        // opened before a later check failed.
        FileRecordStore store = null;
        // This stays 0 for streams below format 2, which disables the timestamp check further
        // down.
        long logLastModified = 0;
        int iDataFormat;

        try {
            // The field order here must match writeStore exactly. Format 2 adds an 8-byte
            // data-file timestamp after fileSize, and older streams lack it.
            iDataFormat = input.readInt();

            store = new FileRecordStore();

            store.name = input.readUTF();
            store.version = input.readInt();
            store.lastModified = input.readLong();

            store.lastRecordId = input.readInt();
            store.freeBlockOffset = input.readInt();

            store.fileSize = input.readInt();
            if (iDataFormat >= 2) {
                logLastModified = input.readLong();
            }

            store.recordIndex = IntVector.read(input);
            store.recordOffsets = IntVector.read(input);
            store.recordLengths = IntVector.read(input);
            // The three index vectors are parallel, so a size mismatch means the stream is
            // unusable.
            if (
                    store.recordIndex == null
                            || store.recordOffsets == null
                            || store.recordLengths == null
                            || (store.recordIndex.size != store.recordOffsets.size)
                            || (store.recordIndex.size != store.recordLengths.size)
            ) {
                throw new IOException();
            }

            // Now, creates associated list of free space blocks.
            store.freeSizes = IntVector.read(input);
            // Equal free-block sizes must be accepted, as in the constructor.
            store.freeSizes.checkDuplicates = false;
            store.freeOffsets = IntVector.read(input);
            // Free sizes and offsets are paired by index, so their counts must match.
            if (store.freeSizes == null || store.freeOffsets == null
                    || store.freeOffsets.size != store.freeSizes.size) {
                throw new IOException();
            }

            // The paged-file state comes last, matching writeStore.
            store.file = PagedFile.fromStream(input);

            if (store.file == null) {
                throw new IOException();
            }

            // A stored timestamp of 0 means it is unknown
            long nPhysicalDataLastModified = store.file.getLastModified();
            // A zero logged timestamp skips the check. Any other value must equal the data file's
            // own timestamp, so an index file is never paired with a data file it was not written
            // with.
            if (logLastModified != nPhysicalDataLastModified && logLastModified != 0) {
                throw new IOException("Data and offset file timestamp mismatch. Expected:" + logLastModified + " Actual: " + nPhysicalDataLastModified);
            }

            return store;
        } catch (IOException e) {
            // Close the data file before rethrowing, so a rejected stream leaves no file open.
            if (store != null) {
                if (store.file != null) {
                    try {
                        store.file.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // The original IOException is rethrown. A failure while closing is ignored so it
            // cannot replace it.
            throw e;
        }
    }

    /*
     * Closes the data file and marks the store as closed.
     */
    public final void closeStore() throws IOException {

        // open is cleared only after close returns, so an IOException leaves the store marked
        // open.
        lock.acquire();
        try {
            // Close data file
            file.close();
            open = false;

        } finally {
            lock.release();
        }
    }

    public boolean open = true;

    /*
     * Writes all class fields to the output stream for persistence.
     */
    public final void writeStore(DataOutput output) throws IOException {

        // The write order defines the on-disk layout that readStore parses. Changing it, or
        // DATA_FORMAT, requires matching changes there.
        output.writeInt(DATA_FORMAT);
        output.writeUTF(name);
        output.writeInt(version);
        output.writeLong(lastModified);

        output.writeInt(lastRecordId);
        output.writeInt(freeBlockOffset);
        output.writeInt(fileSize);

        // logLastModified 8 bytes
        long dataLastModified = file.getLastModified();
        // Read back by readStore and compared with the data file's timestamp on load.
        output.writeLong(dataLastModified);

        // Writes the record index lists
        recordIndex.writeTo(output);
        recordOffsets.writeTo(output);
        recordLengths.writeTo(output);

        // Writes list of free space blocks
        freeSizes.writeTo(output);
        freeOffsets.writeTo(output);

        // Write data file state
        file.writeTo(output);
        // Cleared only after every field has been written. An IOException above leaves the store
        // marked as changed.
        dirty = false;
    }

    /**
     * writeStore writes this first. readStore expects the data-file timestamp only from format 2
     * on.
     */
    private final static int DATA_FORMAT = 2;

    /**
     * Constructor for reading existing instance from disk.
     */
    private FileRecordStore() {
        // Every other field is filled by readStore.
        freeBlockOffset = -1; // Start with no free blocks
    }

    public FileRecordStore(String storeName) {

        this.name = storeName;
        version = 0;
        lastModified = System.currentTimeMillis();
        // getNextRecordId and addRecord pre-increment this value, so the first ID is 1.
        lastRecordId = 0; // Starts with ID 1
        freeBlockOffset = -1; // Start with no free blocks
        fileSize = 0;

        int nSize = 20;
        recordIndex = new IntVector(nSize, nSize, true);
        recordOffsets = new IntVector(nSize, nSize, false);
        recordLengths = new IntVector(nSize, nSize, false);
        nSize = 12;
        // Sorted by size so that allocateSpace can do a best-fit search. Equal sizes must be
        // allowed, hence duplicates are not checked.
        freeSizes = new IntVector(nSize, nSize, true);
        freeSizes.checkDuplicates = false;
        freeOffsets = new IntVector(nSize, nSize, false);

        // Create data file
        file = new PagedFile(RecordStoreManager.getStorePath(storeName) + "/data");
    }

    /**
     * checks if db is open, else throw Exception
     */
    private void checkOpen() throws RecordStoreNotOpenException {
        if (!open) {
            throw new RecordStoreNotOpenException(name);
        }
    }

    /**
     * returns record ids as a sorted list
     *
     * @return sorted array of records
     * @throws RecordStoreNotOpenException
     */
    public final int[] getRecordIds() throws RecordStoreNotOpenException {
        lock.acquire();
        try {
            checkOpen();
            // The IDs come back in ascending order, because recordIndex is kept sorted by
            // insertSorted.
            return recordIndex.toArray();
        } finally {
            lock.release();
        }
    }

    /**
     * Gets the ID that is assigned to the next record if using addRecord.
     * This can be used by an application to determine which ID will be assigned to the next record
     * created on this RecordStore if using addRecord and no other records are created or deleted in the meantime.
     * It is important to note that if the application creates its records with setRecord instead of addRecord,
     * the value obtained by calling this method gives no useful data.
     *
     * @return ID that will be assigned to the next record with addRecord()
     * @throws RecordStoreNotOpenException
     */
    public final int getNextRecordId() throws RecordStoreNotOpenException {
        lock.acquire();
        try {
            checkOpen();
            // This is only a prediction. setRecord never changes lastRecordId, and an intervening
            // addRecord consumes the value.
            return lastRecordId + 1;
        } finally {
            lock.release();
        }
    }

    /**
     * Flushes the data file and saves the store through the manager.
     *
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreException
     */
    public final void saveStore()
            throws RecordStoreNotOpenException, RecordStoreException {

        // The manager lock is taken before the store lock, and released after it. The same order
        // is used in commitStore, so the two lock orders never cross.
        RecordStoreManager.lockManager();
        lock.acquire();
        try {
            checkOpen();

            try {
                // Pages still held in memory must reach the disk before the manager persists the
                // index, or the index would describe data that is not on disk.
                file.flush();        // Save the remaining open pages to disk
                RecordStoreManager.saveStore(this);
            } catch (IOException e) {
                Log.writeError("Error during RecordStore.save().", e);
                throw new RecordStoreException(e.getMessage());
            }
        } finally {
            lock.release();
            RecordStoreManager.unlockManager();
        }
    }

    /**
     * save the recordstore and close it.
     *
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreException
     */
    public final void commitStore()
            throws RecordStoreNotOpenException, RecordStoreException {

        RecordStoreManager.lockManager();
        lock.acquire();
        try {
            checkOpen();
            try {
                file.flush();
                RecordStoreManager.saveStore(this);
            } catch (IOException e) {
                throw new RecordStoreException(e.getMessage());
            }
            // Closing happens only after a successful save. An IOException leaves the store open.
            RecordStoreManager.closeRecordStore(this);
        } finally {
            lock.release();
            RecordStoreManager.unlockManager();
        }
    }

    /**
     * Returns an enumeration for all the records in this record store.
     * The filter, comparator and keepUpdated arguments are ignored.
     *
     * @param filter
     * @param comparator
     * @param keepUpdated
     * @return an enumeration for traversing a set of record IDs
     */
    public final RecordEnumeration enumerateRecords(Object filter, Object comparator, boolean keepUpdated) throws RecordStoreNotOpenException {
        lock.acquire();
        try {
            checkOpen();
            return new RecordEnumeration(this);
        } finally {
            lock.release();
        }
    }

    /**
     * Returns the number of records in used by this RecordStore.
     *
     * @return number of records in this RecordStore.
     * @throws RecordStoreNotOpenException
     */
    public final int getNumRecords() throws RecordStoreNotOpenException {
        lock.acquire();
        try {
            checkOpen();
            return this.recordIndex.size;
        } finally {
            lock.release();
        }
    }

    /**
     * Returns the size of the data stored in a given record.
     *
     * @param recordId
     * @return
     * @throws InvalidRecordIdException
     * @throws RecordStoreNotOpenException
     */
    public final int getRecordSize(int recordId) throws InvalidRecordIdException, RecordStoreNotOpenException {
        // Get the record size.
        lock.acquire();
        try {
            checkOpen();
            int nIndex;
            // IDs are looked up by value. The resulting position indexes the parallel lengths and
            // offsets.
            if ((nIndex = this.recordIndex.indexOfValue(recordId)) == -1)
                throw new InvalidRecordIdException(name, recordId);
            return this.recordLengths.get(nIndex);
        } finally {
            lock.release();
        }
    }

    /**
     * Returns the data stored in the given record.
     *
     * @param recordId
     * @return the copy of the data stored in the record. Empty if the number of bytes is zero.
     * @throws InvalidRecordIdException
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreException
     */
    public final byte[] readRecord(int recordId)
            throws InvalidRecordIdException, RecordStoreNotOpenException, RecordStoreException {
        lock.acquire();
        try {
            byte[] result;
            // getRecordSize takes the same lock again, so this relies on the lock being re-entrant
            // for the owning thread.
            result = new byte[getRecordSize(recordId)];
            // The array is sized exactly, so the whole record is copied.
            readRecordInto(recordId, result, 0);
            return result;
        } finally {
            lock.release();
        }
    }

    /**
     * Copies the data of the given record into the buffer starting at the specified offset.
     * At most the space left in the buffer is copied, and
     * the return value indicates how many bytes are actually written.
     *
     * @param recordId
     * @param buffer
     * @param offset
     * @return the number of bytes copied into the buffer
     * @throws InvalidRecordIdException
     * @throws RecordStoreNotOpenException
     * @throws IllegalArgumentException
     * @throws RecordStoreException
     */
    public final int readRecordInto(int recordId, byte[] buffer, int offset)
            throws InvalidRecordIdException, RecordStoreNotOpenException,
            IllegalArgumentException, RecordStoreException {
        if (buffer == null) {
            throw new IllegalArgumentException("Byte array is null.");
        }
        lock.acquire();
        try {
            checkOpen();
            int nIndex;
            if ((nIndex = this.recordIndex.indexOfValue(recordId)) == -1) {
                throw new InvalidRecordIdException(name, recordId);
            }
            int nSize = this.recordLengths.get(nIndex);
            // Copying is clamped to the space left in the buffer. For example, a 100-byte record
            // read into a 64-byte buffer at offset 10 copies 54 bytes.
            if (buffer.length - offset < nSize) {
                nSize = buffer.length - offset;
            }
            int position = this.recordOffsets.get(nIndex);
            try {
                // Zero-length records are stored with offset -1 and are never read from the file.
                // A negative size arises when offset is past the end of the buffer.
                if (position < 0 || nSize < 0) return 0;

                // Read content of record.
                int nBytesRead = file.read(buffer, offset, position, nSize);
                return nBytesRead;

            } catch (IOException e) {
                Log.writeError("Error reading record.", e);
                throw new RecordStoreException(e.getMessage());
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Adds a new record to the record store.
     *
     * @param buffer
     * @param offset
     * @param numBytes
     * @return recordId The unique identifier of the new record.
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreException
     */
    public final int addRecord(byte buffer[], int offset, int numBytes)
            throws RecordStoreNotOpenException, RecordStoreException {

        // A null buffer stores an empty record. An oversized count is clamped to what the buffer
        // holds. For example, a length of 30 with offset 10 and count 50 becomes 20, and an offset
        // past the end becomes 0.
        if (buffer == null) {
            numBytes = 0;
        } else if (offset + numBytes > buffer.length) {
            numBytes = Math.max(buffer.length - offset, 0);
        }
        lock.acquire();
        try {
            checkOpen();

            // Allocate the next record ID.
            int recordId = ++lastRecordId;

            // Add new record to the file and record index.
            int nByteswritten = 0;
            // Empty records keep offset -1 and take no file space.
            int position = -1;
            // lastRecordId has already advanced and is not rolled back if the write throws, so an
            // ID is never handed out twice.
            try {
                if (numBytes > 0) {
                    // allocateSpace either reuses a free block or returns fileSize, which appends
                    // at the end.
                    position = allocateSpace(numBytes);
                    nByteswritten = file.write(buffer, offset, position, numBytes);
                }
                // The index is updated only after the whole payload has been written. fileSize is
                // refreshed because the write may have extended the file.
                if (nByteswritten == numBytes) {
                    fileSize = file.getLength();

                    // The insertion point in the sorted ID list also decides where the offset and
                    // length go in the parallel lists.
                    int nIndex = recordIndex.insertSorted(recordId);
                    recordLengths.insertAt(nByteswritten, nIndex);
                    recordOffsets.insertAt(position, nIndex);
                    version++;
                    lastModified = System.currentTimeMillis();
                    dirty = true;
                }
            } catch (IOException e) {
                Log.writeError("Error during addRecord", e);
                throw new RecordStoreException(e.getMessage());
            }
            return recordId;
        } finally {
            lock.release();
        }
    }

    /**
     * Sets the data in an existing record to a copy of the given data values.
     *
     * @param recordId
     * @param newData
     * @param offset
     * @param numBytes
     * @throws InvalidRecordIdException
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreException
     */
    public final void setRecord(int recordId,
                                byte newData[],
                                int offset,
                                int numBytes)
            throws InvalidRecordIdException, RecordStoreNotOpenException,
            RecordStoreException {

        // The same clamping as in addRecord.
        if (newData == null) {
            numBytes = 0;
        } else if (offset + numBytes > newData.length) {
            numBytes = Math.max(newData.length - offset, 0);
        }
        lock.acquire();

        try {
            checkOpen();
            int nIndex;

            // Find the current record.
            if ((nIndex = recordIndex.indexOfValue(recordId)) < 0) {
                throw new InvalidRecordIdException(name, recordId);
            }
            int nByteswritten = 0;
            int position = -1;
            try {
                boolean bAppend = true; // false when the record is rewritten in place
                // Setting zero bytes leaves position at -1 and bAppend true, so the record becomes
                // empty and its old block is freed.
                if (numBytes > 0) {
                    // Same length: overwrite the existing bytes and free nothing. Any other length
                    // writes a new block and releases the old one afterwards.
                    if (numBytes == recordLengths.get(nIndex)) {
                        position = recordOffsets.get(nIndex);
                        bAppend = false;
                    } else {
                        // Space is allocated before the old block is freed, so the new location
                        // never overlaps the data being replaced.
                        position = allocateSpace(numBytes);
                    }

                    nByteswritten = file.write(newData, offset, position, numBytes);
                }
                if (nByteswritten == numBytes) {
                    fileSize = file.getLength();
                    // The old location must be captured before the setAt calls overwrite it.
                    int nRemoveOffset = recordOffsets.get(nIndex);
                    int nRemoveLength = recordLengths.get(nIndex);

                    // Update record Offsets and recLengths vector with new values.
                    recordLengths.setAt(nByteswritten, nIndex);
                    recordOffsets.setAt(position, nIndex);

                    if (bAppend) {
                        // The old block is freed only once the new data is fully written, so a
                        // failed write keeps the old record intact. An old offset of -1, from an
                        // empty record, is ignored by addFreeBlock.
                        addFreeBlock(nRemoveOffset, nRemoveLength);
                    }
                    version++;
                    lastModified = System.currentTimeMillis();
                    dirty = true;
                    // Compaction runs only when the record moved, because an in-place rewrite
                    // creates no new free space.
                    if (compactionHold == 0 && bAppend) {
						// compactStore may move this record again. Its offset is already in the
						// list, so it is shifted along with the others.
						compactStore();
					}
                }
            } catch (IOException e) {
                Log.writeError("Error during setRecord", e);
                throw new RecordStoreException(e.getMessage());
            }
        } finally {
            lock.release();
        }
    }

    /**
     * remove all records from a recordstore but dont delete file on disk
     *
     * @throws RecordStoreException
     * @throws RecordStoreNotOpenException
     */
    public final void truncateStore()
            throws RecordStoreNotOpenException, RecordStoreException {
        lock.acquire();
        try {
            checkOpen();
            // Remove all data
            recordIndex.clear();
            recordLengths.clear();
            recordOffsets.clear();
            freeOffsets.clear();
            freeSizes.clear();
            version++;
            lastModified = System.currentTimeMillis();
            dirty = true;

            // Reset private data
            lastRecordId = 0; // New record ID is number 1
            freeBlockOffset = -1; // Start with no free blocks

            // Truncate the data file
            try {
                // The in-memory index is already cleared before this call. If the truncation
                // fails, the index and the file disagree until the next save or reload.
                file.setLength(0);
                fileSize = 0;
            } catch (IOException e) {
                throw new RecordStoreException("Failed to truncate file: " + file.url + ": " + e.getClass().getName() + ": " + e.getMessage());
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Deletes the record from the record store.
     *
     * @param recordId
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreException
     * @throws InvalidRecordIdException
     */
    public final void deleteRecord(int recordId)
            throws RecordStoreNotOpenException, RecordStoreException, InvalidRecordIdException {
        lock.acquire();
        try {
            checkOpen();
            int nIndex;
            if ((nIndex = recordIndex.indexOfValue(recordId)) < 0) {
                throw new InvalidRecordIdException(name, recordId);
            }

            // Capture the location before removing the parallel entries, so the space can be
            // returned to the free list.
            int position = recordOffsets.get(nIndex);
            int nSize = recordLengths.get(nIndex);

            // Remove the index listings for the record.
            recordIndex.removeAt(nIndex);
            recordOffsets.removeAt(nIndex);
            recordLengths.removeAt(nIndex);
            // The space is freed after the index entries are gone. addFreeBlock merges it with
            // adjacent free blocks and may make it the tail.
            addFreeBlock(position, nSize);
            version++;
            lastModified = System.currentTimeMillis();
            dirty = true;

            // if we should automatically perform a cleanup (regain blocks because of appending/deleting/resizing of data...)
            if (compactionHold == 0) {
				// compactStore may move other records and rewrite their offsets while this lock is
				// still held.
				compactStore();
			}
        } finally {
            lock.release();
        }
    }

    /**
     * Add a free space listing to the list of free space blocks. Before the free block is
     * addded, this routine checks to see if there is a contiguous free space block
     * on each side of the new free space block. If this is the case, this routine
     * merges these contiguous free spaces into one larger free space block.
     */
    private void addFreeBlock(int offset, int size) {
        // Offset -1 marks an empty record that owns no file space.
        if (offset < 0) return;

        int count = freeSizes.size;
        int iLeftPos = -1, iRightPos = -1;
        // Stops early once both neighbours are found. Example: a free block at offset 100 with
        // size 50, plus freeing offset 150 with size 30, gives a left neighbour. A free block at
        // 180 would be the right one. All three merge into offset 100 with size 80 plus the right
        // block's size.
        for (int i = 0; i < count && (iLeftPos < 0 || iRightPos < 0); i++) {
            int o = freeOffsets.get(i);
            if (o == offset + size) {
                iRightPos = i; // block right after the new one
            } else if (o + freeSizes.get(i) == offset) {
                iLeftPos = i;              // block right before the new one
            }
        }
        if (iLeftPos >= 0) {
            // Combine free spaces
            offset = freeOffsets.get(iLeftPos);
            size += freeSizes.get(iLeftPos);
            freeOffsets.removeAt(iLeftPos);
            freeSizes.removeAt(iLeftPos);
            // Removing the left entry shifts every later index down by one, so a right neighbour
            // after it must be adjusted.
            if (iRightPos > iLeftPos) iRightPos--;
        }
        if (iRightPos >= 0) {
            // Combine free spaces
            size += freeSizes.get(iRightPos);
            freeOffsets.removeAt(iRightPos);
            freeSizes.removeAt(iRightPos);
        }

        // Add resulting block to the list of free space blocks.
        int iSizePos = freeSizes.insertSorted(size);
        insertEntry(freeOffsets, offset, iSizePos);

        // Handle possible change in free space contiguous
        // with the end of the data file.
        if (offset + size == fileSize){
            // A merged block that reaches fileSize becomes the tail, which allocateSpace falls
            // back to and compactStore truncates.
            freeBlockOffset = offset;
        }
    }

    /**
     * Get a block of free space from either the list of free space blocks or
     * from the tail end of the data file. The free space block used is removed
     * from the list of free space blocks and the size if the block is adjusted.
     *
     * @return a pointer to the free space requested. If there is no free space available,
     * a pointer to the end of the data file is returned.
     */
    private int allocateSpace(int size) {
        // Look for a free block at least big enough to accomodate the indicated size.
        // First, see if the smallest block is larger than the indicated size.

        int i = 0;          // the loop index
        int p = 0;
        int count = freeSizes.size;
        int indx = count - 1;
        int offset = -1;    // return value (if there is no free space available,
        // a pointer to the end of the data file is returned.)
        int nSizePos = -1;

        // freeSizes is ascending. If the smallest block fits, it is the best fit. Otherwise, when
        // the largest block is bigger than needed, binary search for the smallest block that still
        // fits.
        int iLow = 0, iHigh = indx;
        if (iHigh >= 0) {
            int fs = freeSizes.get(0);
            boolean bFound = false;
            if (fs >= size) {
                nSizePos = 0;
            } else if (iHigh != 0) {
                fs = freeSizes.get(iHigh);
                if (fs == size) {
                    nSizePos = iHigh;
                } else if (fs > size) {
                    // The largest block is strictly larger than size, so it is the fallback choice
                    // while the interior is searched for a tighter fit.
                    bFound = true;
                }
            }

            // search for a better match
            if (bFound) {
                // Now look for a better match.
                int iBestPos = iHigh;
                int iBestFS = fs;
                // Tracks the tightest fitting size seen while halving. An exact match ends the
                // search at once.
                while (iLow < iHigh - 1) {
                    // Invariant: the size at iLow is below size and the size at iHigh is above it,
                    // so the loop ends with them adjacent. For example, sizes 10, 20, 40, 80 and a
                    // request of 30 probe index 1 (20, so iLow becomes 1), then index 2 (40, which
                    // becomes both best and iHigh), and the loop returns index 2.
                    p = iLow + iHigh;
                    p /= 2;

                    fs = freeSizes.get(p);
                    if (fs == size) {
                        iBestPos = p;
                        break;
                    }
                    // calc best match answer (from all previous searches)
                    if (fs > size && fs < iBestFS) {
                        iBestPos = p;
                        iBestFS = fs;
                    }
                    if (fs < size) {
                        iLow = p;   // Look in top half next.
                    } else {
                        iHigh = p;  // Look in bottom half next.
                    }
                }
                if (iBestPos >= 0) {
                    nSizePos = iBestPos;
                }
            }
        }

        // See if an appropriate block was found
        if (nSizePos < 0 && freeBlockOffset >= 0) {
            // Look for free space block at end of data file.
            for (i = 0; i < count; i++) {
                int o = freeOffsets.get(i);
                if (freeBlockOffset == o) {
                    nSizePos = i;
                    break;
                }
            }
        }
        // Adjust the size of the free space block remaining.
        // (or remove it completely if there is no remaining space)
        if (nSizePos >= 0) {
            // Remove this free space block from the lists.
            offset = freeOffsets.get(nSizePos);
            // When the tail block is chosen as a fallback it may be smaller than size, and the
            // allocation still starts there, so the write extends the file. For example, a
            // 100-byte tail at 900 in a 1000-byte file serving 300 bytes returns 900, and the file
            // grows to 1200. Nothing is re-saved because no space is left over.
            int nRemainingSize = freeSizes.get(nSizePos);
            boolean isFreeBlockOffset = false;

            freeOffsets.removeAt(nSizePos);
            freeSizes.removeAt(nSizePos);
            // Using the tail block means no tail block remains unless some space is left over
            // below.
            if (offset == freeBlockOffset) {
                // Invalidate freeOffset because we have used
                // the free space the end of the file
                freeBlockOffset = -1;
                isFreeBlockOffset = true;
            }

            // Re-save the free space block.
            if (nRemainingSize > size) {
                // The unused part stays free at offset + size. For example, a 40-byte block at 500
                // serving 30 bytes leaves 10 free bytes at 530.
                int iSizePos = freeSizes.insertSorted(nRemainingSize - size);
                insertEntry(freeOffsets, offset + size, iSizePos);
                if (isFreeBlockOffset) {
                    // Re-save freeBlockOffset based on remaining space.
                    freeBlockOffset = offset + size;
                }
            }
        }

        // If no free space blocks available, use the end of the data file.
        if (offset < 0) {
            // No free block was chosen, so append at the end of the file.
            offset = fileSize;
        }

        return offset;
    }     // end of allocateSpace


    /**
     * Method performs minor compaction of free space blocks if neccessary and shrinks the physical data file by "vacuum cleaning"
     * the tailed free space zone of the file and maintaining a consistent freespace object for this recordstore afterwards.
     */
    private void compactStore() {
        // setRecord and deleteRecord call this while already holding the lock, so the lock must be
        // re-entrant.
        lock.acquire();
        try {
            int cntFreeSpace = freeOffsets.size;
            int sumFreeSpace = 0, startSize = 0;

            for (int i = 0; i < cntFreeSpace; i++) {
				sumFreeSpace += freeSizes.get(i);
			}
            // Compaction starts when free blocks number at least max(12, records/10), or when free
            // space totals at least max(4096, fileSize/10). For example, 300 records and a
            // 100000-byte file give 30 blocks or 10000 bytes.
            int nThreshold = Math.max(12, recordIndex.size / 10);
            int nFreeSpaceThreshold = Math.max(4096, fileSize / 10);
            // startSize < 1 lets the total-free-space condition trigger at most one merge per
            // call. The block-count condition keeps merging until the count drops below the
            // threshold.
            while (cntFreeSpace >= nThreshold || (sumFreeSpace >= nFreeSpaceThreshold && startSize < 1 && cntFreeSpace > 1)) {
                // Free blocks are re-sorted by offset so that neighbours in the file can be found.
                // The size list is ordered by size, not position.
                IntVector sortedOffsets = new IntVector(cntFreeSpace, cntFreeSpace);
                IntVector sortedSizes = new IntVector(cntFreeSpace, cntFreeSpace, false);
                for (int i = 0; i < cntFreeSpace; i++) {
                    // insertSorted returns the offset's position, and the size is placed at the
                    // same index so the two copies stay paired.
                    int iOffsetPos = sortedOffsets.insertSorted(freeOffsets.get(i));
                    sortedSizes.insertAt(freeSizes.get(i), iOffsetPos);
                }
                int pos = -1;
                int minSpace = Integer.MAX_VALUE;
                // Pick the two neighbouring free blocks closest together, which means the least
                // live data has to be moved.
                for (int i = 0; i < cntFreeSpace - 1; i++) {
                    // The gap between two neighbouring starts covers the first block plus the live
                    // data before the next block, so minSpace - size bytes must move.
                    int space = sortedOffsets.get(i + 1) - sortedOffsets.get(i);
                    if (space < minSpace) {
                        pos = i;
                        minSpace = space;
                    }
                }
                try {
                    // pos is never -1 here, because the loop condition needs at least two free
                    // blocks.
                    int size = sortedSizes.get(pos);
                    int start = sortedOffsets.get(pos);
                    // Slide the data between the two blocks down over the first block. For
                    // example, a block at 100 with size 20 and the next block at 150 give minSpace
                    // 50, so 30 bytes move from 120 to 100. The merged free block then starts at
                    // 130.
                    file.moveRange(start + size, start, minSpace - size);
                    // Entries are found again by offset, because freeOffsets follows the size
                    // order and the first removal shifts later indexes.
                    int offsetPos = freeOffsets.indexOfValue(start);
                    freeOffsets.removeAt(offsetPos);
                    freeSizes.removeAt(offsetPos);
                    offsetPos = freeOffsets.indexOfValue(start + minSpace);
                    int nextSize = freeSizes.get(offsetPos);
                    freeOffsets.removeAt(offsetPos);
                    freeSizes.removeAt(offsetPos);
                    // The merged size is the first block plus the next one. In the example above,
                    // a 40-byte next block gives 60 free bytes at 130.
                    int iSizePos = freeSizes.insertSorted(size + nextSize);
                    insertEntry(freeOffsets, start + minSpace - size, iSizePos);
                    // If the absorbed block was the tail, the tail now starts lower by the size of
                    // the moved-over block.
                    if (freeBlockOffset == start + minSpace) {
						freeBlockOffset -= size;
					}
                    dirty = true;
                    int cnt = recordOffsets.size;
                    for (int i = 0; i < cnt; i++) {
                        int offset = recordOffsets.get(i);
                        // Only records lying in the moved range shift down, by the size of the
                        // freed block.
                        if (offset >= start + size && offset < start + minSpace) {
							recordOffsets.setAt(offset - size, i);
						}
                    }
                    // The merge removed one free block. startSize counts the merges done in this
                    // call.
                    cntFreeSpace--;
                    startSize++;
                } catch (IOException e) {
                    // The free lists and record offsets are updated only after moveRange returns,
                    // so a failed move leaves them as they were for this step and ends further
                    // merging.
                    Log.writeError("Error during compaction moving.", e);
                    break;
                }
            }
            // A single free block that is large enough, and not at the tail, is moved to the end
            // by shifting everything after it down. It then becomes the tail block and can be
            // truncated away.
            if (cntFreeSpace == 1 && sumFreeSpace >= nFreeSpaceThreshold && freeBlockOffset == -1) {
                // After the loop, a count of 1 means the free lists hold exactly one entry, at
                // index 0.
                int size = freeSizes.get(0);
                int start = freeOffsets.get(0);
                try {
                    // For example, a 5000-byte block at 200 in a 10000-byte file moves 4800 bytes
                    // from 5200 to 200, and the block becomes the tail at 5000.
                    file.moveRange(start + size, start, fileSize - start - size);
                    freeBlockOffset = fileSize - size;
                    freeOffsets.setAt(freeBlockOffset, 0);
                    int cnt = recordOffsets.size;
                    int inPos = start + size;
                    for (int i = 0; i < cnt; i++) {
                        int offset = recordOffsets.get(i);
                        // Every record after the block shifts down by the block's size.
                        if (offset >= inPos && offset < fileSize) {
							recordOffsets.setAt(offset - size, i);
						}
                    }
                    dirty = true;
                } catch (IOException e) {
                    Log.writeError("Error during moving single freespace.", e);
                }
            }
            // Truncation happens only when the tail is at least 2048 bytes.
            if (freeBlockOffset >= 0 && fileSize - freeBlockOffset >= 2048) {        // minimum 2048bytes to allow truncate
                try {
                    // The file is cut at the tail start. The free-list entry is fixed below to
                    // match the length actually reached.
                    file.setLength(freeBlockOffset);
                    int len;
                    // The length is read back because the file may not shrink to exactly the
                    // requested size. Nothing changes unless the length actually changed.
                    if ((len = file.getLength()) != fileSize) {
                        fileSize = len;
                        boolean dropped = false;
                        // If the file shrank down to the tail offset, the tail block disappears
                        // entirely. Otherwise its recorded size is reduced to what remains.
                        if (freeBlockOffset >= fileSize) {
							dropped = true;
						}
                        // cntFreeSpace equals the free list's size here, because each merge
                        // removed exactly one entry.
                        for (int i = 0; i < cntFreeSpace; i++) {
                            int offset = freeOffsets.get(i);
                            if (offset == freeBlockOffset) {
                                freeOffsets.removeAt(i);
                                freeSizes.removeAt(i);
                                dirty = true;
                                if (!dropped) {
                                    int iSizePos = freeSizes.insertSorted(fileSize - freeBlockOffset);
                                    insertEntry(freeOffsets, freeBlockOffset, iSizePos);
                                } else {
                                    freeBlockOffset = -1;
                                }
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // A failed truncation is only logged. fileSize and the free lists keep their
                    // earlier values.
                    Log.write("Error during compaction file truncation.");
                }
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Keeps the offset list aligned with the position chosen by insertSorted in the size list.
     */
    private static void insertEntry(IntVector target, int value, int index) {
        target.insertAt(value, index);
    }
}
