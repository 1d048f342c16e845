/*
 * Reply message carrying a message id and a result; writeTo writes them as field 1 (int64) and
 * field 2 (nested message), tagged with type 17.
 */
package unnamed;

import java.io.IOException;

public final class AnnounceChangeReply extends Task {

	public long msgId;
	public ResultMessage result;

	/**
	 * The id goes to the superclass; the public msgId field stays 0 until it is assigned.
	 */
	public AnnounceChangeReply(long msgId) {
		super(msgId);
		result = new ResultMessage();
	}

	public final void describe(StringBuffer sb) {
        sb.append("AnnounceChangeReply:{msgID:").append(msgId);
        sb.append(", result:").append(result);
        sb.append('}');
	}

	public final void clear() {
		msgId = 0L;
		result.clear();
	}

	public final void writeTo(ProtoOutputStream out) throws IOException {
		out.writeInt64(1, msgId);
		out.writeMessage(2, result);
	}

	public final int getMessageType() {
		return 17;
	}
}
