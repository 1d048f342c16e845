/*
 * Shows a scrolling grid of 50-by-50 image panels, one for each entry of an ImageResources range,
 * and reports a chosen index to a SelectionHandler. The constructor builds the panels,
 * updateChildren lays them out in as many columns as the inner width allows, and handleKey moves
 * the selection by row or by item and scrolls to it. A choice reaches the handler from the confirm
 * action in handleKey, with the grid and index, or from the panels through selectionListener.
 * selectedItem is the state shared by key handling, onAttach and hasFocus.
 */
package unnamed;

import java.util.Vector;

public final class ItemGrid extends ScrollView {
    /**
     * Given to every panel; for a widget that is a child of the content view it passes the
     * widget's grandparent and child index to the handler, and ignores null widgets and
     * non-children.
     */
    private ItemListener selectionListener = new ItemListener() {
        final ItemGrid itemGrid;

        {
            this.itemGrid = ItemGrid.this;
        }

        public final void onItemAdded(Widget widget) {
            if (widget != null) {
                Vector children = this.itemGrid.contentView.children;
                int i = 0;
                int index = children.indexOf(widget);
                if (index >= 0 && index < children.size() && ItemGrid.getHandler(this.itemGrid) != null) {
                    ItemGrid.getHandler(this.itemGrid).onGridItemSelected(widget.parent.parent, index);
                }
            }
        }
    };

    private SelectionHandler selectionHandler = null;

    /**
     * Panel selected by keys; null until the first key press or onAttach.
     */
    private Panel selectedItem = null;

    /**
     * Number of panels built; layout positions this many children.
     */
    private int itemCount = 0;

    /**
     * Column count from the last layout, which handleKey uses to step one row.
     */
    private int columns = 1;

    public ItemGrid(SelectionHandler selectionHandler) {
        this(selectionHandler, -1);
    }

    /**
     * type -1 takes the panel count and first image index from the general range; any other type
     * uses getCellWidth2 and getCellHeight2 in those roles. Panel i shows image start + i.
     */
    public ItemGrid(SelectionHandler selectionHandler, int type) {
        this.selectionHandler = selectionHandler;
        setHorizontalPadding(16);
        setVerticalPadding(4);
        Panel item = null;
        int offset = 0;
        int start = 0;
        if (type == -1) {
            this.itemCount = ImageResources.getInstance().getRangeSize();
            start = ImageResources.getInstance().getRangeStart();
        } else {
            this.itemCount = ImageResources.getInstance().getCellWidth2(type);
            start = ImageResources.getInstance().getCellHeight2(type);
        }
        for (int i = 0; i < this.itemCount; i++) {
            item = new Panel(this.selectionListener);
            item.setImage(-1, 0);
            item.setImage(33, 1);
            item.setImage(33, 3);
            item.imageIndex = start + i;
            item.fillMode = 2;
            // Typed grids also set colors for the same indices 0, 1 and 3.
            if (type != -1) {
                item.setColor(0, 0);
                item.setColor(-1, 1);
                item.setColor(-1, 3);
            }
            addToContent(item);
        }
        this.scrollEnabled = true;
    }

    /**
     * True only when a panel is selected and its state is 3.
     */
    public final boolean hasFocus() {
        return this.selectedItem != null && this.selectedItem.getState() == 3;
    }

    /**
     * Places panels row by row in 50-pixel cells. Example: inner width 230 gives 4 columns; 10
     * items give 2 full rows plus 1 for the remainder, so content height is paddingTop + 150 +
     * paddingBottom. The view is fixed at 200 pixels high.
     */
    public final void updateChildren() {
        int x = 0;
        int y = 0;
        this.columns = getInnerWidth() / 50;
        int rows = this.itemCount / this.columns;
        if (this.itemCount % this.columns > 0) {
            rows++;
        }
        Rect bounds = null;
        Vector children = this.contentView.children;
        for (int i = 0; i < this.itemCount; i++) {
            ((Widget) children.elementAt(i)).setBounds(this.paddingLeft + (i % this.columns * 50), this.paddingTop + (i / this.columns * 50), 50, 50);
        }
        setContentSize(getWidth(), this.paddingTop + (rows * 50) + this.paddingBottom);
        setSize(getWidth(), 200);
    }

    /**
     * Works only while shown. Actions 0 and 1 step one row forward or back, clamped to the last or
     * first panel; 2 and 3 step one item and need a selection; 4 sends the selected index to the
     * handler. A handled key repaints and returns true; a step past an end is left unhandled.
     */
    public final boolean handleKey(int key, int action) {
        boolean handled = false;
        if (isShown()) {
            Vector children = this.contentView.children;
            int last = children.size();
            int selectedIndex = -1;
            if (this.selectedItem != null) {
                selectedIndex = children.indexOf(this.selectedItem);
            }
            Widget item;
            switch (action) {
                case 0:
                    // With no selection the first press only selects panel 0, without scrolling.
                    if (this.selectedItem == null) {
                        this.selectedItem = (Panel) children.elementAt(0);
                        this.selectedItem.activate(true);
                        handled = true;
                    } else if (selectedIndex < last - 1) {
                        // Example: 4 columns, 10 panels and index 7 give 11, clamped to 9, the
                        // last panel.
                        selectedIndex = this.columns + selectedIndex;
                        this.selectedItem = (Panel) children.elementAt(Math.min(selectedIndex, last - 1));
                        this.selectedItem.activate(true);
                        item = this.selectedItem;
                        highlight(item);
                        handled = true;
                        break;
                    }
                    break;
                case 1:
                    if (this.selectedItem == null) {
                        this.selectedItem = (Panel) children.elementAt(0);
                        this.selectedItem.activate(true);
                        handled = true;
                    } else if (selectedIndex > 0) {
                        selectedIndex -= this.columns;
                        this.selectedItem = (Panel) children.elementAt(Math.max(0, selectedIndex));
                        this.selectedItem.activate(true);
                        item = this.selectedItem;
                        highlight(item);
                        handled = true;
                        break;
                    }
                    break;
                case 2:
                    if (selectedIndex >= 1 && selectedIndex < last) {
                        this.selectedItem = (Panel) children.elementAt(selectedIndex - 1);
                        this.selectedItem.activate(true);
                        item = this.selectedItem;
                        highlight(item);
                        handled = true;
                    }
                    break;
                case 3:
                    if (selectedIndex >= 0 && selectedIndex < last - 1) {
                        this.selectedItem = (Panel) children.elementAt(selectedIndex + 1);
                        this.selectedItem.activate(true);
                        item = this.selectedItem;
                        highlight(item);
                        handled = true;
                    }
                    break;
                case 4:
                    if (!(this.selectedItem == null || selectedIndex < 0 || selectedIndex >= last)) {
                        if (this.selectionHandler != null) {
                            this.selectionHandler.onGridItemSelected(this, selectedIndex);
                        }
                        handled = true;
                    }
                    break;
                default:
                    break;
            }
        }
        if (handled) {
            invalidate();
        }
        return handled;
    }

    /**
     * x is set to 0 so the scroll target starts at the left edge.
     */
    private void highlight(Widget widget) {
        Rect bounds = widget.getBounds();
        bounds.position.x = 0;
        scrollToRect(bounds);
    }

    /**
     * Defaults the selection to the first panel and focuses it, so the grid needs at least one
     * panel here.
     */
    public final void onAttach() {
        if (this.selectedItem == null) {
            this.selectedItem = (Panel) this.contentView.children.elementAt(0);
        }
        focus(this.selectedItem);
    }

    /**
     * Lets the anonymous listener reach the private handler.
     */
    public static final SelectionHandler getHandler(ItemGrid itemGrid) {
        return itemGrid.selectionHandler;
    }
}
