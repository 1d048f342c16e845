package unnamed;

/**
 * Base of the unchecked errors the block ciphers throw, such as a too short data buffer.
 */
public class Payload extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public Payload() {
        super();
    }

    public Payload(String message) {
        super(message);
    }
}
