package unnamed;

/** Marker interface of ConversationViewController. */
public interface IdleListener {
}
