package unnamed;

/** Interface implemented by classes that can handle AppEvents. */
public interface AppEventHandler {
	/** Handles an app event. */
	void handle(AppEvent evt);
}
