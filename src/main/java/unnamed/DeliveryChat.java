/*
 * Holds one delivered chat batch, decoded field by field from the wire, and on update routes each
 * inbox message to a handler and acknowledges the whole batch. parseField fills the session id,
 * chat type, inbox list, whisper receiver and more-results flag, and clear resets all of them.
 * update sends message type 2 to the notice handler, type 3 to answer handling once per receiver,
 * and every other type into a stored chat that the UI is told about. It then queues one
 * DeliveryReply with an item for each message.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class DeliveryChat extends BaseRecord {
  private String sessionId;
  private ChatType chatType;
  private Vector inboxMessages;
  private String whisperReceiver;
  private boolean hasMoreResult;

  public DeliveryChat() {
    this.chatType = new ChatType();
    this.inboxMessages = new Vector();
  }

  public final void describe(final StringBuffer buffer) {
    buffer.append("DeliveryChat:{sessionID:").append(this.sessionId);
    buffer.append(", chatType:").append(this.chatType);
    appendList(buffer, "inboxMessage", this.inboxMessages, false);
    buffer.append(", whisperReceiver:").append(this.whisperReceiver);
    buffer.append(", hasMoreResult:").append(this.hasMoreResult);
    buffer.append('}');
  }

  /**
   * Returns false for field numbers other than 1 to 5 so the caller can handle them; field 3 may
   * repeat, and each occurrence appends one InboxMessage.
   */
  public final boolean parseField(final WireReader reader) throws IOException, MessagingIOException {
    boolean handled = true;
    switch (reader.fieldNumber) {
      case 1: {
        this.sessionId = reader.readString();
        break;
      }
      case 2: {
        reader.readIntInto(this.chatType);
        break;
      }
      case 3: {
        this.inboxMessages.addElement(reader.readMessage(new InboxMessage()));
        break;
      }
      case 4: {
        this.whisperReceiver = reader.readString();
        break;
      }
      case 5: {
        this.hasMoreResult = reader.readBool();
        break;
      }
      default:
        handled = false;
    }
    return handled;
  }

  public final void clear() {
    this.sessionId = null;
    this.chatType.clear();
    this.inboxMessages.removeAllElements();
    this.whisperReceiver = null;
    this.hasMoreResult = false;
  }

  public final int getInboxCount() {
    return this.inboxMessages.size();
  }

  public final InboxMessage getInbox(final int index) {
    return (InboxMessage) this.inboxMessages.elementAt(index);
  }

  public final int getKind() {
    return 6;
  }

  public final void update() {
    final DeliveryReply reply = new DeliveryReply(this.timestamp);
    final ChatDatabase store = view.store;
    final String localId = view.account.getCarrier();
    for (int i = 0; i < getInboxCount(); i++) {
      final InboxMessage message = getInbox(i);
      // A message's own chat type wins when it is set; otherwise the batch-level chat type
      // applies, e.g. an unset message type in a batch of type 1 gives 1.
      final int effectiveChatType = message.chatType.hasValue() ? message.chatType.value : this.chatType.value;
      if (message.msgType.value == 2) {
        ReceivedMessageCommand.handleNotice(view, this.sessionId, message.chatMsg, message.sentTime);
      } else if (message.msgType.value == 3) {
        for (int j = message.getReceiverCount(), k = 0; k < j; k++) {
          ReceivedMessageCommand.handleAnswer(view, this.sessionId, effectiveChatType, message.getReceiver(k), message.msgId);
        }
      } else {
        final AccountSettings contact = ChatUtil.getContact(view, message.sender, null);
        final ImChatData chat = ChatUtil.getOrCreateChat(view, this.sessionId, contact, message.receivers, effectiveChatType, true);
        // The chat's timestamp is set to the current time and saved before the UI and
        // incoming-message callbacks see it.
        chat.timestamp = ServiceLocator.getInstance().currentTime();
        store.saveOrUpdate(chat);
        view.uiHandler.handleEntry(chat);
        view.onIncomingMessage(chat, message.msgType.value, message.chatMsg, contact, message.msgId, message.sentTime);
      }
      // Every message, whatever its type, gets a reply item that names the local carrier as
      // receiver.
      DeliveryChatReplyItem replyItem = new DeliveryChatReplyItem();
      replyItem.msgID = message.msgId;
      replyItem.receiver = localId;
      replyItem.sender = message.sender;
      replyItem.msgType.value = message.msgType.value;
      reply.addItem(replyItem);
    }
    reply.accountId = view.account.getUid();
    reply.status.setResultCode(ResultCode.SUCCESS);
    view.addCommand(reply, 0);
  }
}
