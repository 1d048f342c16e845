package unnamed;

/**
 * Told by the SMS verification screen when its button row is tapped (onDone) and when the user
 * confirms the typed code (onText).
 */
public interface CommandListener2 {
    void onDone();

    void onText(String code);
}
