/*
 * Request that opens a chat. describe formats its fields as text, and writeTo writes them as
 * numbered protobuf-style fields 1 to 9. getMessageType reports type 0.
 */
package unnamed;

import java.io.IOException;

public final class InitChatRequest extends BaseRequest
{

    /**
     * Zero means no reservation: clear restores 0, and writeTo then leaves out field 6.
     */
    private long reservationTime;

    public InitChatRequest(long msgId)
    {
        super(msgId);
        // This request opens the session, so it is sent without waiting for one.
        waitBeforeRun = false;
    }

    public final void describe(StringBuffer buffer)
    {
        buffer.append("InitChatRequest:{msgID:").append(uniqueId);
        buffer.append(", msgType:").append(msgType);
        buffer.append(", chatType:").append(chatType);
        buffer.append(", UID:").append(uid);
        buffer.append(", IMEI:").append(imei);
        buffer.append(", reservationTime:").append(reservationTime);
        buffer.append(", sender:").append(sender);
        // The receivers list goes through appendList instead of a single append.
        appendList(buffer, "receiver", receivers, false);
        buffer.append(", chatMsg:").append(chatMsg);
        buffer.append('}');
    }

    public final void clear()
    {
        super.clear();
        reservationTime = 0L;
    }

    public final void writeTo(ProtoOutputStream stream)
        throws IOException
    {
        // Fields are written in number order; only field 6 is optional, and the rest are always
        // written.
        stream.writeInt64(1, uniqueId);
        stream.writeInt32(2, msgType);
        stream.writeInt32(3, chatType);
        stream.writeString(4, uid);
        stream.writeString(5, imei);
        if(reservationTime != 0L)
            stream.writeInt64(6, reservationTime);
        stream.writeString(7, sender);
        stream.writeStrings(8, receivers);
        stream.writeString(9, chatMsg);
    }

    public final int getMessageType()
    {
        return 0;
    }
}
