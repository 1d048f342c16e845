/*
 * Parses the reply to an end-chat request: its message id and result. update disconnects the
 * messaging connection only when the owning request is present and the connection reports that it
 * is on the current server for that request's thread id.
 */
package unnamed;

import java.io.IOException;

public final class EndChatReply extends BaseCommand {

   public final void describe(StringBuffer b) {
      b.append("EndChatReply:{msgID:").append(this.msgId);
      b.append(", result:").append(this.result);
      b.append('}');
   }

   public final boolean parseField(WireReader reader) throws IOException, MessagingIOException {
      switch(reader.fieldNumber) {
      case 1:
         this.msgId = reader.readInt64();
         return true;
      case 2:
         reader.readMessage(this.result);
         return true;
      default:
         return false;
      }
   }

   public final int getKind() {
      return 9;
   }

   public final void update() {
      EndChatRequest request;
      MessagingConnection connection;
      if((request = (EndChatRequest)this.owner) != null && (connection = view.messagingReader).isCurrentServer(this.name, this.code, request.threadId)) {
         connection.disconnect();
      }

   }

   public final int getStatus() {
      return 8;
   }
}
