/*
 * Stores contact groups as records and keeps three indexes over them: names, uid hashes, and
 * member-to-group links. It also keeps sorted id lists of index groups and user groups.
 * onRecordChanged keeps the indexes, the lists and a catch-all group in step on each write, and
 * onRecordRead withdraws a record's entries; query methods read them under lock. A root group and
 * the catch-all group, which takes contacts held by no user group, are found through stored record
 * ids and re-created when missing. The lists, the caches, their version stamps and both ids
 * persist in the table's info record.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

public final class ContactStore extends DBTable
{

	public ContactStore(String s, ChatApp chatapp)
	{
		super(s, 25);
		// nameIds and contactIds hold the record ids of index groups and user groups, kept in
		// order by insertSorted and removeValue in onRecordChanged.
		contactIds = new IntVector(20, 20, true);
		nameIds = new IntVector(20, 20, true);
		contactIdsCache = new IntVector(20, 20, false);
		nameIdsCache = new IntVector(20, 20, false);
		idCacheVersion = 0L;
		nameCacheVersion = 0L;
		groupRecordId = 0;
		nameRecordId = 0;
		key = new IntegerState();
		nameKey = new CollationKey(true);
		app = chatapp;
		// Each index's storage name is the table name plus a fixed suffix, so separate stores get
		// separate index names.
		nameIndex = new RBTreeIndex((new StringBuffer()).append(s).append("NameIdx").toString(), CollationKey.factory, false);
		idIndex = new RBTreeIndex((new StringBuffer()).append(s).append("IdIdx").toString(), IntegerState.FACTORY, false);
		contactIndex = new RBTreeIndex((new StringBuffer()).append(s).append("CntctIdx").toString(), IntegerState.FACTORY, false);
		// The info record holds this store's own state beside the table rows; onSync resets that
		// state and markDirty flags it for writing.
		setInfo(new Record() {

			public final void readFrom(DataInput datainput)
				throws IOException
			{
				int i;
				// Only versions up to 1 are readable, and writeTo always writes 1. The read
				// order must match the write order exactly.
				if((i = datainput.readInt()) > 1)
					throw new IOException("Invalid record version.");
				ContactStore.accessNameIds(owner).readFrom(datainput);
				ContactStore.getContactIds(owner).readFrom(datainput);
				ContactStore.getContactIdsCache(owner).readFrom(datainput);
				ContactStore.getNameIdsCache(owner).readFrom(datainput);
				ContactStore.setNameCacheVersion(owner, datainput.readLong());
				ContactStore.setIdCacheVersion(owner, datainput.readLong());
				ContactStore.setGroupRecordId(owner, datainput.readInt());
				ContactStore.setNameRecordId(owner, datainput.readInt());
			}

			public final void writeTo(DataOutput dataoutput)
				throws IOException
			{
				dataoutput.writeInt(1);
				ContactStore.accessNameIds(owner).writeTo(dataoutput);
				ContactStore.getContactIds(owner).writeTo(dataoutput);
				ContactStore.getContactIdsCache(owner).writeTo(dataoutput);
				ContactStore.getNameIdsCache(owner).writeTo(dataoutput);
				dataoutput.writeLong(ContactStore.getNameCacheVersion(owner));
				dataoutput.writeLong(ContactStore.getIdCacheVersion(owner));
				dataoutput.writeInt(ContactStore.getGroupRecordId(owner));
				dataoutput.writeInt(ContactStore.getNameRecordId(owner));
			}

			private ContactStore owner;

			
			{
				owner = ContactStore.this;
			}
		});
	}

	public final Record createRecord()
	{
		return new ContactGroup(this);
	}

	public final ContactGroup newRecord()
	{
		return new ContactGroup(this);
	}

	public final void removeRecord(ContactGroup contactgroup)
	{
		Record record = contactgroup;
		try
		{
			// Any failure to delete is ignored, so callers get no signal.
			deleteRecord(record.recordId);
		}
		catch(Exception _ex) { }
	}

	public final ContactGroup findByName(String s)
	{
		lock();
		try
		{
			// nameKey is a shared field that each query overwrites. Only hits that are user groups
			// count: if an index group and a user group are both named "A", the user group is
			// returned.
			nameKey.text = s;
			IntVector intvector;
			int i = (intvector = nameIndex.exactQuery(nameKey, false, false, null)).size;
			for(int j = 0; j < i; j++)
			{
				if(contactIds.contains(intvector.get(j)))
					return getRecordById(intvector.get(j));
			}

			return null;
		}
		finally
		{
			unlock();
		}
	}

	public final ContactGroup getRecordById(int i)
	{
		Object obj = null;
		lock();
		try
		{
			// Returns null rather than throwing when the id is missing or the read fails.
			obj = (ContactGroup)getRecord(i);
		}
		catch(Exception _ex) { }
		finally
		{
			unlock();
		}
		return ((ContactGroup) (obj));
	}

	public final IntVector getNameIds(boolean flag)
	{
		lock();
		try
		{
			// With flag set, the ids come in nameIndex scan order and are cached. The cache is
			// rebuilt only when the index's last-modified stamp differs from nameCacheVersion, and
			// onRecordChanged zeroes that version to force a rebuild. Without flag, the ids come
			// from the sorted list.
			if(flag)
			{
				long l;
				if(nameCacheVersion != (l = nameIndex.getLastModified()))
				{
					nameIdsCache = nameIndex.scan(false, false, new ChatFilter(nameIds, true));
					nameCacheVersion = l;
					info.markDirty();
				}
				IntVector intvector = new IntVector(nameIdsCache);
				return intvector;
			}
			IntVector intvector1 = new IntVector(nameIds);
			return intvector1;
		}
		finally
		{
			unlock();
		}
	}

	public final IntVector getIds(boolean flag)
	{
		lock();
		try
		{
			if(flag)
			{
				long l;
				// This cache is also checked against nameIndex's stamp, because its scan order
				// comes from nameIndex as well.
				if(idCacheVersion != (l = nameIndex.getLastModified()))
				{
					contactIdsCache = nameIndex.scan(false, false, new ChatFilter(contactIds, true));
					idCacheVersion = l;
					info.markDirty();
				}
				IntVector intvector = new IntVector(contactIdsCache);
				return intvector;
			}
			IntVector intvector1 = new IntVector(contactIds);
			return intvector1;
		}
		finally
		{
			unlock();
		}
	}

	public final IntVector getContactIdsFor(AccountSettings accountsettings)
	{
		lock();
		try
		{
			// contactIndex keys are member ids and its values are group record ids, so this query
			// lists the user groups that hold the account.
			key.setKey(accountsettings.recordId);
			return contactIndex.exactQuery(key, true, true, new ChatFilter(contactIds, true));
		}
		finally
		{
			unlock();
		}
	}

	public final ContactGroup getOrCreateGroupRecord(String s)
	{
		lock();
		beginUpdate();
		try
		{
			ContactGroup contactgroup = null;
			// A stored id of 0 means no record yet. If the stored record cannot be read, that id
			// is deleted and a new type-3 group is saved in its place. The beginUpdate/endUpdate
			// bracket keeps onRecordReplaced from posting events for these writes.
			if(nameRecordId != 0)
				contactgroup = getRecordById(nameRecordId);
			if(contactgroup == null)
				try
				{
					if(nameRecordId != 0)
						deleteRecord(nameRecordId);
					contactgroup = new ContactGroup(this);
					contactgroup.setType((byte)3);
					updateRecord(contactgroup);
					nameRecordId = contactgroup.recordId;
					info.markDirty();
				}
				catch(Exception _ex) { }
			contactgroup.setTitle(s);
			return contactgroup;
		}
		finally
		{
			endUpdate();
			unlock();
		}
	}

	public final ContactGroup getOrCreateRootRecord(String s)
	{
		lock();
		beginUpdate();
		try
		{
			ContactGroup contactgroup = null;
			// Same pattern as getOrCreateGroupRecord, applied to the type-1 root group tracked in
			// groupRecordId.
			if(groupRecordId != 0)
				contactgroup = getRecordById(groupRecordId);
			if(contactgroup == null)
				try
				{
					if(groupRecordId != 0)
						deleteRecord(groupRecordId);
					contactgroup = new ContactGroup(this);
					contactgroup.setType((byte)1);
					updateRecord(contactgroup);
					groupRecordId = contactgroup.recordId;
					info.markDirty();
				}
				catch(Exception _ex) { }
			contactgroup.setTitle(s);
			return contactgroup;
		}
		finally
		{
			endUpdate();
			unlock();
		}
	}

	public final void saveGroup(ContactGroup contactgroup)
	{
		try
		{
			updateRecord(contactgroup);
		}
		catch(Exception _ex) { }
	}

	public final IndexedRecordTable getRecordStore()
	{
		return app.getContactStore();
	}

	public final void addItem(String s, int i)
	{
		lock();
		try
		{
			ContactGroup contactgroup = null;
			// Contacts are filed under an index group named by their first letter. For "bob" the
			// key is "B", and if no index group named "B" exists, a new type-2 group with that
			// name is created. The size check skips the query while no index groups exist.
			String s1 = indexKeyFor(s);
			if(nameIds.size > 0)
			{
				nameKey.text = s1;
				IntVector intvector;
				if((intvector = nameIndex.exactQuery(nameKey, false, false, new ChatFilter(nameIds, true))).size > 0)
					contactgroup = getRecordById(intvector.get(0));
			}
			if(contactgroup == null)
			{
				contactgroup = new ContactGroup(this);
				contactgroup.setName(s1);
				contactgroup.setType((byte)2);
			}
			contactgroup.addMember(i);
			saveGroup(contactgroup);
		}
		finally
		{
			unlock();
		}
	}

	public final void removeValue(String s, int i)
	{
		// Empty names are never filed, so there is nothing to remove. A group left with no members
		// is deleted rather than saved.
		if(StringUtil.isEmpty(s))
			return;
		lock();
		try
		{
			ContactGroup contactgroup = null;
			String s1 = indexKeyFor(s);
			if(nameIds.size > 0)
			{
				nameKey.text = s1;
				IntVector intvector;
				if((intvector = nameIndex.exactQuery(nameKey, false, false, new ChatFilter(nameIds, true))).size > 0)
					contactgroup = getRecordById(intvector.get(0));
			}
			if(contactgroup != null)
			{
				contactgroup.removeMember(i);
				if(contactgroup.getMemberCount() > 0)
					saveGroup(contactgroup);
				else
					removeRecord(contactgroup);
			}
		}
		finally
		{
			unlock();
		}
	}

	// Maps a name to its index letter; digits and symbols go under '#'.
	private String indexKeyFor(String s)
	{
		// Null or empty input gives an empty key. "alice" gives "A", while "7up" and "@home" both
		// give "#". A character that is outside the list and has no upper case, such as a CJK
		// character, is kept as its own key.
		String s1 = "";
		if(StringUtil.isNotEmpty(s))
		{
			char c = Character.toUpperCase(s.charAt(0));
			final String nonAlpha = "0123456789!@#$%^&*()_-+=[]{}\\|;:'\",<.>/?`~";
			if(nonAlpha.indexOf(c) >= 0)
				c = '#';
			s1 = String.valueOf(c);
		}
		return s1;
	}

	public final void purgeRecord(int i)
	{
		lock();
		beginUpdate();
		try
		{
			// Every group linked to the contact loses it. Index groups left empty are deleted,
			// while other groups are kept even when empty. A failure on one group does not stop
			// the rest.
			key.setKey(i);
			IntVector intvector;
			int j = (intvector = contactIndex.exactQuery(key, false, false, null)).size;
			for(int k = 0; k < j; k++)
				try
				{
					ContactGroup contactgroup;
					(contactgroup = (ContactGroup)getRecord(intvector.get(k))).removeMember(i);
					if(contactgroup.isIndexGroup() && contactgroup.getMemberCount() == 0)
						deleteRecord(contactgroup.recordId);
					else
						updateRecord(contactgroup);
				}
				catch(Exception _ex) { }

			ContactGroup contactgroup1;
			(contactgroup1 = getOrCreateRootRecord(null)).removeMember(i);
			saveGroup(contactgroup1);
			(contactgroup1 = getOrCreateGroupRecord(null)).removeMember(i);
			saveGroup(contactgroup1);
		}
		finally
		{
			endUpdate();
			unlock();
		}
	}

	public final void addToRootGroup(int i)
	{
		ContactGroup contactgroup;
		(contactgroup = getOrCreateRootRecord(null)).addMember(i);
		saveGroup(contactgroup);
	}

	public final void removeFromRootGroup(int i)
	{
		ContactGroup contactgroup;
		(contactgroup = getOrCreateRootRecord(null)).removeMember(i);
		saveGroup(contactgroup);
	}

	public final void addIfMissing(int i)
	{
		lock();
		try
		{
			key.setKey(i);
			IntVector intvector;
			// A contact already held by some user group is left alone; otherwise it is added to
			// the catch-all group.
			if((intvector = contactIndex.exactQuery(key, false, false, new ChatFilter(contactIds, true))).size == 0)
			{
				ContactGroup contactgroup;
				(contactgroup = getOrCreateGroupRecord(null)).addMember(i);
				saveGroup(contactgroup);
			}
		}
		finally
		{
			unlock();
		}
	}

	public final void onSync()
	{
		// Clears every list, index and cache, and zeroes both special ids and both stamps, so the
		// next getOrCreate call builds fresh special records.
		nameIds.clear();
		contactIds.clear();
		idIndex.delete();
		nameIndex.delete();
		contactIndex.delete();
		nameIdsCache.clear();
		contactIdsCache.clear();
		nameRecordId = 0;
		groupRecordId = 0;
		nameCacheVersion = 0L;
		idCacheVersion = 0L;
		info.markDirty();
	}

	public final void onRelease(boolean flag)
	{
		// Release, open and batch calls go to all three indexes in the same order.
		idIndex.release(flag);
		nameIndex.release(flag);
		contactIndex.release(flag);
	}

	public final void onOpen()
		throws SsmException
	{
		idIndex.open();
		nameIndex.open();
		contactIndex.open();
	}

	public final void open()
		throws IOException
	{
		// open starts a batch on each index and onClose ends them before the table itself closes,
		// so the two calls must be paired.
		idIndex.beginBatch();
		nameIndex.beginBatch();
		contactIndex.beginBatch();
	}

	public final void onClose()
		throws IOException
	{
		idIndex.endBatch();
		nameIndex.endBatch();
		contactIndex.endBatch();
		super.onClose();
	}

	/**
	 * record is the new state and record1 the previous one, which is null for a new record. First
	 * the id moves into or out of nameIds and contactIds whenever its index-group or user-group
	 * status has changed.
	 */
	public final void onRecordChanged(Record record, Record record1)
	{
		ContactGroup contactgroup = (ContactGroup)record;
		ContactGroup contactgroup1 = (ContactGroup)record1;
		ContactGroup contactgroup2 = null;
		int i = record.recordId;
		boolean flag = false;
		boolean flag1 = contactgroup1 != null ? contactgroup1.isIndexGroup() : false;
		boolean flag2;
		if((flag2 = contactgroup.isIndexGroup()) != flag1)
		{
			if(flag2)
				flag |= nameIds.insertSorted(i) >= 0;
			else
				flag |= nameIds.removeValue(i);
		}
		boolean flag3 = contactgroup1 != null ? contactgroup1.isUserGroup() : false;
		boolean flag4;
		if((flag4 = contactgroup.isUserGroup()) != flag3)
		{
			if(flag4)
				flag |= contactIds.insertSorted(i) >= 0;
			else
				flag |= contactIds.removeValue(i);
		}
		// The root and catch-all groups are not indexed, so their member changes are skipped.
		if(!contactgroup.isRootGroup() && !contactgroup.isDefaultGroup())
		{
			IntVector intvector = new IntVector(contactgroup.memberIds);
			IntVector intvector1 = new IntVector(20, 20, true);
			contactgroup2 = getOrCreateGroupRecord(null);
			if(contactgroup1 != null)
			{
				IntVector intvector2;
				// The new member list loses every old member it holds, which leaves only the added
				// ones; old members it lacks go to intvector1 as removed. For example, old {1,2,3}
				// and new {2,4} give added {4} and removed {1,3}.
				int k1 = (intvector2 = contactgroup1.memberIds).size;
				for(int l1 = 0; l1 < k1; l1++)
					if(!intvector.removeValue(intvector2.get(l1)))
						intvector1.insertSorted(intvector2.get(l1));

			}
			int j1 = intvector1.size;
			// Each contactIndex entry pairs a member id as key with this group's id as value.
			key.setValue(i);
			for(int i2 = 0; i2 < j1; i2++)
			{
				key.setKey(intvector1.get(i2));
				contactIndex.remove(key);
			}

			int k = intvector.size;
			for(int l = 0; l < k; l++)
			{
				key.setKey(intvector.get(l));
				contactIndex.put(key);
				// A member added to a user group leaves the catch-all group.
				if(contactgroup.isUserGroup())
					contactgroup2.removeMember(intvector.get(l));
			}

			// A removed member that no user group still holds goes back into the catch-all group.
			if((k = intvector1.size) > 0)
			{
				contactgroup2 = getOrCreateGroupRecord(null);
				for(int i1 = 0; i1 < k; i1++)
				{
					key.setKey(intvector1.get(i1));
					IntVector intvector3;
					if((intvector3 = contactIndex.exactQuery(key, false, false, new ChatFilter(contactIds, true))).size == 0)
						contactgroup2.addMember(intvector1.get(i1));
				}

			}
			String s;
			String s1 = contactgroup1 != null ? contactgroup1.uid : "";
			// idIndex is keyed on uid.hashCode(); the old entry is removed before the new one is
			// put.
			if(!(s = contactgroup.uid).equals(s1))
			{
				key.setValue(i);
				if(StringUtil.isNotEmpty(s1))
				{
					key.setKey(s1.hashCode());
					idIndex.remove(key);
				}
				if(StringUtil.isNotEmpty(s))
				{
					key.setKey(s.hashCode());
					idIndex.put(key);
				}
			}
			String s2;
			String s3 = contactgroup1 != null ? contactgroup1.name : "";
			// A rename changes nameIndex, so both cache stamps are zeroed and the caches rebuild
			// on the next read.
			if(!(s2 = contactgroup.name).equals(s3))
			{
				nameKey.setValue(i);
				if(StringUtil.isNotEmpty(s3))
				{
					nameKey.text = s3;
					nameIndex.remove(nameKey);
				}
				if(StringUtil.isNotEmpty(s2))
				{
					nameKey.text = s2;
					nameIndex.put(nameKey);
				}
				flag = true;
				nameCacheVersion = 0L;
				idCacheVersion = 0L;
			}
		}
		// The catch-all group is saved only when it actually changed.
		if(contactgroup2 != null && contactgroup2.isDirty())
			saveGroup(contactgroup2);
		if(flag)
			info.markDirty();
	}

	public final void onRecordRead(Record record)
	{
		// Withdraws the record's member links, uid entry, name entry and list id, then moves
		// members that no user group still holds into the catch-all group.
		ContactGroup contactgroup = (ContactGroup)record;
		ContactGroup contactgroup2 = null;
		int i = record.recordId;
		boolean flag = false;
		boolean flag1 = false;
		if(!contactgroup.isRootGroup() && !contactgroup.isDefaultGroup())
		{
			IntVector intvector1;
			int j = (intvector1 = contactgroup.memberIds).size;
			key.setValue(i);
			for(int k = 0; k < j; k++)
			{
				// These links must be removed before the check below, so that this group's own
				// entries don't count.
				key.setKey(intvector1.get(k));
				contactIndex.remove(key);
			}

			String s;
			if(StringUtil.isNotEmpty(s = contactgroup.uid))
			{
				key.setKey(s.hashCode());
				idIndex.remove(key);
			}
			String s1;
			if(StringUtil.isNotEmpty(s1 = contactgroup.name))
			{
				nameKey.text = s1;
				nameKey.setValue(i);
				long l;
				// Records whether each cache was already stale before this removal changes the
				// index stamp.
				flag = nameCacheVersion != (l = nameIndex.getLastModified());
				flag1 = idCacheVersion != l;
				nameIndex.remove(nameKey);
			}
			if((j = intvector1.size) > 0)
			{
				contactgroup2 = getOrCreateGroupRecord(null);
				ChatFilter chatfilter = new ChatFilter(contactIds, true);
				for(int i1 = 0; i1 < j; i1++)
				{
					key.setKey(intvector1.get(i1));
					IntVector intvector2;
					if((intvector2 = contactIndex.exactQuery(key, false, false, chatfilter)).size == 0)
						contactgroup2.addMember(intvector1.get(i1));
				}

			}
		}
		if(contactgroup.isIndexGroup())
		{
			// A cache that was already stale stays forced to rebuild. A current one takes the new
			// stamp and just drops this id, which avoids a rescan.
			if(flag)
				nameCacheVersion = 0L;
			else
				nameCacheVersion = nameIndex.getLastModified();
			nameIdsCache.removeValue(i);
			nameIds.removeValue(i);
		} else
		if(contactgroup.isUserGroup())
		{
			if(flag1)
				idCacheVersion = 0L;
			else
				idCacheVersion = nameIndex.getLastModified();
			contactIdsCache.removeValue(i);
			contactIds.removeValue(i);
		}
		if(contactgroup2 != null)
			saveGroup(contactgroup2);
		info.markDirty();
	}

	public final void updateContactGroups(AccountSettings accountsettings, IntVector intvector)
	{
		lock();
		beginUpdate();
		try
		{
			IntVector intvector1;
			// A null list means the account should belong to no user group, so it is removed from
			// all of them.
			if(intvector == null)
				intvector1 = new IntVector(1, 1, true);
			else
				intvector1 = new IntVector(intvector);
			int i;
			key.setKey(i = accountsettings.recordId);
			IntVector intvector2 = contactIndex.exactQuery(key, true, true, new ChatFilter(contactIds, true));
			// Groups found in both lists are struck from both; iterating backwards keeps removeAt
			// from shifting entries not yet visited. With current {5,7} and wanted {7,9}, the
			// account leaves group 5 and joins group 9.
			for(int j = intvector1.size - 1; j >= 0; j--)
			{
				int l;
				if((l = intvector2.indexOfValue(intvector1.get(j))) < 0)
					continue;
				intvector2.removeAt(l);
				intvector1.removeAt(j);
			}

			ContactGroup contactgroup;
			int k;
			for(k = 0; k < intvector2.size; k++)
			{
				(contactgroup = getRecordById(intvector2.get(k))).removeMember(i);
				saveGroup(contactgroup);
			}

			for(k = 0; k < intvector1.size; k++)
			{
				(contactgroup = getRecordById(intvector1.get(k))).addMember(i);
				saveGroup(contactgroup);
			}
		}
		finally
		{
			endUpdate();
			unlock();
		}
	}

	public final boolean isDifferentKey(String s, String s1)
	{
		// True when two names file under different index letters: "ann" and "Bob" give true, while
		// "ann" and "Amy" give false.
		String s2 = indexKeyFor(s);
		if(s2.equals(indexKeyFor(s1)))
			return false;
		return true;
	}

	private void scheduleNotify()
	{
		AppEvent attachmentevent;
		// Creation and removal only post event 26 with delay 10, and no record details are
		// attached.
		EventQueue.post(attachmentevent = new AppEvent(26, this, null), 10L);
	}

	public final void onRecordRemoved(Record record)
	{
		scheduleNotify();
	}

	public final void onRecordCreated(Record record)
	{
		scheduleNotify();
	}

	public final void onRecordReplaced(Record record, Record record1)
	{
		// Inside beginUpdate/endUpdate blocks, such as the getOrCreate and purge methods, nothing
		// is posted. Otherwise the group's record id goes out in the event's table.
		if(!isInUpdate())
		{
			Hashtable hashtable;
			(hashtable = new Hashtable()).put("NOTI_PROP_CONTACT_GROUP_ID", new Integer(record.recordId));
			EventQueue.post(new AppEvent(15, this, hashtable), 10L);
		}
	}

	/**
	 * These static accessors let the anonymous info record read and set this store's private
	 * fields.
	 */
	public static final IntVector accessNameIds(ContactStore contactstore)
	{
		return contactstore.nameIds;
	}

	public static final IntVector getContactIds(ContactStore contactstore)
	{
		return contactstore.contactIds;
	}

	public static final IntVector getContactIdsCache(ContactStore contactstore)
	{
		return contactstore.nameIdsCache;
	}

	public static final IntVector getNameIdsCache(ContactStore contactstore)
	{
		return contactstore.contactIdsCache;
	}

	public static final void setNameCacheVersion(ContactStore contactstore, long l)
	{
		contactstore.nameCacheVersion = l;
	}

	public static final void setIdCacheVersion(ContactStore contactstore, long l)
	{
		contactstore.idCacheVersion = l;
	}

	public static final void setGroupRecordId(ContactStore contactstore, int i)
	{
		contactstore.groupRecordId = i;
	}

	public static final void setNameRecordId(ContactStore contactstore, int i)
	{
		contactstore.nameRecordId = i;
	}

	public static final long getNameCacheVersion(ContactStore contactstore)
	{
		return contactstore.nameCacheVersion;
	}

	public static final long getIdCacheVersion(ContactStore contactstore)
	{
		return contactstore.idCacheVersion;
	}

	public static final int getGroupRecordId(ContactStore contactstore)
	{
		return contactstore.groupRecordId;
	}

	public static final int getNameRecordId(ContactStore contactstore)
	{
		return contactstore.nameRecordId;
	}

	private ChatApp app;
	private RBTreeIndex nameIndex;
	private RBTreeIndex idIndex;
	/**
	 * Holds member id keys with group record id values.
	 */
	private RBTreeIndex contactIndex;
	private IntVector contactIds;
	private IntVector nameIds;
	private IntVector contactIdsCache;
	private IntVector nameIdsCache;
	private long idCacheVersion;
	private long nameCacheVersion;
	/**
	 * Record ids of the root (type 1) and catch-all (type 3) groups; 0 means the record has not
	 * been created yet.
	 */
	private int groupRecordId;
	private int nameRecordId;
	/**
	 * Scratch keys shared by every query and overwritten by each one.
	 */
	private IntegerState key;
	private CollationKey nameKey;
}
