/*
 * Decodes the reply to a chat-initiation request from wire fields into the inherited message id,
 * session id, received time, server info and result, and renders them as text for logging.
 */
package unnamed;

import java.io.IOException;

public final class InitChatReply extends ProtoReply {

    public final void describe(final StringBuffer sb) {
        sb.append("InitChatReply:{msgID:").append(this.msgId);
        sb.append(", sessionID:").append(this.sessionId);
        sb.append(", msgReceivedTime:").append(this.receivedTime);
        sb.append(", serverInfo:").append(this.serverInfo);
        sb.append(", result:").append(this.result);
        sb.append('}');
    }

    public final boolean parseField(final WireReader reader) throws IOException, MessagingIOException {
        boolean read = true;
        switch (reader.fieldNumber) {
            case 1: {
                this.msgId = reader.readInt64();
                break;
            }
            case 2: {
                this.sessionId = reader.readString();
                break;
            }
            case 3: {
                this.receivedTime = reader.readInt64();
                break;
            }
            case 4: {
                // Field 4 replaces serverInfo with a freshly parsed instance, while field 5 parses
                // into the existing result object rather than creating one.
                this.serverInfo = (ServerInfo)reader.readMessage(new ServerInfo());
                break;
            }
            case 5: {
                reader.readMessage(this.result);
                break;
            }
            // Unknown field numbers return false, leaving them to the caller.
            default: {
                read = false;
                break;
            }
        }
        return read;
    }

    public final int getKind() {
        return 1;
    }

    public final int getStatus() {
        return 0;
    }

}
