/*
 * Creates one KeyValueStore at class initialization; get returns that instance.
 */
package unnamed;

public final class KeyValueStoreHolder {
	private static final KeyValueStore instance = new KeyValueStore();

	private KeyValueStoreHolder() {}

	public static final KeyValueStore get() {
		return instance;
	}
}
