package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * General purpose property list (flat map) with record store based
 * persistence.
 * <p>
 * Supports these data types:
 * <ol>
 * <li>Byte (8-bit signed)</li>
 * <li>Short (16-bit signed)</li>
 * <li>Integer (32-bit signed)</li>
 * <li>Long (64-bit signed)</li>
 * <li>String (variable length)</li>
 * <li>Map (of string key-value pairs)</li>
 * <li>Byte array</li>
 * </ol>
 * </p>
 * <p>
 * Also: Internally records property changes in <i>groups.</i>
 * A group in this context is simply a unique <code>int</code> constant which
 * will group written property values together for eventual persistence as a
 * single {@link FileRecordStore} record when the property values are written.
 * Properties set without an explicit group are grouped using the value -69.
 * </p>
 * 
 */
public final class GeneralProperties {
	// instance data
	private String name;
	/**
	 * Written at the head of every record; on load, records carrying another owner id are skipped,
	 * so several instances can share one store.
	 */
	private int ownerId;
	private Vector groups = new Vector( 10, 10 );
	private Vector properties = new Vector( 50, 25 );
	private ReadWriteLock lock;
	private Lock dbLock;
	/**
	 * Set by every changed set* call and cleared at the end of save() once no group remains
	 * dirty.
	 */
	public boolean dirty = false;
	private boolean loaded = false;
	public boolean failed = false;
	private Runnable flushTask;
	/**
	 * When true, every change saves at once; when false, a save runs about 5 seconds later through
	 * the scheduler.
	 */
	public boolean immediate = false;
	/**
	 * Counts open() calls not yet matched by close(); openStore() does nothing while this is zero.
	 */
	private int openCount = 0;
	private int mode = 0;

	private FileRecordStore store;

	// -------------------------------------------------------------------------
	/**
	 * Constructs an instance encapsulating propert values per the argument
	 * <code>storeName</code>.
	 * 
	 * @param storeName Name of the persistent store housing the values
	 * @param ownerId Value assigned internally to all property value records in
	 *          the store to prevent conflicts between values read from other
	 *          store model classes sharing the same store
	 * @param keepOpen If <code>true</code>, the store is opened once up front
	 *          and stays open until {@link #close()} is called.
	 */
	public GeneralProperties( String storeName, int ownerId, boolean keepOpen ) {
		// Mode 0 is passed to FileRecordStore.openStoreWithOptions as it stands.
		this( storeName, ownerId, keepOpen, 0 );
	}

	public GeneralProperties( String storeName, int ownerId, boolean keepOpen, int dbMode ) {
		// assert the argument store name
		name = storeName;
		this.ownerId = ownerId;
		mode = dbMode;
		lock = new ReadWriteLock( new StringBuffer().append( "GeneralProperties(" ).append(
				storeName ).append( ").m_lock" ).toString() );

		dbLock = new Lock( new StringBuffer().append( "GeneralProperties(" ).append( storeName )
				.append( ").m_dbLock" ).toString() );

		// Opened before load(), so the count stays above zero after load's own close() and the
		// store remains open.
		if( keepOpen )
			open();

		// eager load all values
		load();

		// configure the timer task responsible for flushing values
		flushTask = new Runnable() {
			public final void run() {
				save();
			}
		};
	}

	/**
	 * Increments the open count. The underlying record store is kept open while
	 * the count is above zero, so <code>open()</code> may be called multiple
	 * times on this object.
	 */
	public final void open() {
		// Not paired with try/finally here; openCount++ cannot throw, so the unlock is always
		// reached.
		dbLock.lock();
		openCount++;
		dbLock.unlock();
	}

	/**
	 * If <code>open()</code> has been executed more times that <code>close()
	 * </code> then the underlying record store wrapper will be closed.
	 */
	public final void close() {
		dbLock.lock();
		try {
			// Extra close() calls never push the count below zero, but each one still commits and
			// drops the store while the count is zero.
			if( openCount > 0 )
				openCount--;

			if( openCount == 0 )
				closeStore();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * Removes ALL persisted properties from the record store.
	 */
	public final void purge() {
		lock.acquireWrite();
		dbLock.lock();

		try {
			Log.write( new StringBuffer().append( "Purging GeneralProperties \"" ).append( name )
					.append( "\"" ).toString() );

			// a flag used below
			boolean truncated = false;

			try {
				// truncate all records from the underlying record store
				if( store != null ) {
					// Truncating an open store avoids the close, delete and reopen sequence below.
					store.truncateStore();

					// truncation succeeded, so the store need not be deleted
					truncated = true;
				}

				// Reached only when no store was open; truncateStore throwing skips this path
				// because the catch is outside it.
				if( !truncated ) {
					// optionally close the store to permit its deletion
					boolean reopened = false;
					if( store != null ) {
						reopened = true;
						closeStore();
					}

					// delete the store
					FileRecordStore.deleteStore( name );

					// optionally reopen the store
					if( reopened )
						openStore();
				}
			} catch( RecordStoreException e ) {
				// ignored
			}

			// clear the existing cached property groups and their child properties
			groups.removeAllElements();
			// The in-memory cache is cleared even when the store operations failed, so the next
			// lookups see no values at all.
			properties.removeAllElements();
		} finally {
			dbLock.unlock();
			lock.releaseWrite();
		}
	}

	/**
	 * Commits and releases the underlying record store wrapper, if any.
	 */
	public final void closeStore() {
		dbLock.lock();
		try {
			if( store != null ) {
				try {
					// The commit is best effort; store is set to null afterwards whether it
					// succeeded or not.
					store.commitStore();
				} catch( RecordStoreException e ) {
					// discard the exception quietly
				}

				store = null;
			}
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * Returns whether or not the named property has been assigned with a
	 * previously series calls to this object's <code>set</code> methods.
	 * <p>
	 * Since single properties values assigned with each <code>set</code>
	 * operation are identified using 32-bit signed <code>int</code> values, it is
	 * ideal if the values are auto-generated so that potential conflicts between
	 * different, external objects sharing the same property value store are
	 * prevented.
	 * </p>
	 * 
	 * @param id Identifier representing the queried property.
	 * 
	 * @return <code>true</code> if the named property was previously mutated
	 *         with a <code>set</code> operation and the value may be safely
	 *         queried, otherwise <code>false</code> is returned.
	 */
	public final boolean hasProperty( int id ) {
		// locate the property structure or return null
		final Property prop = findProperty( id );
		if( prop != null )
			return true;
		else
			return false;
	}

	/**
	 * Returns the previously assigned <code>boolean</code> property value.
	 * <p>
	 * <i>This method will never return <code>null</code>.
	 * </p>
	 * 
	 * @param id Identifier representing the queried property.
	 * 
	 * @return Primitive <code>boolean</code> value for the named property.
	 */
	public final boolean getBoolean( int id ) {
		return getBoolean( id, false );
	}

	/**
	 * Returns the previously assigned <code>boolean</code> property value.
	 * <p>
	 * <i>If the requested property value has not previously been assigned, the
	 * argument default value is returned.</i>
	 * </p>
	 * 
	 * @param id Identifier representing the queried property.
	 * @param def Default value return in place of a saved value if necessary.
	 * 
	 * @return Primitive <code>boolean</code> value for the named property.
	 */
	public final boolean getBoolean( int id, boolean def ) {
		// Booleans are kept as TYPE_BYTE 1 or 0; any stored non-zero byte reads back as true.
		final byte value = getByte( id, (byte) (def ? 1 : 0) );
		return value != 0 ? true : false;
	}

	public final byte getByte( int id, byte def ) {
		// locate the property structure or return null
		byte value = def;

		final Property prop = findProperty( id );
		// A property stored under a different type yields the default instead of a
		// ClassCastException.
		if( null != prop && Property.TYPE_BYTE == prop.type )
			value = ((Byte) prop.value).byteValue();

		return value;
	}

	/**
	 * Returns the previously assigned <code>int</code> property value.
	 * <p>
	 * <i>This method will never return <code>null</code>.
	 * </p>
	 * 
	 * @param id Identifier representing the queried property.
	 * 
	 * @return Primitive <code>int</code> value for the named property.
	 */
	public final int getInt( int id ) {
		return getInt( id, 0 );
	}

	/**
	 * Returns the previously assigned <code>int</code> property value.
	 * <p>
	 * <i>If the requested property value has not previously been assigned, the
	 * argument default value is returned.</i>
	 * </p>
	 * 
	 * @param id Identifier representing the queried property.
	 * @param def Default value return in place of a saved value if necessary.
	 * 
	 * @return Primitive <code>int</code> value for the named property.
	 */
	public final int getInt( int id, int def ) {
		// locate the property structure or return null
		int value = def;

		final Property prop = findProperty( id );
		if( null != prop && Property.TYPE_INT == prop.type )
			value = ((Integer) prop.value).intValue();

		return value;
	}

	/**
	 * Returns the previously assigned <code>long</code> property value.
	 * <p>
	 * <i>This method will never return <code>null</code>.
	 * </p>
	 * 
	 * @param id Identifier representing the queried property.
	 * 
	 * @return Primitive <code>long</code> value for the named property.
	 */
	public final long getLong( int id ) {
		return getLong( id, 0L );
	}

	/**
	 * Returns the previously assigned <code>long</code> property value.
	 * <p>
	 * <i>If the requested property value has not previously been assigned, the
	 * argument default value is returned.</i>
	 * </p>
	 * 
	 * @param id Identifier representing the queried property.
	 * @param def Default value return in place of a saved value if necessary.
	 * 
	 * @return Primitive <code>long</code> value for the named property.
	 */
	public final long getLong( int id, long def ) {
		// locate the property structure or return null
		long value = def;

		final Property prop = findProperty( id );
		if( null != prop && Property.TYPE_LONG == prop.type )
			value = ((Long) prop.value).longValue();

		return value;
	}

	/**
	 * Returns the previously assigned <code>String</code> property value.
	 * <p>
	 * <i>An empty string will be returned if the property does not exist.</i>
	 * </p>
	 * 
	 * @param id Identifier representing the queried property.
	 * 
	 * @return <code>String</code> value for the named property.
	 */
	public final String getString( int id ) {
		return getString( id, "" );
	}

	/**
	 * Returns the previously assigned <code>String</code> property value.
	 * <p>
	 * <i>If the requested property value has not previously been assigned, the
	 * argument default value is returned.</i>
	 * </p>
	 * 
	 * @param id Identifier representing the queried property.
	 * @param def Default value return in place of a saved value if necessary.
	 * 
	 * @return <code>String</code> value for the named property.
	 */
	public final String getString( int id, String def ) {
		// Unlike the numeric getters, the string and byte-array lookups run under the read lock.
		String value = def;

		// locate the property structure or return null
		lock.acquireRead();
		try {
			final Property prop = findProperty( id );
			if( null != prop && Property.TYPE_STRING == prop.type )
				value = (String) prop.value;
			return value;

		} finally {
			lock.releaseRead();
		}
	}

	public final byte[] getBytes( int id, byte[] def ) {
		lock.acquireRead();
		try {
			final Property prop = findProperty( id );
			if( null == prop || Property.TYPE_BYTES != prop.type ) {
				return def;
			}
			// Returns the cached array itself, so changing it alters the cached value without
			// marking anything dirty.
			return (byte[]) prop.value;
		} finally {
			lock.releaseRead();
		}
	}

	/**
	 * Mutates the named property with the specified primitive boolean argument
	 * value.
	 * 
	 * @param id Identifier representing the modified property.
	 * @param value Boolean value overwriting the existing stored value (if
	 *          necessary).
	 * 
	 * @return <code>true</code> if the mutation changed the property value.
	 * 
	 * @see #save()
	 */
	public final boolean setBoolean( int id, boolean value ) {
		return setBoolean( id, value, -69 );
	}

	public final boolean setBoolean( int id, boolean value, int groupId ) {
		return setByte( id, (byte) (value ? 1 : 0), groupId );
	}

	public final boolean setByte( int id, byte value, int groupId ) {
		boolean changed = false;

		// mutate the property structure
		lock.acquireWrite();
		try {
			final Property prop = getOrCreateProperty( id );
			// Writing the same value again counts as a change when only the group differs, since
			// the property must move to another record.
			if( prop.value == null || prop.type != Property.TYPE_BYTE
					|| ((Byte) prop.value).byteValue() != value || prop.groupId != groupId ) {

				// apply the value
				applyValue( prop, Property.TYPE_BYTE, new Byte( value ), groupId );
				changed = true;
			}

		} finally {
			lock.releaseWrite();
		}

		// return the result
		return changed;
	}

	/**
	 * Mutates the named property with the specified primitive integer argument
	 * value.
	 * 
	 * @param id Identifier representing the modified property.
	 * @param value Integer value overwriting the existing stored value (if
	 *          necessary).
	 * 
	 * @return <code>true</code> if the mutation changed the property value.
	 * 
	 * @see #save()
	 */
	public final boolean setInt( int id, int value ) {
		return setInt( id, value, -69 );
	}

	public final boolean setInt( int id, int value, int groupId ) {
		boolean changed = false;

		// mutate the property structure
		lock.acquireWrite();
		try {
			final Property prop = getOrCreateProperty( id );
			if( prop.value == null || prop.type != Property.TYPE_INT
					|| ((Integer) prop.value).intValue() != value || prop.groupId != groupId ) {

				// apply the value
				applyValue( prop, Property.TYPE_INT, new Integer( value ), groupId );
				changed = true;
			}

		} finally {
			lock.releaseWrite();
		}

		// return the result
		return changed;
	}

	/**
	 * Mutates the named property with the specified primitive long argument
	 * value.
	 * 
	 * @param id Identifier representing the modified property.
	 * @param value Long value overwriting the existing stored value (if
	 *          necessary).
	 * 
	 * @return <code>true</code> if the mutation changed the property value.
	 * 
	 * @see #save()
	 */
	public final boolean setLong( int id, long value ) {
		return setLong( id, value, -69 );
	}

	public final boolean setLong( int id, long value, int groupId ) {
		boolean changed = false;

		// mutate the property structure
		lock.acquireWrite();
		try {
			final Property prop = getOrCreateProperty( id );
			if( prop.value == null || prop.type != Property.TYPE_LONG
					|| ((Long) prop.value).longValue() != value || prop.groupId != groupId ) {

				// apply the value
				applyValue( prop, Property.TYPE_LONG, new Long( value ), groupId );
				changed = true;
			}

		} finally {
			lock.releaseWrite();
		}

		return changed;
	}

	/**
	 * Mutates the named property with the specified <code>String</code> argument
	 * value.
	 * 
	 * @param id Identifier representing the modified property.
	 * @param value String value overwriting the existing stored value (if
	 *          necessary).
	 * 
	 * @return <code>true</code> if the mutation changed the property value.
	 * 
	 * @see #save()
	 */
	public final boolean setString( int id, String value ) {
		return setString( id, value, -69 );
	}

	public final boolean setString( int id, String value, int groupId ) {
		boolean changed = false;

		// mutate the property structure
		if( value == null )
			value = "";
		lock.acquireWrite();
		try {
			final Property prop = getOrCreateProperty( id );
			if( prop.value == null || prop.type != Property.TYPE_STRING
					|| prop.groupId != groupId || !((String) prop.value).equals( value ) ) {

				// apply the value
				applyValue( prop, Property.TYPE_STRING, value, groupId );
				changed = true;
			}

		} finally {
			lock.releaseWrite();
		}

		// return the result
		return changed;
	}

	public final boolean setBytes( int id, byte[] value, int groupId ) {
		boolean changed = false;

		// mutate the property structure
		lock.acquireWrite();
		try {
			final Property prop = getOrCreateProperty( id );
			// No null check on prop.value, unlike the other setters, so a new property takes the
			// compareBytes path.
			if( prop.type != Property.TYPE_BYTES || prop.groupId != groupId
					|| ArrayUtil.compareBytes( (byte[]) prop.value, value ) != 0 ) {

				// apply the value
				applyValue( prop, Property.TYPE_BYTES, value, groupId );
				changed = true;
			}

		} finally {
			lock.releaseWrite();
		}

		// return the result
		return changed;
	}

	/**
	 * Stores all modified properties in the internal persistent store.
	 * <p>
	 * Only the modified groups will be persisted to the store.
	 * </p>
	 */
	public final void save() {
		// acquire exclusive access to the data
		lock.acquireWrite();
		try {
			// only save if value mutations have taken place
			if( dirty ) {

				// build a collection of the groups that need to be persisted individually
				Vector list = dirtyGroups();
				final int listSize = list.size();
				if( listSize > 0 ) {
					// ensure that the underlying store is opened
					open();
					try {
						openStore();
					} catch( Exception e ) {}

					// If the store could not be opened, groups stay dirty and so does the overall
					// flag below, so a later save writes them again.
					if( store != null ) {
						// persist each modified group
						for( int i = 0; i < listSize; ++i ) {
							final Group group = (Group) list.elementAt( i );
							if( group.dirty ) {

								// collect all attached properties within the group
								final Vector propList = propertiesOfGroup( group.groupId );
								final int total = propList.size();
								if( total > 0 ) {
									// serialize the group into an in-memory buffer
									final ExposedByteArrayStream outB = new ExposedByteArrayStream( 1024 );
									final DataOutputStream outS = new DataOutputStream( outB );
									try {
										// write the high level objects to the stream
										outS.writeInt( ownerId );
										outS.writeInt( group.groupId );
										// The count includes every property of the group, but
										// properties flagged persisted are not written, so a
										// reader expecting total entries would run short; no shown
										// code sets persisted to true.
										outS.writeInt( total );
										for( int j = 0; j < total; ++j ) {
											final Property prop = (Property) propList.elementAt( j );
											if( !prop.persisted )
												prop.write( outS );
										}
										outS.close();

										boolean posted = false;

										// post the property group straight over the previous (if any)
										if( group.recordId != 0 ) {
											try {
												store.setRecord( group.recordId, outB.getBuffer(), 0, outB.getCount() );
												posted = true;
											} catch( RecordStoreException e ) {
												Log.writeError( new StringBuffer().append( name )
														.append( " error overwriting group: " ).append( group.groupId )
														.append( " recId: " ).append( group.recordId ).toString(), e );
											}
										}
										// add a new record if there was no previous one or overwriting it failed
										if( !posted ) {
											try {
												group.recordId = store.addRecord( outB.getBuffer(), 0, outB.getCount() );
											} catch( RecordStoreException e ) {
												Log.writeError(
														new StringBuffer().append( name ).append(
																" error creating group: " ).append( group.groupId )
																.toString(), e );
												// the group stays dirty, so a later save writes it again
												continue;
											}
										}

									} catch( IOException e ) {
										Log.write( new StringBuffer().append( name ).append(
												" error creating byte stream for group: " )
												.append( group.groupId ).toString() );
									}
								}
								// remove the storage record for the empty group if necessary
								else if( group.recordId != 0 ) {
									try {
										store.deleteRecord( group.recordId );
									} catch( RecordStoreException e ) {
										Log.writeError( new StringBuffer().append( name ).append(
												" error deleting group: " ).append( group.groupId )
												.append( " recId: " ).append( group.recordId ).toString(), e );
									}
									group.recordId = 0;
								}

								// clean the group
								group.dirty = false;
							}
						}
					}

					close();
				}
			}

			// clear the flag
			dirty = dirtyGroups().size() > 0;
		} finally {
			lock.releaseWrite();
		}
	}

	private Vector propertiesOfGroup( int groupId ) {
		// determine the total number of all cached properties
		final int total = properties.size();
		Vector result = new Vector( total );

		Property prop = null;

		for( int i = 0; i < total; ++i ) {
			prop = (Property) properties.elementAt( i );
			if( prop.groupId == groupId )
				result.addElement( prop );
		}

		return result;
	}

	private void applyValue( Property prop, byte type, Object value, int groupId ) {
		// first mark the former group of the property as dirty
		if( prop.groupId != groupId ) {
			final Group oldGroup = findGroup( prop.groupId );
			if( null != oldGroup )
				oldGroup.dirty = true;
		}

		// then mark the receiving group as dirty
		final Group newGroup = getOrCreateGroup( groupId );
		newGroup.dirty = true;

		// apply the value to the property
		prop.groupId = groupId;
		prop.value = value;
		prop.type = type;

		// mark the global instance as dirty and schedule saving all values
		dirty = true;
		// With immediate set, this calls save() from inside a set* method; that nests acquireWrite,
		// so the lock must allow re-entry by the same thread.
		scheduleSave();
	}

	private void scheduleSave() {
		// nothing to do if the values have not actually been mutated
		if( dirty ) {
			if( immediate )
				// save all values now
				save();
			else
				// save all values in about 5 seconds
				Config.scheduler.schedule( flushTask, 5000L );
		}
	}

	/**
	 * Keeps any store already open; SsmException sets failed, while other AppException2s leave
	 * store null.
	 */
	private void openStore() {
		dbLock.lock();
		try {
			if( openCount > 0 && store == null ) {
				store = FileRecordStore.openStoreWithOptions( name, true, mode, mode == 1 );
			}
		} catch( SsmException e ) {
			// flag the database as failed
			failed = true;
		} catch( RecordStoreException e ) {
			// ignored
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * Runs once per instance; the loaded flag makes later calls return at once.
	 */
	private void load() {
		dbLock.lock();
		try {
			// acquire ownership of the underlying database store
			if( !loaded ) {

				// and fully read all value records
				lock.acquireWrite();
				try {
					open();
					openStore();
					if( store != null ) {
						RecordEnumeration en = null;
						try {
							en = store.enumerateRecords( null, null, false );
						} catch( RecordStoreException e ) {
							// ignored
						}

						if( null != en ) {
							byte[] data = null;
							int recId = -1;

							while( en.hasNext() ) {
								try {
									// fetch the next record id in the enumerator
									recId = en.next();

									// fetch its data and hand off to the loader
									data = store.readRecord( recId );
									// A failing record is logged and skipped, and the loop moves
									// on to the next one.
									loadRecord( data, recId );
								} catch( RecordStoreException e ) {
									Log.writeError( new StringBuffer().append( name ).append(
											" error reading record: " ).append( recId ).toString(), e );
								}
							}

							en.close();
						}
					}

					close();
				} finally {
					lock.releaseWrite();
				}

				// The table only needs to be loaded once
				loaded = true;
			}
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * Record layout: owner int, group int, count int, then count properties as written by
	 * Property.write.
	 */
	private void loadRecord( byte[] data, int recId ) {
		// prepare the reader
		final ByteInputStream inB = new ByteInputStream( data );
		final DataInputStream inS = new DataInputStream( inB );

		// read the record data into the group/property set
		try {
			// read the owner
			final int inOwner = inS.readInt();
			if( inOwner != ownerId )
				return;

			int groupId = inS.readInt();
			final Group group = findGroup( groupId );
			// skip groups which are already loaded
			if( null != group )
				return;

			Group newGroup = new Group( this, null );
			newGroup.groupId = groupId;
			newGroup.recordId = recId;
			newGroup.dirty = false;
			groups.addElement( newGroup );

			int total = inS.readInt();
			for( int i = 0; i < total; ++i ) {
				final Property prop = Property.read( inS );
				properties.addElement( prop );
			}

		} catch( IOException e ) {
			// absorb the exception
		}
	}

	private Group findGroup( int id ) {
		final int total = groups.size();
		for( int i = 0; i < total; ++i ) {
			final Group group = (Group) groups.elementAt( i );
			if( group.groupId == id )
				return group;
		}

		return null;
	}

	/**
	 * Linear search; ids are expected to be unique, and the first match wins.
	 */
	private Property findProperty( int id ) {
		Property prop = null;

		final int total = properties.size();
		for( int i = 0; i < total; ++i ) {
			prop = (Property) properties.elementAt( i );
			if( prop.id == id )
				return prop;
		}

		return null;
	}

	private Group getOrCreateGroup( int groupId ) {
		Group group = findGroup( groupId );
		if( null == group ) {
			group = new Group( this, null );
			group.groupId = groupId;
			group.recordId = 0;
			group.dirty = true;
			groups.addElement( group );
		}

		return group;
	}

	private Property getOrCreateProperty( int id ) {
		Property prop = findProperty( id );
		if( null == prop ) {
			prop = new Property( null );
			prop.id = id;
			properties.addElement( prop );
		}

		return prop;
	}

	private Vector dirtyGroups() {
		Group group = null;
		Vector list = new Vector( groups.size() );

		int total = groups.size();
		for( int i = 0; i < total; ++i ) {
			group = (Group) groups.elementAt( i );
			if( group.dirty )
				list.addElement( group );
		}

		return list;
	}
}
