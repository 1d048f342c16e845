package unnamed;

import java.io.IOException;

public final class AllowChatReply extends BaseCommand
{
	public final void appendFields(StringBuffer sb){
		sb.append("AllowChatReply: {msgID:").append(this.msgId);
		sb.append(", result:").append(this.result).append('}');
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
			reader.readMessage(this.result);
			b = true;
			break;
		}
		return b;
	}

	public final void clear(){
		super.clear();
	}

	public final int getTypeId(){
		return 3;
	}

	/**
	 * Applies the answer to the request that owns it. The chat is pinned, unmuted and saved, and
	 * its proxy is cleared when the request was acknowledged. The listener is told even when no
	 * chat is found.
	 */
	public final void update(){
		AllowChatRequest req = (AllowChatRequest)this.owner;
		if(null != req){
			ImChatData impl = context.app.chatStore.findChat(req.threadId);
			if(null != impl){
				impl.pinned = true;
				impl.muted = false;
				if(req.acknowledged){
					impl.setProxy(null, 0);
				}
				context.app.chatStore.saveChat(impl);
			}
			context.app.chatListener.onAllowChatResult(this.sender, this.receiver, req.sessionID, req.threadId, this.result);
		}
	}

	public final int getVersion(){
		return 2;
	}
}
