/*
 * Creates one ConnectionCommand at class initialization; get returns that instance.
 */
package unnamed;

public final class ConnectionCommandHolder {
	private static final ConnectionCommand instance = new ConnectionCommand();

	private ConnectionCommandHolder() {}

	public static final ConnectionCommand get() {
		return instance;
	}
}
