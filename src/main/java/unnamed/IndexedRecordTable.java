/*
 * Stores AccountSettings records and keeps derived lookups in step with them. These are three tree
 * indexes (hash of fallbackName, hash of title, and display-name collation key), sorted id sets
 * for active, blocked, auto-login and muted records, and a ranking by getTotalCount held in two
 * parallel vectors. onRecordChanged updates each structure from the difference between the new and
 * previous record and mirrors active records into the app's ContactStore; onRecordRead takes a
 * record out of all of them. The sets, ranking and cached display-order scan are persisted through
 * the table info record, which is marked dirty when they change. Most queries run under the table
 * lock.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class IndexedRecordTable extends DBTable {
    private ChatApp store;
    /**
     * Holds ids of records that are notify-enabled and not blocked.
     */
    private IntVector allSet = new IntVector(30, 30, true);
    /**
     * Despite its name, holds the ids of records whose isBlocked() is true, kept sorted.
     */
    private IntVector soundEnabledIds = new IntVector(30, 30, true);
    private IntVector autoLoginIds = new IntVector(30, 30, true);
    private IntVector mutedIds = new IntVector(30, 30, true);
    /**
     * Cached full scan of dispIndex, meaning every record id in display-name key order; valid
     * while revision equals dispIndex.getLastModified().
     */
    private IntVector scratchSet = new IntVector(1, 1, false);
    /**
     * sortedKeys and positions are parallel: sortedKeys holds getTotalCount values in ascending
     * order, and positions holds the record id at the same index.
     */
    private IntVector sortedKeys = new IntVector(30, 30, true);
    private IntVector positions = new IntVector(30, 30, false);
    /**
     * The dispIndex modification stamp at which scratchSet was built.
     */
    private long revision = 0L;
    /**
     * nameIndex is keyed by fallbackName hash, idIndex by title hash and dispIndex by display-name
     * collation key; each entry's value is the record id.
     */
    private RBTreeIndex nameIndex = null;
    private RBTreeIndex idIndex = null;
    private RBTreeIndex dispIndex = null;
    /**
     * Reusable key objects for index updates, so no key is allocated per change.
     */
    private CollationKey dispKeyBuffer = new CollationKey(true);
    private IntegerState keyBuffer = new IntegerState();

    public IndexedRecordTable(ChatApp store, String dbName) {
        super(dbName, 30);
        this.store = store;
        nameIndex = new RBTreeIndex(new StringBuffer(String.valueOf(dbName)).append("NameIdx").toString(),
                                    IntegerState.FACTORY,
                                    false);
        idIndex = new RBTreeIndex(new StringBuffer(String.valueOf(dbName)).append("IdIdx").toString(),
                                  IntegerState.FACTORY,
                                  false);
        dispIndex = new RBTreeIndex(new StringBuffer(String.valueOf(dbName)).append("DispIdx").toString(),
                                    CollationKey.factory,
                                    false);
        // Lets several records share the same count.
        sortedKeys.checkDuplicates = false;
        // The info record persists the id sets, the ranking and the cached scan alongside the
        // table.
        setInfo(new Record() {
            private IndexedRecordTable owner = null;

            {
                owner = IndexedRecordTable.this;
            }

            public final void readFrom(DataInput input) throws IOException {
                int infoVersion;
                // Version 2 is written; anything newer is rejected rather than misread.
                if ((infoVersion = input.readInt()) > 2) {
                    throw new IOException(new StringBuffer("Invalid table info version:").append(infoVersion)
                                                                                         .toString());
                } else {
                    // Read order must match writeTo; version 1 had no mutedIds.
                    owner.allSet.readFrom(input);
                    owner.soundEnabledIds.readFrom(input);
                    owner.autoLoginIds.readFrom(input);
                    owner.revision = input.readLong();
                    owner.scratchSet.readFrom(input);
                    owner.sortedKeys.readFrom(input);
                    owner.positions.readFrom(input);
                    if (infoVersion > 1) {
                        owner.mutedIds.readFrom(input);
                    }
                    return;
                }
            }

            // Must write fields in exactly the order readFrom reads them; it always writes version
            // 2, including mutedIds.
            public final void writeTo(DataOutput output) throws IOException {
                output.writeInt(2);
                owner.allSet.writeTo(output);
                owner.soundEnabledIds.writeTo(output);
                owner.autoLoginIds.writeTo(output);
                output.writeLong(owner.revision);
                owner.scratchSet.writeTo(output);
                owner.sortedKeys.writeTo(output);
                owner.positions.writeTo(output);
                owner.mutedIds.writeTo(output);
            }
        });
    }

    public final Record createRecord() {
        return new AccountSettings();
    }

    public final AccountSettings createAccount() {
        return new AccountSettings();
    }

    /**
     * A new contact for the user id, titled with it and saved at once; null when it cannot be
     * saved.
     */
    public final AccountSettings createContact(String name) {
        AccountSettings contact = createAccount();
        contact.setFallbackName(name);
        contact.setTitle(name);
        try {
            updateRecord(contact);
        } catch (Exception e) {
            return null;
        }
        return contact;
    }

    public final void removeRecord(AccountSettings settings) {
        try {
            deleteRecord(settings.recordId);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sets a static counter, so it affects every AccountSettings, not only this table's.
     */
    public final void setIdCounter(int value) {
        AccountSettings.nextId = value;
    }

    /**
     * A read failure yields null instead of an exception.
     */
    public final AccountSettings getAccount(int recordId) {
        AccountSettings result = null;

        lock();
        try {
            try {
                result = (AccountSettings) getRecord(recordId);
            } catch (IOException ex) {
                result = null;
            }
        } finally {
            unlock();
        }

        return result;
    }

    /**
     * An empty name skips the query and returns null. Otherwise every id under the name's hash is
     * loaded until one has an equal fallbackName.
     */
    public final AccountSettings findByName(String name) {
        lock();
        try {
            if (StringUtil.isNotEmpty(name)) {
                IntegerState hashKey = new IntegerState();
                hashKey.setKey(name.hashCode());

                IntVector matchingIds = nameIndex.exactQuery(hashKey, false, false, null);
                AccountSettings result = null;

                for (int idx = 0; idx < matchingIds.size; idx++) {
                    // The key is the hash of the exact name, and the comparison here is case-sensitive.
                    if ((result = getAccount(matchingIds.get(idx))) != null && name.equals(result.fallbackName)) {
                        return result;
                    }
                }
            }
        } finally {
            unlock();
        }

        return null;
    }

    /**
     * Uses idIndex, which is keyed by title hash, so this matches on title exactly; hash
     * collisions are filtered out by equals.
     */
    public final AccountSettings findByDisplayName(String displayName) {
        lock();
        try {
            if (StringUtil.isNotEmpty(displayName)) {
                IntegerState hashKey = new IntegerState();
                hashKey.setKey(displayName.hashCode());

                IntVector matchingIds = idIndex.exactQuery(hashKey, false, false, null);
                AccountSettings result = null;

                for (int idx = 0; idx < matchingIds.size; idx++) {
                    if ((result = getAccount(matchingIds.get(idx))) != null && displayName.equals(result.title)) {
                        return result;
                    }
                }
            }
        } finally {
            unlock();
        }

        return null;
    }

    /**
     * Returns a copy without taking the lock.
     */
    public final IntVector copyAutoLoginIds() {
        return new IntVector(autoLoginIds);
    }

    /**
     * Saves the record and ignores any failure.
     */
    public final void discardRecord(AccountSettings r) {
        try {
            updateRecord(r);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reports the display index's modification stamp, not the revision field.
     */
    public final long getRevision() {
        lock();
        try {
            return dispIndex.getLastModified();
        } finally {
            unlock();
        }
    }

    /**
     * Keeps the ids of source that appear in the cached display scan, visiting the scan in order.
     * The loop stops as soon as source.size ids are found: for a scan of [7, 3, 9] and source {3,
     * 9}, found drops from 2 to 1 at 3 and to 0 at 9.
     */
    public final IntVector filterRecords(IntVector source) {
        lock();
        try {
            // Refresh the cached display order when the display index changed
            if (revision != dispIndex.getLastModified()) {
                scratchSet = dispIndex.scan(false, false, null);
                revision = dispIndex.getLastModified();
                // scratchSet and revision are persisted, so the info record must be rewritten.
                info.markDirty();
            }

            int count = scratchSet.size;
            int found = source.size;

            IntVector result = new IntVector(source.size, 10, false);
            for (int idx = 0; idx < count && found > 0; idx++) {
                int value = scratchSet.get(idx);
                if (source.contains(value)) {
                    result.insertSorted(value);
                    found--;
                }
            }

            return result;
        } finally {
            unlock();
        }
    }

    /**
     * previous is null for a new record. Its title, name, count and flags are then taken as empty,
     * zero or false, so every set value of the new record is indexed.
     */
    public final void onRecordChanged(Record record, Record old) {
        AccountSettings changed = (AccountSettings) record;
        AccountSettings previous = (AccountSettings) old;
        boolean positionsChanged = false;

        String oldDisplayName;
        int recordId = changed.recordId;

        String previousDisplay = "";
        if (previous != null) {
            previousDisplay = previous.title;
        }
        String updatedDisplay = changed.title;

        if (!previousDisplay.equals(updatedDisplay)) {
            // The old entry is removed before the new one is put; both use the record id as value.
            keyBuffer.setValue(recordId);

            if (StringUtil.isNotEmpty(previousDisplay)) {
                keyBuffer.setKey(previousDisplay.hashCode());
                idIndex.remove(keyBuffer);
            }
            if (StringUtil.isNotEmpty(updatedDisplay)) {
                keyBuffer.setKey(updatedDisplay.hashCode());
                idIndex.put(keyBuffer);
            }
        }

        String previousName = "";
        if (previous != null) {
            previousName = previous.fallbackName;
        }
        String updatedName = changed.fallbackName;

        if (!previousName.equals(updatedName)) {
            keyBuffer.setValue(recordId);

            if (StringUtil.isNotEmpty(previousName)) {
                keyBuffer.setKey(previousName.hashCode());
                nameIndex.remove(keyBuffer);
            }
            if (StringUtil.isNotEmpty(updatedName)) {
                keyBuffer.setKey(updatedName.hashCode());
                nameIndex.put(keyBuffer);
            }
        }


        int previousRank = 0;
        if (previous != null) {
            previousRank = previous.getTotalCount();
        }

        int newRank;
        // A new record whose count is 0 never enters the ranking until its count changes.
        if ((newRank = changed.getTotalCount()) != previousRank) {
            int position = positions.indexOfValue(recordId);
            if (position >= 0) {
                positions.removeAt(position);
                sortedKeys.removeAt(position);
            }

            // When an equal count is already present, the walk backs up to the first equal entry
            // and inserts before it: sortedKeys [1, 4, 4, 7] with newRank 4 inserts at index 1,
            // giving [1, 4, 4, 4, 7]. positions gets the id at the same index so the two stay
            // aligned.
            if ((position = sortedKeys.indexOfValue(newRank)) < 0) {
                position = sortedKeys.insertSorted(newRank);
            } else {
                for (; position > 0 && sortedKeys.get(position - 1) == newRank; position--) {}
                sortedKeys.insertAt(newRank, position);
            }

            positions.insertAt(recordId, position);
            positionsChanged = true;
        }


        // Active means notify on and not blocked; this decides both allSet membership and
        // ContactStore updates below.
        boolean isActive = changed.isNotifyEnabled() && !changed.isBlocked();

        if (!isActive) {
            if (allSet.removeValue(recordId)) {
                positionsChanged = true;
            }
        } else {
            if (allSet.insertSorted(recordId) >= 0) {
                positionsChanged = true;
            }
        }


        // Membership in soundEnabledIds follows isBlocked(), not a sound flag.
        boolean previousSound = false;
        if (previous != null) {
            previousSound = previous.isBlocked();
        }

        boolean changedSound = changed.isBlocked();
        if (changedSound != previousSound) {
            if (changedSound) {
                if (soundEnabledIds.insertSorted(recordId) >= 0) {
                    positionsChanged = true;
                }
            } else if (soundEnabledIds.removeValue(recordId)) {
                positionsChanged = true;
            }
        }

        boolean previousAutoLogin = false;
        if (previous != null) {
            previousAutoLogin = previous.isAutoLogin();
        }

        boolean changedAutoLogin = changed.isAutoLogin();
        if (previousAutoLogin != changedAutoLogin) {
            if (changedAutoLogin) {
                autoLoginIds.insertSorted(recordId);
            } else {
                autoLoginIds.removeValue(recordId);
            }
            positionsChanged = true;
        }

        boolean previousMuted = false;
        if (previous != null) {
            previousMuted = previous.isMuted();
        }

        boolean muteNow = changed.isMuted();
        if (previousMuted != muteNow) {
            if (muteNow) {
                mutedIds.insertSorted(recordId);
            } else {
                mutedIds.removeValue(recordId);
            }
            positionsChanged = true;
        }

        ContactStore contactStore = store.groupDb;
        // All ContactStore changes below sit between beginUpdate and endUpdate.
        contactStore.beginUpdate();


        oldDisplayName = "";
        if (previous != null) {
            oldDisplayName = previous.getDisplayName();
        }

        String newDisplayName = changed.getDisplayName();
        boolean oldIsShorter = false;

        // Display names that differ only in case leave dispIndex untouched and keep oldIsShorter
        // false.
        if (!newDisplayName.equalsIgnoreCase(oldDisplayName)) {
            dispKeyBuffer.setValue(recordId);

            oldIsShorter = contactStore.isDifferentKey(newDisplayName, oldDisplayName);

            if (previous != null) {
                dispKeyBuffer.text = oldDisplayName;
                dispIndex.remove(dispKeyBuffer);
            }
            dispKeyBuffer.text = newDisplayName;
            dispIndex.put(dispKeyBuffer);
        }


        // Records that are not active are purged from ContactStore. Active ones are placed in or
        // out of the root group by isFavorite and filed under their display name.
        if (!isActive) {
            contactStore.purgeRecord(recordId);
        } else {
            if (changed.isFavorite()) {
                contactStore.addToRootGroup(recordId);
            } else {
                contactStore.removeFromRootGroup(recordId);
            }

            if (oldIsShorter) {
                contactStore.removeValue(oldDisplayName, recordId);
            }

            contactStore.addItem(newDisplayName, recordId);
            contactStore.addIfMissing(recordId);
        }

        contactStore.endUpdate();


        int previousRetries = 0;
        if (previous == null) {
            previousRetries = 0;
        } else {
            previousRetries = previous.retries;
        }

        int newRetries = changed.retries;
        // When retries changes from a non-zero value, the icon for the old value is deleted; a
        // change from 0 deletes nothing.
        if (newRetries != previousRetries && previousRetries != 0) {
            store.helper.deleteIcon(previousRetries);
        }


        // Only changes to the sets and the ranking mark the info record dirty.
        if (positionsChanged) {
            info.markDirty();
        }
    }

    /**
     * Removes the record from every index, every id set, the ranking and ContactStore, and deletes
     * its retries icon when retries is non-zero.
     */
    public final void onRecordRead(Record record) {
        AccountSettings settings = (AccountSettings) record;
        int recordId = record.recordId;

        // If scratchSet was in sync before the removal, it is edited directly and revision is
        // advanced, so filterRecords need not rescan. Otherwise the next filterRecords call
        // rebuilds it.
        boolean sameRevision = false;
        if (revision == dispIndex.getLastModified()) {
            sameRevision = true;
        }

        dispKeyBuffer.text = settings.getDisplayName();
        dispKeyBuffer.setValue(recordId);
        dispIndex.remove(dispKeyBuffer);
        scratchSet.removeValue(recordId);

        if (sameRevision) {
            revision = dispIndex.getLastModified();
        }

        keyBuffer.setKey(settings.title.hashCode());
        keyBuffer.setValue(recordId);
        idIndex.remove(keyBuffer);

        keyBuffer.setKey(settings.fallbackName.hashCode());
        nameIndex.remove(keyBuffer);

        if (settings.retries != 0) {
            store.helper.deleteIcon(settings.retries);
        }

        int position;
        if ((position = positions.indexOfValue(recordId)) >= 0) {
            positions.removeAt(position);
            sortedKeys.removeAt(position);
        }

        allSet.removeValue(recordId);
        soundEnabledIds.removeValue(recordId);
        autoLoginIds.removeValue(recordId);
        mutedIds.removeValue(recordId);

        store.groupDb.purgeRecord(recordId);
        info.markDirty();
    }

    /**
     * open starts a batch on each index and onClose ends them before closing the table, so the two
     * calls are paired.
     */
    public final void open() throws IOException {
        idIndex.beginBatch();
        nameIndex.beginBatch();
        dispIndex.beginBatch();
    }

    public final void onClose() throws IOException {
        idIndex.endBatch();
        nameIndex.endBatch();
        dispIndex.endBatch();
        super.onClose();
    }

    public final void onRelease(boolean fullDispose) {
        dispIndex.release(fullDispose);
        idIndex.release(fullDispose);
        nameIndex.release(fullDispose);
    }

    public final void onOpen() throws SsmException {
        dispIndex.open();
        idIndex.open();
        nameIndex.open();
    }

    /**
     * Deletes all three indexes and resets the ranking, the scan cache and most id sets;
     * autoLoginIds and mutedIds are not cleared here.
     */
    public final void onSync() {
        dispIndex.delete();
        idIndex.delete();
        nameIndex.delete();
        soundEnabledIds.clear();
        allSet.clear();
        scratchSet.clear();
        revision = 0L;
        positions.clear();
        sortedKeys.clear();
        info.markDirty();
    }

    /**
     * Dense rank counting from the highest count: walking from the end, rank rises each time the
     * count changes. For sortedKeys [2, 5, 5, 9] with ids [a, b, c, d], d is 1, b and c are 2, and
     * a is 3. An id that is not ranked gets the number of distinct counts, and 0 when the ranking
     * is empty.
     */
    public final int getRank(AccountSettings settings) {
        int rank = 0;
        lock();

        try {
            int recordId = settings.recordId;
            int previousRank = -1;

            for (int idx = positions.size - 1; idx >= 0; idx--) {
                if (sortedKeys.get(idx) != previousRank) {
                    previousRank = sortedKeys.get(idx);
                    rank++;
                }

                if (positions.get(idx) == recordId) {
                    return rank;
                }
            }
        } finally {
            unlock();
        }

        return rank;
    }

    /**
     * Returns the blocked ids, through filterRecords when needs is true and otherwise as a copy.
     */
    public final IntVector getOrderedKeys(boolean needs) {
        lock();
        try {
            IntVector result;
            if (needs) {
                result = filterRecords(soundEnabledIds);
            } else {
                result = new IntVector(soundEnabledIds);
            }
            return result;
        } finally {
            unlock();
        }
    }

    /**
     * filter chooses filterRecords over a plain copy of allSet.
     */
    public final IntVector getAllKeys(boolean filter) {
        lock();
        try {
            IntVector result;
            if (filter) {
                result = filterRecords(allSet);
            } else {
                result = new IntVector(allSet);
            }
            return result;
        } finally {
            unlock();
        }
    }

    /**
     * Reads the size without taking the lock.
     */
    public final int countAll() {
        return allSet.size;
    }

    /**
     * A null subset means allSet. With an empty query and needs false, the filter vector itself is
     * returned, not a copy. A non-empty query runs a range query on dispIndex, restricted through
     * a ChatFilter over filter.
     */
    public final IntVector searchKeys(String query, boolean needs, IntVector subset) {
        lock();
        try {
            IntVector filter = subset;
            if (subset == null) {
                filter = allSet;
            }

            IntVector result = null;
            if (StringUtil.isEmpty(query)) {
                if (needs) {
                    result = filterRecords(filter);
                } else {
                    result = filter;
                }
            } else {
                dispKeyBuffer.text = new StringBuffer(String.valueOf(query)).append('\ue400').toString();

                result = dispIndex.rangeQuery(dispKeyBuffer,
                                              !needs,
                                              !needs,
                                              new ChatFilter(filter, true));
            }

            return result;
        } finally {
            unlock();
        }
    }

    /**
     * Appends ids from the highest count downward, and a limit of 0 or below returns every ranked
     * id. Otherwise size is checked before each append, so limit 3 appends while size is 0 to 3
     * and returns four ids.
     */
    public final IntVector topKeys(int limit) {
        lock();
        try {
            IntVector result = new IntVector(10, 10, false);

            for (int idx = positions.size - 1; idx >= 0 && (limit <= 0 || result.size <= limit); idx--) {
                result.append(positions.get(idx));
            }

            return result;
        } finally {
            unlock();
        }
    }

    public final int countRecords() {
        return getRecordCount();
    }

    /**
     * True when the table holds more records than soundEnabledIds has ids.
     */
    public final boolean isFull() {
        // Compares the total record count with the size of soundEnabledIds.
        return countRecords() > soundEnabledIds.size;
    }

    public final void onRecordCreated(Record record) {}

    /**
     * A copy of the muted ids, taken under the lock.
     */
    public final IntVector getFlaggedSet() {
        lock();
        try {
            return new IntVector(mutedIds);
        } finally {
            unlock();
        }
    }
}
