package unnamed;

/**
 * Lets a TableView collapse and expand its sections.
 */
public interface ResultCallback {
    boolean isEnabled(TableView table);

    boolean isCollapsible(TableView table, int section);

    boolean isCollapsed(TableView table, int section, boolean collapsed);

    /**
     * Icons are given per section, one for the collapsed state and one for the expanded state.
     */
    int getCollapsedIcon(TableView table, int section);

    int getExpandedIcon(TableView table, int section);

    /**
     * 0 puts the icon left of the title, 1 right of it.
     */
    int getIconPosition();

    void onSectionCollapsed(TableView table, int section);

    void onSectionExpanded(TableView table, int section);
}
