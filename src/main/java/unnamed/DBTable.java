/*
 * Abstract record table built on a FileRecordStore, with an LRU cache of decoded records and
 * record 1 reserved for the table's info record. openTable and releaseTable reference-count the
 * open store, and beginUpdate and endUpdate count nested updates; the last endUpdate saves the
 * info record through onClose. Reads, writes and deletes go through readRecord and writeRecord
 * under one Lock. Subclasses supply createRecord and may override the on* hooks, which receive the
 * old and new versions of a record. openTable must come before record access, since the store is
 * null until then.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStoreException;

public abstract class DBTable implements NodeSaver {
   private String tableName = null;
   private FileRecordStore recordStore = null;
   /**
    * Counts openTable calls not yet matched by releaseTable; the store is committed and closed
    * when this count falls back to 0.
    */
   private int openCount = 0;
   /**
    * Depth of nested beginUpdate calls; open() runs on the first call and onClose (which saves the
    * info record) runs when the depth returns to 0.
    */
   private int useCount = 0;
   /**
    * Null when the table is built with cacheSize 0 or less.
    */
   private LruCache cache = null;
   public Record info = null;
   private Lock lock;
   private boolean cacheEnabled;

   public DBTable(String tableName, int cacheSize) {
      this.cacheEnabled = true;
      this.tableName = tableName;
      if (cacheSize > 0) {
         this.cache = new LruCache(cacheSize);
      }

      this.lock = new Lock("DBTable-" + tableName);
   }

   public abstract Record createRecord();

   /**
    * The info record always occupies id 1, the slot ensureOpen reserves in an empty store.
    */
   public final void setInfo(Record record) {
      this.info = record;
      this.info.recordId = 1;
   }

   public final void save(int event, Object data) {
   }

   public void onRecordRead(Record record) {
   }

   public void onRecordChanged(Record record, Record previous) {
   }

   public final void beginUpdate() {
      this.lock.acquire();

      try {
         ++this.useCount;
         // Only the outermost beginUpdate calls open(); an IOException from it is dropped.
         if (this.useCount == 1) {
            this.open();
         }
      } catch (IOException e) {
      } finally {
         this.lock.release();
      }

   }

   public final void endUpdate() {
      this.lock.acquire();

      try {
         // An endUpdate without a matching beginUpdate is ignored, so the depth never goes
         // negative.
         if (this.useCount > 0) {
            --this.useCount;
            if (this.useCount == 0) {
               this.onClose();
            }
         }
      } catch (IOException e) {
      } finally {
         this.lock.release();
      }

   }

   public final boolean isInUpdate() {
      return this.useCount > 0;
   }

   public void open() throws IOException {
   }

   public void onClose() throws IOException {
      this.saveInfo();
   }

   public final void saveInfo() {
      // The info record is written only when dirty; a write failure is logged, not thrown.
      if (this.info != null && this.info.isDirty()) {
         try {
            this.writeRecord(this.info);
         } catch (IOException e) {
            Log.writeError("Failed to save table info for " + this.tableName, e);
         }
      }

   }

   public final Record getRecord(int id) throws IOException {
      this.lock.acquire();

      Record record;
      try {
         Object pending = null;
         // A cache hit returns the same Record instance to every caller; a miss reads from the
         // store and caches the result.
         if ((record = (Record)this.cache.get(id)) == null) {
            record = this.createRecord();
            this.readRecord(record, id);
            this.cache.put(id, record);
         }
      } finally {
         this.lock.release();
      }

      return record;
   }

   private void readRecord(Record record, int id) throws IOException {
      ByteArrayInputStream stream = null;
      ProtoDataInputStream input = null;

      try {
         stream = new ByteInputStream(this.recordStore.readRecord(id));
         // The whole stored byte array is decoded; the record is marked clean afterwards because
         // it now matches the store.
         input = new ProtoDataInputStream(stream, stream.available());
         record.readFrom(input);
         record.recordId = id;
         record.clearDirty();
      } catch (Exception exc) {
         throw new IOException("Error reading record " + id + " from " + this.tableName + ": " + exc.getClass().getName() + ": " + exc.getMessage());
      } finally {
         closeQuietly(input);
         closeQuietly(stream);
      }

   }

   public void onRecordRemoved(Record record) {
   }

   public void onRecordCreated(Record record) {
   }

   public void onRecordReplaced(Record record, Record previous) {
   }

   public final void deleteRecord(int id) throws IOException {
      // Ids 0 and 1 are ignored, so the info record can never be deleted here.
      if (id > 1) {
         Record record = null;
         this.lock.acquire();

         try {
            this.beginUpdate();
            try {
               // The old content is read before deletion only when cacheEnabled, so that
               // onRecordRead and onRecordRemoved can see it; a RecordStoreException from the
               // delete itself is ignored.
               if (this.cacheEnabled) {
                  record = this.createRecord();
                  this.readRecord(record, id);
                  this.onRecordRead(record);
               }

               this.cache.remove(id);

               try {
                  this.recordStore.deleteRecord(id);
               } catch (RecordStoreException e) {
               }
            } finally {
               this.endUpdate();
            }
         } finally {
            this.lock.release();
         }

         // onRecordRemoved runs after the lock is released, and only when the old content was
         // read.
         if (record != null) {
            this.onRecordRemoved(record);
         }

      }
   }

   private final void writeRecord(Record record) throws IOException {
      DataOutputBuffer df = null;

      try {
         df = new DataOutputBuffer(record.getLimit());
         record.writeTo(df);
         boolean isSet = false;
         // An existing id is overwritten in place. If that fails, the cache entry is dropped and
         // the id reset to 0, so the record is appended instead and gets a new id.
         if (record.recordId > 0) {
            try {
               this.recordStore.setRecord(record.recordId, df.getBuffer(), 0, df.getLength());
               isSet = true;
            } catch (RecordStoreException e) {
               this.cache.remove(record.recordId);
               record.recordId = 0;
            }
         }

         if (!isSet) {
            record.recordId = this.recordStore.addRecord(df.getBuffer(), 0, df.getLength());
         }

         record.clearDirty();
         // The info record (id 1) is never put in the cache.
         if (record.recordId > 1) {
            this.cache.put(record.recordId, record);
         }
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException(e.getClass().getName() + ": " + e.getMessage());
      } finally {
         closeQuietly(df);
      }

   }

   public final void updateRecord(Record record) throws IOException {
      // These flags are set under the lock so that the hooks run after the lock is released still
      // know what happened; a record that is not dirty is not written and fires no hook.
      boolean isDirty = false;
      boolean isNew = false;
      Record record2 = null;
      this.lock.acquire();

      try {
         if (record.isDirty()) {
            isDirty = true;
            isNew = record.recordId == 0;
            this.beginUpdate();
            try {
               // The stored version is read before overwriting and passed to onRecordChanged and
               // onRecordReplaced; it stays null for new records or when cacheEnabled is false.
               if (record.recordId > 0 && this.cacheEnabled) {
                  record2 = this.createRecord();
                  this.readRecord(record2, record.recordId);
               }

               try {
                  this.writeRecord(record);
                  this.onRecordChanged(record, record2);
               } catch (IOException e) {
                  throw e;
               } catch (Exception e) {
                  throw new IOException(e.getClass().getName() + ": " + e.getMessage());
               }
            } finally {
               this.endUpdate();
            }
         }
      } finally {
         this.lock.release();
      }

      if (isDirty) {
         // A record counts as new when its id was 0 before the write assigned one.
         if (isNew) {
            this.onRecordCreated(record);
         } else {
            this.onRecordReplaced(record, record2);
         }
      }

   }

   public static final void closeQuietly(InputStream stream) {
      if (stream != null) {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }

   }

   public static final void closeQuietly(OutputStream stream) {
      if (stream != null) {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }

   }

   public final void closeTable() {
      this.lock.acquire();

      try {
         // With an open store, the records are truncated and the info record is written back. Only
         // when the store is not open is the store file deleted by name and reopened, if openTable
         // callers remain. Every exception is swallowed.
         boolean truncated = false;
         this.cache.clear();
         this.onSync();
         if (this.recordStore != null) {
            this.recordStore.truncateStore();
            truncated = true;
            this.saveInfo();
         }

         if (!truncated) {
            this.closeStore();
            FileRecordStore.deleteStore(this.tableName);
            if (this.openCount > 0) {
               this.ensureOpen();
            }
         }
      } catch (Exception e) {
      } finally {
         this.lock.release();
      }

   }

   public void onSync() {
   }

   public final void openTable() throws SsmException {
      this.lock.acquire();

      try {
         // If ensureOpen leaves the store null, closeTable deletes the store file and a second
         // open is tried. onOpen runs only on the first open.
         ++this.openCount;
         this.ensureOpen();
         if (this.recordStore == null) {
            this.closeTable();
            this.ensureOpen();
         }

         if (this.openCount == 1) {
            this.onOpen();
         }
      } finally {
         this.lock.release();
      }

   }

   public void onOpen() throws SsmException {
   }

   /**
    * The info record can be saved on every call, but the store closes and onRelease runs only when
    * the last opener releases.
    */
   public final void releaseTable(boolean save) {
      this.lock.acquire();

      try {
         if (save) {
            this.saveInfo();
         }

         if (this.openCount > 0) {
            --this.openCount;
            if (this.openCount == 0) {
               this.closeStore();
               this.onRelease(save);
            }
         }
      } finally {
         this.lock.release();
      }

   }

   public final int getRecordCount() {
      int v = 0;

      try {
         // The info slot is not counted, so a store with 5 records reports 4; an unopened store or
         // an error gives 0.
         v = this.recordStore.getNumRecords() - 1;
      } catch (Exception e) {
      }

      return v;
   }

   public void onRelease(boolean save) {
   }

   private void ensureOpen() throws SsmException {
      if (this.recordStore == null) {
         try {
            this.recordStore = FileRecordStore.openStore(this.tableName, true);
            // An existing store reloads the info record from id 1 when one is set. An empty store
            // gets an empty placeholder that must be assigned id 1, or an SsmException is raised.
            if (this.recordStore.getNumRecords() > 0) {
               if (this.info != null) {
                  this.readRecord(this.info, 1);
               }
            } else {
               int index = 0;
               if ((index = this.recordStore.addRecord((byte[])null, 0, 0)) != 1) {
                  throw new SsmException("No records, but first one was not 1.");
               }
            }
         } catch (Exception e) {
            // On failure the store is closed; an SsmException is rethrown, while other exceptions
            // are only logged and leave the store null.
            Log.writeError("Failed to open DBTable " + this.tableName, e);
            this.closeStore();
            if (e instanceof SsmException) {
               throw (SsmException)e;
            }
         }
      }
   }

   private void closeStore() {
      if (this.recordStore != null) {
         try {
            this.recordStore.commitStore();
         } catch (RecordStoreException e) {
            Log.writeError("Failed to close RecordStore " + this.tableName, e);
         }

         // The reference is cleared even when the commit fails, so a later open starts afresh.
         this.recordStore = null;
      }

   }

   /**
    * Lets callers hold the table lock across several calls.
    */
   public final void lock() {
      this.lock.acquire();
   }

   public final void unlock() {
      this.lock.release();
   }
}
