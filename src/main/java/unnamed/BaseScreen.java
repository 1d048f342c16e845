/*
 * Base for single-list screens. createRootPanel builds the list view with this screen as both
 * arguments, and the header panel is then read back as that TableView. The TableDataSource
 * defaults give one section with one row, cell height 42 and no headers, and subclasses supply the
 * cell content. Refresh and orientation changes relayout the table; refresh also subscribes to the
 * subclass's command ids, and onClose unsubscribes them.
 */
package unnamed;

public abstract class BaseScreen extends GameScreen implements AppEventHandler,
    GestureHandler, TableDataSource {
  /**
   * Assumes the header panel is a TableView; any other widget makes this cast throw
   * ClassCastException.
   */
  public final TableView getTableView() {
    return (TableView) getHeaderPanel();
  }

  public abstract Section createCell(TableView container, int cellId, int eventId);

  /**
   * Listeners are added for each id from getCommandIds on every refresh and removed in onClose, so both
   * calls must see the same ids.
   */
  public void refresh() {
    super.refresh();
    // The table is relaid out before the subscriptions are made.
    refreshContainer();
    int[] items = getCommandIds();
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        unnamed.EventQueue.subscribe(this, items[i], null);
      }
    }
  }

  public void refreshContainer() {
    getTableView().relayout();
  }

  public void onClose() {
    super.onClose();
    int[] items = getCommandIds();
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        EventQueue.unsubscribe(this, items[i], null);
      }
    }
  }

  public Widget createRootPanel() {
    return ViewFactory.createListView(this, this);
  }

  public final boolean initComponents() {
    super.initComponents();
    return true;
  }

  public void onChildAdded(Widget child) {
    getTableView();
  }

  public final void onOrientationChanged(int oldOrientation) {
    super.onOrientationChanged(oldOrientation);
    refreshContainer();
  }

  public int getSectionCount(TableView container) {
    return 1;
  }

  public boolean onDragStart(Section parent, TableView container, int direction, int index) {
    return true;
  }

  public boolean onScroll(TableView container, int offset, int depth) {
    return true;
  }

  /**
   * In touch mode a selection needs no relayout, so only key navigation triggers refreshLayout.
   */
  public void onSelect(TableView container, int i, int p) {
    if (!Config.touchMode) {
      refreshLayout();
    }
  }

  public int getRowCount(TableView container, int section) {
    return 1;
  }

  public abstract Widget getCellChild(TableView container, int index);

  public final Widget getChildAt(TableView container, int element, int section, int infoId) {
    return null;
  }

  public int getRowHeight(TableView container, int section) {
    return 0;
  }

  public int getCellHeight(TableView container, int element, int section) {
    return 42;
  }

  public String getTitle(TableView container, int element) {
    return null;
  }

  public boolean hasHeaders() {
    return false;
  }

  public int getCellBackground(TableView container, int element, int section) {
    return -1;
  }

  public abstract int[] getCommandIds();

  /**
   * ut 0, 1 and 4 go to the header panel. 7, 8 and 9 call onRightPressed but leave result false,
   * so those keys also reach super.handleKeyEvent, as does any key the panel did not consume.
   */
  public boolean handleKeyEvent(int keyCode, int ut) {
    boolean result = false;
    switch (ut) {
      case 0:
      case 1:
      case 4:
        {
          Widget panel = null;
          if ((panel = getHeaderPanel()) != null) {
            result = panel.handleKey(keyCode, ut);
          }
        }
        break;
      case 7:
      case 8:
      case 9:
        onRightPressed();
        break;
    }
    if (!result) {
      result = super.handleKeyEvent(keyCode, ut);
    }
    return result;
  }
}
