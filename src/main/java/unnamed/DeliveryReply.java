/*
 * Builds the reply message sent back for delivered chat messages. It collects the delivered items
 * with addItem and a result object. describe renders the reply as text, and writeTo encodes it as
 * fields 1 to 3 in order.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Acknowledges a DeliveryChat: field 1 is the UID, field 2 one item per delivered message, field
 * 3 the result. Its type id is 7.
 */
public final class DeliveryReply extends Task {

    public String accountId;
    /**
     * Items are written in the order addItem appended them.
     */
    private Vector items;
    public ResultMessage status;

    public DeliveryReply(long threadId) {
        super(threadId);
        items = new Vector();
        // Created once here and reused by clear, which empties it in place rather than replacing
        // it.
        status = new ResultMessage();
    }

    public final void describe(StringBuffer buffer) {
        buffer.append("DeliveryReply:{UID:").append(accountId);
        appendList(buffer, "deliveryChatReplyItems", items, false);
        buffer.append(", result:").append(status);
        buffer.append('}');
    }

    /**
     * The same vector and result object are reused, so any held reference to them sees the cleared
     * state.
     */
    public final void clear() {
        accountId = null;
        items.removeAllElements();
        status.clear();
    }

    public final void writeTo(ProtoOutputStream out) throws IOException {
        out.writeString(1, accountId);
        // Field 2 repeats, once for each item.
        out.writeMessages(2, items);
        out.writeMessage(3, status);
    }

    public final void addItem(DeliveryChatReplyItem item) {
        items.addElement(item);
    }

    public final int getMessageType() {
        return 7;
    }
}
