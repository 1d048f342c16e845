package unnamed;

/**
 * Callbacks for a session's start, indexed results, status, errors, toggle and completion.
 */
public interface SessionListener{
    void onStart();
    void onResult(int index, String value);
    void onStatus(int id);
    void onError(int index, String value);
    void onToggle(boolean value_);
    void onDone();
}
