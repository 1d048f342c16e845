/*
 * A screen showing a table with three mutually exclusive choice rows and a footer note, with save
 * and cancel passed to a TabbedPageListener. createCell builds each InputBox the first time it is
 * needed, titles it with tabTitleKey, and makes it editable when it matches selectedTab.
 * onItemRemoved keeps one row checked and records it in selectedTab. refresh picks the starting
 * choice and subscribes to events 22 and 45, onClose undoes that, and handle refreshes the table
 * when such an event comes from this screen's app.
 */
package unnamed;

public final class TabbedPage extends BaseScreen
  implements ToggleFieldListener
{
  /**
   * Filled on demand by createCell, one entry per choice; each index matches selectedTab.
   */
  private InputBox[]      tabs        = null;
  private Section         footer;
  public int              selectedTab = 0;
  private final TabbedPageListener callback;
  
  public TabbedPage(int titleId, TabbedPageListener cb)
  {
    setScreenId(titleId);
    callback = cb;
    String title = StringTable.getString(1018);
    setTitle(title);
    tabs = new InputBox[3];
  }
  
  /**
   * Indices outside 0 to 2 are treated as 0.
   */
  public static final int tabTitleKey(int index)
  {
    if ((index < 0) || (index >= 3)) {
      index = 0;
    }
    switch (index)
    {
    case 0: 
      return 1021;
    case 1: 
      return 1020;
    case 2: 
      return 1019;
    }
    return 1019;
  }
  
  public final Widget createRootPanel()
  {
    // The base table is returned with its layout deferred; the footer cell is kept for createCell
    // and getCellHeight.
    TableView footer = (TableView)super.createRootPanel();
    this.footer = new Section("Footer");
    this.footer.setTextStyle(-1);
    String footerText = StringTable.getString(1205);
    this.footer.setText(footerText);
    this.footer.setVerticalPadding(10);
    this.footer.setHorizontalPadding(4);
    this.footer.setTextSize(0);
    this.footer.lineColor = 0;
    this.footer.compact = true;
    footer.m_layoutDeferred = true;
    return footer;
  }
  
  public final void layoutBody()
  {
    // Both modes use 1118 for the left button; touch mode sets the right button's state instead of
    // its label.
    if (Config.touchMode)
    {
      setLeftButton(1118);
      setRightButtonState(1);
    }
    else
    {
      setLeftButton(1118);
      setRightButton(1016);
    }
  }
  
  public final void refresh()
  {
    refreshContainer();
    super.refresh();
    // -1 means no saved choice, so the app's value is used; anything out of range falls back to
    // tab 0.
    if (selectedTab == -1) {
      selectedTab = ((SsmIm)displayInfo).getPrivacy();
    }
    if ((selectedTab < 0) || (selectedTab >= 3)) {
      selectedTab = 0;
    }
    // Listeners registered here must be removed with the same types in onClose.
    EventQueue.subscribe(this, 22, (ChatApp)displayInfo);
    EventQueue.subscribe(this, 45, displayInfo);
  }
  
  public final void onClose()
  {
    super.onClose();
    EventQueue.unsubscribe(this, 22, (ChatApp)displayInfo);
    EventQueue.unsubscribe(this, 45, displayInfo);
    refreshContainer();
  }
  
  public final int[] getCommandIds()
  {
    return new int[] { 9, 11 };
  }
  
  public final Section createCell(TableView view, int row, int column)
  {
    Section result;
    // Column 3 is the footer, and columns 0 to 2 are the choices.
    if (column == 3)
    {
      result = footer;
    }
    else
    {
      // Each row is built once and reused, so a later change to selectedTab does not change an
      // existing row's editable flag.
      if (tabs[column] == null)
      {
        tabs[column] = new InputBox(null, this, -1, 1);
        tabs[column].setEditable(column == selectedTab);
        int titleKey = 0;
        switch (column)
        {
        case 0: 
          titleKey = tabTitleKey(0);
          break;
        case 1: 
          titleKey = tabTitleKey(1);
          break;
        case 2: 
          titleKey = tabTitleKey(2);
          break;
        default: 
          titleKey = tabTitleKey(0);
        }
        String title = StringTable.getString(titleKey);
        tabs[column].setInputText(title);
      }
      result = tabs[column];
    }
    return result;
  }
  
  public final int getSectionCount(TableView view)
  {
    return 1;
  }
  
  public final int getRowCount(TableView view, int index)
  {
    return 4;
  }
  
  public final int getCellHeight(TableView view, int row, int column)
  {
    // The footer height follows its wrapped text at the current cell width; every other cell is 46
    // pixels high.
    if ((row == 0) && (column == 3))
    {
      footer.setWidth(view.getCellWidth());
      return footer.getHeight();
    }
    int result = 46;
    

    return result;
  }
  
  public final int getRowHeight(TableView view, int index)
  {
    return 0;
  }
  
  public final String getTitle(TableView view, int index)
  {
    return null;
  }
  
  public final Widget getCellChild(TableView view, int index)
  {
    Widget tv = null;
    return tv;
  }
  
  /**
   * Left saves and right cancels, and the listener receives this page in both cases.
   */
  public final void onLeftPressed()
  {
    callback.onSave(this);
  }
  
  public final void onRightPressed()
  {
    callback.onCancel(this);
  }
  
  public final void handle(AppEvent r)
  {
    // A null event is ignored before it reaches the base handler.
    if (r == null) {
      return;
    }
    super.handle(r);
    switch (r.type)
    {
    case 22: 
    case 45: 
      // Refreshes only for events from this screen's own app.
      if (r.source == (ChatApp)displayInfo)
        refreshContainer();
      break;
    }
  }
  
  public final void onItemAdded(ToggleField customToggleField)
  {
  }
  
  public final void onItemRemoved(ToggleField selectedItem)
  {
    // Only a checked item starts the sweep: every other built tab is unchecked, and selectedTab
    // becomes the index of the checked one.
    if ((selectedItem != null) && (selectedItem.isChecked()))
    {
      int l = tabs.length;
      for (int i = 0; i < l; i++) {
        if (tabs[i] != null) {
          ToggleField tab = tabs[i].input;
          // debounce is raised on every tab and cleared on the chosen one, but nothing reads it;
          // an unchecked tab calls back here and is skipped by the isChecked test.
          tab.debounce = true;
          if (tab != selectedItem)
            tab.setChecked(false);
          else {
            tab.debounce = false;
            selectedTab = i;
          }
        }
      }
    }
  }
}
