/*
 * Holds the stored state of one chat (attendee names, ids, group kind, server and proxy endpoints,
 * flags) and converts it to and from a versioned byte record. The byte constructor starts from the
 * no-arg defaults and overlays only the fields present in the record's version, so older records
 * keep defaults for later fields. toBytes always writes version 9 with every field. Attendees are
 * kept as names taken from each contact's fallbackName, and the group type byte selects normal,
 * group or one-to-one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ImChatData {
  private Vector attendees;

  public String chatId;
  public long threadId;
  /**
   * 0 normal, 1 group chat, 2 one-to-one, as tested by isNormal, isGroupChat and isOneToOne.
   */
  private byte groupType;

  public String serverHost;
  public int serverPort;

  public long timestamp;

  public boolean pinned;
  public boolean muted;
  public int lastMessageId;

  public String proxyHost;
  public int proxyPort;

  /**
   * Set by clearChatId and cleared whenever setChatId stores a non-empty id; persisted from
   * version 8 on.
   */
  private boolean dirty;

  public boolean enabled;

  public ImChatData() {
    this.attendees = new Vector(1);
    this.chatId = "";
    this.threadId = 0;
    this.groupType = 0;
    this.serverHost = "";
    this.serverPort = 0;
    this.timestamp = ServiceLocator.getInstance().currentTime();
    this.pinned = false;
    this.muted = false;
    // -1 marks no last message id, and records older than version 6 keep it.
    this.lastMessageId = -1;
    this.proxyHost = "";
    this.proxyPort = 0;
    this.dirty = false;
    this.enabled = false;
  }

  public ImChatData(final byte[] data) throws IOException {
    this();
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

    try {
      final int version = in.readInt();

      // Records written with a format version above 9 are rejected with IOException.
      if (version > 9) {
        throw new IOException();
      }

      this.threadId = in.readLong();
      this.chatId = in.readUTF();

      // Versions before 9 carry an extra int after the chat id, which is read and discarded so the
      // following fields stay aligned.
      if (version < 9) {
        in.readInt();
      }

      this.attendees = DataUtil.readStringVector(in);
      this.groupType = in.readByte();

      // Each later field group is read only from its version on, e.g. a version 5 record sets
      // server, timestamp, pinned and muted but leaves lastMessageId at -1 and the proxy empty.
      if (version >= 3) {
        this.serverHost = in.readUTF();
        this.serverPort = in.readInt();
        this.timestamp = in.readLong();
      }

      if (version >= 4) {
        this.pinned = in.readBoolean();
      }

      if (version >= 5) {
        this.muted = in.readBoolean();
      }

      if (version >= 6) {
        this.lastMessageId = in.readInt();
      }

      if (version >= 7) {
        this.proxyHost = in.readUTF();
        this.proxyPort = in.readInt();
      }

      if (version >= 8) {
        this.dirty = in.readBoolean();
      }

    } finally {
      in.close();
    }

  }

  public final byte[] toBytes() {
    ByteArrayOutputStream bos = null;
    DataOutputStream out = null;

    try {
      bos = new ByteArrayOutputStream();
      out = new DataOutputStream(bos);

      // version
      out.writeInt(9);

      out.writeLong(this.threadId);
      DataUtil.writeString(out, this.chatId);
      DataUtil.writeStringVector(out, this.attendees);
      out.writeByte(this.groupType);
      out.writeUTF(this.serverHost);
      out.writeInt(this.serverPort);
      out.writeLong(this.timestamp);
      out.writeBoolean(this.pinned);
      out.writeBoolean(this.muted);
      out.writeInt(this.lastMessageId);
      out.writeUTF(this.proxyHost);
      out.writeInt(this.proxyPort);
      out.writeBoolean(this.dirty);
      out.flush();
      return bos.toByteArray();
    } catch (IOException e) {
      // On a write failure the error is logged and null is returned instead of a partial array.
      Log.writeException(e);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ioe) {
          Log.writeException(ioe);
        }
      }
      if (bos != null) {
        try {
          bos.close();
        } catch (IOException ioe) {
          Log.writeException(ioe);
        }
      }
    }

    return null;
  }

  public final String[] getAttendees() {
    String[] result = new String[this.attendees.size()];
    this.attendees.copyInto(result);
    return result;
  }

  public final String getAttendee(int n) {
    if ((n >= 0) && (n < this.attendees.size())) {
      return (String) this.attendees.elementAt(n);
    }

    return null;
  }

  public final boolean isGroupChat() {
    boolean result = false;

    if (this.groupType == 1) {
      result = true;
    }

    return result;
  }

  public final boolean isOneToOne() {
    boolean result = false;

    if (this.groupType == 2) {
      result = true;
    }

    return result;
  }

  public final boolean isNormal() {
    boolean result = false;

    if (this.groupType == 0) {
      result = true;
    }

    return result;
  }

  public final void addAttendee(final AccountSettings contact) {
    // Null or empty names and names already present are ignored, so attendees added here stay
    // distinct and non-empty.
    if ((contact != null) && (contact.fallbackName != null) && (contact.fallbackName.length() > 0) && !this.attendees.contains(contact.fallbackName)) {
      this.attendees.addElement(contact.fallbackName);
    }
  }

  public final boolean hasAttendee(final String theAttendee) {
    if ((theAttendee != null) && this.attendees.contains(theAttendee)) {
      return true;
    }
    return false;
  }

  public final boolean sameAttendeesAs(final ImChatData otherChatData) {
    boolean result = false;

    // Equal group type and count are required, then each of this chat's names must appear in the
    // other; e.g. [a,b] against [b,a] matches, while [a,b] against [a,c] stops at b. Two empty
    // lists give false because the loop never runs.
    if ((otherChatData != null) && (otherChatData.groupType == this.groupType) && (otherChatData.getAttendeeCount() == this.getAttendeeCount())) {
      int count = this.getAttendeeCount();
      for (int i = 0; i < count; i++) {
        if (!otherChatData.attendees.contains(this.attendees.elementAt(i))) {
          break;
        }

        if (i == (count - 1)) {
          result = true;
        }
      }
    }

    return result;
  }

  public final boolean containsAttendee(final AccountSettings contact) {
    if ((contact != null) && (contact.fallbackName != null) && (contact.fallbackName.length() > 0) && this.attendees.contains(contact.fallbackName)) {
      return true;
    }
    return false;
  }

  /**
   * Removes the name as given, matching how addAttendee stores it. A contact with a null
   * fallbackName removes nothing.
   */
  public final void removeAttendee(final AccountSettings contact) {
    if (contact != null) {
      this.attendees.removeElement(contact.fallbackName);
    }
  }

  public final void clear() {
    this.attendees.removeAllElements();
  }

  public final void removeAttendeeName(final String name) {
    this.attendees.removeElement(name);
  }

  public final void setChatId(final String newChatId) {
    if (newChatId == null) {
      this.chatId = "";
    } else {
      this.chatId = newChatId;
    }

    // Storing a non-empty id clears the dirty flag; a null or empty id leaves the flag unchanged.
    if (this.chatId.length() > 0) {
      this.dirty = false;
    }
  }

  public final int getAttendeeCount() {
    return this.attendees.size();
  }

  public final String getAttendeeName(final int n) {
    String result = null;

    if ((n >= 0) && (n < this.attendees.size())) {
      result = (String) this.attendees.elementAt(n);
    }

    return result;
  }

  public final void clearChatId() {
    setChatId(null);
    // dirty is set after setChatId, which leaves the flag alone for an empty id, so the chat ends
    // with an empty id and dirty true.
    dirty = true;
  }

  public final String toString() {
    String result = "ImChatData[" +
        "threadId=" + this.threadId +
        ", chatId=" + this.chatId +
        ", isGroupChat=" + this.groupType +
        ", attendees=" + this.attendees.toString() +
        "]";
    return result;
  }

  /**
   * A null host is stored as empty, and each change is logged with the thread id.
   */
  public final void setServer(String serverHost, final int serverPort) {
    if (serverHost == null) {
      serverHost = "";
    }

    Log.write(new StringBuffer().append("Setting ChatInfo: ").append(this.threadId).append(" Server:").append(serverHost).append(" Port:").append(serverPort).toString());
    this.serverHost = serverHost;
    this.serverPort = serverPort;
  }

  public final void setOneToOne() {
    this.groupType = 2;
  }

  public final void setGroupChat() {
    this.groupType = 1;
  }

  public final void setNormal() {
    this.groupType = 0;
  }

  public final boolean hasProxy() {
    return StringUtil.isNotEmpty(this.proxyHost);
  }

  /**
   * A null host becomes empty, so hasProxy then reports false.
   */
  public final void setProxy(String host, final int port) {
    if (host == null) {
      host = "";
    }

    this.proxyHost = host;
    this.proxyPort = port;
  }
}
