/*
 * Messenger command with id 10012 that installs a PendingChatGate as its store and hands out the
 * SsmIm singleton as both its model and its message store, calling getInstance first when no
 * instance can be peeked yet.
 */
package unnamed;

public final class ConnectionCommand extends Messenger {
    public ConnectionCommand() {
        id = 10012;
    }

    /**
     * SSM and IncomingMessageHandler read the push-wake value through this store.
     */
    public final void initStore() {
        store = new PendingChatGate();
    }

    public final Formatting createModel() {
        return getMessageStore();
    }

    public final ChatApp getMessageStore() {
        SsmIm im;
        if ((im = SsmIm.peekInstance()) == null) {
            SsmIm.getInstance();
            im = SsmIm.peekInstance();
        }
        return im;
    }
}
