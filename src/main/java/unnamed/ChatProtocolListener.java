/*
 * Declares the callbacks a chat protocol layer delivers to a listener, on top of those it inherits
 * from SessionListener. The callbacks cover the connection opening and closing, per-name added,
 * removed and updated notices, chat, message and transfer events carried as ImChatData and
 * MessageDetails, and attachment events. Several callbacks come in groups where one variant adds
 * an int code and a message string to the same arguments as its sibling.
 */
package unnamed;

public interface ChatProtocolListener extends SessionListener {
    public void notifyRemoved(String name);

    public void notifyAdded(String name);

    public void notifyUpdated(String name);

    public void onOpen();

    /**
     * Carries only a numeric code and a text message, with no chat or account object attached.
     */
    public void reportCode(int code, String message);

    public void onClose();

    public void handleHeader(AccountSettings settings);

    public void handleEntry(ImChatData chat);

    /**
     * handleTransferError takes these same three arguments plus a code and message, and
     * handleTransferEnd takes them again without, so one chat and pair of MessageDetails can be
     * matched across all three calls.
     */
    public void handleTransfer(ImChatData chat, MessageDetails first, MessageDetails second);

    public void handleTransferError(ImChatData chat, MessageDetails first, MessageDetails second, int code, String message);

    public void handleTransferEnd(ImChatData chat, MessageDetails first, MessageDetails second);

    /**
     * The boolean is passed through with no meaning fixed by this interface, so implementations
     * and callers must agree on it.
     */
    public void handleMessage(ImChatData chat, AccountSettings settings, MessageDetails details, boolean flag);

    public void handleRequest(ImChatData chat, MessageDetails details);

    public void handleState(PresenceStatus status);

    /**
     * handleListEntry takes the same String array with an extra value, code and message instead of
     * AccountSettings.
     */
    public void handleList(String[] items, AccountSettings settings);

    public void handleListEntry(String[] items, String value, int code, String message);

    public void handleReply(AccountSettings settings);

    public void handleStatus(String id, int code, String message);

    public void handleAck(AccountSettings settings);

    public void handleNotice(String id, int code, String message);

    public void handleProgress(ImChatData chat, AccountSettings settings, long value);

    public void handleComplete(ImChatData chat, AccountSettings settings, long value);

    public void handleMembers(ImChatData chat, String[] members);

    public void onEnd();

    public void onBegin();

    public void onFlag(boolean value);

    public void handleRemoved(ImChatData chat);

    /**
     * handleAddedDetail repeats the chat and member array and adds a code and message.
     */
    public void handleAdded(ImChatData chat, String[] members);

    public void handleAddedDetail(ImChatData chat, String[] members, int code, String message);

    /**
     * handleEventDetail and handleEventEnd take the same attachment, name and details, so one
     * attachment event can be followed through its calls.
     */
    public void handleEvent(ImAttachment attachment, String name, MessageDetails details);

    public void handleEventDetail(ImAttachment attachment, String name, MessageDetails details, int code, String message);

    public void handleEventEnd(ImAttachment attachment, String name, MessageDetails details);
}
