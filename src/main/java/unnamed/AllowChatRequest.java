/*
 * Holds one request to allow a chat, with its chat type, session, party and device identifiers,
 * and serializes it as message type 2. describe builds a readable dump for logs, writeTo emits the
 * fields in a fixed numbered order, and clear resets them so the object can be filled again.
 */
package unnamed;

import java.io.IOException;

public final class AllowChatRequest extends SequencedEntry
{
    public ChatType chatInfo = new ChatType();
    public String sessionID;
    public String sender;
    public String receiver;
    public String uid;
    public String imei;
    public boolean acknowledged = false;
    
    public AllowChatRequest(long uniqueId)
    {
        super(uniqueId);
        // Turns off the inherited waitBeforeRun flag, so this entry does not wait before it runs.
        waitBeforeRun = false;
    }

    public final void describe(StringBuffer buf)
    {
        buf.append("AllowChatRequest:{");
        buf.append("msgID:").append(uniqueId);
        buf.append(", chatType:").append(chatInfo);
        buf.append(", sessionID:").append(this.sessionID);
        buf.append(", sender:").append(this.sender);
        buf.append(", receiver:").append(this.receiver);
        buf.append(", UID:").append(this.uid);
        buf.append(", IMEI:").append(this.imei);
        buf.append('}');
    }

    public final void clear()
    {
        uniqueId = 0;
        chatInfo.clear();
        sessionID = null;
        sender = null;
        receiver = null;
        uid = null;
        imei = null;
    }
    
    public final void writeTo(ProtoOutputStream out)
        throws IOException
    {
        // Writes the fields under numbers 1 to 7 in declaration order; acknowledged is not
        // written.
        out.writeInt64(1, uniqueId);
        out.writeEnum(2, chatInfo);
        out.writeString(3, sessionID);
        out.writeString(4, sender);
        out.writeString(5, receiver);
        out.writeString(6, uid);
        out.writeString(7, imei);
    }

    public final int getMessageType()
    {
        return 2;
    }
}
