package unnamed;

import java.io.IOException;

public final class AllowChatReply extends BaseCommand
{
	public final void describe(StringBuffer sb){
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

	public final int getKind(){
		return 3;
	}

	/**
	 * Applies the answer to the request that owns it. The chat is pinned, unmuted and saved, and
	 * its proxy is cleared when the request was acknowledged. The connection learns the session is
	 * valid even when no chat is found, so requests waiting for it go out.
	 */
	public final void update(){
		AllowChatRequest req = (AllowChatRequest)this.owner;
		if(null != req){
			ImChatData impl = view.store.getById(req.threadId);
			if(null != impl){
				impl.pinned = true;
				impl.muted = false;
				if(req.acknowledged){
					impl.setProxy(null, 0);
				}
				view.store.saveOrUpdate(impl);
			}
			view.messagingReader.updateSession(this.name, this.code, req.sessionID, req.threadId, this.result);
		}
	}

	public final int getStatus(){
		return 2;
	}
}
