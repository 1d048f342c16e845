/*
 * Outgoing chat request. writeTo writes the message id, both types, session, sender, receivers,
 * UID, IMEI, text and whisper receiver as fields 1 to 10 in that order, and getMessageType reports
 * type 4. clear resets the inherited state and the two fields declared here, so one instance can
 * be reused.
 */
package unnamed;

import java.io.IOException;

public final class ChatRequest extends BaseRequest
{
	public String sessionId;
	/**
	 * Nothing in this class assigns it; here it is only written, printed and cleared.
	 */
	private String whisperReceiver;
	public ChatRequest(long time)
	{
		super(time);
	}

	public final void describe(StringBuffer sb)
	{
		sb.append("ChatRequest:{msgID:").append(this.uniqueId);
		sb.append(", msgType:").append(this.msgType);
		sb.append(", chatType:").append(this.chatType);
		sb.append(", sessionID:").append(this.sessionId);
		sb.append(", sender:").append(this.sender);
		this.appendList(sb, "receiver", this.receivers, false);
		sb.append(", UID:").append(this.uid);
		sb.append(", IMEI:").append(this.imei);
		sb.append(", chatMsg:").append(this.chatMsg);
		sb.append(", whisperReceiver:").append(this.whisperReceiver);
		sb.append('}');
	}

	public final void clear()
	{
		super.clear();
		this.sessionId = null;
		this.whisperReceiver = null;
	}

	public final void writeTo(ProtoOutputStream out) throws IOException
	{
		out.writeInt64(1, this.uniqueId);
		out.writeInt32(2, this.msgType);
		out.writeInt32(3, this.chatType);
		out.writeString(4, this.sessionId);
		out.writeString(5, this.sender);
		out.writeStrings(6, this.receivers);
		out.writeString(7, this.uid);
		out.writeString(8, this.imei);
		out.writeString(9, this.chatMsg);
		out.writeString(10, this.whisperReceiver);
	}

	//message type id
	public final int getMessageType()
	{
		return 4;
	}
}
