/*
 * Sends one chat message. Only the thread id and message id are stored, and waitUntilReady reloads
 * the chat and message from the owner's stores, builds an InitChatRequest or a ChatRequest, and
 * sends it through the owner's messaging connection. isReady sets the sent flag, removes this task
 * from the owner's command queue, and notifies the UI handler only if that removal succeeded. Once
 * sent is set, waitUntilReady returns immediately.
 */
package unnamed;

public final class SendMessageCommand extends HttpRequestTask implements Readiness {
   private long threadId;
   private long messageId;
   private MessageDetails message;

   public SendMessageCommand(final SsmImClient owner, final ImChatData chat,
         final MessageDetails another, final MessageDetails flattened) {
      super(owner);
      // Only ids are kept, so the send uses whatever state the chat and message have when
      // waitUntilReady runs.
      threadId = chat.threadId;
      messageId = another.getMessageId();
      message = flattened;
   }

   @Override
   public final String toString() {
      return "SsmSendMessageCommand";
   }

   private boolean sent = false;

   @Override
   public final void waitUntilReady() throws InterruptedException {
      if (sent) {
         return;
      }
      final MessagingConnection writer = owner.messagingReader;
      final ChatDatabase store = owner.store;
      final ImChatData chat = store.getById(threadId);
      final MessageDetails flat = owner.messageDao.findById(messageId);
      // If the message no longer exists, nothing is sent.
      if (flat == null) {
         return;
      }
      ImAttachment attachment = null;
      // Only the first attachment is loaded. When it is present, its description replaces the body
      // text as chatMsg.
      if (flat.getAttachmentCount() > 0) {
         attachment = this.owner.attachmentStore.loadAttachment(flat.getAttachmentAt(0));
      }
      final UserProfile account = owner.account;
      final BaseRequest mo;
      // A chat without a chatId starts with an init request. Otherwise the existing chat id is
      // used as the session id.
      if (StringUtil.isEmpty(chat.chatId)) {
         mo = new InitChatRequest(threadId);
      }
      else {
         mo = new ChatRequest(threadId);
         ((ChatRequest) mo).sessionId = chat.chatId;
      }
      final String imei = account.getImei();
      final String carrier = account.getCarrier();
      String subject = flat.subject;
      // The subject keeps the request's uniqueId across attempts. The first send stores it and
      // saves the message, and later sends parse it back. A non-numeric subject makes parseLong
      // throw.
      if (StringUtil.isEmpty(subject)) {
         flat.setSubject(String.valueOf(mo.uniqueId));
         owner.messageDao.save(flat);
      }
      else {
         mo.uniqueId = Long.parseLong(subject);
      }
      mo.imei = imei;
      mo.uid = account.getUid();
      mo.sender = carrier;
      mo.chatMsg = attachment == null ? flat.getBodyText(false) : attachment.description;
      mo.messageId = flat.getMessageId();
      final String[] users = chat.getAttendees();
      for (int i = 0; i < users.length; i++) {
         mo.addReceiver(users[i]);
      }
      final ChatType chatInfo = new ChatType();
      chatInfo.setFromConversation(chat);
      mo.chatType = chatInfo.value;
      // msgType is 1 when an attachment is present and 0 otherwise.
      mo.msgType = attachment == null ? 0 : 1;
      mo.message = message;
      try {
         writer.setServer(new MessageServerInfo(owner, threadId));
         // Requests of message type 4 wait for the thread's session before sending.
         if (mo.getMessageType() == 4) {
            writer.waitForSession(threadId);
         }
         writer.sendMessage(mo);
      }
      catch (final AppException e) {
         // If there was an error and we can retry, do so.
         if (mo.getMessageType() == 4 && e.errorCode >= 3000 && e.errorCode < 4000) {
            waitUntilReady();
         }
         else {
            mo.onError(e);
         }
      }
   }

   @Override
   public final boolean isReady() {
      // The sent flag is set before the queue check, whether or not removal succeeds.
      sent = true;
      final SsmImClient owner = this.owner;
      boolean started = false;
      try {
         // Any exception from remove is swallowed and leaves started false.
         started = owner.commandQueue.queue.remove(this);
      }
      catch (Exception e) {
      }
      // The UI is notified only when this task was actually removed. It receives freshly loaded
      // chat and message data plus the flattened message given at construction.
      if (started) {
         final ImChatData chat = owner.store.getById(threadId);
         final MessageDetails norm = owner.messageDao.findById(messageId);
         owner.uiHandler.handleTransferEnd(chat, norm, message);
      }
      return started;
   }
}
