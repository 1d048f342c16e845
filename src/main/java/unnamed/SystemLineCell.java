package unnamed;

/**
 * Row of the chat list that shows a system line, such as a date or a notice, for its message.
 */
public final class SystemLineCell extends Section {
    /**
     * Stays null until the owner sets the message this row shows.
     */
    public MessageDetails message = null;

    public SystemLineCell(String id) {
        super(id);
    }
}
