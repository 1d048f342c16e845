package unnamed;

/**
 * The session of one app id, as ObjectFactory.getBase returns it: the app's IM client, created on
 * first use, with the connection flags and the current conversation the screens share.
 */
public abstract class Messenger extends Controller {
    public int id;
    public boolean online = false;
    public boolean connecting = false;
    public boolean loginPending = false;
    public boolean chatPending = false;
    public boolean alertShown = false;
    public boolean active = false;
    public boolean dirty = false;
    public boolean resumePending = false;
    public ImChatData conversation = null;

    /**
     * The midlet builds the client for this id; it reports to this id's app and is started once,
     * when it is created.
     */
    public final synchronized SsmImClient getClient() {
        // Synchronized, so two threads cannot each create and start a client for this id.
        if (host == null) {
            host = Config.midlet.createView(id);
            // The listener is set before start, so the client's first reports reach this app.
            host.setChatListener(createModel());
            host.start();
        }
        return host;
    }

    public final void setConversation(ImChatData conversation) {
        this.conversation = conversation;
    }

    public final void setChat(ImChatData chat) {
        conversation = chat;
    }

    /**
     * Hands a chat left pending by a picker back as the current one.
     */
    public final void dispatch(ImChatData chat) {
        setChat(chat);
    }

    public final ContactIconCache getIconCache() {
        // createModel must return a ChatApp, or this cast throws ClassCastException.
        return ((ChatApp) createModel()).helper;
    }
}
