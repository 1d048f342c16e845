package unnamed;

/** The session state MessagingConnection.updateSession stores; it is only tested for null. */
public class StateMachine {
}
