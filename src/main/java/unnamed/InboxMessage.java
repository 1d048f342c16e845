/*
 * Message record holding a sender, a list of receiver strings, an id, text, a sent time and two
 * enum-like values. parseField reads one wire field at a time by its number (1 to 7), and writeTo
 * emits the same numbers, so the two must stay in step. clear resets every field in place so one
 * instance can be reused between reads.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class InboxMessage extends ViewHolder
{
    public String sender = null;
    public Vector receivers = new Vector();
    public long msgId;
    public String chatMsg = null;
    public long sentTime;
    public MsgType msgType = new MsgType();
    public ChatType chatType = new ChatType();

    /**
     * Receivers are appended through the inherited appendList, so this output is for logging only
     * and is not read back by parseField.
     */
    public final void describe(StringBuffer b){
        b.append("InboxMessage:{sender:").append(sender);
        appendList(b, "receivers", receivers, false);
        b.append(", msgID:").append(msgId);
        b.append(", chatMsg:").append(chatMsg);
        b.append(", sentTime:").append(sentTime);
        b.append(", msgType:").append(msgType);
        b.append(", chatType:").append(chatType);
        b.append('}');
    }

    public final int getReceiverCount(){
        return receivers.size();
    }

    /**
     * Vector.elementAt throws for an index outside 0 to getReceiverCount()-1.
     */
    public final String getReceiver(int index){
        return (String)receivers.elementAt(index);
    }

    /**
     * Returns false for any field number outside 1 to 7, leaving the field for the caller to
     * handle.
     */
    public final boolean parseField(WireReader r) throws IOException, MessagingIOException{
        switch(r.fieldNumber){
            case 1:
                sender = r.readString();
                return true;

            case 2:
                // Field 2 repeats: each occurrence appends one receiver, so call clear before
                // reusing an instance or old receivers remain.
                receivers.addElement(r.readString());
                return true;

            case 3:
                msgId = r.readInt64();
                return true;

            case 4:
                chatMsg = r.readString();
                return true;

            case 5:
                sentTime = r.readInt64();
                return true;

            case 6:
                // The enum holders are filled in place rather than replaced, which is why clear
                // resets them instead of setting them to null.
                r.readIntInto(msgType);
                return true;

            case 7:
                r.readIntInto(chatType);
                return true;
        }
        return false;
    }

    public final void writeTo(ProtoOutputStream s) throws IOException {
        s.writeString(1, sender);
        s.writeStrings(2, receivers);
        s.writeInt64(3, msgId);
        s.writeString(4, chatMsg);
        s.writeInt64(5, sentTime);
        s.writeEnum(6, msgType);
        s.writeEnum(7, chatType);
    }

    public final void clear(){
        sender = null;
        receivers.removeAllElements();
        msgId = 0;
        chatMsg = null;
        sentTime = 0;
        msgType.clear();
        chatType.clear();
    }
}
