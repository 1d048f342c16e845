/*
 * Creates one PopupNotifier with 10012 at class initialization; get returns that instance.
 */
package unnamed;

public final class PopupNotifierHolder {
	private static final PopupNotifier instance = new PopupNotifier(10012);

	private PopupNotifierHolder() {}

	public static final PopupNotifier get() {
		return instance;
	}
}
