/*
 * Builds one ConversationViewController with 10012 at class initialization; get always returns it.
 */
package unnamed;

public final class ConversationViewControllerHolder {
	private static final ConversationViewController instance = new ConversationViewController(10012);

	private ConversationViewControllerHolder() {}

	public static final ConversationViewController get() {
		return instance;
	}
}
