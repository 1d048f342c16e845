/*
 * Shows a one-section list menu of four entries, each of which pushes another screen when chosen.
 * The constructor fixes the string ids in menuIds and sets the title. createCell and getRowCount
 * build the rows from that array, and onDragStart maps the chosen row's id to the screen it
 * pushes; it is reached by a tap or through onLeftPressed.
 */
package unnamed;

public final class ContactMenuScreen extends BaseScreen
{

	public ContactMenuScreen()
	{
		// Row j of section 0 shows the string for menuIds[j], and onDragStart branches on the same
		// id, so the two must stay in step.
		menuIds = (new int[] {
			1062, 1103, 1152, 1131
		});
		setTitle(StringTable.getString(1126));
	}

	public final Widget getFocusedPanel()
	{
		TableView tableview;
		return tableview = (TableView)super.getFocusedPanel();
	}

	public final void layoutBody()
	{
		// In touch mode the left button is disabled and the right one is set to state 1; otherwise
		// both buttons get string labels.
		if(Config.touchMode)
		{
			getLeftButton().setDisabled(true);
			setRightButtonState(1);
			return;
		} else
		{
			setLeftButton(1121);
			setRightButton(1016);
			return;
		}
	}

	public final int[] getCommandIds()
	{
		return (new int[] {
			9, 11
		});
	}

	public final Section createCell(TableView tableview, int i, int j)
	{
		Section section = null;
		// Only section 0 has cells, so any other section yields null. A cell stored in the table
		// under the same text is reused before a new one is made.
		if(i == 0)
		{
			String s = StringTable.getString(menuIds[j]);
			if((section = tableview.findReusableCell(s)) == null)
				section = new Section(s);
			section.setText(s);
			section.setTextStyle(4);
		}
		return section;
	}

	public final boolean onDragStart(Section section, TableView tableview, int i, int j)
	{
		if(menuIds[j] == 1062)
			push((Screen)(MainMenu)ObjectFactory.getHolderCache(screenId));
		else
		if(menuIds[j] == 1103)
			push(ObjectFactory.getNodeCache(screenId));
		else
		if(menuIds[j] == 1152)
			push(ObjectFactory.getJobCache(screenId));
		else
		if(menuIds[j] == 1131)
			push((Screen)(SynchronizeForm)ObjectFactory.getEditCache(screenId));
		return true;
	}

	public final int getRowCount(TableView tableview, int i)
	{
		return menuIds.length;
	}

	public final void onLeftPressed()
	{
		TableView tableview;
		Section section;
		// The focused cell's offsetX and offsetY are passed as section and row, so the left key
		// acts like choosing that row.
		if((section = (tableview = getTableView()).getFocusedCell()) != null)
			onDragStart(section, tableview, section.offsetX, section.offsetY);
	}

	public final void onRightPressed()
	{
		popChild();
	}

	public final Widget getCellChild(TableView tableview, int i)
	{
		return null;
	}

	public final void refresh()
	{
		super.refresh();
	}

	private int menuIds[];
}
