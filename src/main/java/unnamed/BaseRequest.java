package unnamed;

import java.util.Vector;

/**
 * A chat message request (InitChat, Chat, InviteChat). messageId and message name the stored
 * message it carries, for the reply or the error to report on.
 */
public abstract class BaseRequest extends SequencedEntry {
   public int msgType;
   public int chatType;
   public String sender;
   public Vector receivers = new Vector();
   public String uid;
   public String imei;
   public String chatMsg;
   public long messageId;
   public MessageDetails message;

   public BaseRequest(long threadId) {
      super(threadId);
   }

   public final void addReceiver(String receiver) {
      receivers.addElement(receiver);
   }

   /**
    * messageId and message are left as they are; only the request fields are reset.
    */
   public void clear() {
      super.clear();
      msgType = 0;
      chatType = 0;
      sender = null;
      receivers.removeAllElements();
      uid = null;
      imei = null;
      chatMsg = null;
   }

   /**
    * A send that failed or got no reply is reported to the UI as a failed transfer.
    */
   public void onError(AppException error) {
      // The chat is looked up by threadId and the stored message by messageId when the error
      // happens, not when the request was built.
      ImChatData chat = view.store.getById(threadId);
      view.uiHandler.handleTransferError(chat, view.messageDao.findById(messageId), message,
            error.errorCode, error.getMessage());
   }
}
