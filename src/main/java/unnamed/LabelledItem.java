package unnamed;

/**
 * A URL found in a text; opening it opens its text as the address.
 */
public final class LabelledItem extends BaseItem {

    public LabelledItem(String url, int start, int end) {
        super(url, start, end);
    }

    /**
     * Shows the item's own text as its label.
     */
    public final String getLabel() {
        return this.text;
    }
}
