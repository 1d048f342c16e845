/*
 * Integer-valued chat kind limited to 0, 1 and 2, with a text label and a setter that takes the
 * value from a conversation.
 */
package unnamed;

public final class ChatType extends IntField {
    public final String describe() {
        switch(this.value) {
        case 0:
            return "SINGLE";
        case 1:
            return "GROUP";
        case 2:
            return "BROADCAST";
        default:
            return "?";
        }
    }

    public final void validate() throws MessagingIOException {
        if(this.value < 0 || this.value >= 3) {
            throw new MessagingIOException("Invalid ChatType enum");
        }
    }

    /**
     * A group conversation gives 1, and a one-to-one conversation gives 2, which describe labels
     * BROADCAST; anything else gives 0.
     */
    public final void setFromConversation(ImChatData conv) {
        if(conv.isGroupChat()) {
            this.value = 1;
        } else if(conv.isOneToOne()) {
            this.value = 2;
        } else {
            this.value = 0;
        }

    }
}
