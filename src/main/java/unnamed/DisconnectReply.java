/*
 * Holds a disconnect reply made of a message id, an action type and a result. writeTo serializes
 * them as tagged fields 1, 2 and 3 through ProtoOutputStream. clear resets every field so the
 * object can be filled again, and describe renders the same fields as text.
 */
package unnamed;

import java.io.IOException;

public final class DisconnectReply extends Task
{

	public DisconnectReply(long l)
	{
		super(l);
		disconnectActionType = new DisconnectAction();
		result = new ResultMessage();
	}

	public final void describe(StringBuffer stringbuffer)
	{
		stringbuffer.append("DisconnectReply:{msgID:").append(msgId);
		stringbuffer.append(", disconnectActionType:").append(disconnectActionType);
		stringbuffer.append(", result:").append(result);
		stringbuffer.append('}');
	}

	public final void clear()
	{
		msgId = 0L;
		disconnectActionType.clear();
		result.clear();
	}

	public final void writeTo(ProtoOutputStream protooutputstream)
		throws IOException
	{
		protooutputstream.writeInt64(1, msgId);
		protooutputstream.writeEnum(2, disconnectActionType);
		protooutputstream.writeMessage(3, result);
	}

	/**
	 * Message type 15 goes in the frame header.
	 */
	public final int getMessageType()
	{
		return 15;
	}

	public long msgId;
	public DisconnectAction disconnectActionType;
	public ResultMessage result;
}
