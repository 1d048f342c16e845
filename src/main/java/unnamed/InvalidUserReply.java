/*
 * Decodes a reply message field by field from a WireReader: field 1 is the message id, each field
 * 2 adds one user name, and field 3 is a nested result. update then uses the owning
 * InvalidUserRequest's threadId to load the chat from ChatDatabase. It removes every listed name
 * from the attendees, saves the chat, and passes the removed names to the UI handler. clear
 * empties the name list and the result so the instance can be parsed again.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class InvalidUserReply extends BaseCommand {

    public int getStatus() {
        return 22;
    }

    public InvalidUserReply() {
        invalidUsers = new Vector(3);
    }

    public boolean parseField(WireReader r) throws IOException, MessagingIOException {
        // Unknown field numbers return false so the caller can deal with them.
        switch (r.fieldNumber) {
        case 1:
            msgId = r.readInt64();
            return true;
        case 2:
            // Field 2 may repeat; each occurrence appends, and duplicates are kept.
            invalidUsers.addElement(r.readString());
            return true;
        case 3:
            r.readMessage(result);
            return true;
        default:
            return false;
        }
    }

    public void clear() {
        super.clear();
        // Without this, a reused instance would accumulate names from earlier parses.
        invalidUsers.removeAllElements();
        result.clear();
    }

    public void describe(StringBuffer buff) {
        buff.append("InvalidUserReply:{msgID:").append(msgId);
        appendList(buff, "invalidUsers", invalidUsers, false);
        buff.append(",result:").append(result);
        buff.append('}');
    }

    public int getKind() {
        return 23;
    }

    public void update() {
        final InvalidUserRequest request = (InvalidUserRequest) owner;
        if (request != null) {
            // With no names, or with no chat for the thread, nothing is saved and the UI is not
            // notified.
            if (invalidUsers.size() > 0) {
                //Update the chat object
                ChatDatabase chatDB = ViewHolder.view.store;
                ImChatData chat = null;

                if ((chat = chatDB.getById(request.threadId)) != null) {
                    for (int i = 0; i < invalidUsers.size(); i++) {
                        //Remove the user from the attendees
                        chat.removeAttendeeName((String) invalidUsers.elementAt(i));
                    }
                    chatDB.saveOrUpdate(chat);

                    //Report the removed users
                    String[] removedUsers = new String[invalidUsers.size()];
                    // The array is sized exactly to the list, so it carries only the removed
                    // names.
                    invalidUsers.copyInto(removedUsers);
                    ViewHolder.view.uiHandler.handleMembers(chat, removedUsers);
                }
            }
        }
    }

    private Vector invalidUsers;
}
