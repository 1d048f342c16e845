package unnamed;

public final class ContactMenuScreen extends BaseScreen
{

	public ContactMenuScreen()
	{
		// Row j of section 0 shows the string for menuIds[j], and handleItem branches on the same
		// id, so the two must stay in step.
		menuIds = (new int[] {
			1062, 1103, 1152, 1131
		});
		setTitle(StringTable.getString(1126));
	}

	public final Widget getDataItem()
	{
		TableView tableview;
		return tableview = (TableView)super.getDataItem();
	}

	public final void refreshMenu()
	{
		if(Config.touchMode)
		{
			getSoftKeyBar().setVisible(true);
			setSoftKeyMode(1);
			return;
		} else
		{
			// Without a touch screen the soft keys carry the commands instead of a soft key bar.
			setLeftSoftKey(1121);
			setRightSoftKey(1016);
			return;
		}
	}

	public final int[] getSupportedIds()
	{
		return (new int[] {
			9, 11
		});
	}

	public final Section createItem(TableView tableview, int i, int j)
	{
		Section section = null;
		// Only section 0 has rows; any other section gets null.
		if(i == 0)
		{
			String s = StringTable.getString(menuIds[j]);
			// An existing cell with the same text is reused rather than built again.
			if((section = tableview.findItem(s)) == null)
				section = new Section(s);
			section.setText(s);
			section.setStyle(4);
		}
		return section;
	}

	public final boolean handleItem(Section section, TableView tableview, int i, int j)
	{
		// An id that matches no branch does nothing but still counts as handled.
		if(menuIds[j] == 1062)
			showScreen((Screen)(MainMenu)ObjectFactory.getHolderCache(context));
		else
		if(menuIds[j] == 1103)
			showScreen(ObjectFactory.getNodeCache(context));
		else
		if(menuIds[j] == 1152)
			showScreen(ObjectFactory.getJobCache(context));
		else
		if(menuIds[j] == 1131)
			showScreen((Screen)(SynchronizeForm)ObjectFactory.getEditCache(context));
		return true;
	}

	public final int getItemCount(TableView tableview, int i)
	{
		return menuIds.length;
	}

	public final void processSelection()
	{
		TableView tableview;
		Section section;
		// With nothing focused, the selection is ignored.
		if((section = (tableview = (TableView)getContentView()).getFocusedCell()) != null)
			handleItem(section, tableview, section.offsetX, section.offsetY);
	}

	public final Widget createSeparator(TableView tableview, int i)
	{
		return null;
	}

	public final void onShow()
	{
		refreshList();
	}

	private int menuIds[];
}
