/*
 * Decodes the reply to a chat invite and applies it to the stored chat. parseField() reads the
 * message id from field 1 and the result message from field 2. update() then pairs the reply with
 * its InviteChatRequest owner and splits the invitees into added and failed lists by the result
 * code. It attaches the added ones to the chat, saves the chat, and reports both lists to the UI
 * handler. Nothing happens without an owner, or when the request's thread is no longer in the
 * store.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class InviteChatReply extends BaseCommand {
    public final void describe(StringBuffer out) {
        out.append("InviteChatReply:{msgID:").append(this.msgId);
        out.append(", result:").append(this.result);
        out.append('}');
    }

    /**
     * Returning false tells the reader that this field number was not handled here.
     */
    public final boolean parseField(WireReader reader) throws IOException, MessagingIOException {
        switch(reader.fieldNumber) {
            case 1:
                this.msgId = reader.readInt64();
                return true;
            case 2:
                reader.readMessage(this.result);
                return true;
            default:
                return false;
        }
    }

    public final int getKind() {
        return 13;
    }

    public final int getStatus() {
        return 12;
    }

    public final void update() {
        if (this.owner != null) {
            InviteChatRequest request = (InviteChatRequest)this.owner;
            ImChatData chat = view.store.getById(request.threadId);
            if (chat == null) {
                return;
            }
            Vector added = new Vector();
            Vector failed = new Vector();
            int code = this.result.getResultCode();
            byte partialFailure = 0;
            int inviteeCount = request.getInvitingMemberCount();
            // Codes 1000 to 1999 start with every invitee counted as added; any other code counts
            // every invitee as failed.
            if (code >= 1000 && code < 2000) {
                partialFailure = 1;

                for(int index = 0; index < inviteeCount; ++index) {
                    added.addElement(request.getInvitingMember(index));
                }

                if (code == 1001 || code == 1002) {
                    // the rejected invitees are listed between brackets in the message
                    int open = this.result.resultMsg.indexOf('[');
                    if (open >= 0) {
                        // Worked example: invitees a, b and c, with code 1001 and a message ending
                        // in "[b, x]", give the list "b, x". After trimming, b moves from added to
                        // failed, and x is ignored because it was never in the added list. That
                        // leaves added a, c and failed b. Nothing moves when either bracket is
                        // missing.
                        int close = this.result.resultMsg.indexOf(']', open + 1);
                        if (close > open) {
                            String list = this.result.resultMsg.substring(open + 1, close).trim();
                            Vector names = StringUtil.split(list, ',');

                            for(int index = 0; index < names.size(); ++index) {
                                String name = ((String)names.elementAt(index)).trim();
                                if (added.contains(name)) {
                                    failed.addElement(name);
                                    added.removeElement(name);
                                }
                            }
                        }
                    }
                }
            } else {
                for(int index = 0; index < inviteeCount; ++index) {
                    failed.addElement(request.getInvitingMember(index));
                }
            }

            int addedCount;
            if ((addedCount = added.size()) > 0) {
                for(int index = 0; index < addedCount; ++index) {
                    String name = (String)added.elementAt(index);
                    AccountSettings attendee;
                    // Invitees with no matching contact are skipped here but still reported in
                    // handleAdded().
                    if ((attendee = view.settings.findByName(name)) != null) {
                        chat.addAttendee(attendee);
                        view.uiHandler.handleProgress(chat, attendee, 0L);
                    }
                }

                // The timestamp is set and the chat saved once, after all attendees are attached.
                chat.timestamp = ServiceLocator.getInstance().currentTime();
                view.store.saveOrUpdate(chat);
                String[] addedNames = new String[addedCount];

                for(int index = 0; index < addedCount; ++index) {
                    addedNames[index] = (String)added.elementAt(index);
                }

                view.uiHandler.handleAdded(chat, addedNames);
            }

            int failedCount;
            if ((failedCount = failed.size()) > 0) {
                String[] failedNames = new String[failedCount];

                for(int index = 0; index < failedCount; ++index) {
                    failedNames[index] = (String)failed.elementAt(index);
                }

                // After a 1000-range code the rejected names go to handleMembers(); after any
                // other code, handleAddedDetail() also gets the code and the server message.
                if (partialFailure != 0) {
                    view.uiHandler.handleMembers(chat, failedNames);
                } else {
                    view.uiHandler.handleAddedDetail(chat, failedNames, code, this.result.resultMsg);
                }
            }

        }
    }
}
