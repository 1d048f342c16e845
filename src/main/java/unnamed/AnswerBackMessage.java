/*
 * Keeps the DeliveryChatReplyItem entries read from field 1 of a wire message and, on update,
 * applies each one to the locally stored message and queues a single reply. The reader calls
 * parseField once per field, and items pile up until clear empties them. update uses the shared
 * ViewHolder.view for the message DAO, the settings table, the chat store, the UI handler and the
 * account.
 */
package unnamed;

import com.bridatix.common.im.MessageDAO;

import java.io.IOException;
import java.util.Vector;

public final class AnswerBackMessage extends BaseRecord {
    /**
     * Parsed items in arrival order, read back by index through getItem.
     */
    private Vector items = new Vector();

	public final void describe(StringBuffer out) {
		out.append("AnswerBack:{");
		appendList(out, "answerbackItems", items, true);
		out.append('}');
	}

    public final boolean parseField(WireReader source) throws IOException, MessagingIOException {
        switch (source.fieldNumber) {
        case 1:
            // Each occurrence of field 1 appends one item, so a repeated field builds the list.
            items.addElement(source.readMessage(new DeliveryChatReplyItem()));
            return true;
        }

        // False tells the reader this record did not consume the field.
        return false;
    }

	public final void clear() {
        items.removeAllElements();
	}

    public final int getItemCount() {
        return items.size();
    }

    public final DeliveryChatReplyItem getItem(int index) {
        return (DeliveryChatReplyItem)items.elementAt(index);
    }

	public final int getKind() {
		return 10;
	}

	/**
	 * For each item, updates the stored message sender when both message and contact are found,
	 * then echoes every item in a reply that carries the account UID.
	 */
	public final void update() {
	    int i, sum = getItemCount();

        AnswerBackReply reply = new AnswerBackReply(timestamp);

        MessageDAO dao = ViewHolder.view.messageDao;
        
        IndexedRecordTable contacts = ViewHolder.view.settings;
        
	    for (i = 0; i < sum; i++) {
	    	DeliveryChatReplyItem item = getItem(i);
	    	MessageDetails message;

	    	// The lookup key is the item's msgID as a decimal string, paired with this record's
	    	// timestamp.
	    	if ((message = dao.findByKey(String.valueOf(item.msgID), timestamp)) != null) {
	    		AccountSettings account;
	    		if ((account = contacts.findByName(item.receiver)) != null) {
	    			message.setSenderFrom(account);
	    		}
	    		
	    		// The message is saved whether or not a matching contact was found.
	    		dao.save(message);

	            ImChatData chat = ViewHolder.view.store.getById(message.threadId);
	            ViewHolder.view.uiHandler.handleRequest(chat, message);
	    	}
	    	
	    	// The item goes into the reply whether or not a stored message matched it.
	    	reply.addItem(item);
	    }
	    
		reply.uid = ViewHolder.view.account.getUid();
	    reply.result.setResultCode(ResultCode.SUCCESS);

		// When there are no items, no command is queued.
		if (reply.getItemCount() > 0) {
            ViewHolder.view.addCommand(reply, 0);
		}
	}
}
