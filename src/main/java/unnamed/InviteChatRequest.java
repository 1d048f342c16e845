/*
 * A request that invites members into an existing chat session. It adds a session id and an
 * ordered list of inviting members to the BaseRequest fields. describe renders every field for
 * logging, and writeTo serializes them as protobuf fields 1 to 6. It reports message type 12.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class InviteChatRequest extends BaseRequest {
    public String sessionId;
    /**
     * Member strings kept in insertion order; written as repeated field 6 and read back by index
     * through the accessors below.
     */
    private Vector invitingMembers = new Vector();

    public InviteChatRequest(long uid) {
        super(uid);
    }

    public final void describe(StringBuffer buffer) {
        buffer.append("InviteChatRequest:{msgID:").append(uniqueId);
        buffer.append(", msgType:").append(msgType);
        buffer.append(", sessionID:").append(sessionId);
        buffer.append(", sender:").append(sender);
        appendList(buffer, "receiver", receivers, false);
        appendList(buffer, "invitingMembers", invitingMembers, false);
        buffer.append('}');
    }

    public final void clear() {
        super.clear();
        sessionId = null;
    }

    public final void writeTo(ProtoOutputStream output) throws IOException {
        output.writeInt64(1, uniqueId);
        output.writeInt32(2, msgType);
        output.writeString(3, sessionId);
        output.writeString(4, sender);
        output.writeStrings(5, receivers);
        output.writeStrings(6, invitingMembers);
    }

    public final void addInvitingMember(String member) {
        invitingMembers.addElement(member);
    }

    public final int getInvitingMemberCount() {
        return invitingMembers.size();
    }

    public final String getInvitingMember(int i) {
        return (String) invitingMembers.elementAt(i);
    }

    /**
     * A fixed type code; MessagingConnection.sendMessage writes it into the header's status byte,
     * and readMessage matches replies against it.
     */
    public final int getMessageType() {
        return 12;
    }
}
