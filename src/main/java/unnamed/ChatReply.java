/*
 * Reply to a chat message, filled field by field from the wire. Fields 1 to 5 set the message id,
 * session id, server info, received time and inherited result, and parseField returns false for
 * any other field number. describe prints every field.
 */
package unnamed;

import java.io.IOException;

public final class ChatReply extends ProtoReply
{
	public final void describe(StringBuffer sb)
	{
		sb.append("ChatReply:{msgID:").append(this.msgId);
		sb.append(", sessionID:").append(this.sessionId);
		sb.append(", serverInfo:").append(this.serverInfo);
		sb.append(", msgReceivedTime:").append(this.receivedTime);
		sb.append(", result:").append(this.result);
		sb.append('}');
	}

	public final boolean parseField(WireReader reader) throws IOException, MessagingIOException
	{
		boolean b = false;
		switch(reader.fieldNumber)
		{
		case 1:
			this.msgId = reader.readInt64();
			b = true;
			break;
		case 2:
			this.sessionId = reader.readString();
			b = true;
			break;
		case 3:
			// A new ServerInfo is allocated on each parse, while field 5 reads into the existing
			// result object.
			this.serverInfo = (ServerInfo)reader.readMessage(new ServerInfo());
			b = true;
			break;
		case 4:
			this.receivedTime = reader.readInt64();
			b = true;
			break;
		case 5:
			reader.readMessage(this.result);
			b = true;
			break;
		}
		return b;
	}

	public final int getKind()
	{
		return 5;
	}

	public final int getStatus()
	{
		return 4;
	}
}
