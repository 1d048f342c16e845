/*
 * Base screen for a single-section list of strings supplied by getItems, drawn as reusable detail
 * cells 44 pixels high. Subclasses can add an indicator and a subtitle per row through getRowValue
 * and getSubtitle. The left soft key acts on the focused row, and the right key or cancel pops the
 * screen.
 */
package unnamed;

import java.util.Vector;

public abstract class ListScreen extends BaseScreen
{
	public final void layoutBody()
	{
		String selectedEntry = null;
		// Demo mode disables the left button; otherwise it shows 1121 only when the focused row
		// holds a non-empty string.
		if (Config.demo)
		{
			getLeftButton().setDisabled(true);
			setRightButtonState(1);
		} else
		{
			Section selectedCell = getTableView()
					.getFocusedCell();
			if (selectedCell != null)
			{
				// The focused cell's offsetY serves as the row index into getItems.
				selectedEntry = (String) VectorUtil.getOrNull(getItems(),
						selectedCell.offsetY);
			}
			if (StringUtil.isNotEmpty(selectedEntry))
			{
				setLeftButton(1121);
			} else
			{
				setLeftButton(2);
			}
			setRightButton(1016);
		}
	}
	
	public abstract Vector getItems();
	
	public int getCellHeight(TableView tableView, int sectionIndex, int rowIndex)
	{
		return 44;
	}
	
	public int[] getCommandIds()
	{
		return null;
	}
	
	public final void onLeftPressed()
	{
		TableView contentView = getTableView();
		Section selection = contentView.getFocusedCell();
		if (selection != null)
		{
			// offsetX and offsetY are passed as the section and row index.
			onDragStart(selection, contentView, selection.offsetX,
					selection.offsetY);
		}
	}
	
	public void onRightPressed()
	{
		popChild();
	}
	
	public final void onCancelKey()
	{
		// Cancel goes through onRightPressed, so overriding that also changes cancel.
		onRightPressed();
	}

	public Section createCell(TableView tableView, int sectionIndex, int rowIndex) {
		String cellClass = "TableViewCell";
		DetailCell newCell = (DetailCell) tableView.findReusableCell(cellClass);
		// Padding is set only when a cell is first created; reused cells keep it.
		if (newCell == null) {
			newCell = new DetailCell(cellClass, false, true, null);
			newCell.body.setPaddingTop(2);
			newCell.body.setHorizontalPadding(4);
		}
		String name = (String) getItems().elementAt(rowIndex);
		// An empty name shows string 1091 with no indicator or subtitle, skipping the subclass
		// hooks.
		if (StringUtil.isEmpty(name)) {
			newCell.setText(StringTable.getString(1091));
			newCell.setIndicatorIndex(-1);
			newCell.setSecondaryText(null);
		} else {
			newCell.setText(name);
			newCell.setIndicatorIndex(getRowValue(rowIndex));
			newCell.setSecondaryText(getSubtitle(rowIndex));
		}
		return newCell;
	}
	
	public String getSubtitle(int row)
	{
		return null;
	}
	
	public int getRowValue(int row)
	{
		return -1;
	}
	
	public final int getRowCount(TableView tableView, int sectionIndex)
	{
		return getItems().size();
	}
	
	public final Widget getCellChild(TableView view, int sectionIndex)
	{
		return null;
	}
}
