/*
 * Shares one FileRecordStore per store name across callers, counts how many callers have opened
 * each, and stores each as a single data file inside a per-store directory. Three parallel lists
 * (recordStores, storePaths, openCounts) describe the open stores by a shared index, and a cached
 * list of directory names answers listStoreNames. Opening reads and parses the data file or
 * creates an empty store, saving serializes a store with a two-byte header, and closing removes
 * the store from all three lists when its count reaches zero. While any store is open, a repeating
 * scheduled task saves the dirty store that has gone unsaved the longest, one per run. Calls into
 * the manager, even nested ones from the same thread, lock s_lock, so that lock must allow the
 * same thread to lock it again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one shared FileRecordStore per store name, with reference counts, and persists each store as
 * a single "recmgr.dat" file inside a directory named after the store. All shared state is guarded
 * by s_lock.
 */
public final class RecordStoreManager {

    /**
     * Built once when the class loads; getRootDir later adds a per-application subdirectory to it.
     */
    private final static String s_dbDir = ServiceLocator.getInstance().getPrivateDir() + "ChatON DB/";

    /**
     * Written before every saved store and checked on load to choose how the rest of the file is
     * parsed.
     */
    private final static byte[] FILE_HEADER = new byte[]{'p', 'B'};

    /**
     * Entry i here, entry i in storePaths and entry i in openCounts describe the same open store,
     * so every insertion or removal must update all three at the same index.
     */
    private static Vector recordStores = new Vector(5);

    /**
     * Full path of each open store's data file, parallel to recordStores.
     */
    private static Vector storePaths = new Vector(5);

    /**
     * Unsorted so that append is allowed. A sorted IntVector throws on append.
     */
    private static IntVector openCounts = new IntVector(20, 20, false);

    private static Lock s_lock = new Lock("RecordStoreManager.s_lock");

    /**
     * Null until the first listStoreNames call scans the disk. After that it is kept current by
     * openRecordStore and deleteRecordStore and is never rescanned.
     */
    private static Vector storeNames = null;

    /**
     * Set by shutdown and never cleared; it blocks every later open and, unless s_exiting is set,
     * every delete.
     */
    private static boolean s_closedForExit = false;

    /**
     * Set only by deleteAllStores, so it can delete stores after shutdown.
     */
    private static boolean s_exiting = false;

    /**
     * Holds s_dbDir until getRootDir appends the application subdirectory once.
     */
    private static String s_rootDir = s_dbDir;

    private static boolean s_rootResolved = false;

    /**
     * Non-null while a flush run is pending, which stops scheduleCleanup from queuing a second
     * one.
     */
    private static Runnable s_flushTask = null;

    private RecordStoreManager() { }

    /**
     * Queues one flush run 1750 ms ahead unless one is already pending. Each run re-queues itself
     * while stores are open, so the chain stops once every store is closed and the next
     * openRecordStore starts it again.
     */
    private static void scheduleCleanup() {
        if (s_flushTask == null) {
            s_flushTask = new Runnable() {
                public final void run() {
                    // Cleared first so that runCleanup at the end of the run can queue the next
                    // one.
                    setFlushTask(null);

                    FileRecordStore candidate = null;
                    long earliest = Long.MAX_VALUE;

                    int size;

                    // Taken before the scan, so the age test below is measured against the time
                    // the run started.
                    long now = System.currentTimeMillis();

                    // Find the dirty record store that was modified longest ago
                    if (getLock().tryLock()) {
                        try {
                            // tryLock keeps the timer thread from waiting while another thread
                            // holds the manager; when it fails, size is set to 1 so the run is
                            // simply retried later.
                            size = getRecordStores().size();

                            for (int idx = 0; idx < size; idx++) {
                                FileRecordStore rs;
                                rs = (FileRecordStore)getRecordStores().elementAt(idx);
                                if (rs.dirty) {
                                    try  {
                                        long modified = rs.lastModified;
                                        if (modified < earliest) {
                                            earliest = modified;
                                            candidate = rs;
                                        }
                                    } catch (Exception ignore) { }
                                }
                            }
                        } finally {
                            getLock().unlock();
                        }
                    } else {
                        // Lock is busy, try again later
                        size = 1;
                    }

                    // Only the single oldest dirty store is considered per run; others wait for
                    // later runs.
                    if (candidate != null) {
                        // Only flush stores that have been modified more than 5 seconds ago.
                        final long flushWriteDelaySeconds = 5;

                        final long flushWriteDelayMs = flushWriteDelaySeconds * 1000;

                        // Example: a store last modified at 10000 ms is not saved by a run at
                        // 14000 ms, since 15000 is not less than 14000, but is saved by a run at
                        // 15001 ms.
                        if ((earliest + flushWriteDelayMs) < now) {

                            try {
                                // Any failure is ignored here; the store stays a candidate for
                                // later runs.
                                candidate.saveStore();
                            } catch (Exception ignore) { }
                        }
                    }

                    // size is 0 only when the lock was taken and no stores are open, which ends
                    // the chain.
                    if (size > 0) {
                        runCleanup();
                    }
                }
            };


            final long delay = 1750;
            Config.scheduler.schedule(s_flushTask, delay);
        }
    }

    /**
     * Lets callers hold s_lock across several manager calls so they act as one step.
     */
    public final static void lockManager() {
        s_lock.lock();
    }

    public final static void unlockManager() {
        s_lock.unlock();
    }

    /**
     * Saves every open store but leaves them all open and registered; a failure on one store does
     * not stop the others.
     */
    public final static void closeAll() {
        s_lock.lock();

        try {
            int size = recordStores.size();
            for (int idx = 0; idx < size; idx++) {
                FileRecordStore rs = (FileRecordStore) recordStores.elementAt(idx);
                try  {
                    rs.saveStore();
                } catch (Exception ignore) {}
            }
        } finally {
            s_lock.unlock();
        }
    }

    /**
     * Walks backward so removing entry idx from the three parallel lists does not shift any entry
     * still to be visited. Each store is saved, then closed, then removed even if saving or
     * closing failed.
     */
    public final static void shutdown() {
        s_lock.lock();

        try {
            int size = recordStores.size();

            for (int idx = size - 1; idx >= 0; idx--) {
                FileRecordStore rs = (FileRecordStore) recordStores.elementAt(idx);

                try  {
                    rs.saveStore();
                } catch (Exception ignore) {}

                try  {
                    rs.closeStore();
                } catch (Exception e) {
                    Log.writeError("Error closing RecordStore: " + rs.name, e);
                }

                recordStores.removeElementAt(idx);
                openCounts.removeAt(idx);
                storePaths.removeElementAt(idx);
            }

            // After this point store names can still be listed, but no store can be opened
            // or deleted (except by deleteAllStores()).
            s_closedForExit = true;
        } finally {
            s_lock.unlock();
        }
    }

    public final static void deleteAllStores() throws RecordStoreException {
        // Names are collected before s_exiting is set, so the list comes from the cache or a fresh
        // scan.
        String[] names = listStoreNames();
        Vector failed = new Vector();

        // To allow deleting a store while it is closed for exiting
        s_exiting = true;

        // Every name is attempted; failures, such as a store that is still open, are collected
        // instead of stopping the loop.
        for (int idx = names.length - 1; idx >= 0; idx--) {
            try {
                deleteRecordStore(names[idx]);
            } catch (Exception e) {
                failed.addElement(names[idx]);
            }
        }

        // A single exception names every store that could not be deleted.
        if (failed.size() > 0) {
            StringBuffer sb = new StringBuffer();

            sb.append("Failed to delete: ");

            for (int idx = 0; idx < failed.size(); idx++) {
                if (idx > 0) {
                    sb.append(", ");
                }

                sb.append((String)failed.elementAt(idx));
            }

            throw new RecordStoreException(sb.toString());
        }
    }

    /**
     * Scans the root directory only once. Each entry ending in '/' is a subdirectory and becomes a
     * store name without the slash. Later calls return a fresh array copied from the cache.
     */
    public final static String[] listStoreNames() {
        FileConnection conn = null;
        boolean exists = false;

        s_lock.lock();

        try {
            if (storeNames == null) {
                storeNames = new Vector(10);

                {
                    // exists is set optimistically here and cleared below if the connection is
                    // closed, missing, or not a directory.
                    try {
                        conn = (FileConnection)Connector.open(getRootDir(), Connector.READ_WRITE);
                        exists = true;
                    } catch (Exception e) {
                    }

                    if (conn != null) {
                        boolean isOpen = conn.isOpen();
                        if (!isOpen || !conn.exists() || !conn.isDirectory()) {
                            exists = false;
                        }

                        if (exists) {
                            Enumeration en = null;
                            try {
                                en = conn.list();
                                while (en.hasMoreElements()) {
                                    String entry = (String)en.nextElement();
                                    // Plain files in the root are skipped; only directories count
                                    // as stores.
                                    if (entry.charAt(entry.length() - 1) == '/') {
                                        storeNames.addElement(entry.substring(0, entry.length() - 1));
                                    }
                                }
                            } catch (IOException ignore) {

                            }
                        }

                        // The connection is closed only if it was open, since a closed connection
                        // needs no close.
                        if (isOpen) {
                            try {
                                conn.close();
                            } catch (IOException ignore) { }
                        }
                    }

                    if (!exists) {
                        // Root directory is missing or unreadable; make sure it exists
                        ensureDirectories();
                    }
                }

            }

            // When the root was missing, the cache stays empty and callers get a zero-length
            // array.
            int size = storeNames.size();
            String names[] = new String[size];

            for (int idx = 0; idx < size; idx++) {
                names[idx] = (String)storeNames.elementAt(idx);
            }

            return names;
        } finally {
            s_lock.unlock();
        }
    }

    /**
     * Returns the store directory, not the data file inside it.
     */
    public final static String getStorePath(String storeName) {
        return getRootDir() + storeName;
    }

    /**
     * Name matching is case-insensitive. A store already open is returned as the same instance
     * with its count raised by one. Otherwise the directory is checked or created, the data file
     * is parsed, or an empty store is created when the file is missing or empty, and the store is
     * registered with a count of 1.
     */
    public final static FileRecordStore openRecordStore(String storeName, boolean createIfNecessary)
            throws RecordManagerNotFoundException, IllegalArgumentException, RecordStoreException {

        // Checked before locking, so an invalid name never touches shared state.
        if (storeName == null || storeName.length() == 0) {
            throw new IllegalArgumentException("Invalid parameter for RecordStore name.");
        }

        FileRecordStore store = null;

        s_lock.lock();

        try {
            // After shutdown, no store can be opened again.
            if (s_closedForExit) {
                throw new RecordStoreException("All RecordStores have been closed for exiting.");
            }

            // An already open store is reused so all callers share one in-memory instance and one
            // count.
            int index = indexOfStore(storeName);
            if (index >= 0) {
                addReference(index);
                store = (FileRecordStore)recordStores.elementAt(index);
            }

            if (store == null) {
                //
                // Make sure a RecordManager exists
                //
                String[] rmnames = listStoreNames();
                boolean storeExists = false;

                // Uses the cached or freshly scanned names, so a directory made outside this class
                // after the first scan is not seen.
                for (int idx = 0; idx < rmnames.length; idx++) {
                    if (rmnames[idx].equalsIgnoreCase(storeName)) {
                        storeExists = true;
                        break;
                    }
                }

                // Without createIfNecessary, only a store whose directory is already known may be
                // opened.
                if (!storeExists && !createIfNecessary) {
                    throw new RecordManagerNotFoundException(storeName);
                }

                String rmPath = getRootDir() + storeName;
                FileConnection rmConn = null;

                // The name is cached before the directory is made, so if mkdir fails the cache
                // still lists it.
                if (!storeExists) {
                    storeNames.addElement(storeName);

                    try {
                        rmConn = (FileConnection)Connector.open(rmPath, Connector.READ_WRITE);

                        if (!rmConn.exists()) {
                            rmConn.mkdir();
                        }

                        try {
                            rmConn.close();
                        } catch (Exception ignore) { }
                    } catch (Exception e) {
                        throw new RecordStoreException("Could not open RecordManager at " + rmPath + ". Reason: " + e.getMessage());
                    }
                }

                //
                // RecordManager exists, now load it.
                //
                String rsPath = rmPath + '/' + "recmgr.dat";

                // Opening a connection does not create the file; whether it exists is tested right
                // after.
                try {
                    rmConn = (FileConnection)Connector.open(rsPath, Connector.READ_WRITE);
                } catch (Exception e) {
                    throw new RecordStoreException("Could not open RecordManager at " + rsPath + ". Reason: " + e.getMessage());
                }

                boolean create = false;

                if (!rmConn.exists()) {
                    create = true;
                }

                if (!create) {
                    DataInputStream strm    = null;
                    ExposedByteArrayStream tempStrm = null;
                    ByteArrayInputStream ins   = null;

                    try {
                        byte[] storeBytes;
                        // A negative size means the length is not known, and that case switches to
                        // the growable buffer below.
                        int length = (int)rmConn.fileSize();
                        int size = 0;

                        strm = rmConn.openDataInputStream();

                        // Unknown file size: collect the data in a growing buffer
                        if (length < 0) {
                            // In that case storeBytes serves only as a 1024-byte scratch buffer,
                            // and every chunk is copied into tempStrm until end of stream.
                            length = 1024;
                            tempStrm = new ExposedByteArrayStream(512);
                        }

                        boolean done = false;
                        storeBytes = new byte[length];

                        // With a known length, the loop stops when length bytes have been read or
                        // at end of stream, whichever comes first.
                        while (!done) {
                            int cnt;
                            // size stays 0 when tempStrm is used, so each read fills the scratch
                            // buffer from its start.
                            cnt = strm.read(storeBytes, size, length - size);

                            if (cnt >= 0) {
                                if (tempStrm != null) {
                                    tempStrm.write(storeBytes, 0, cnt);
                                } else {
                                    size += cnt;
                                    if (size >= length) {
                                        done = true;
                                    }
                                }
                            } else {
                                done = true;
                            }
                        }

                        try {
                            strm.close();
                            strm = null;
                        } catch (Exception ignore) { }

                        // The growable buffer's array and count replace the scratch buffer, so
                        // size is the real number of bytes read.
                        if (tempStrm != null) {
                            tempStrm.close();
                            storeBytes = tempStrm.getBuffer();
                            size = tempStrm.getCount();
                        }

                        // An empty file leaves store null, which is handled below as a fresh
                        // store.
                        if (size > 0) {
                            ins = new ByteInputStream(storeBytes, 0, size);

                            DataInput dataStrm;

                            // Files that start with the two header bytes are read through
                            // ProtoDataInputStream, limited to size minus 2. Files without the header
                            // are read as plain DataInputStream data.
                            if (storeBytes.length > 2 && (storeBytes[0] == FILE_HEADER[0]) && (storeBytes[1] == FILE_HEADER[1])) {
                                // The header bytes are consumed here, so the limit passed on is
                                // size - 2.
                                ins.skip(2);
                                dataStrm = new ProtoDataInputStream(ins, size - 2);
                            } else {
                                dataStrm = new DataInputStream(ins);
                            }

                            store = FileRecordStore.readStore(dataStrm);
                        }
                    } catch (Exception e) {
                        // Any read or parse error becomes an SsmException with the path and the
                        // exception's class and message, and the store is not registered.
                        String msg = "Could not open RecordManager at " + rsPath + ". Reason: " + e.getClass().getName() + ": " + e.getMessage();
                        Log.write(msg);
                        throw new SsmException(msg);
                    } finally {
                        if (ins != null) {
                            try {
                                ins.close();
                            } catch (Exception ignore) { }
                        }

                        if (strm != null) {
                            try {
                                strm.close();
                            } catch (Exception ignore) { }
                        }
                    }
                }

                // Reached for a missing or empty file. deleteStoreFiles clears the directory,
                // which also removes the data file, so create is set to make it again.
                if (store == null) {
                    deleteStoreFiles(storeName);

                    create = true;
                    store = new FileRecordStore(storeName);
                }

                // Errors are ignored, for example when the file already exists.
                if (create) {
                    try {
                        rmConn.create();
                    } catch (Exception ignore) { }
                }

                // These two additions and openCounts.append below keep the three parallel lists at
                // the same length and index.
                recordStores.addElement(store);
                storePaths.addElement(rsPath);

                try {
                    rmConn.close();
                } catch (Exception ignore) { }

                // The first reference is 1; later opens raise it through addReference.
                RecordStoreManager.openCounts.append(1);

                // Starts the periodic flush chain if it is not already running.
                scheduleCleanup();
            }
        } finally {
            s_lock.unlock();
        }

        return store;
    }

    /**
     * Writes only when the store is marked dirty. The lock is held just to look up the path and
     * open the connection; serializing and writing happen after it is released.
     */
    public final static void saveStore(FileRecordStore store) throws RecordStoreNotOpenException, RecordStoreException {
        if (!store.dirty) {
            return;
        }

        String path;
        FileConnection conn = null;

        s_lock.lock();

        try {
            int index = indexOfStore(store.name);

            // A store that is closed, or not registered under its name, cannot be saved.
            if (store.open && index >= 0) {
                // Open the store's file
                try {
                    path = (String)storePaths.elementAt(index);

                    conn = (FileConnection)Connector.open(path, Connector.READ_WRITE);
                } catch (IOException e) {
                    throw new RecordStoreException(e.getClass().getName() + ':' + e.getMessage());
                }
            } else {
                throw new RecordStoreNotOpenException(store.name);
            }
        } finally {
            s_lock.unlock();
        }

        // Serialize the store with its header into a buffer and write it to the file
        try {
            // The header goes first so openRecordStore recognizes the format on the next load.
            DataOutputBuffer buffer = new DataOutputBuffer(1024);

            buffer.write(FILE_HEADER);
            store.writeStore(buffer);
            buffer.close();

            int size = buffer.getCount();

            if (!conn.exists()) {
                conn.create();
            }

            OutputStream stream = conn.openOutputStream();
            stream.write(buffer.getBuffer(), 0, size);
            stream.flush();
            stream.close();

            // Cuts the file to the bytes just written, so any tail left from a longer earlier save
            // is removed.
            conn.truncate(size);
        } catch (Exception e) {
            // Write errors are logged and not thrown, so callers get no failure signal from this
            // part.
            Log.writeError("Exception writing offset file:" + store.name, e);
        }

        try {
            conn.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Lists the directory with a read-only connection and closes it, then deletes each listed file
     * through its own connection. Every error is ignored, and the directory itself is left in
     * place.
     */
    private final static void deleteStoreFiles(String storeName) {
        FileConnection conn = null;

        String rmPath = getRootDir() + storeName;

        Vector fileNames = null;

        try {
            conn = (FileConnection)Connector.open(rmPath, Connector.READ);

            boolean exists = conn.exists();

            if (exists) {
                Enumeration en = conn.list();
                fileNames = new Vector(20);

                while (en.hasMoreElements()) {
                    fileNames.addElement(en.nextElement());
                }
            }

            conn.close();

        } catch (Exception ignore) {
        }

        // fileNames is null when the directory was missing or could not be listed, and then
        // nothing is deleted.
        if (fileNames != null) {
            int numFiles = fileNames.size();

            for (int idx = 0; idx < numFiles; idx++) {
                String rsPath = getRootDir() + storeName + '/' + (String)fileNames.elementAt(idx);

                try {
                    conn = (FileConnection)Connector.open(rsPath, Connector.READ_WRITE);
                    if (conn.exists()) {
                        conn.delete();
                    }

                    conn.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Refuses to delete an open store. The store is removed from the name cache, its files are
     * deleted, and then its directory is deleted. Errors from the file system are ignored.
     */
    public final static void deleteRecordStore(String storeName) throws IllegalArgumentException, RecordStoreException {
        if (storeName == null || storeName.length() == 0) {
            throw new IllegalArgumentException("Invalid parameter for RecordStore name.");
        }

        s_lock.lock();

        try {
            // After shutdown, deleting is allowed only during deleteAllStores.
            if (!s_exiting && s_closedForExit) {
                throw new RecordStoreException("Cannot delete RecordStore \"" + storeName + "\". All RecordStores are closed for exit.");
            }

            int index = indexOfStore(storeName);

            if (index >= 0) {
                throw new RecordStoreException("Cannot delete RecordStore \"" + storeName + "\" while it is open.");
            }

            // The cache is touched only if it was already built; otherwise the next scan will not
            // find the deleted directory.
            if (storeNames != null) {
                int size = storeNames.size();

                for (int idx = 0; idx < size; idx++) {
                    String nm = (String)storeNames.elementAt(idx);
                    if (nm.equalsIgnoreCase(storeName)) {
                        storeNames.removeElementAt(idx);
                        break;
                    }
                }
            }

            // Files go first so the directory is empty when it is deleted below.
            deleteStoreFiles(storeName);

            // Delete the record manager directory
            FileConnection conn = null;
            String rmPath = getRootDir() + storeName;
            try {
                conn = (FileConnection)Connector.open(rmPath, Connector.READ_WRITE);
                boolean exists = conn.exists();

                if (exists) {
                    try {
                        conn.delete();
                    } catch (IOException ignore) {
                    }
                }

                conn.close();
            } catch (Exception ignore) {
            }
        } finally {
            s_lock.unlock();
        }
    }

    /**
     * Lowers the store's count, and on the last reference unregisters and closes it. A store that
     * is not registered throws RecordStoreNotOpenException.
     */
    public final static void closeRecordStore(FileRecordStore recordStore) throws RecordStoreNotOpenException, RecordStoreException {
        s_lock.lock();

        try {
            String storeName = recordStore.name;
            int index = indexOfStore(storeName);

            if (index < 0) {
                throw new RecordStoreNotOpenException(storeName);
            }

            int numOpen = openCounts.get(index);

            // numOpen is 1 for the last reference.
            if (numOpen <= 1) {
                // The store is removed from all three lists before closeStore, so it stays
                // unregistered even if closing fails.
                recordStores.removeElementAt(index);
                openCounts.removeAt(index);
                storePaths.removeElementAt(index);

                try {
                    recordStore.closeStore();
                } catch (IOException e) {
                    Log.writeError("Error during closeRecordStore.", e);
                    throw new RecordStoreException("Error while closing: " + e.getMessage());
                }
            } else {
                openCounts.setAt(numOpen - 1, index);
            }
        } finally {
            s_lock.unlock();
        }
    }

    /**
     * On first use, appends the running application's class name without its package. Example: a
     * class named "app.Main" gives s_dbDir + "Main/". An empty simple name leaves the root as
     * s_dbDir.
     */
    private static String getRootDir() {
        if (!s_rootResolved) {

            String className = Config.midlet.getClass().getName();

            int lastDot = className.lastIndexOf('.');

            if (lastDot >= 0) {
                className = className.substring(lastDot + 1);
            }

            if (className.length() > 0) {
                String p = s_rootDir;
                s_rootDir = p + className + '/';
            }

            // Set even when nothing was appended, so the root is resolved only once.
            s_rootResolved = true;
        }

        return s_rootDir;
    }

    /**
     * Creates the base directory and then the per-application root inside it, making both visible;
     * any failure is ignored.
     */
    private static void ensureDirectories() {
        FileConnection conn = null;

        try {
            // The parent must exist before the root subdirectory can be created inside it.
            conn = (FileConnection)Connector.open(s_dbDir, Connector.READ_WRITE);
            if (!conn.exists()) {
                conn.mkdir();
            }

            conn.setHidden(false);
            conn.close();
            conn = null;

            conn = (FileConnection)Connector.open(getRootDir(), Connector.READ_WRITE);
            if (!conn.exists()) {
                conn.mkdir();
            }

            conn.setHidden(false);
        } catch (Exception ignore) {
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignore) { }
            }
        }
    }

    /**
     * Case-insensitive linear search of the open stores; -1 means the store is not open.
     */
    private final static int indexOfStore(String storeName) {
        int index = -1;

        s_lock.lock();

        try {
            int size = recordStores.size();
            for (int i = 0; i < size; i++) {
                FileRecordStore store = (FileRecordStore) recordStores.elementAt(i);
                if (storeName.equalsIgnoreCase(store.name)) {
                    index = i;
                    break;
                }
            }
        } finally {
            s_lock.unlock();
        }

        return index;
    }

    /**
     * The index must be valid in openCounts; callers take it from indexOfStore while holding the
     * lock.
     */
    private final static void addReference(int index) {
        s_lock.lock();

        try {
            int openCount = openCounts.get(index);
            openCounts.setAt(openCount + 1, index);
        } finally {
            s_lock.unlock();
        }
    }

    public final static void setFlushTask(Runnable task) {
        s_flushTask = task;
    }

    /**
     * Used by the flush task, which takes the lock with tryLock instead of blocking.
     */
    public final static Lock getLock() {
        return s_lock;
    }

    /**
     * Returns the live shared list, not a copy, so callers must hold the lock while reading it.
     */
    public final static Vector getRecordStores() {
        return recordStores;
    }

    /**
     * Has an effect only when no flush run is pending.
     */
    public final static void runCleanup() {
        scheduleCleanup();
    }

}
