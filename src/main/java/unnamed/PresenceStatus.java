/*
 * Holds a user's presence fields and uses dirty to track whether they changed since they were last
 * loaded. Each setter raises dirty only when the new value differs, read clears it, and a new
 * object starts dirty. write and read use a versioned layout: version, presence, message,
 * do-not-disturb, device type and invisibility. isTyping is neither written nor read, so it stays
 * as constructed.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class PresenceStatus {
    private boolean isTyping;
    public int    presenceStatus;
    public String customStatusMessage;
    public boolean doNotDisturb;
    public int     deviceType;
    public boolean isInvisibleTo;
    public boolean dirty = true;

    public PresenceStatus(int status) {
        this(status, (String)null, false, 0);
    }

    public PresenceStatus(int status, String message, boolean doNotDisturb, int deviceType) {
        this.presenceStatus = status;
        this.customStatusMessage = message;
        this.doNotDisturb = doNotDisturb;
        this.deviceType = deviceType;
        this.isTyping = false;
    }

    public final void setCustomStatusMessage(String message) {
        if(this.isMessageChanged(message)) {
            this.dirty = true;
        }

        this.customStatusMessage = message;
    }

    /**
     * Null and empty count as the same message, so going from null to "" is no change. Otherwise
     * the message counts as changed unless equalsNullSafe reports the two as equal.
     */
    private boolean isMessageChanged(String message) {
        boolean changed = true;
        if(StringUtil.isEmpty(message) && StringUtil.isEmpty(this.customStatusMessage)) {
            changed = false;
        } else if(StringUtil.equalsNullSafe(this.customStatusMessage, message)) {
            changed = false;
        }

        return changed;
    }

    public final void setDeviceType(int deviceType) {
        if(this.deviceType != deviceType) {
            this.dirty = true;
        }

        this.deviceType = deviceType;
    }

    public final void setDoNotDisturb(boolean doNotDisturb) {
        if(this.doNotDisturb != doNotDisturb) {
            this.dirty = true;
        }

        this.doNotDisturb = doNotDisturb;
    }

    public final void setPresenceStatus(int status) {
        if(this.presenceStatus != status) {
            this.dirty = true;
        }

        this.presenceStatus = status;
    }

    public final void setInvisibleTo(boolean invisible) {
        if(this.isInvisibleTo != invisible) {
            this.dirty = true;
        }

        this.isInvisibleTo = invisible;
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PresenceStatus[").append("presenceStatus: ").append(this.presenceStatus).append(", customPresenceStatusMessage: ").append(this.customStatusMessage).append(", doNotDisturb: ").append(this.doNotDisturb).append(", deviceType: ").append(this.deviceType).append(", isTyping: ").append(this.isTyping).append(", isInvisibleTo: ").append(this.isInvisibleTo).append("]");
        return buffer.toString();
    }

    /**
     * Compares every field including isTyping. Messages are matched through isMessageChanged, so a
     * null message and an empty one are equal.
     */
    public final boolean equals(Object def) {
        if(def == this) {
            return true;
        } else if(def instanceof PresenceStatus) {
            PresenceStatus other = (PresenceStatus)def;
            boolean equals = this.presenceStatus == other.presenceStatus && this.doNotDisturb == other.doNotDisturb && this.isInvisibleTo == other.isInvisibleTo && this.isTyping == other.isTyping && this.deviceType == other.deviceType && !this.isMessageChanged(other.customStatusMessage);
            return equals;
        } else {
            return false;
        }
    }

    public final void write(DataOutput output) throws IOException {
        // Writes the layout version first so that read can reject newer formats.
        output.writeInt(1);
        output.writeInt(this.presenceStatus);
        DataUtil.writeString(output, this.customStatusMessage);
        output.writeBoolean(this.doNotDisturb);
        output.writeInt(this.deviceType);
        output.writeBoolean(this.isInvisibleTo);
    }

    public final void read(DataInput input) throws IOException {
        int version = input.readInt();
        // Version 1 or lower is read. A higher version fails with IOException before any field or
        // dirty is touched.
        if(version > 1) {
            throw new IOException();
        } else {
            this.presenceStatus = input.readInt();
            this.customStatusMessage = input.readUTF();
            this.doNotDisturb = input.readBoolean();
            this.deviceType = input.readInt();
            this.isInvisibleTo = input.readBoolean();
            // Freshly loaded state counts as unchanged.
            this.dirty = false;
        }
    }
}
