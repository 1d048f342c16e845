/*
 * Holds one message's state and stores it as a versioned binary record. Every setter changes its
 * field and sets dirty only when the value actually differs; markClean clears the flag. toBytes
 * writes format version 9, encrypted when Config.encryptionEnabled is set. fromBytes accepts
 * versions up to 9 and skips fields that only older formats carry, returning an object with dirty
 * cleared. setSyncState posts application event 59 carrying this object.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class MessageDetails {
    public String sender = null;
    public long messageId = 0L;
    public long timestamp = 0L;
    /**
     * Starts true, so a newly built object counts as unsaved.
     */
    public boolean dirty = true;
    private boolean seen;
    public boolean deleted;
    private long legacyId = 0L;
    /**
     * Lazily built preview, reset whenever setBodyText changes the body.
     */
    private String truncatedText = null;
    private String bodyText = null;
    public String subject = null;
    public long threadId = 0L;
    /**
     * The two heights are valid only for layoutId. getLayoutHeight returns 0 for any other layout.
     */
    private int portHeight = 0;
    private int landHeight = 0;
    private int layoutId = -1;
    public boolean truncated = false;
    /**
     * ccList and toList grow through insertSorted. attachments keeps insertion order, and
     * addAttachment prevents duplicates.
     */
    private IntVector ccList = new IntVector(3, 3, true);
    private IntVector toList = new IntVector(3, 3, true);
    private IntVector attachments = new IntVector(3, 3, false);
    public Readiness sendOperation = null;
    public long syncStamp = 0L;
    public long syncVersion = 0L;
    public short flagBits = 0;
    /**
     * setTransitState allows only 0 to 3. The default is 2, the only state in which needsPreview
     * can return true.
     */
    public byte transitState = 2;

    public final void setTruncated(boolean newState) {
        if (this.truncated != newState) {
            this.truncated = newState;
            this.dirty = true;
        }
    }

    public final void markClean() {
        this.dirty = false;
    }

    /**
     * Validates only when the value changes. For example, passing 7 while the state is 2 throws,
     * but passing the current value does nothing.
     */
    public final void setTransitState(byte newState) {
        if (newState != this.transitState) {
            switch (newState) {
                case 0:
                case 1:
                case 2:
                case 3:
                    this.transitState = newState;
                    this.dirty = true;
                    break;
                default:
                    throw new IllegalArgumentException("invalid transit state");
            }
        }
    }

    /**
     * Lowercases before comparing, so changing "Bob" to "bob" leaves dirty untouched. A null is
     * stored as is.
     */
    public final void setSender(String account) {
        if (account != null) {
            account = account.toLowerCase();
        }
        if (!StringUtil.equalsNullSafe(this.sender, account)) {
            this.sender = account;
            this.dirty = true;
        }
    }

    /**
     * The truncated form is built once and then cached. When needsPreview holds, it is the first
     * 128 characters plus "...", so a 200-character body gives 131 characters. A later
     * setTransitState does not reset the cache.
     */
    private final String getPreviewText(boolean truncate) {
        if (truncate) {
            if (this.truncatedText == null) {
                if (this.needsPreview()) {
                    this.truncatedText = new StringBuffer().append(this.bodyText.substring(0, 128)).append("...").toString();
                } else {
                    this.truncatedText = this.bodyText;
                }
            }
            return this.truncatedText;
        }
        return this.bodyText;
    }

    /**
     * Empty text becomes null, so "" and null count as the same body and do not set dirty.
     */
    private void setBodyText(String text) {
        if (StringUtil.isEmpty(text)) {
            text = null;
        }
        if (!StringUtil.equalsNullSafe(text, this.bodyText)) {
            this.bodyText = text;
            this.truncatedText = null;
            this.dirty = true;
        }
    }

    public final long getMessageId() {
        return this.messageId;
    }

    /**
     * Compares messageId alone.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof MessageDetails) {
            MessageDetails item = (MessageDetails) obj;
            if (item.messageId == this.messageId) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Hashes the concatenation of sender, body and timestamp. For example, sender "a", no body and
     * timestamp 5 give the string "a5".
     */
    public final int hashCode() {
        String keySrc = "";
        if (this.sender != null) {
            keySrc = new StringBuffer().append(keySrc).append(this.sender).toString();
        }
        if (this.bodyText != null) {
            keySrc = new StringBuffer().append(keySrc).append(this.bodyText).toString();
        }
        keySrc = new StringBuffer().append(keySrc).append(this.timestamp).toString();
        return keySrc.hashCode();
    }

    public final void setMessageId(long messageId) {
        if (messageId != this.messageId) {
            this.messageId = messageId;
            this.dirty = true;
        }
    }

    public final void setSeen(boolean seen) {
        if (this.seen != seen) {
            this.seen = seen;
            this.dirty = true;
        }
    }

    public final void setDeleted(boolean deleted) {
        if (deleted != this.deleted) {
            this.deleted = deleted;
            this.dirty = true;
        }
    }

    public final void setLegacyId(long newId) {
        if (newId != this.legacyId) {
            this.legacyId = newId;
            this.dirty = true;
        }
    }

    public final void setFlagBits(short bits) {
        if (bits != this.flagBits) {
            this.flagBits = bits;
            this.dirty = true;
        }
    }

    public final boolean isFlagged() {
        if ((this.flagBits & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Orientation 0 selects the portrait height and any other value the landscape height.
     */
    public final int getLayoutHeight(int layout, int orientation) {
        int result = 0;
        if (layout == this.layoutId) {
            if (orientation == 0) {
                result = this.portHeight;
            } else {
                result = this.landHeight;
            }
        }
        return result;
    }

    /**
     * The layout is set first, so switching layout zeroes both heights before one is stored. For
     * example, layout 1 with portrait 40 and landscape 30, then a call with layout 2, orientation
     * 0 and height 50, leaves portrait 50 and landscape 0.
     */
    public final void setLayoutHeight(int layout, int orientation, int height) {
        this.setLayoutId(layout);
        if (orientation == 0) {
            this.setPortHeight(height);
            return;
        }
        this.setLandHeight(height);
    }

    private void setPortHeight(int height) {
        if (height != this.portHeight) {
            this.portHeight = height;
            this.dirty = true;
        }
    }

    private void setLandHeight(int height) {
        if (height != this.landHeight) {
            this.landHeight = height;
            this.dirty = true;
        }
    }

    // Switching to another layout invalidates both cached heights.
    private void setLayoutId(int layout) {
        if (layout != this.layoutId) {
            this.setPortHeight(0);
            this.setLandHeight(0);
            this.layoutId = layout;
            this.dirty = true;
        }
    }

    /**
     * The write order must match the version-9 path in fromBytes. threadId, legacyId, flagBits,
     * transitState and the sync values are not written, so a reloaded object has their defaults.
     * Returns null on IOException.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            // Format version
            stream.writeInt(9);
            DataUtil.writeString(stream, this.sender);
            stream.writeLong(this.messageId);
            stream.writeLong(this.timestamp);
            stream.writeBoolean(this.seen);
            stream.writeBoolean(this.deleted);
            DataUtil.writeString(stream, this.bodyText);
            stream.writeInt(this.portHeight);
            stream.writeInt(this.landHeight);
            stream.writeInt(this.layoutId);
            stream.writeBoolean(this.truncated);
            this.ccList.writeTo(stream);
            this.toList.writeTo(stream);
            DataUtil.writeString(stream, this.subject);
            this.attachments.writeTo(stream);
            stream.flush();
            byte[] output = buffer.toByteArray();
            if (Config.encryptionEnabled) {
                return CryptoKeys.encrypt(output);
            }
            return output;
        } catch (IOException exc) {
            Log.write(new StringBuffer().append("IOException occurs: ").append(exc.toString()).toString());
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                Log.write(new StringBuffer().append("IOException occurs: ").append(e.toString()).toString());
            }
            try {
                buffer.close();
            } catch (IOException e) {
                Log.write(new StringBuffer().append("IOException occurs: ").append(e.toString()).toString());
            }
        }
    }

    /**
     * Returns null when decryption fails, when the version is above 9, or on any read error. For
     * example, a version-3 record reads sender and id, skips a long, reads timestamp, seen and
     * deleted, skips five string arrays and a string, reads the body, skips a short, a byte and a
     * boolean, reads the three layout ints, skips a boolean, then reads truncated.
     */
    public static final MessageDetails fromBytes(byte[] bytes) {
        byte[] source = bytes;
        if (Config.encryptionEnabled) {
            try {
                source = CryptoKeys.decrypt(source);
            } catch (IOException e) {
                Log.writeError("Failed to decrypt MessageDetails data", e);
                return null;
            }
        }
        ByteArrayInputStream rawStream = new ByteArrayInputStream(source);
        DataInputStream reader = new DataInputStream(rawStream);
        try {
            MessageDetails item = new MessageDetails();
            int version = reader.readInt();
            // Newer formats are rejected; the exception is caught below, which makes the result
            // null.
            if (version > 9) {
                throw new IOException();
            }
            // Older format versions carry fields that are read and discarded.
            item.sender = reader.readUTF();
            item.messageId = reader.readLong();
            if (version < 9) {
                reader.readLong();
            }
            item.timestamp = reader.readLong();
            item.seen = reader.readBoolean();
            item.deleted = reader.readBoolean();
            if (version < 5) {
                DataUtil.readStringArray(reader);
                DataUtil.readStringArray(reader);
                DataUtil.readStringArray(reader);
                DataUtil.readStringArray(reader);
                DataUtil.readStringArray(reader);
                reader.readUTF();
            }
            item.bodyText = reader.readUTF();
            if (version < 9) {
                reader.readShort();
                reader.readByte();
            }
            if (version < 6) {
                reader.readBoolean();
            }
            if (version >= 2) {
                item.portHeight = reader.readInt();
                item.landHeight = reader.readInt();
                item.layoutId = reader.readInt();
                if (version >= 3) {
                    if (version < 7) {
                        reader.readBoolean();
                    }
                    item.truncated = reader.readBoolean();
                }
            }
            if (version >= 4) {
                item.ccList = IntVector.read(reader);
                item.toList = IntVector.read(reader);
                item.subject = reader.readUTF();
            }
            if (version >= 5) {
                IntVector attachmentVec = IntVector.read(reader);
                if (attachmentVec != null) {
                    item.attachments = attachmentVec;
                }
            }
            // Version 8 stored another body string at the end; when it is non-empty it replaces
            // bodyText.
            if (version == 8) {
                String body = reader.readUTF();
                if (StringUtil.isNotEmpty(body)) {
                    item.bodyText = body;
                }
            }
            // Clean, because the object now matches what is stored.
            item.dirty = false;
            return item;
        } catch (Exception exc) {
            Log.writeError("Failed to internalize MessageDetails exception = ", exc);
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.writeException(e);
            }
        }
    }

    public final int getToCount() {
        return this.toList.size;
    }

    /**
     * The recipient count minus the cc count, never below zero. For example, 5 recipients and 2 cc
     * give 3.
     */
    public final int getOverflowCount() {
        return Math.max(0, this.getToCount() - this.ccList.size);
    }

    public final String getBody() {
        return this.getDisplayBody(false);
    }

    /**
     * Cuts the body to 150 characters unless fullView is set. "..." is added only when the
     * truncated flag is set, not because of the cut, so a 200-character body with the flag clear
     * gives 150 characters with no ellipsis.
     */
    public final String getDisplayBody(boolean fullView) {
        if (this.bodyText == null) {
            return "";
        }
        int totalLen = this.bodyText.length();
        String candidate = null;
        if (totalLen > 150 && !fullView) {
            candidate = this.bodyText.substring(0, 150);
        } else {
            candidate = this.bodyText;
        }
        if (this.truncated) {
            candidate = new StringBuffer().append(candidate).append("...").toString();
        }
        return candidate;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long stamp) {
        if (stamp != this.timestamp) {
            this.timestamp = stamp;
            this.dirty = true;
        }
    }

    public final boolean hasAttachments() {
        if (this.attachments.size > 0) {
            return true;
        }
        return false;
    }

    public final String getBodyText(boolean truncate) {
        return this.getPreviewText(truncate);
    }

    /**
     * True only in transit state 2 with a body longer than 128 characters.
     */
    public final boolean needsPreview() {
        if (this.transitState == (byte) 2 && this.bodyText != null && this.bodyText.length() > 128) {
            return true;
        }
        return false;
    }

    public final void setBody(String body) {
        this.setBodyText(body);
    }

    public final void setThreadId(long tid) {
        if (this.threadId != tid) {
            this.threadId = tid;
            this.dirty = true;
        }
    }

    public final String toString() {
        String str = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("MessageDetails[threadId=").append(this.threadId).append(", from=").append(this.sender).toString()).append(", m_to[0]=").append(this.toList).toString()).append(", messageId=").append(this.messageId).toString()).append(", timestamp=").append(this.timestamp).toString();
        str = new StringBuffer().append(new StringBuffer().append(str).append(", cookedTextHLand=").append(this.landHeight).toString()).append(", cookedTextHPort=").append(this.portHeight).toString();
        return new StringBuffer().append(str).append("]").toString();
    }

    /**
     * Sets dirty only when insertSorted returns a non-negative value.
     */
    public final void updateTo(AccountSettings recipient) {
        if (this.toList.insertSorted(recipient.recordId) >= 0) {
            this.dirty = true;
        }
    }

    /**
     * Adds the record id to ccList; the sender field is not changed.
     */
    public final void setSenderFrom(AccountSettings from) {
        this.updateCc(from.recordId);
    }

    public final void updateCc(int id) {
        if (this.ccList.insertSorted(id) >= 0) {
            this.dirty = true;
        }
    }

    public final void setSubject(String subj) {
        if (StringUtil.isEmpty(subj)) {
            subj = null;
        }
        if (!StringUtil.equalsNullSafe(subj, this.subject)) {
            this.subject = subj;
            this.dirty = true;
        }
    }

    /**
     * Duplicate ids are ignored and leave dirty unchanged.
     */
    public final void addAttachment(int fileId) {
        if (!this.attachments.contains(fileId)) {
            this.attachments.append(fileId);
            this.dirty = true;
        }
    }

    public final int getAttachmentAt(int idx) {
        return this.attachments.get(idx);
    }

    public final int getAttachmentCount() {
        return this.attachments.size;
    }

    /**
     * Removes by position and always sets dirty.
     */
    public final void removeAttachment(int pos) {
        this.attachments.removeAt(pos);
        this.dirty = true;
    }

    /**
     * The sync values do not set dirty. The event's map holds this object under the key
     * "NotiPropImMessage".
     */
    public final void setSyncState(long stamp, long version) {
        this.syncStamp = stamp;
        this.syncVersion = version;
        Hashtable tmp = new Hashtable();
        tmp.put("NotiPropImMessage", this);
        EventQueue.post(new AppEvent(59, null, tmp));
    }
}
