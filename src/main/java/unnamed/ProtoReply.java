package unnamed;

/**
 * Reply to a chat message request (InitChatReply, ChatReply). On success the chat takes the session
 * id and server, the connection is told the session is valid, and the message counts as sent.
 */
public abstract class ProtoReply extends BaseCommand {
    public String sessionId;
    public ServerInfo serverInfo;
    public long receivedTime;

    public void clear() {
        super.clear();
        sessionId = null;
        serverInfo = null;
        receivedTime = 0L;
    }

    public final void update() {
        BaseRequest request = (BaseRequest) owner;
        // Without the originating request there is nothing to update.
        if (request == null)
            return;
        ImChatData chat = view.store.getById(request.threadId);
        MessageDetails stored = view.messageDao.findById(request.messageId);
        int resultCode = result.getResultCode();
        // 1001 and 1002 are partial successes: the message went to some of the receivers.
        if (resultCode < 1000 || resultCode >= 2000) {
            view.uiHandler.handleTransferError(chat, stored, request.message, resultCode, result.resultMsg);
            return;
        }
        // Falls back to this command's name and code as host and port unless the reply names a
        // server.
        String host = name;
        int port = code;
        if (serverInfo != null) {
            host = serverInfo.address;
            port = serverInfo.port;
        }
        if (chat != null) {
            // An empty session id leaves the chat's id as it was.
            if (StringUtil.isNotEmpty(sessionId))
                chat.setChatId(sessionId);
            chat.setServer(host, port);
            view.store.saveOrUpdate(chat);
        }
        // The session is reported even when the chat no longer exists.
        view.messagingReader.updateSession(host, port, sessionId, request.threadId, result);
        if (stored != null)
            view.uiHandler.handleTransfer(chat, stored, request.message);
    }
}
