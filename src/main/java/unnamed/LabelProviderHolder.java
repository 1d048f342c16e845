package unnamed;

/**
 * Holds the singleton instance of {@link LabelProvider}.
 */
public final class LabelProviderHolder {

    /**
     * Created eagerly when the holder class loads.
     */
    private static final LabelProvider INSTANCE = new LabelProvider();

    /**
     * Prevents this class from being instantiated.
     */
    private LabelProviderHolder() {}

    /**
     * Gets the singleton instance of LabelProvider.
     */
    public static final LabelProvider getInstance() {
        return INSTANCE;
    }
}
