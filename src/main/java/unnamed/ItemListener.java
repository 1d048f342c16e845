package unnamed;

/**
 * Told when a widget is tapped or selected.
 */
public interface ItemListener {
    void onItemAdded(Widget source);
}
