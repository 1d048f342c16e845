package unnamed;

/**
 * Told when a TabbedPage is left with Save or with Cancel.
 */
public interface TabbedPageListener {
    /**
     * Receives the page that was left, so one listener can serve several pages.
     */
    void onSave(TabbedPage page);

    void onCancel(TabbedPage page);
}
