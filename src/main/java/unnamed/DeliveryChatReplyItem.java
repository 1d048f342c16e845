/*
 * Holds a delivery report or reply as four numbered fields: sender, receiver, msgID and msgType.
 * parseField fills one field per call by its number from a WireReader, writeTo emits the same
 * numbers to a ProtoOutputStream, describe renders the fields as text, and clear resets them.
 */
package unnamed;

import java.io.IOException;

/** A delivery report or reply */
public final class DeliveryChatReplyItem extends ViewHolder {

  /** Field #1. */
  public String sender;

  /** Field #2. */
  public String receiver;

  /** Field #3. */
  public long msgID;

  /** Field #4. */
  public MsgType msgType;

  /**
   * msgType is created once here, and parseField and clear change it in place, so it stays
   * non-null.
   */
  public DeliveryChatReplyItem() {
    this.sender = null;
    this.receiver = null;
    this.msgType = new MsgType();
  }

  /**
   * Example output: DeliveryChatReplyItem:{sender:a, receiver:b, msgID:7, msgType:...}; a null
   * sender or receiver appears as "null".
   */
  public void describe(final StringBuffer out) {
    out.append("DeliveryChatReplyItem");
    out.append(':');
    out.append('{');

    out.append("sender");
    out.append(':');
    out.append(sender);
    out.append(',').append(' ');

    out.append("receiver");
    out.append(':');
    out.append(receiver);
    out.append(',').append(' ');

    out.append("msgID");
    out.append(':');
    out.append(msgID);
    out.append(',').append(' ');

    out.append("msgType");
    out.append(':');
    out.append(msgType);
    out.append('}');
  }

  public boolean parseField(final WireReader reader) throws IOException,
      MessagingIOException {

    // Numbers 1 to 4 match the numbers writeTo uses; any other number returns false and leaves
    // that field to the caller.
    switch (reader.fieldNumber) {
      case 1: { // sender
        sender = reader.readString();
        return true;
      }

      case 2: { // receiver
        receiver = reader.readString();
        return true;
      }

      case 3: { // msgID
        msgID = reader.readInt64();
        return true;
      }

      case 4: { // msgType
        // The value is read into the existing msgType rather than replacing it.
        reader.readIntInto(msgType);
        return true;
      }

      default:
        return false;
    }
  }

  /**
   * All four fields are written on every call, even null strings and a zero msgID.
   */
  public void writeTo(final ProtoOutputStream output) throws IOException {
    output.writeString(1, sender);
    output.writeString(2, receiver);
    output.writeInt64(3, msgID);
    output.writeEnum(4, msgType);
  }

  public void clear() {
    sender = null;
    receiver = null;
    msgID = 0L;
    msgType.clear();
  }
}
