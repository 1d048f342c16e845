package unnamed;

/**
 * Thrown when JSON text cannot be parsed or written.
 */
public final class JsonException extends Exception {
    /**
     * Errors from the parser carry the character position in the message.
     */
    public JsonException(String message) {
        super(message);
    }
}
