/*
 * Callbacks a TableView's handler gets for dragging a Section, scrolling, row heights and
 * selection.
 */
package unnamed;

public interface GestureHandler extends ItemListener
{
    boolean onDragStart(Section item, TableView list, int x, int y);
    boolean onScroll(TableView list, int dir, int delta);
    int getRowHeight(TableView list, int index);
    void onSelect(TableView list, int index, int x);
}
