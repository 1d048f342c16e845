package unnamed;

/**
 * A received protocol record that names its message type.
 */
public interface TypedItem {
    /**
     * Readers compare this value to choose how to handle the record.
     */
    int getKind();
}
