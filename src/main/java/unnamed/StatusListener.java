package unnamed;

/**
 * Receives the result of a version check: onResult when a newer version can be downloaded,
 * onUpToDate otherwise.
 */
public interface StatusListener {
	public void onResult(String curValue, String itemKey, String itemValue, boolean selected);

	public void onUpToDate();
}
