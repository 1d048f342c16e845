/*
 * Builds connection details for a chat from the client's chat store. It uses the chat's proxy host
 * and port when a proxy is requested and the chat has one, and its server host and port otherwise.
 * An empty address or a zero port falls back to provisioned defaults when read. toMessage turns
 * these details and the account profile into an AllowChatRequest.
 */
package unnamed;

public final class MessageServerInfo {
    public String displayName;
    private String address;
    public int port;
    public long chatId;
    private boolean hidden;
    private String body;
    private int kind;

    public MessageServerInfo(SsmImClient client, long chatId) throws AppException {
        this(client, chatId, false);
    }

    public MessageServerInfo(SsmImClient client, long chatId, boolean hasProxy) throws AppException {
        this.displayName = "";
        this.address = "";
        this.port = 0;
        this.hidden = false;
        this.body = "";
        ImChatData chat;
        // An unknown chat id is rejected with an AppException instead of producing empty details.
        if ((chat = client.store.getById(chatId)) != null) {
            this.chatId = chatId;
            if (chat.hasProxy() && hasProxy) {
                this.address = chat.proxyHost;
                this.port = chat.proxyPort;
                // The proxy route marks the details hidden, uses kind 2 and sets the literal
                // session name "null", which toMessage repeats.
                this.displayName = "null";
                this.hidden = true;
                this.kind = 2;
            } else {
                this.address = chat.serverHost;
                this.port = chat.serverPort;
                this.displayName = chat.chatId;
                // Kind is 1 for group chats and 0 otherwise.
                this.kind = chat.isGroupChat() ? 1 : 0;
            }

            // The first attendee's name becomes the sender in toMessage.
            this.body = chat.getAttendeeName(0);
        } else {
            throw new AppException(Integer.MAX_VALUE, "Chat not found for MessageServerInfo");
        }
    }

    public final void setDisplayName(String name) {
        if (name == null) {
            name = "";
        }
        this.displayName = name;
    }

    public final String getAddress() {
        return StringUtil.isEmpty(this.address) ? ProvisioningManager.getMessageHost() : this.address;
    }

    public final void setAddress(String addr) {
        if (addr == null) {
            addr = "";
        }
        this.address = addr;
    }

    public final int getPort() {
        return this.port == 0 ? ProvisioningManager.getMessagePort() : this.port;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof MessageServerInfo)) {
            return false;
        } else {
            MessageServerInfo cmp = (MessageServerInfo) o;


            // Equality ignores displayName, body and kind, compares the address
            // case-insensitively, and uses the raw fields, not the defaults from getAddress and
            // getPort.
            return ((this.chatId == cmp.chatId)
                    && StringUtil.equalsIgnoreCaseNullSafe(this.address, cmp.address)
                    && (this.port == cmp.port)
                    && (this.hidden == cmp.hidden));
        }
    }

    public final AllowChatRequest toMessage(SsmImClient client) {
        UserProfile profile = client.account;
        AllowChatRequest message = new AllowChatRequest(this.chatId);
        message.imei = profile.getImei();
        message.receiver = profile.getCarrier();
        message.sender = this.body;
        message.uid = profile.getUid();
        message.acknowledged = this.hidden;
        if (this.hidden) {
            message.sessionID = "null";
            message.chatInfo.value = 2;
        } else {
            message.chatInfo.value = this.kind;
            message.sessionID = this.displayName;
        }

        return message;
    }
}
