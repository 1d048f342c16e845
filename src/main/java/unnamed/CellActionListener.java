package unnamed;

/**
 * Cell action event handler
 */
public interface CellActionListener {
    /**
     * Called with the selected text item.
     */
    public void onTextSelected(Paintable item);
    public void onLinkAction(Paintable item, Point point);
}
