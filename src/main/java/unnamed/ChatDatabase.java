/*
 * Caches chats from a ByteDatabase record store in memory, loading them all on first access and
 * keeping the records Vector and the LongList index aligned position for position. Writes go
 * through saveOrUpdate, which places the chat by timestamp in memory and then adds or updates its
 * stored record keyed by threadId. While autoCommit is set, each write is committed at once.
 * Deleting a chat also deletes its messages through the app's message store and removes contacts
 * that attended only that chat. Most calls open the store lazily through ensureOpen and load
 * lazily through ensureLoaded, and each change posts an app event.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Keeps an in-memory list of chats ordered by insertion point in the LongList index, backed by a
 * ByteDatabase store; most public methods take the named lock, which the class re-enters from
 * nested calls such as ensureLoaded from findByName.
 */
public final class ChatDatabase
{
    private String storeName;
    /**
     * Null while closed; ensureOpen tries to open it and leaves it null on failure, so code that
     * uses store checks for null afterwards.
     */
    private volatile ByteDatabase store;
    public boolean autoCommit;
    private Lock semaphore;
    /**
     * Cached chats; position k here matches position k in index, because inserts use the index's
     * sorted position and removals drop the same position from both.
     */
    private Vector records;
    private LongList index;
    /**
     * Highest threadId seen while loading or handed out; newRecord and saveOrUpdate take the next
     * value from it.
     */
    private long lastId;
    private ChatApp context;
    /**
     * Set once loadRecords has run; clearCache resets it so the next ensureLoaded reads the store
     * again.
     */
    private boolean loaded;

    public ChatDatabase(String s, ChatApp c)
    {
        storeName = null;
        store = null;
        autoCommit = true;
        semaphore = null;
        records = new Vector(5);
        index = new LongList(10, 10, true);
        lastId = 0L;
        context = null;
        loaded = false;
        storeName = s;
        semaphore = new Lock((new StringBuffer()).append("IMChatDatabase(").append(s).append(").m_storeSem").toString());
        context = c;
        index.unique = false;
    }

    /**
     * Opens the store once; a later call while it is open returns at once. A store of any version
     * other than 1, or one that failed to open for a reason other than SsmException, is wiped by
     * clean and created again. An exception from that second attempt reaches the caller.
     */
    public final void open() throws RecordStoreException, IOException
    {
        semaphore.lock();
        try
        {
            if(store != null)
            {
                return;
            }
            try
            {
                store = new ByteDatabase(storeName, 8, 30, (byte)0, (byte)1);
            }
            catch(Exception e)
            {
                Log.writeError((new StringBuffer()).append("failed to open: ").append(storeName).toString(), e);
                store = null;
                // SsmException is passed on without the wipe-and-recreate step below.
                if(e instanceof SsmException)
                {
                    throw (SsmException)e;
                }
            }
            // When the open failed, store is null, so clean deletes the store file; when only the
            // version is wrong, clean formats the open store.
            if(store == null || store.version != 1)
            {
                clean();
                store = new ByteDatabase(storeName, 8, 30, (byte)0, (byte)1);
            }
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Opens the store if needed, logging exceptions instead of throwing them.
     */
    private void ensureOpen()
    {
        try
        {
            open();
            return;
        }
        catch(RecordStoreException e)
        {
            RecordStoreException ex = e;
            Log.writeException(e);
            return;
        }
        catch(IOException e)
        {
            IOException caught = e;
            Log.writeException(e);
            return;
        }
    }

    /**
     * Commits pending changes before closing; closing a store that is not open only logs.
     */
    public final void close()
    {
        semaphore.lock();
        try
        {
            if(store == null)
            {
                Log.write((new StringBuffer()).append(storeName).append("cannot be closed because it is not open").toString());
                return;
            }
            commit();
            store.close(true);
            store = null;
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Saves the store; on a closed store ensureOpen reopens it first, so a commit after close
     * reopens the store rather than failing.
     */
    public final void commit()
    {
        semaphore.lock();
        try
        {
            ensureOpen();
            if(store == null)
            {
                Log.write((new StringBuffer()).append(storeName).append(" is not open for commiting!").toString());
                return;
            }
            store.save();
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Empties the open store, or deletes the store file when it is closed, then clears the cached
     * chats and index. A RecordStoreException is logged and the cache is cleared anyway; loaded
     * keeps its value.
     */
    public final void clean()
    {
        Log.write((new StringBuffer()).append("Cleaning ").append(storeName).append(" ...").toString());
        semaphore.lock();
        try
        {
            try
            {
                if(store != null)
                {
                    store.format();
                } else
                {
                    FileRecordStore.deleteStore(storeName);
                }
            }
            catch(RecordStoreException e)
            {
                RecordStoreException ex = e;
                Log.writeException(e);
            }
            records.removeAllElements();
            index.clear();
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Adds or replaces the stored copy of a chat: findFirst searches for a record with the chat's
     * threadId, and on a hit updateRecord overwrites the record found; otherwise a new record is
     * added. Runs under the lock held by saveOrUpdate.
     */
    private void writeRecord(ImChatData chat) throws RecordStoreException
    {
        ensureOpen();
        semaphore.lock();
        try
        {
            byte bytes[] = chat.toBytes();
            boolean found;
            if((found = store.findFirst((byte)0, (byte)8, chat.threadId)))
            {
                store.updateRecord(bytes, 0, bytes.length);
            } else
            {
                store.addRecord(bytes, 0, bytes.length);
            }
            // Done in both branches, so a newly added record also carries the threadId that
            // findFirst here and in deleteStoredRecord searches by.
            store.setLong((byte)0, chat.threadId);
            // With autoCommit off, changes stay unsaved until commit or close is called.
            if(autoCommit)
            {
                commit();
            }
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Decodes the record the store is currently positioned on, so a findFirst or findNext must
     * come first. Returns null when there is no current record or decoding throws IOException.
     */
    public final ImChatData readRecord()
    {
        ensureOpen();
        semaphore.lock();
        Object obj = null;
        try
        {
            try
            {
                byte bytes[];
                ImChatData chat;
                if((bytes = store.getRecord()) != null)
                {
                    chat = new ImChatData(bytes);
                } else
                {
                    chat = null;
                }
                return chat;
            }
            catch(IOException e)
            {
                IOException caught = e;
                Log.writeException(e);
                return null;
            }
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Counts stored records without the lock and without loading; 0 when the store cannot be
     * opened.
     */
    public final int recordCount()
    {
        ensureOpen();
        if(store == null)
        {
            return 0;
        } else
        {
            return store.size();
        }
    }

    /**
     * Rebuilds the cache from the store: clears both lists, rewinds, then visits records with
     * findNext. Each chat goes in at the sorted position its timestamp takes in index, and lastId
     * rises to the largest threadId, e.g. ids 3, 9, 5 leave lastId at 9. Chats that fail to decode
     * are skipped; loaded is not set when the store is null.
     */
    private void loadRecords()
    {
        ensureOpen();
        semaphore.lock();
        try
        {
            records.removeAllElements();
            index.clear();
            if(store == null)
            {
                return;
            }
            store.rewind();
            while(store.findNext((byte)0, (byte)0, 0L)) 
            {
                ImChatData chat;
                if((chat = readRecord()) != null)
                {
                    int i = index.indexOfSorted(chat.timestamp);
                    records.insertElementAt(chat, i);
                    if(chat.threadId > lastId)
                    {
                        lastId = chat.threadId;
                    }
                }
            }
            loaded = true;
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Deletes the stored record with threadId l if there is one; under autoCommit the commit
     * happens even when nothing was found.
     */
    private void deleteStoredRecord(long l)
    {
        ensureOpen();
        semaphore.lock();
        try
        {
            if(store == null)
            {
                return;
            }
            if(store.findFirst((byte)0, (byte)8, l))
            {
                store.deleteRecord();
            }
            if(autoCommit)
            {
                commit();
            }
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Reads the store only while loaded is false, so repeated reads reuse the cache until
     * clearCache.
     */
    private void ensureLoaded()
    {
        semaphore.lock();
        try
        {
            if(!loaded)
            {
                loadRecords();
            }
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Gives a new chat the next threadId without storing it: with lastId 7 the chat gets 8 and
     * lastId becomes 8. It takes no lock and does not load the store.
     */
    public final ImChatData newRecord()
    {
        ImChatData chat = new ImChatData();
        chat.threadId = ++lastId;
        return chat;
    }

    /**
     * Returns the first cached chat whose chatId equals s exactly; a null or empty s returns null
     * without loading.
     */
    public final ImChatData findByName(String s)
    {
        if(s == null || s.length() < 1)
        {
            return null;
        }
        semaphore.lock();
        try
        {
            ensureLoaded();
            int i = records.size();
            for(int j = 0; j < i; j++)
            {
                ImChatData chat;
                if((chat = (ImChatData)records.elementAt(j)) != null && chat.chatId.equals(s))
                {
                    return chat;
                }
            }
            return null;
        }
        finally
        {
            semaphore.unlock();
        }
    }

    public final ImChatData findByContact(AccountSettings contact)
    {
        if(contact == null)
        {
            return null;
        }
        semaphore.lock();
        try
        {
            ensureLoaded();
            int i = records.size();
            for(int j = 0; j < i; j++)
            {
                ImChatData chat;
                // Matches only chats that are neither group nor one-to-one and have exactly one
                // attendee, whose name equals the contact's fallbackName ignoring case; the first
                // such chat in cache order wins.
                if((chat = (ImChatData)records.elementAt(j)) != null && !chat.isGroupChat() && !chat.isOneToOne() && chat.getAttendeeCount() == 1 && chat.getAttendeeName(0).equalsIgnoreCase(contact.fallbackName))
                {
                    return chat;
                } 
            }

            return null;
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Returns the first cached chat for which sameAttendeesAs(other) is true.
     */
    public final ImChatData findMatching(ImChatData other)
    {
        if(other == null)
        {
            return null;
        }
        semaphore.lock();
        try
        {
            ensureLoaded();
            int i = records.size();
            for(int j = 0; j < i; j++)
            {
                ImChatData chat;
                if((chat = (ImChatData)records.elementAt(j)) != null && chat.sameAttendeesAs(other))
                {
                    return chat;
                }
            }

            return null;
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Stores a new or changed chat. A zero threadId gets a fresh id from lastId, while a nonzero
     * one first removes the cached chat with that id from both lists. The chat is then inserted at
     * the position its timestamp takes in index and written to the store. A failed write is only
     * logged, and the change event is posted after the lock is released.
     */
    public final void saveOrUpdate(ImChatData chat)
    {
        if(chat == null || !(chat instanceof ImChatData))
        {
            return;
        }
        int i = 0;
        semaphore.lock();
        try
        {
            ensureLoaded();
            long l;
            if((l = chat.threadId) == 0L)
            {
                chat.threadId = ++lastId;
            }
            // l keeps the id from before the assignment above, so a chat that was just given an id
            // skips the search for an old copy.
            if(l != 0L)
            {
                int j = records.size();
                for(int k = 0; k < j; k++)
                {
                    ImChatData existing;
                    if ((existing = (ImChatData)records.elementAt(k)) != null && existing.threadId == l)
                    {
                        records.removeElementAt(k);
                        index.removeAt(k);
                        break;
                    }
                }
            }
            // The position is looked up after the old copy is removed, so a chat whose timestamp
            // changed moves to its new sorted place.
            int position = index.indexOfSorted(chat.timestamp);
            records.insertElementAt(chat, position);
            try
            {
                writeRecord(chat);
            }
            catch(Exception e)
            {
                Log.writeError("IMChatDatabase.saveOrUpdate - update exception = ", e);
            }
        }
        finally
        {
            semaphore.unlock();
        }
        notifyChanged();
    }

    /**
     * Posts an AppEvent of type 16 with NOTI_PROP_BOOL_IS_INCOMING set to true, for saves and
     * deletions alike.
     */
    private void notifyChanged()
    {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("NOTI_PROP_BOOL_IS_INCOMING", new Boolean(true));
        AppEvent event;
        EventQueue.post(event = new AppEvent(16, context, hashtable));
    }

    /**
     * Vector.contains compares by equals; no load happens here, so before the first load this
     * returns false.
     */
    public final boolean contains(ImChatData chat)
    {
        semaphore.lock();
        try
        {
            return records.contains(chat);
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Removes the chat with threadId l from cache and store; an unknown id does nothing.
     */
    public final void deleteById(long l)
    {
        semaphore.lock();
        try
        {
            int pos;
            if((pos = indexOfId(l)) < 0)
            {
                return;
            }
            removeAt(pos);
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Drops position i from records and index together to keep them aligned. For a non-null chat
     * it then deletes the stored record, its messages and the contacts no other chat uses, and
     * posts a change event. An out-of-range i does nothing.
     */
    private void removeAt(int i)
    {
        if(i < 0 || i >= records.size())
        {
            return;
        }
        ImChatData chat = (ImChatData)records.elementAt(i);
        records.removeElementAt(i);
        index.removeAt(i);

        if(chat == null)
        {
            return;
        }
        chat.enabled = true;
        deleteStoredRecord(chat.threadId);
        // The chat has already left records, and updateContactLinks also skips it by threadId.
        removeLinks(chat.threadId);
        updateContactLinks(chat);
        notifyChanged();
    }

    public final ImChatData getById(long l)
    {
        semaphore.lock();
        try
        {
            ensureLoaded();
            ImChatData chat = null;
            int pos;
            if((pos = indexOfId(l)) >= 0)
            {
                chat = (ImChatData)records.elementAt(pos);
            }
            return chat;
        }
        finally
        {
            semaphore.unlock();
        }
    }


    /**
     * Linear scan of the cache; the returned position is valid for both records and index, or -1
     * when no chat has id l.
     */
    public final int indexOfId(long l)
    {
        semaphore.lock();
        try
        {
            ensureLoaded();
            for(int j = 0; j < records.size(); j++)
            {
                long threadId;
                if ((threadId = ((ImChatData)records.elementAt(j)).threadId) == l)
                {
                    return j;
                }
            }

            return -1;
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Empties the cache through removeAt(0), so each chat's stored record, messages and contacts
     * are removed and each posts its own event, followed by one more event. An empty cache posts
     * nothing.
     */
    public final void clearAll()
    {
        semaphore.lock();
        try
        {
            ensureLoaded();
            if (records.size() > 0)
            {
                while(records.size() > 0)
                {
                    removeAt(0);
                }
                notifyChanged();
                return;
            }
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Removes each message of the thread with false as the second argument, then calls commitAll
     * once after the loop. A null id list means there is nothing to delete.
     */
    private void removeLinks(long threadId)
    {
        Vector vector;
        if((vector = context.getMessageDb().listIds(threadId)) == null)
        {
            return;
        }
        for(int i = 0; i < vector.size(); i++)
        {
            context.getMessageDb().removeMessageAndCommit(((Long)vector.elementAt(i)).longValue(), false);
        }

        context.getMessageDb().commitAll();
    }

    /**
     * Removes from the contact store each attendee contact that has notify disabled, is not
     * blocked and attends no other cached chat. With attendees A and B where only A also attends
     * another chat, only B is removed.
     */
    private void updateContactLinks(ImChatData chat)
    {
        if(chat == null)
        {
            return;
        }
        Object obj = null;
        String attendees[];
        int i = (attendees = chat.getAttendees()).length;
        AccountSettings contact = null;
        Vector vector = new Vector(1);
        int n = 0;
        for(int j = 0; j < i; j++)
        {
            // Only contacts with notify disabled that are not blocked are candidates for removal.
            if((contact = context.getContactStore().findByName(attendees[j])) != null && !contact.isNotifyEnabled() && !contact.isBlocked())
            {
                vector.addElement(contact);
            }
        }

        // keep only contacts that no other chat still refers to
        Object obj1 = null;
        int limit = records.size();
        // Walks backwards so removeElementAt(l) does not shift candidates that are still to be
        // checked.
        for(int l = vector.size() - 1; l >= 0; l--)
        {
            for(int i1 = 0; i1 < limit; i1++)
            {
                ImChatData other;
                if((other = (ImChatData)records.elementAt(i1)).threadId != chat.threadId && other.containsAttendee((AccountSettings)vector.elementAt(l)))
                {
                    vector.removeElementAt(l);
                    break;
                }
            }

        }

        int j1 = vector.size();
        for(int k1 = 0; k1 < j1; k1++)
        {
            context.getContactStore().removeRecord((AccountSettings)vector.elementAt(k1));
        }
    }

    /**
     * Chats held in memory; 0 until the store has been loaded.
     */
    public final int getCachedCount()
    {
        semaphore.lock();
        try
        {
            return loaded ? records.size() : 0;
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Drops the chats held in memory; the next access loads them from the store again.
     */
    public final void clearCache()
    {
        semaphore.lock();
        try
        {
            records.removeAllElements();
            index.clear();
            loaded = false;
        }
        finally
        {
            semaphore.unlock();
        }
    }

    public final int size()
    {
        semaphore.lock();
        try
        {
            ensureLoaded();
            if(records == null)
            {
                return 0;
            } else
            {
                return records.size();
            }
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Counts from the end of the cache: i = 0 returns the last chat, and with 5 chats i = 1
     * returns position 3. An out-of-range i returns null.
     */
    public final ImChatData getByReverseIndex(int i)
    {
        semaphore.lock();
        try
        {
            ensureLoaded();
            int j = records.size();
            if(i < 0 || i >= j)
            {
                return null;
            } else
            {
                return (ImChatData)records.elementAt((j - i) - 1);
            }
        }
        finally
        {
            semaphore.unlock();
        }
    }

    /**
     * Sums the unread counts (flag bit 1 clear) for every chat's threadId; returns 0 when the
     * message store cannot be opened.
     */
    public final int countStoredItems()
    {
        semaphore.lock();
        try
        {
            ensureLoaded();
            MessageStore messageStore = context.getMessageDb();
            try
            {
                messageStore.openAll();
            }
            catch(Exception e)
            {
                Exception caught = e;
                Log.writeException(e);
                return 0;
            }
            int i = 0;
            int j = records.size();
            long l = 0L;
            for(int k = 0; k < j; k++)
            {
                i += messageStore.countMessages((short)1, false, ((ImChatData)records.elementAt(k)).threadId, 0);
            }

            return i;
        }
        finally
        {
            semaphore.unlock();
        }
    }
}
