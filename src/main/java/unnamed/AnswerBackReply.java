/*
 * A message task that carries a UID, a list of DeliveryChatReplyItem entries and a ResultMessage,
 * and reports message type 11. clear resets all three so the object can be reused, writeTo
 * serializes them, and describe renders them as text.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class AnswerBackReply extends Task {

    public String uid;
    private Vector items;
    public ResultMessage result;

    public AnswerBackReply(long time) {
        super(time);
        // The list and result are created here, so clear, describe and writeTo can use them
        // without null checks.
        items = new Vector();
        result = new ResultMessage();
    }

    public final void describe(StringBuffer buffer) {
        buffer.append("AnswerBackReply:{UID:").append(uid);
        appendList(buffer, "answerbackItems", items, false);
        buffer.append(", result:").append(result);
        buffer.append('}');
    }

    public final void clear() {
        uid = null;
        items.removeAllElements();
        result.clear();
    }

    public final void writeTo(ProtoOutputStream out) throws IOException {
        // The fields go out under numbers 1, 2 and 3 in this order, with every list item written
        // as a repeated message under number 2.
        out.writeString(1, uid);
        out.writeMessages(2, items);
        out.writeMessage(3, result);
    }

    public final void addItem(DeliveryChatReplyItem item) {
        items.addElement(item);
    }

    public final int getItemCount() {
        return items.size();
    }

    public final int getMessageType() {
        return 11;
    }
}
