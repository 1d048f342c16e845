/*
 * Sequenced request that carries a message id and a list of user ids, serializes them as protobuf
 * fields and has waitBeforeRun cleared.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Request listing user ids; the list keeps no duplicates and the message type is 22.
 */
public final class InvalidUserRequest extends SequencedEntry {
   private Vector userIds = new Vector(3);

   public InvalidUserRequest(long uniqueId) {
      super(uniqueId);
      this.waitBeforeRun = false;
   }

   public final void describe(StringBuffer buffer) {
      buffer.append("InvalidUserRequest:{msgID:").append(this.uniqueId);
      appendList(buffer, "users", this.userIds, false);
      buffer.append('}');
   }

   public final void clear() {
      super.clear();
      this.userIds.removeAllElements();
   }

   /**
    * Field 1 holds the id as a varint. Field 2 repeats once per user id, and writeString skips
    * empty ids.
    */
   public final void writeTo(ProtoOutputStream output) throws IOException {
      output.writeInt64(1, this.uniqueId);
      output.writeStrings(2, this.userIds);
   }

   public final int getMessageType() {
      return 22;
   }

   public final void addUser(String userId) {
      if(!this.userIds.contains(userId)) {
         this.userIds.addElement(userId);
      }

   }
}
