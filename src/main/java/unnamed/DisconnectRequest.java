package unnamed;

import java.io.IOException;

public final class DisconnectRequest extends ProtoMessage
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

    public final boolean parseField(ProtoReader reader)
        throws IOException, ProtoParseException
    {
        // Field numbers: 1 message id, 2 disconnect type, 3 session id; unknown fields return
        // false.
        switch(reader.fieldNumber)
        {
        default:
            return false;

        case 1: // '\001'
            msgID = reader.readInt64();
            break;

        case 2: // '\002'
            reader.readInto(disconnectType);
            break;

        case 3: // '\003'
            sessionID = reader.readString();
            break;
        }
        return true;
    }

    public final void clear()
    {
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
        ChatCache store = client.userStore.store;
        // Without a session id the current server host is used as the conversation name.
        if(StringUtil.isEmpty(sessionID))
            sessionID = client.userStore.messagingReader.getServerHost();                
        Chat sessionCell = store.findByName(sessionID);
        // Type 1 detaches the conversation from its chat id and server and saves it with the
        // current time.
        if(disconnectType.value == 1 && sessionCell != null)
        {
            sessionCell.clearChatId();
            sessionCell.setServer(null, 0);
            sessionCell.timestamp = AppContext.getInstance().currentTime();
            store.saveOrUpdate(sessionCell);
        }
        MessagingReader mr = client.userStore.messagingReader;
        // Answers with a reply only when the conversation is the current thread; otherwise the
        // reader disconnects.
        if(sessionCell != null && sessionCell.threadId == client.userStore.currentMessageId)
        {
            DisconnectReply dr = new DisconnectReply(header);
            dr.msgId = msgID;
            dr.result.set(1000);
            dr.disconnectActionType.value = 1;
            client.userStore.send(dr, 0);
        }
        else
        {
            mr.disconnect();
        }

    }
}
