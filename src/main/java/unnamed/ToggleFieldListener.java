package unnamed;

/**
 * Listener of a ToggleField: onItemRemoved when its checked state changes, onItemAdded when the
 * focus leaves it.
 */
public interface ToggleFieldListener {
    /**
     * Receives the field itself, so one listener can serve several toggles.
     */
    void onItemAdded(ToggleField field);

    void onItemRemoved(ToggleField field);
}
