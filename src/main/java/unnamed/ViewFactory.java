/*
 * Builds a TableView for a data source and gesture handler in display mode 0, with focusable cells
 * and a fixed fill colour.
 */
package unnamed;

public final class ViewFactory{
	public static final TableView createListView(TableDataSource dataSource, GestureHandler actionHandler){
		TableView listView = new TableView(dataSource, actionHandler);
		listView.setDisplayMode(0);
		listView.m_cellsFocusable = true;
		listView.m_fillColor = -1185826;
		return listView;
	}
}
