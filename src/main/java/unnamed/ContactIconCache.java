package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Cache of contact Icon images.
 * <ul>
 * <li>Icon images are kept as NinePatch objects in a small cache.
 * <li>Icon records are kept in a separate cache, keyed by RecordID.
 * </ul>
 * New images are scaled to the icon size before they are stored.
 * 
 * All locks in this class are taken on the same Lock. 
 */
public final class ContactIconCache {  
	/**
	 * Icons are stored square, so width and height both return this value and every new image is
	 * scaled to 40 by 40 pixels before it is written.
	 */
	private static final int RECORDSIZE = 40;
	
	private String storeName;
	private int defaultIconId;
	private int fallbackIconId;
	
	private ChatApp appContext = null;
	
	private FileRecordStore iconStore = null;
	/**
	 * Keyed by image record id, not contact record id; entries are dropped when an image record is
	 * deleted or replaced by a new id.
	 */
	private LruCache imageCache = new LruCache(10); // cache of active contact icons
	/**
	 * Keyed by icon record id; loadRecord fills it and writeRecord moves an entry when a rewrite
	 * assigns a new id.
	 */
	private LruCache recordCache = new LruCache(10);
	private Lock lock;
	
	public ContactIconCache(ChatApp appContext, String storeName, int defaultIconId, int fallbackIconId) {
		this.appContext = appContext;
		this.storeName = storeName;
		this.defaultIconId = defaultIconId;
		this.fallbackIconId = fallbackIconId;
		this.lock = new Lock(storeName + ".m_lock");
		// On failure the store is deleted and opened once more; if that also fails iconStore stays
		// null and the store-backed methods do nothing.
		openStore();
	}

	/**
	 * Close the Icon store.
	 */
	public final void close() {
		lock.acquire();
		try {
			flush();
		} finally {
			// Cleared even when the commit throws, so a closed cache never writes to a stale store
			// handle.
			iconStore = null;
			lock.release();
		}
	}
	

	/**
	 * Commit the icon store and drop the cached images; unlike close, the store stays open.
	 */
	public final void flush() {
		lock.acquire();
		try {
			imageCache.clear();
			if (iconStore != null) {
				iconStore.commitStore();
			}
		} catch (RecordStoreException ignore) {
		} finally {
			lock.release();
		}
	}

	private void openStore() {
		if (iconStore == null) {
			try {
				iconStore = FileRecordStore.openStore(storeName, true);
			} catch (RecordStoreException tre) {
				Log.writeError("Error opening contact icon RecordStore.", tre);
			}
			// A second attempt only follows deleteStore, which resets the store so a damaged store
			// is not reopened as it is.
			if (iconStore == null) {
				// couldn't open store, reset and try again
				deleteStore();
				try {
					iconStore = FileRecordStore.openStore(storeName, true);
				} catch (RecordStoreException tre) {
					Log.writeError("Error opening contact icon RecordStore.", tre);
				}
			}
		}
	}
	
	/**
	 * Delete all images.
	 */
	public final void deleteStore() {
		lock.acquire();
		try {
			boolean deleted = false;
			boolean open = iconStore != null;
			if (open) {
				// When the store is open it is truncated in place and the delete-and-reopen branch
				// below is skipped.
				iconStore.truncateStore();
				deleted = true;
			}
			if (!deleted) {
				// Only reached when the store was not open; close and delete run under the same
				// lock.
				close();
				FileRecordStore.deleteStore(storeName);
				if (open) {
					openStore();
				}
			}
		} catch (RecordStoreException tre) {
		} finally {
			lock.release();
		}
	}
	
	/**
	 * Get the user's own icon, or the default icon if none is stored.
	 */
	public final NinePatch getDefaultIcon() {
		NinePatch image = null;
		if (Config.showIcons) {
			// The user's own icon record id is kept in the settings rather than on a contact.
			IconRecord iconRecord = loadRecord(appContext.getSettings().getIconRecordId());
			if (iconRecord != null) {
				image = loadIconImage(iconRecord.imageId);
			}
		}
		return image != null ? image : ImageResources.getInstance().getImage(defaultIconId);
	}

	/**
	 * Get the avatar for the specified Contact, or the default icon if none is stored. 
	 */
	public final NinePatch getContactIcon(AccountSettings contact) {
		NinePatch image = null;
		if (Config.showIcons) {
			// create is false, so a contact with no icon record yields null and the default icon
			// is used.
			IconRecord contactRecord = getRecord(contact, false);
			if (contactRecord != null) {
				image = loadIconImage(contactRecord.imageId);
			}
		}
		return image != null ? image : ImageResources.getInstance().getImage(defaultIconId);
	}

	/**
	 * Returns contact icon, returns 'fallback' icon if contact icon not available
	 */
	public final NinePatch getContactIconOrDefault(AccountSettings contact) {
		return findContactIcon(contact, true);
	}
	
	/**
	 * Get the 'original' image for the specified Contact.
	 * @param contact the contact get get the image for
	 * @param useGeneric if true, a fallback avatar will be return if the Contact does not have an image
	 * @return the NinePatch image to render, or null if none is found and useGeneric is false
	 */
	public final NinePatch findContactIcon(AccountSettings contact, boolean useGeneric) {
		NinePatch image = null;
		if (Config.showIcons) {
			IconRecord contactRecord = getRecord(contact, false);
			if (contactRecord != null) {
				// Reads extraId, not imageId; storeOwnImage sets extraId to 0, so icons stored
				// through this class fall back here.
				image = loadIconImage(contactRecord.extraId);
			}
		}
		// With useGeneric false the caller gets null rather than an icon.
		return (image == null && useGeneric) ? ImageResources.getInstance().getImage(fallbackIconId) : image;
	}
	
	// delete the icon record and its image
	public final void deleteIcon(int rid) {
		lock.acquire();
		try {
			IconRecord contactRecord = loadRecord(rid);
			if (contactRecord != null) {
			    // An imageId of 0 means no image record was ever stored, so no delete is
			    // attempted.
			    if (contactRecord.imageId != 0) {
			    	deleteImage(contactRecord.imageId);
			    }
				try {
					iconStore.deleteRecord(rid);
				} catch (Exception tex) {
					Log.writeError("Failed to delete contact icon record: " + rid, tex);
				}
				// The cache entry is removed even when the store delete failed, so the next load
				// reads from the store again.
				recordCache.remove(rid);
			}
		} finally {
			lock.release();
		}
		
	}
	
	/**
	 * Set the contact icon.
	 * 
	 * @param in stream containing the image.
	 * @param imageKey key stored with the image
	 * @throws ServiceException
	 */
	public final void setIcon(InputStream in, String imageKey) throws ServiceException {
		updateOwnIcon(decodeImage(in), imageKey);
	}
	
	private void updateOwnIcon(Image image, String imageKey) throws ServiceException, OutOfMemoryError {
		int rid = appContext.getSettings().getIconRecordId();
		int newRid = storeOwnImage(rid, image, imageKey);
		// The settings are saved only when the record id changed, for example when a new record
		// was created or a rewrite moved to a new id.
		if (rid != newRid) {
			appContext.getSettings().setIconRecordId(newRid);
			appContext.getSettings().save();	
		}
	}
	
	
	/**
	 * Set the contact icon of the specified Contact.
	 * @param displayName The display name of the Contact.
	 * @param in stream containing the image.
	 * @param imageKey
	 * @throws ServiceException
	 */
	public final void setIconForContact(String displayName, InputStream in, String imageKey) throws ServiceException, OutOfMemoryError {
		// An unknown display name is ignored, and the stream is then not decoded.
		AccountSettings contact = findContact(displayName);
		if (contact != null) {
			setContactIcon(contact, decodeImage(in), imageKey);
		}
	}
	
	private void setContactIcon(AccountSettings contact, Image image, String imageKey) throws ServiceException, OutOfMemoryError {
		if (contact != null) {
			// The contact keeps its icon record id in this field.
			int rid = contact.retries;
			int newRid = storeOwnImage(rid, image, imageKey);
			if (newRid != rid) {
				contact.setRetries(newRid);
				saveContact(contact);
			}
		}
	}
	
	private Image decodeImage(InputStream in) {
		Image image = null;
		try {
			image = Image.createImage(in);
		} catch (IOException exc) {
			// A decode failure is only logged; the null image makes storeOwnImage return 0.
			Log.write("Failed to decode contact icon" + exc);
		}
		return image;
	}

	private int storeOwnImage(int rid, Image image,  String imageKey) throws ServiceException, OutOfMemoryError {
		// Returns 0 when there is no image or it could not be converted, and the caller then
		// stores 0 as the record id.
		int iRid = 0;
		RawImage dat = null;
		if (image != null) {
			try {
				dat = RawImage.fromImage(image);
			} catch (Error err) {
				// ran out of memory loading
			}
		}
		if (dat != null) {
			// A new account closes the stores (ChatApp.closeStore), so the store is opened again here.
			openStore();
			IconRecord contactRecord = loadRecord(rid);
			if (contactRecord == null) {
				contactRecord = new IconRecord(this);
			}
			// scale the image to the icon size if needed
			RawImage writeDat;
			if (dat.width != getWidth() || dat.height != getHeight()) {
				// For example, a 96x64 image is scaled to 40x40 before it is written.
				writeDat = RawImage.scale(dat, getWidth(), getHeight(), true);
			} else {
				writeDat = dat;
			}
			contactRecord.imageId = storeImage(contactRecord.imageId, writeDat);
			// Cleared so findContactIcon gets no image for this record.
			contactRecord.extraId = 0;
			contactRecord.imageKey = imageKey;
			// The image record is written before the icon record, so the icon record stores the id
			// that is current.
			writeRecord(contactRecord);
			iRid = contactRecord.recordId;
		}
		return iRid;
	}

	private IconRecord getRecord(AccountSettings contact, boolean create) {
		IconRecord contactRecord = null;
		if (contact != null) {
			contactRecord = loadRecord(contact.retries);
			if (create && contactRecord == null) {
				contactRecord = new IconRecord(this);
			}
		}
		return contactRecord;
	}
	
	private void saveContact(AccountSettings contact) {
		IndexedRecordTable contactStore = appContext.getContactStore();
		contactStore.discardRecord(contact);
	}
	
	private AccountSettings findContact(String displayName) {
		IndexedRecordTable contactStore = appContext.getContactStore();
		return contactStore.findByDisplayName(displayName);
	}

	/**
	 * Get contact record by Contact RecordId.
	 * 
	 * @param contactRid Contact store RecordID
	 * @return ContactIconRecord
	 */
	private IconRecord loadRecord(int contactRid) {
		lock.acquire();
		try {
			IconRecord rec = (IconRecord)recordCache.get(contactRid);
			if (rec == null) {
				DataInputStream in = null;
				try {
					in = openRecordStream(contactRid);
					// A missing record gives a null stream; the constructor then throws and the
					// record stays null without being cached.
					rec = new IconRecord(this, in, contactRid);
				} catch (Exception exc) {
					// data exception or error decoding data - keep it null
				}
				if (rec != null) {
					recordCache.put(contactRid, rec);
				}
			}
			return rec;
		} finally {
			lock.release();
		}
	}
	
	private void writeRecord(IconRecord rec) {
		lock.acquire();
		try {
			int oldId = rec.recordId;
			// Write the ContactIconRecord as a byte array, re-using the existing record id if possible
			ExposedByteArrayStream bytes = new ExposedByteArrayStream(256);
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				rec.write(out);
				out.close();
				rec.recordId = writeImageBytes(rec.recordId, bytes.getBuffer(), bytes.getCount());
				// A failed update adds a new record, so the entry under the old id is removed to
				// keep one cache entry per record.
				if (rec.recordId != oldId && oldId != 0) {
					recordCache.remove(oldId);
				}
				recordCache.put(rec.recordId, rec);
			} catch (Exception exc) {
				Log.writeError("writeContactIconRecord exception = ", exc);
			}
			
		} finally {
			lock.release();
		}
	}
	
	private DataInputStream openRecordStream(int recordID) {
		DataInputStream in = null;
		if (iconStore != null) {
			byte[] bytes = null;
			// Ids of 0 or below mean no record, so no read is attempted.
			if (recordID > 0) {
				try {
					bytes = iconStore.readRecord(recordID);
				} catch (RecordStoreException tre) {
				}
			}
			if (bytes != null) {
				InputStream byteIn = new ByteInputStream(bytes);
				in = new DataInputStream(byteIn);
			}
		}
		return in;
	}
	
		
	/**
	 * Load a NinePatch for an Icon record.
	 * @param rid the image record RID.
	 * 
	 * @return the NinePatch to use for rendering, or null if it could not be loaded.
	 */
	private NinePatch loadIconImage(int rid) {
		lock.acquire();
		try {
			NinePatch result = (NinePatch)imageCache.get(rid);
			if (result == null) {
				try {
					DataInputStream in = openRecordStream(rid);
					// A null stream or bad data throws here and loadIconImage returns null.
					RawImage dat = RawImage.read(in);
					in.close();
					Image image = dat.toImage();
					result = new NinePatch(image);
					imageCache.put(rid, result);
				} catch (Exception texc) {
					// just ignore - nothing to do
				} catch (Error err) {
					// ran out of memory loading
				}
			}
			return result;
		} finally {
			lock.release();
		}
	}
		
	private int writeImageBytes(int rid, byte[] bytes, int count) throws ServiceException {
		int id = 0;
		if (iconStore != null) {
			boolean updated = false;
			// rid 0 always adds a new record; any other id is updated in place, or added as a new
			// record if the update fails.
			if (rid != 0) {
				try {
					iconStore.setRecord(rid, bytes, 0, count);
					updated = true;
					id = rid;
				} catch (RecordStoreException tre) {
					// Failed updating - Invalidate cache entry, create a new record
					imageCache.remove(rid);
				}
			}
			if (!updated) {
				try {
					id = iconStore.addRecord(bytes, 0, count);
				} catch (RecordStoreException tre) {
					Log.writeException(tre);
					// Only an add failure reaches the caller; a failed update falls back to
					// adding.
					throw new ServiceException(tre.getMessage());
				}
			}
		}
		// Returns 0 when the store is not open.
		return id;
	}
	
	/**
	 * Store a Raw Image and add corresponding NinePatch to the cache.
	 * @return record ID of the stored image, or 0 if the image could not be stored.
	 * @throws ServiceException
	 */
	private int storeImage(int rid, RawImage dat) throws ServiceException {
		lock.acquire();
		try {
			int result = 0;
			if (iconStore != null) {
				byte[] bytes = null;
				int size = 0;
				
				ExposedByteArrayStream datStream = new ExposedByteArrayStream(2048);
				DataOutputStream out = new DataOutputStream(datStream);
				try {
					dat.write(out);
					out.close();
					bytes = datStream.getBuffer();
					size  = datStream.getCount();
				} catch (IOException ioe) {
					Log.writeError("Failed to write RawImage", ioe);
				}
				
				// bytes stays null after a write error; the call inside the condition runs only
				// when data exists, and 0 means nothing was stored.
				if (bytes != null  // no data stored - the image isn't valid
						&& ((result = writeImageBytes(rid, bytes, size)) != 0)) { // problem storing
					if (rid != result && rid != 0) {
						imageCache.remove(rid);
					}
					Image image;
					NinePatch patch = null;
					try {
						image = dat.toImage();
						patch = new NinePatch(image);
					} catch (Throwable tex) {
					}
					if (patch != null) {
						imageCache.put(result, patch);
					}
				}
			}
			return result;
		} finally {
			lock.release();
		}
	}

	private void deleteImage(int rid) {
		try {
			iconStore.deleteRecord(rid);
		} catch (Exception tex) {
			Log.writeError("Failed to delete Icon image: " + rid, tex);
		}
		imageCache.remove(rid); // remove from cache
	}

	public final int getWidth() {
		return RECORDSIZE;
	}

	public final int getHeight() {
		return RECORDSIZE;
	}


	public final void clearIcon(AccountSettings contact) {
		if (contact != null) {
			// 0 means the contact has no icon record.
			if (contact.retries != 0) {
				deleteIcon(contact.retries);
				// The id is cleared and the contact saved after deleteIcon, so the contact no
				// longer points at the deleted record.
				contact.setRetries(0);
				saveContact(contact);
			}
		}
	}


}
