/*
 * Persists attachments as records in a file record store and keeps loaded attachments and their
 * decoded preview images in two LRU caches. Reads and writes go through readRecord and
 * writeRecord, which open the store, do their work and close it again. open and close keep a
 * nesting count, so the store is committed and dropped only when the outermost user closes it.
 * ensureOpen and release let callers hold the store open across several operations or force it
 * shut. One lock serializes the public operations, which call each other while holding it. A
 * preview is scaled from a source image, written to the attachment's own stream, cached and
 * announced through an app event.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class AttachmentStore {
    private String recordStoreName;
    private FileRecordStore recordStore;
    /**
     * Counts open() calls that have not yet been closed; close() commits and drops the store only
     * when this falls back to 0.
     */
    private int openDepth;
    private Lock lock;
    public int maxWidth;
    public int maxHeight;

    private LruCache attachmentCache;
    private LruCache previewCache;

    public AttachmentStore(ChatApp app, String name, int maxWidth, int maxHeight) {
        this.recordStore = null;
        this.openDepth = 0;
        // Sized 20 for attachments and 6 for previews, both keyed by record id.
        this.attachmentCache = new LruCache(20);
        this.previewCache = new LruCache(6);
        this.recordStoreName = name;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.lock = new Lock(this.recordStoreName);
    }

    public final ImAttachment createAttachment() {
        return new ImAttachment(this);
    }

    /**
     * Removes the attachment with the given id from the store.
     */
    public final void deleteAttachment(int id) {
        this.lock.acquire();

        try {
            // Holding the store open here lets the nested load and delete calls reuse it instead
            // of reopening it.
            this.open();
            ImAttachment attachment;
            if ((this.recordStore != null) && ((attachment = this.loadAttachment(id)) != null)) {
                attachment.deletePreview();
                this.deleteRecord(id);
            }

            // Cache entries are dropped even when no record was found, so a cached object for this
            // id cannot come back.
            this.previewCache.remove(id);
            this.attachmentCache.remove(id);
            this.close();
        } finally {
            this.lock.release();
        }
    }

    /**
     * Loads an attachment associated with an ID from the store, and creates an
     * Attachment object for it. Or, returns the Attachment in cache if it is
     * already loaded.
     */
    public final ImAttachment loadAttachment(int id) {
        ImAttachment attachment = null;
        this.lock.acquire();

        try {
            byte[] buffer;
            // On a cache miss the record bytes are deserialized; a read failure leaves attachment
            // null, and then nothing is cached.
            if ((attachment = (ImAttachment) this.attachmentCache.get(id)) == null) {
                if ((buffer = this.readRecord(id)) != null) {
                    ImAttachment loaded = new ImAttachment(this);
                    InputStream is = new ByteArrayInputStream(buffer);
                    DataInputStream dis = new DataInputStream(is);

                    try {
                        loaded.readFrom(dis);
                        // The id is taken from the record key and set after deserializing.
                        loaded.attachmentId = id;
                        attachment = loaded;
                    } catch (IOException e) {
                    } finally {
                        try {
                            dis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            if (attachment != null) {
                this.attachmentCache.put(attachment.attachmentId, attachment);
            }
        } finally {
            this.lock.release();
        }

        return attachment;
    }

    /**
     * Writes the contents of the attachment to the database.
     */
    public final void saveAttachment(ImAttachment item) {
        ImAttachment attachment = item;

        this.lock.acquire();
        try {
            // An unmodified attachment skips the write but is still cached if it has an id.
            if (attachment.modified) {

                ExposedByteArrayStream os = new ExposedByteArrayStream(256);
                DataOutputStream dos = new DataOutputStream(os);

                try {
                    attachment.writeTo(dos);
                    dos.close();

                    // writeRecord returns 0 when nothing could be written, and then the modified
                    // flag stays set. Example: a new attachment with id 0 receives the id returned
                    // by addRecord.
                    int savedId = this.writeRecord(attachment.attachmentId, os.getBuffer(), 0, os.getCount());

                    if (savedId != 0) {
                        attachment.attachmentId = savedId;
                        Log.write("Saved attachment " + attachment.attachmentId);
                        attachment.clearModified();
                    }
                } catch (IOException ie) {

                }
            }

            if (attachment.attachmentId != 0) {
                this.attachmentCache.put(attachment.attachmentId, attachment);
            }
        } finally {
            this.lock.release();
        }
    }

    /**
     * Opens the recordstore such that it can be used to read and write data.
     */
    public final void open() {
        if (this.recordStore == null) {
            try {
                this.recordStore = FileRecordStore.openStore(this.recordStoreName, true);
            } catch (RecordStoreException e) {
                Log.writeError("Error opening attachment RecordStore.", e);
            }

            // If the first open fails, the store is wiped through clearAll and opened once more;
            // if that also fails, recordStore stays null and callers skip their work.
            if (this.recordStore == null) {
                this.clearAll();

                try {
                    this.recordStore = FileRecordStore.openStore(this.recordStoreName, true);
                } catch (RecordStoreException e) {
                    Log.writeError("Error opening attachment RecordStore.", e);
                }
            }
        }

        // The depth is incremented even when opening failed, so every open must still be paired
        // with a close.
        ++this.openDepth;
    }

    /**
     * Releases one open reference and closes the recordstore once none are left.
     */
    public final void close() {
        // Keeps unbalanced close calls from driving the count below 0.
        if (this.openDepth > 0) {
            --this.openDepth;
        }

        if (this.openDepth == 0 && this.recordStore != null) {
            try {
                // The commit happens only here, and the reference is dropped even if the commit
                // fails.
                this.recordStore.commitStore();
            } catch (RecordStoreException e) {
                Log.writeError("Error closing attachment RecordStore.", e);
            }

            this.recordStore = null;
        }
    }

    /**
     * Removes the specified record from the store.
     */
    public final void deleteRecord(int id) {
        // The delete is wrapped in its own open and close, so it works whether or not the caller
        // already holds the store open.
        this.open();
        if (this.recordStore != null) {
            try {
                this.recordStore.deleteRecord(id);
            } catch (RecordStoreException e) {
                Log.writeError("Error deleting attachment record.", e);
            }
        }

        this.close();
    }

    /**
     * Returns the raw bytes of the given record, or null if it cannot be read.
     */
    public final byte[] readRecord(int id) {
        byte[] data = (byte[]) null;
        this.lock.acquire();

        try {
            this.open();
            if (this.recordStore != null) {
                try {
                    data = this.recordStore.readRecord(id);
                } catch (RecordStoreException e) {
                    Log.writeError("Error reading attachment record.", e);
                }
            }

            this.close();
        } finally {
            this.lock.release();
        }

        return data;
    }

    /**
     * Overwrites the given record, or adds a new one if the id is 0 or the
     * overwrite fails. Returns the id of the written record.
     */
    public final int writeRecord(int attachId, byte[] data, int offset, int len) {

        this.lock.acquire();

        try {
            this.open();
            if (this.recordStore != null) {
                // Example: if overwriting record 7 fails, the data is added as a new record, and
                // its id, not 7, is returned.
                if (attachId != 0) {
                    try {
                        this.recordStore.setRecord(attachId, data, offset, len);
                    } catch (RecordStoreException err) {
                        Log.writeError("Error overwriting existing attachment record " + attachId, err);
                        attachId = 0;
                    }
                }

                if (attachId == 0) {
                    try {
                        attachId = this.recordStore.addRecord(data, offset, len);
                    } catch (RecordStoreException e) {
                        Log.writeError("Error creating attachment record.", e);
                    }
                }
            }

            this.close();
        } finally {
            this.lock.release();
        }

        // Stays 0 when the store could not be opened and no id was passed in.
        return attachId;
    }

    /**
     * Returns the preview image.
     * @param item Attachment object
     */
    public final NinePatch getPreview(ImAttachment item) {
        return this.createPreview(item);
    }

    /**
     * Returns the cached preview of the attachment, reading it from the
     * attachment's preview stream if it is not cached yet.
     */
    public final NinePatch createPreview(ImAttachment attachment) {
        this.lock.acquire();

        try {
            NinePatch result = null;
            InputStream is = null;

            // Only saved attachments (positive id) that have a preview are looked up; in every
            // other case null is returned.
            if ((attachment.attachmentId > 0) && (attachment.hasPreview())) {
                result = (NinePatch) this.previewCache.get(attachment.attachmentId);
                if (result == null) {

                    try {
                        is = attachment.openPreviewStream();
                        RawImage raw = RawImage.read(new DataInputStream(is));
                        is.close();
                        is = null;
                        if (raw != null) {
                            result = new NinePatch(raw.toImage());
                        }
                    } catch (Throwable e) {
                        Log.write("Error reading attachment preview for record: " + attachment.attachmentId);
                    } finally {

                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }

                        // Runs after every decode attempt, whether it succeeded or failed, to
                        // reclaim memory from the raw image data.
                        System.gc();
                    }
                }

                if (result != null) {
                    this.previewCache.put(attachment.attachmentId, result);
                }
            }

            return result;
        } finally {
            this.lock.release();
        }
    }

    /**
     * Reads the image from the stream and creates a scaled copy of it.
     * The scaled image is then saved out as the Attachment's preview.
     */
    public final void savePreviewImage(ImAttachment attachment, InputStream stream) throws IOException {

        this.lock.acquire();
        try {
            Image image = null;
            if ((image = Image.createImage(stream)) != null) {


                try {
                    RawImage proxy = RawImage.fromImage(image);
                    // The decoded image is scaled using this store's maxWidth and maxHeight.
                    RawImage raw = RawImage.scale(proxy, this.maxWidth, this.maxHeight, true);
                    System.gc();

                    OutputStream out = null;
                    try {
                        out = attachment.openOutputStream();
                        // The preview is written to the attachment's stream before the attachment
                        // record itself is saved.
                        raw.write(new DataOutputStream(out));
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ex) {
                            }
                        }
                    }

                    image = raw.toImage();
                    System.gc();

                    // Cached under the current id, which can still be 0 for an attachment that has
                    // not been saved; saveAttachment may then assign a new id.
                    this.previewCache.put(attachment.attachmentId, new NinePatch(image));
                    this.saveAttachment(attachment);

                    Hashtable properties = new Hashtable();
                    properties.put("NotiPropImAttachment", attachment);
                    // Event type 48 passes the attachment to listeners under the key
                    // NotiPropImAttachment.
                    EventQueue.post(new AppEvent(48, this, properties));
                } catch (Throwable e) {
                    Log.write("Error writing attachment preview for record: " + attachment.attachmentId);
                }
            }
        } finally {
            this.lock.release();
        }

    }

    public final boolean isOpen() {
        this.lock.acquire();
        try {
            return this.recordStore != null;
        } finally {
            this.lock.release();
        }
    }

    public final void ensureOpen() {
        this.lock.acquire();
        try {
            // Opens only when no one holds the store open, so repeated calls add no further depth
            // while it is already open.
            if (this.openDepth == 0) {
                this.open();
            }
        } finally {
            this.lock.release();
        }
    }

    public final void release() {
        this.lock.acquire();
        try {

            if (this.recordStore != null) {
                // Forcing the count to 1 makes the following close commit and drop the store,
                // however many opens were outstanding.
                this.openDepth = 1;
                this.close();
            }

        } finally {
            this.lock.release();
        }
    }

    public final void clearAll() {
        this.lock.acquire();
        try {
            this.previewCache.clear();
            this.attachmentCache.clear();
            boolean truncated = false;
            // An open store is emptied in place; if it is not open, the whole store is deleted by
            // name.
            if (this.recordStore != null) {
                this.recordStore.truncateStore();
                truncated = true;
            }

            if (!truncated) {
                // If callers still count as holding the store open, it is reopened after the
                // delete and their depth is restored.
                int depth = this.openDepth;
                this.release();
                FileRecordStore.deleteStore(this.recordStoreName);
                if (depth > 0) {
                    this.recordStore = FileRecordStore.openStore(this.recordStoreName, true);
                    this.openDepth = depth;
                }
            }
        } catch (RecordStoreException e) {
        } finally {
            this.lock.release();
        }
    }
}
