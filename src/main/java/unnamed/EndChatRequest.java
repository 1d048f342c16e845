/*
 * Carries a request to end a chat session: the caller fills the fields, they are serialized as
 * tagged protocol fields, and the entry is sent over the shared messaging reader once a session
 * exists. The target server is resolved in the constructor; if that fails, the entry keeps a null
 * request and is never sent.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class EndChatRequest extends SequencedEntry
{
  public ChatType chatType = new ChatType();
  public String sessionId;
  public String uid;
  public String sender;
  private Vector receivers = new Vector();
  public MessageServerInfo request;

  public EndChatRequest(long uniqueId)
  {
    super(uniqueId);

    try
    {
      this.request = new MessageServerInfo(view, uniqueId);
    }
    catch (AppException exception)
    {
      this.request = null;
      Log.writeException(exception);
    }
  }

  public final void describe(StringBuffer buffer)
  {
    buffer.append("EndChatRequest:{msgID:").append(this.uniqueId);
    buffer.append(", chatType:").append(this.chatType);
    buffer.append(", sessionID:").append(this.sessionId);
    buffer.append(", UID:").append(this.uid);
    buffer.append(", sender:").append(this.sender);
    appendList(buffer, "receivers", this.receivers, false);
    buffer.append('}');
  }

  /**
   * Resets the message fields for reuse but leaves request as it is, so a cleared entry still goes
   * to the same server.
   */
  public final void clear()
  {
    this.uniqueId = 0L;
    this.chatType.clear();
    this.sessionId = null;
    this.uid = null;
    this.sender = null;
    this.receivers.removeAllElements();
  }

  /**
   * Tags 1 to 6 define the wire layout; renumbering or reordering them changes what the receiving
   * side decodes.
   */
  public final void writeTo(ProtoOutputStream writer) throws IOException
  {
    writer.writeInt64(1, this.uniqueId);
    writer.writeEnum(2, this.chatType);
    writer.writeString(3, this.sessionId);
    writer.writeString(4, this.uid);
    writer.writeString(5, this.sender);
    writer.writeStrings(6, this.receivers);
  }

  public final void addReceiver(String address)
  {
    this.receivers.addElement(address);
  }

  public final int getMessageType()
  {
    return 8;
  }

  public final void waitUntilReady()
  {
    MessagingConnection reader = view.messagingReader;

    // Failures while waiting or sending go to onError rather than to the caller.
    try
    {
      if (this.request == null)
        return;

      // The server is set on the shared reader before send, so the send goes to this entry's
      // server once its session is valid.
      reader.setServer(this.request);

      reader.waitForSession(this.threadId);

      reader.sendMessage(this);
    }
    catch (AppException exception)
    {
      onError(exception);
    }
  }
}
