/*
 * Callback contract for a chat session: state changes and their failures, incoming messages and
 * notices with details, connection up and down events and queries, warnings, info codes and
 * muting.
 */
package unnamed;

public interface ChatEventListener extends ChatProtocolListener
{
	void onStateChanged(RecordRef state);
	void onStateChangeFailed(int code, String message);
	void onChatMessage(String message, MessageDetails details);
	void onChatMessageWithId(String message, MessageDetails details, int messageId, String sender);
	void onChatNotice(String message, MessageDetails details);
	boolean isConnected();
	void onConnected();
	void onDisconnected();
	void onWarning(int code, String message);
	void onInfo(int code, String message);
	void setMuted(boolean muted);
}
