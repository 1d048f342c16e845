/*
 * Persists chat messages in a record database and keeps three in-memory maps beside it: decoded
 * messages keyed by message id, pending send operations by message id, and pending downloads by
 * attachment id. writeRecord fills key fields at fixed offsets: message id at 0, thread id at 8,
 * timestamp at 16, flag bits at 24, subject hash at 26, attachment marker at 30 and transit state
 * at 31. Lookups scan these fields with findFirst, findNext or findPrevious, then decode the
 * record under the cursor through readRecord. Only slot 0 exists, and every access to a slot holds
 * that slot's lock.
 */
package unnamed;

import com.bridatix.common.im.MessageDAO;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class MessageStore implements MessageDAO {
   private String inboxName = null;
   private ChatApp owner = null;
   /**
    * Slots are addressed by the index parameters throughout; openDb creates a database only for
    * index 0.
    */
   public ByteDatabase[] dbs = new ByteDatabase[1];
   public Lock[] locks = new Lock[1];
   private String[] dbNames;
   /**
    * Decoded messages keyed by Long message id, consulted before a record is decoded again.
    */
   private WeakObjectCache messageCache = new WeakObjectCache(50);
   /**
    * Send operations keyed by Long message id and download readiness keyed by Integer attachment
    * id; clean and closeAll empty both.
    */
   public Hashtable sendOperations = new Hashtable(5);
   public Hashtable downloadOperations = new Hashtable(5);

   public MessageStore(String name, ChatApp owner) {
      this.dbNames = new String[]{this.inboxName = name + "_inbox"};
      this.locks[0] = new Lock(this.inboxName);
      this.owner = owner;
   }

   /**
    * Creates the database only while the slot is empty, so repeated calls reuse the open one.
    * sortField 16 is the offset where writeRecord stores the timestamp.
    */
   private void openDb(int index) throws RecordStoreException {
      if (index == 0) {
         this.locks[index].lock();

         try {
            if (this.dbs[index] == null) {
               this.dbs[index] = new ByteDatabase(this.dbNames[index], 32, 30, index == 0?(byte)1:(byte)0, 200, (byte)6);
               this.dbs[index].sortField = 16;
            }
         } finally {
            this.locks[index].unlock();
         }
      }

   }

   public final void openAll() throws RecordStoreException, IOException {
      for(int index = 0; index < this.locks.length; ++index) {
         this.locks[index].lock();

         try {
            if (this.dbs[index] == null) {
               // openDb takes the same lock again inside this held lock, so Lock has to be
               // reentrant.
               this.openDb(index);
               // a missing or outdated database is wiped and created again
               if (this.dbs[index] == null || this.dbs[index].version != 6) {
                  this.clean(index);
                  this.openDb(index);
               }
            }
         } finally {
            this.locks[index].unlock();
         }
      }

   }

   /**
    * -1 makes clean select every slot.
    */
   public final void cleanAll() {
      this.clean(-1);
   }

   /**
    * The three maps are cleared whatever index is given. An open database is formatted in place,
    * and a closed one has its store deleted by name; failures are only logged. Attachments in the
    * group store are cleared afterwards, for any index.
    */
   public final void clean(int index) {
      Log.write("Cleaning " + this.inboxName + " ...");
      this.messageCache.clear();
      this.sendOperations.clear();
      this.downloadOperations.clear();

      AttachmentStore attachments;
      for(int i = 0; i < this.dbs.length; ++i) {
         if(index == -1 || index == i) {
            this.locks[i].lock();

            try {
               if (this.dbs[i] != null) {
                  this.dbs[i].format();
               } else {
                  FileRecordStore.deleteStore(this.dbNames[i]);
               }
            } catch (RecordStoreException e) {
               Log.writeException(e);
            } finally {
               this.locks[i].unlock();
            }
         }
      }

      if((attachments = this.owner.getGroupStore()) != null) {
         attachments.clearAll();
      }

   }

   /**
    * The maps are emptied first, then each database is closed and its slot nulled, so a later
    * openAll reopens it.
    */
   public final void closeAll() {
      this.messageCache.clear();
      this.sendOperations.clear();
      this.downloadOperations.clear();

      for(int index = 0; index < this.dbs.length; ++index) {
         this.locks[index].lock();

         try {
            if (this.dbs[index] != null) {
               this.dbs[index].close(true);
               this.dbs[index] = null;
            }
         } finally {
            this.locks[index].unlock();
         }
      }

   }

   /**
    * Saving a slot that is not open throws NullPointerException, which is logged so the remaining
    * slots are still saved.
    */
   public final void commitAll() {
      for(int index = 0; index < this.dbs.length; ++index) {
         this.locks[index].lock();

         try {
            this.dbs[index].save();
         } catch (NullPointerException e) {
            Log.write("DB name " + this.dbNames[index] + " is not open for commiting!");
         } finally {
            this.locks[index].unlock();
         }
      }

   }

   /**
    * When the database is not open the call is silently ignored, and nothing reaches the message
    * cache or the send-operation cache.
    */
   public final void putMessage(MessageDetails message, int index) throws RecordStoreException {
      if(message == null) {
         Log.write("Null message cannot be put!");
      } else {
         this.locks[index].lock();

         try {
            if (this.dbs[index] != null) {
               this.writeRecord(message, index);
               Long key = new Long(message.messageId);
               // The cache is updated only when it holds a different object for this id.
               if (this.messageCache.get(key) != message) {
                  this.messageCache.putValue(key, message);
               }

               // sendOperations mirrors the message's own field: a null send operation removes any
               // earlier entry for the id.
               if (message.sendOperation != null) {
                  this.sendOperations.put(new Long(message.messageId), message.sendOperation);
               } else {
                  this.sendOperations.remove(new Long(message.messageId));
               }
            }
         } finally {
            this.locks[index].unlock();
         }
      }

   }

   public final void cacheSendOperation(MessageDetails message) {
      if(message != null && message.sendOperation != null) {
         this.sendOperations.put(new Long(message.messageId), message.sendOperation);
      }

   }

   public final void cacheDownload(int id, Readiness readiness) {
      if(id > 0 && readiness != null) {
         this.downloadOperations.put(new Integer(id), readiness);
      }

   }

   public final void removeDownload(int id) {
      if(id > 0) {
         this.downloadOperations.remove(new Integer(id));
      }

   }

   /**
    * Clean messages are skipped, so putting an unchanged message costs nothing. findFirst
    * positions the cursor on an existing record with the same message id, which updateRecord then
    * overwrites. The set calls that follow write the key fields of the record just added or
    * updated.
    */
   private void writeRecord(MessageDetails message, int index) throws RecordStoreException {
      if(message.dirty) {
         boolean exists = false;
         byte[] data = message.toBytes();
         long messageId = message.messageId;
         exists = this.dbs[index].findFirst((byte)0, (byte)8, messageId);
         if(exists) {
            this.dbs[index].updateRecord(data, 0, data.length);
         } else {
            this.dbs[index].addRecord(data, 0, data.length);
         }

         this.dbs[index].setLong((byte)0, messageId);
         this.dbs[index].setLong((byte)8, message.threadId);
         this.dbs[index].setLong((byte)16, message.getTimestamp());
         this.dbs[index].setChar((byte)24, (char)message.flagBits);
         // Only the subject's hash is indexed, and a null subject stores 0. findByTextIn matches
         // on this hash and then compares the full subject.
         int subjectHash = message.subject == null?0:message.subject.hashCode();
         this.dbs[index].setInt((byte)26, subjectHash);
         this.dbs[index].setByte((byte)30, message.getAttachmentCount() > 0?(byte)1:(byte)0);
         byte state = message.transitState;
         this.dbs[index].setByte((byte)31, state);
         // when the store is full, the first message is dropped
         if(this.dbs[index].size() > this.dbs[index].recordKind) {
            MessageDetails oldest;
            if ((oldest = this.firstMessage(index)) != null) {
               this.removeMessage(oldest.messageId, index, false);
               this.owner.removeMessage(oldest, index);
            }
         }

         // The message is marked clean only after save, so a failing save leaves it dirty for the
         // next put.
         this.dbs[index].save();
         message.markClean();
      }

   }

   /**
    * Decodes the record under the cursor, or returns the cached instance when the id at offset 0
    * is already cached. A fresh decode is overlaid with the key fields: flags, thread id, transit
    * state, and the offset-16 timestamp passed to setLegacyId. It then picks up any pending send
    * operation and is marked clean, so putting it back unchanged does not rewrite it.
    */
   private MessageDetails readRecord(int index) {
      this.locks[index].lock();

      try {
         if (this.dbs[index] != null) {
            Long key = new Long(this.dbs[index].getLong((byte)0));
            MessageDetails message;
            if ((message = (MessageDetails) this.messageCache.get(key)) == null) {
               message = this.readRaw(index);
               if (message != null) {
                  message.setFlagBits((short) this.dbs[index].getChar((byte) 24));
                  message.setLegacyId(this.dbs[index].getLong((byte) 16));
                  message.setThreadId(this.dbs[index].getLong((byte) 8));
                  message.setTransitState(this.dbs[index].getByte((byte) 31));
                  this.messageCache.putValue(key, message);
                  message.sendOperation = (Readiness) this.sendOperations.get(key);
                  message.markClean();
               }
            }

            return message;
         }
      } finally {
         this.locks[index].unlock();
      }

      return null;
   }

   /**
    * Decodes the whole record at the cursor without the cache or the key-field overlay. Returns
    * null when the slot is closed or the record is empty.
    */
   private MessageDetails readRaw(int index) {
      MessageDetails message = null;
      this.locks[index].lock();

      try {
         if (this.dbs[index] != null) {
            byte[] data;
            if ((data = this.dbs[index].getRecord()) != null) {
               message = MessageDetails.fromBytes(data);
            }
         }
      } finally {
         this.locks[index].unlock();
      }

      return message;
   }

   /**
    * Rewinds and searches from the start for the 8-byte message id at offset 0; readRecord takes
    * this lock again while it is held. Returns null when the slot is closed or no record matches.
    */
   public final MessageDetails getMessage(long messageId, int index) {
      this.locks[index].lock();

      try {
         if (this.dbs[index] != null) {
            this.dbs[index].rewind();
            if (!this.dbs[index].findFirst((byte) 0, (byte) 8, messageId)) {
               return null;
            }

            return this.readRecord(index);
         }
      } finally {
         this.locks[index].unlock();
      }

      return null;
   }

   public final MessageDetails getMessage(long messageId) {
      return this.getMessage(messageId, 0);
   }

   /**
    * A message that is no longer active is marked failed (transit state 3), an active one queued
    * (transit state 0).
    */
   public final void setMessageActive(long messageId, int index, boolean active) {
      MessageDetails message = this.getMessage(messageId, index);
      if (message != null) {
         message.setTransitState(active ? (byte) 0 : (byte) 3);
         try {
            this.putMessage(message, index);
         } catch (RecordStoreException e) {
            Log.writeException(e);
         }
      }
   }

   public final MessageDetails findMessage(long threadId) {
      return this.findMessageByKey(threadId, 0);
   }

   /**
    * Searches backward from the end for the thread id, so it returns the thread's last record in
    * database order.
    */
   public final MessageDetails findMessageByKey(long threadId, int index) {
      this.locks[index].lock();

      try {
         this.dbs[index].moveToEnd();
         if (!this.dbs[index].findPrevious((byte) 8, (byte) 8, threadId)) {
            return null;
         }

         return this.readRecord(index);
      } finally {
         this.locks[index].unlock();
      }
   }

   /**
    * A key length of 0 matches the first record after the rewind, so this returns the first record
    * in database order. writeRecord removes that record when the store grows past recordKind.
    */
   public final MessageDetails firstMessage(int index) {
      this.locks[index].lock();

      try {
         this.dbs[index].rewind();
         if (!this.dbs[index].findNext((byte) 0, (byte) 0, 0L)) {
            return null;
         }

         return this.readRecord(index);
      } finally {
         this.locks[index].unlock();
      }
   }

   /**
    * Deletes every attachment id the message lists from the attachment store.
    */
   private void notifyAttachments(MessageDetails message, AttachmentStore attachments) {
      if(message != null && attachments != null) {
         for(int i = 0; i < message.getAttachmentCount(); ++i) {
            attachments.deleteAttachment(message.getAttachmentAt(i));
         }

      }
   }

   /**
    * The attachment marker at offset 30 ensures the record is decoded only when it has attachments
    * to delete.
    */
   private void deleteDb(long messageId, int index, boolean withAttachments) {
      this.locks[index].lock();

      try {
         if(this.dbs[index] == null) {
            return;
         }
         if (this.dbs[index].findFirst((byte)0, (byte)8, messageId)) {
            AttachmentStore attachments;
            if (withAttachments && this.dbs[index].getByte((byte)30) != 0 && (attachments = this.owner.getGroupStore()) != null) {
               this.notifyAttachments(this.readRaw(index), attachments);
            }

            this.dbs[index].deleteRecord();
         }
      } finally {
         this.locks[index].unlock();
      }

   }

   /**
    * For index 0, attachmentsHandled is reset to false whatever the caller passed. A cached
    * message has its download entries dropped and its attachments deleted here, and deleteDb is
    * then told not to repeat that. For an uncached message, attachment deletion is left to
    * deleteDb, which reads the record.
    */
   public final void removeMessage(long messageId, int index, boolean attachmentsHandled) {
      if(index == 0) {
         attachmentsHandled = false;
      }

      this.locks[index].lock();

      try {
         if (this.dbs[index] != null) {
            Long key = new Long(messageId);
            MessageDetails message;
            if (!attachmentsHandled && (message = (MessageDetails) this.messageCache.get(key)) != null) {
               for (int i = 0; i < message.getAttachmentCount(); ++i) {
                  int attachmentId = message.getAttachmentAt(i);
                  this.downloadOperations.remove(new Integer(attachmentId));
               }

               this.notifyAttachments(message, this.owner.getGroupStore());
               attachmentsHandled = true;
            }

            this.messageCache.remove(key);
            this.sendOperations.remove(key);
            this.deleteDb(messageId, index, !attachmentsHandled);
         }
      } finally {
         this.locks[index].unlock();
      }

   }

   public final void removeMessageAndCommit(long messageId, boolean commit) {
      this.removeMessage(messageId, 0, false);
      if(commit) {
         this.commitAll();
      }

   }

   /**
    * Returns 0 when the slot is closed.
    */
   public final int countMessages(short mask, boolean invert, long threadId, int index) {
      this.locks[index].lock();

      try {
         if (this.dbs[index] != null) {
            this.dbs[index].rewind();
            int count = 0;
            // a key length of 0 matches every thread
            byte keyLength = 0;
            if(threadId > 0L) {
               keyLength = 8;
            }

            while (this.dbs[index].findNext((byte) 8, keyLength, threadId)) {
               short flags = (short) (this.dbs[index].getChar((byte) 24) & mask);
               // A record counts when the masked flags differ from the mask and invert is false, or
               // equal it and invert is true. Example: mask 0x3 with flags 0x1 counts only
               // when invert is false.
               if (!(flags == mask ^ invert)) {
                  ++count;
               }
            }

            return count;
         }
      } finally {
         this.locks[index].unlock();
      }

      return 0;
   }

   /**
    * Collects the message ids of the thread's records in database order; returns null when the
    * slot is closed.
    */
   public final Vector listIds(long threadId, int index) {
      this.locks[index].lock();

      try {
         if (this.dbs[index] == null) {
            return null;

         }
         Vector ids = new Vector();
         this.dbs[index].rewind();

         for(; this.dbs[index].findNext((byte) 8, (byte) 8, threadId); ids.addElement(new Long(this.dbs[index].getLong((byte) 0)))) {
            ;
         }

         return ids;
      } finally {
         this.locks[index].unlock();
      }
   }

   /**
    * Returns the timestamps stored at offset 16 for the thread's records, in database order, not
    * their message ids. Returns null when the slot is closed.
    */
   public final LongList listIndexes(long threadId, int index) {
      this.locks[index].lock();

      try {
         if (this.dbs[index] == null) {
            return null;
         }
         LongList timestamps = new LongList(20, 20, false);
         this.dbs[index].rewind();

         while (this.dbs[index].findNext((byte) 8, (byte) 8, threadId)) {
            timestamps.add(this.dbs[index].getLong((byte) 16));
         }

         return timestamps;
      } finally {
         this.locks[index].unlock();
      }
   }

   /**
    * A thread id of 0 sets the key length to 0, so every record is scanned. Only records whose
    * transit state byte is 0 contribute, and each one's id is handed to indexOfSorted on the new
    * LongList.
    */
   public final LongList listTypes(long threadId) {
      this.locks[0].lock();
      try {
         ByteDatabase db;
         if ((db = this.dbs[0]) == null) {
            return null;
         } else {
            LongList ids = new LongList(10, 20, true);
            db.rewind();

            while (db.findNext((byte) 8, threadId == 0L ? (byte) 0 : (byte) 8, threadId)) {
               if (db.getByte((byte) 31) == 0) {
                  ids.indexOfSorted(db.getLong((byte) 0));
               }
            }

            return ids;
         }
      } finally {
         this.locks[0].unlock();
      }
   }

   public final LongList listIndexes(long threadId) {
      return this.listIndexes(threadId, 0);
   }

   public final Vector listIds(long threadId) {
      return this.listIds(threadId, 0);
   }

   public final void updateStatus(long threadId, short flags) {
      this.updateStatusIn(threadId, 0, flags);
   }

   /**
    * Overwrites the flag bits of every record in the thread and of any cached instance, so cached
    * and stored copies agree. Nothing is saved here; commitAll does that.
    */
   private void updateStatusIn(long threadId, int index, short flags) {
      this.locks[index].lock();
      try {
         if (this.dbs[index] == null) {
            return;
         }
         this.dbs[index].rewind();

         while (this.dbs[index].findNext((byte) 8, (byte) 8, threadId)) {
            long messageId = this.dbs[index].getLong((byte) 0);
            this.dbs[index].setChar((byte) 24, (char) flags);
            MessageDetails message;
            if ((message = (MessageDetails) this.messageCache.get(new Long(messageId))) != null) {
               message.setFlagBits(flags);
            }
         }

         return;
      } finally {
         this.locks[index].unlock();
      }
   }

   /**
    * Returns a new, unsaved message whose timestamp falls after the last stored record's. Example:
    * with a last timestamp of 1000 and a clock reading 900, it gets 1001. With no records the
    * timestamp is left unset.
    */
   public final MessageDetails findLast() {
      MessageDetails message = new MessageDetails();
      this.locks[0].lock();

      try {
         this.dbs[0].moveToEnd();
         if (this.dbs[0].findPrevious((byte) 8, (byte) 0, 0L)) {
            long lastTimestamp = this.dbs[0].getLong((byte) 16);
            message.setTimestamp(Math.max(ServiceLocator.getInstance().currentTime(), lastTimestamp + 1L));
         }
      } finally {
         this.locks[0].unlock();
      }

      return message;
   }

   /**
    * The parameter is already typed MessageDetails, so the instanceof test only rejects null.
    */
   public final void save(MessageDetails message) {
      if(message instanceof MessageDetails) {
         this.saveNewMessage(message);
      }

   }

   /**
    * A zero timestamp becomes the current time, and a zero id becomes the message's hashCode. A
    * RecordStoreException is printed and not rethrown.
    */
   private void saveNewMessage(MessageDetails message) {
      try {
         if (message.timestamp == 0L) {
            message.setTimestamp(ServiceLocator.getInstance().currentTime());
         }

         if(message.messageId == 0L) {
            message.setMessageId((long)message.hashCode());
         }

         this.putMessage(message, 0);
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
   }

   /**
    * A stored message is returned only in transit state 0 or 3; any other state yields null.
    */
   public final MessageDetails findById(long messageId) {
      MessageDetails message;
      byte state;
      if((message = this.getMessage(messageId, 0)) != null && (state = message.transitState) != 0 && state != 3) {
         message = null;
      }

      return message;
   }

   public final MessageDetails findByKey(String key, long threadId) {
      return this.findByTextIn(key, threadId, 0);
   }

   /**
    * The hash narrows the scan to records whose indexed subject hash matches. The loop reads each
    * candidate and keeps going until the full subject equals key and the thread matches. Example:
    * with threadId 7, a record with the same subject in thread 5 is skipped.
    */
   public final MessageDetails findByTextIn(String key, long threadId, int index) {
      if(key == null) {
         return null;
      } else {
         int keyHash = key.hashCode();
         this.locks[index].lock();

         try {
            if (this.dbs[index] == null) {
               return null;
            } else {
               this.dbs[index].rewind();
               MessageDetails message;
               // a thread id of -1 matches any thread
               do {
                  if (!this.dbs[index].findNext((byte) 26, (byte) 4, keyHash)) {
                     message = null;
                     break;
                  }
               } while (!(message = this.readRecord(index)).subject.equals(key) || message.threadId != threadId && threadId != -1L);

               return message;
            }
         } finally {
            this.locks[index].unlock();
         }
      }
   }
}
