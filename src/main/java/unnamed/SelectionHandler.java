package unnamed;

/**
 * Told when an item of a grid is chosen.
 */
public interface SelectionHandler {
    /**
     * index is the position of the chosen item within source.
     */
    void onGridItemSelected(Widget source, int index);
}
