/*
 * Decodes a membership-change notice for a group chat, collecting change entries and member ids
 * from the wire, and applies it in update. update finds the chat by session id, adds or removes
 * each changed member and notifies the UI handler. It then saves the chat with a fresh timestamp
 * and queues a success reply carrying the same message id. If no chat matches, only a log line is
 * written and no reply is sent.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class AnnounceChangeMessage extends BaseRecord {
	   public String sessionId;
	   private long msgId;
	   private Vector changeMembers;
	   private Vector groupMembers;
	   private long sentTime;

	   public AnnounceChangeMessage() {
	      this.changeMembers = new Vector();
	      this.groupMembers = new Vector();
	   }

	   public final void describe(StringBuffer b) {
	      b.append("AnnounceChange:{msgID:").append(this.msgId);
	      b.append(", sessionID:").append(this.sessionId);
	      appendList(b, "changeMemberList", this.changeMembers, false);
	      appendList(b, "groupMemberList", this.groupMembers, false);
	      b.append(", sentTime:").append(this.sentTime);
	      b.append('}');
	   }

	   /**
	    * Field 3 repeats and holds nested ChangeMemberList messages. Field 4 repeats and holds
	    * strings. Any other field number returns false.
	    */
	   public final boolean parseField(WireReader reader) throws IOException, MessagingIOException {
	      switch(reader.fieldNumber) {
	      case 1:
	         this.msgId = reader.readInt64();
	         return true;
	      case 2:
	         this.sessionId = reader.readString();
	         return true;
	      case 3:
	         this.changeMembers.addElement(reader.readMessage(new ChangeMemberList()));
	         return true;
	      case 4:
	         this.groupMembers.addElement(reader.readString());
	         return true;
	      case 5:
	         this.sentTime = reader.readInt64();
	         return true;
	      default:
	         return false;
	      }
	   }

	   /**
	    * Resets every field so the instance can be parsed again; the two lists are emptied in
	    * place, not replaced.
	    */
	   public final void clear() {
	      this.msgId = 0L;
	      this.sessionId = null;
	      this.changeMembers.removeAllElements();
	      this.groupMembers.removeAllElements();
	      this.sentTime = 0L;
	   }

	   public final int getChangeCount() {
	      return this.changeMembers.size();
	   }

	   public final ChangeMemberList getChange(int i) {
	      return (ChangeMemberList)this.changeMembers.elementAt(i);
	   }

	   public final int getKind() {
	      return 16;
	   }

	   public final void update() {
	      ImChatData chat;
	      if((chat = view.store.findByName(this.sessionId)) == null) {
	         Log.write((new StringBuffer("AnnounceChange: Cannot find chat with sessionID:")).append(this.sessionId).toString());
	      } else {
	         for(int i = 0; i < this.getChangeCount(); ++i) {
	            ChangeMemberList change = this.getChange(i);
	            String userId = change.member;
	            AccountSettings contact;
	            // A member not found in settings is obtained through ChatUtil from the change's
	            // member id and name.
	            if((contact = view.settings.findByName(userId)) == null) {
	               contact = ChatUtil.getContact(view, userId, change.name);
	            }

	            // Status 0 adds the member and status 1 removes it. Each acts, and fires its UI
	            // callback with sentTime, only when it actually changes the attendee list, so a
	            // repeated announcement has no effect. Any other status value is skipped.
	            switch(change.status.value) {
	            case 0:
	               if(chat.containsAttendee(contact)) {
	                  break;
	               }

	               chat.addAttendee(contact);
	               view.uiHandler.handleProgress(chat, contact, this.sentTime);
	               break;
	            case 1:
	               if(!chat.containsAttendee(contact)) {
	                  break;
	               }

	               chat.removeAttendee(contact);
	               view.uiHandler.handleComplete(chat, contact, this.sentTime);
	               break;
	            default:
	               break;
	            }
	         }

	         // Once the last attendee has gone, the chat id is cleared.
	         if(chat.getAttendeeCount() == 0) {
	            chat.clearChatId();
	         }

	         chat.timestamp = ServiceLocator.getInstance().currentTime();
	         view.store.saveOrUpdate(chat);
	         AnnounceChangeReply reply;
	         (reply = new AnnounceChangeReply(chat.threadId)).msgId = this.msgId;
	         reply.result.setResultCode(ResultCode.SUCCESS);
	         view.addCommand(reply, 0);
	      }
	   }
	}
