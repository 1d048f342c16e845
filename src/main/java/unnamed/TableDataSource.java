package unnamed;

/**
 * Interface used to provide data source for a TableView.
 */
public interface TableDataSource
{
	/**
	 * Return the number of sections in this data source.
	 * @param list the TableView which is requesting the data.
	 * @return the number of sections.
	 */
	public int getSectionCount(TableView list);
	/**
	 * Return the number of rows in this section.
	 * @param list the TableView which is requesting the data.
	 * @param section The section to return the number of rows for.
	 * @return the number of rows.
	 */
	public int getRowCount(TableView list, int section);
	/**
	 * Background resource for the given row.
	 */
	public int getCellBackground(TableView tableView, int section, int row);
	/**
	 * Builds or reuses the cell shown for the given row.
	 */
	public Section createCell(TableView list, int section, int row);
	/**
	 * Height of the given row.
	 */
	public int getCellHeight(TableView tableView, int section, int row);
	public String getTitle(TableView tableView, int section);
	public boolean hasHeaders();
	public String getSectionTitle(TableView tableView, int section);
	public Widget getCellChild(TableView tableView, int section);
	/**
	 * Child widget at childIndex inside the given row.
	 */
	public Widget getChildAt(TableView tableView, int section, int row, int childIndex);
}
