package unnamed;

/**
 * Told by the SMS verification screen when its button row is tapped (onDone) and when the user
 * confirms the typed code (onText).
 */
public interface SmsVerificationListener {
    /**
     * Takes no argument, so listeners cannot tell which button was tapped.
     */
    void onDone();

    /**
     * Receives the code exactly as the user typed it.
     */
    void onText(String code);
}
