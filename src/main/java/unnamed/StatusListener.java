package unnamed;

/**
 * Receives selection results for an item, then one onFinished call.
 */
public interface StatusListener {
	public void onResult(String curValue, String itemKey, String itemValue, boolean selected);

	public void onFinished();
}
