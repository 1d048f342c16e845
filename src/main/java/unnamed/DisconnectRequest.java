/*
 * Decodes a disconnect request made of a message id, a disconnect type and a session id, then
 * applies it in update. A type 1 request resets the stored session's chat id and server and saves
 * it. If that session is the view's current one, a success reply is queued; otherwise the
 * connection is closed.
 */
package unnamed;

import java.io.IOException;

public final class DisconnectRequest extends BaseRecord
{
    /**
     * Message id for the disconnect request
     */
    private long msgID;
    private DisconnectType disconnectType =  new DisconnectType();
    /**
     * SessionID of the disconnect request
     */
    private String sessionID;

    public final void describe(StringBuffer buffer)
    {
        buffer.append("DisconnectRequest:{msgID:").append(msgID);
        buffer.append(", disconnectType:").append(disconnectType);
        buffer.append(", sessionID:").append(sessionID);
        buffer.append('}');
    }

    public final boolean parseField(WireReader reader)
        throws IOException, MessagingIOException
    {
        // Reads one field by its number; an unknown number returns false and leaves the record
        // unchanged.
        switch(reader.fieldNumber)
        {
        default:
            return false;

        case 1: // '\001'
            msgID = reader.readInt64();
            break;

        case 2: // '\002'
            reader.readIntInto(disconnectType);
            break;

        case 3: // '\003'
            sessionID = reader.readString();
            break;
        }
        return true;
    }

    public final void clear()
    {
        // Resets all three fields so the record can be parsed again.
        msgID = 0L;
        disconnectType.clear();
        sessionID = null;
    }

    public final int getKind()
    {
        return 14;
    }

    public final void update()
    {     
        ChatDatabase store = view.store;
        // An empty session id falls back to the connection's server host.
        if(StringUtil.isEmpty(sessionID))
            sessionID = view.messagingReader.getServerHost();                
        ImChatData sessionCell = store.findByName(sessionID);
        // Only type 1 resets the session, and the current time becomes its timestamp before it is
        // saved.
        if(disconnectType.value == 1 && sessionCell != null)
        {
            sessionCell.clearChatId();
            sessionCell.setServer(null, 0);
            sessionCell.timestamp = ServiceLocator.getInstance().currentTime();
            store.saveOrUpdate(sessionCell);
        }
        MessagingConnection mr = view.messagingReader;
        // The connection is closed without a reply when no session was found, or when its threadId
        // is not currentMessageId.
        if(sessionCell != null && sessionCell.threadId == view.currentMessageId)
        {
            // The reply carries this request's message id, a success code and action type 1, and
            // is queued with 0.
            DisconnectReply dr = new DisconnectReply(timestamp);
            dr.msgId = msgID;
            dr.result.setResultCode(ResultCode.SUCCESS);
            dr.disconnectActionType.value = 1;
            view.addCommand(dr, 0);
        }
        else
        {
            mr.disconnect();
        }

    }
}
