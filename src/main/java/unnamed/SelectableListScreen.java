/*
 * Checklist screen over the group database. Row 0 is a select-all toggle, and the rows after it
 * are groups shown with their member counts. itemIds holds the ids loaded from groupDb and
 * selectedIds the checked ones, inserted in sorted order. The left button removes the selected
 * user groups and leaves the screen, and events 26 and 15 reload the list.
 */
package unnamed;

public class SelectableListScreen extends BaseScreen implements ToggleFieldListener
{
	public IntVector selectedIds;
	public IntVector itemIds;
	private final InputBox selectAllCell;

	public SelectableListScreen()
	{
		this.selectedIds = new IntVector(25, 25, true);
		this.itemIds = new IntVector(10, 10, false);
		this.setTitle(StringTable.getString(1050));
		this.selectAllCell = new InputBox(null, null, -1, 2);
		this.selectAllCell.setInputText(this.getSelectAllLabel());
		// The select-all box gets its own listener, so toggling it selects or clears everything
		// instead of running the per-row handler.
		this.selectAllCell.input.listener = new ToggleFieldListener()
		{
			public final SelectableListScreen screen;
			{
				this.screen = SelectableListScreen.this;
			}

			public final void onItemRemoved(ToggleField input)
			{
				this.screen.setAllSelected(input.isChecked());
			}

			public final void onItemAdded(ToggleField item)
			{
				this.screen.getRightButton().setDisabled(true);
			}
		};
	}

	public void layoutBody()
	{
		if(Config.touchMode)
		{
			if(this.itemIds.size > 0)
			{
				this.setLeftButton(1047);
			}
			else
			{
				this.getLeftButton().setDisabled(true);
			}
			this.setRightButtonState(1);
		}
		else
		{
			if(this.itemIds.size > 0)
			{
				this.setLeftButton(1047);
				this.dispatchMenuKey(12);
			}
			else
			{
				this.getLeftButton().setDisabled(true);
				this.getRightButton().setDisabled(true);
			}
			this.setRightButton(1033);
		}
	}

	public final int[] getCommandIds()
	{
		return new int[]{26, 15};
	}

	/**
	 * Event 26 always reloads; event 15 reloads only when its group id is one of the listed
	 * groups.
	 */
	public final void handle(AppEvent event)
	{
		super.handle(event);
		if((26 == event.type))
		{
			this.refreshItems();
		}
		else
		{
			Object value = null;
			if((15 == event.type)
					&& ((value = event.getProperty("NOTI_PROP_CONTACT_GROUP_ID")) instanceof Integer)
					&& (IntVector.containsIn(this.itemIds, ((Integer)value).intValue())))
			{
				this.refreshItems();
			}
		}
	}

	/**
	 * Every refresh clears the selection, and it reloads the items first only while the messenger
	 * is not active.
	 */
	public void refresh()
	{
		if(!((Messenger)this.screenSession).active)
		{
			this.refreshItems();
		}
		this.selectedIds.clear();
		this.onDataChanged();
		super.refresh();
	}

	public final void onHide()
	{
		super.onHide();
		this.refreshLayout();
	}

	public void onDataChanged() {
	}

	/**
	 * Walks up to the enclosing cell and uses its offsetY as the row, minus one for the select-all
	 * row. Example: a check in row 3 inserts itemIds[2].
	 */
	public final void onItemRemoved(ToggleField input)
	{
		Widget parent = input.parent;
		Section cell = null;
		while(parent != null) {
			if((parent instanceof Section)) {
				cell = (Section)parent;
				break;
			}
			parent = parent.parent;
		}
		if(cell != null)
		{
			// row 0 is the "select all" cell
			if(input.isChecked())
			{
				this.selectedIds.insertSorted(this.itemIds.get(cell.offsetY-1));
			}
			else
			{
				this.selectedIds.removeValue(this.itemIds.get(cell.offsetY-1));
			}
			this.refreshLayout();
			this.updateSelectAll();
		}
	}

	public final void onItemAdded(ToggleField input)
	{
		this.getRightButton().setDisabled(true);
	}

	/**
	 * Only row 0 reacts to a tap here and flips select-all; other rows change through their own
	 * toggles.
	 */
	public final boolean onDragStart(Section cell, TableView parent, int section, int row)
	{
		if(row == 0)
		{
			ToggleField tf = ((InputBox)cell).input;
			if(!(tf == null))
			{
				this.setAllSelected(!tf.isChecked());
			}
		}
		return true;
	}

	public void updateSelectAll()
	{
		// Compares counts only, so with no groups and nothing selected, 0 equals 0 and the box
		// shows as checked.
		if(this.selectedIds.size == this.itemIds.size)
		{
			this.selectAllCell.input.setCheckedState(true,false);
		}
		else
		{
			this.selectAllCell.input.setCheckedState(false,false);
		}
	}

	public final void setSelectAll(boolean check)
	{
		this.selectAllCell.input.setCheckedState(check,false);
	}

	public String getSelectAllLabel()
	{
		return StringTable.getString(1122);
	}

	public void setAllSelected(boolean check)
	{
		if(check)
		{
			this.selectAll();
		}
		else
		{
			this.deselectAll();
		}
	}

	public final void deselectAll()
	{
		this.selectedIds.clear();
		this.refreshItems();
	}

	/**
	 * Clearing first means each id is inserted once.
	 */
	public final void selectAll()
	{
		this.selectedIds.clear();
		for(int idx = 0; idx < this.itemIds.size; idx++)
		{
			this.selectedIds.insertSorted(this.itemIds.get(idx));
		}
		this.refreshItems();
	}

	/**
	 * The caller's vector is used as is, so later toggles change it too.
	 */
	public final void setSelection(IntVector values)
	{
		this.selectedIds = values;
		this.refreshItems();
	}

	/**
	 * One extra row for select-all, but no rows at all without groups, so the empty-state text
	 * stands alone.
	 */
	public final int getRowCount(TableView source, int section)
	{
		int retVal = 0;
		if(this.itemIds.size == 0)
		{
			retVal = 0;
		}
		else
		{
			retVal = this.itemIds.size+1;
		}
		return retVal;
	}

	/**
	 * With nothing selected a prompt is shown and the screen stays. Otherwise groups that fail
	 * isUserGroup are skipped, the rest are removed, a result dialog is shown and the screen is
	 * popped.
	 */
	public void onLeftPressed()
	{
		if(this.getLeftButton().disabled)
		{
			return;
		}
		else if(this.selectedIds.size==0)
		{
			Dialog dialog = new Dialog(null, StringTable.getString(1147), this, 1094);
			dialog.show();
			return;
		}
		else
		{
			ContactStore cs = ((ChatApp)this.displayInfo).groupDb;
			for(int idx = 0; idx < this.selectedIds.size; idx++)
			{
				ContactGroup cg = cs.getRecordById(this.selectedIds.get(idx));
				if((cg != null) 
						&& (cg.isUserGroup()))
				{
					cs.removeRecord(cg);
				}
			}
			Dialog dialog = new Dialog(null, StringTable.getString(1051), this, 1094);
			dialog.show();
			this.popChild();
		}
	}

	public final void onRightPressed()
	{
		this.popChild();
	}

	public final Widget getCellChild(TableView source, int section)
	{
		return null;
	}

	/**
	 * Ids are reloaded before the relayout so row counts and createCell see the new list;
	 * selectedIds is not filtered against it.
	 */
	public final void refreshItems()
	{
		this.itemIds = ((ChatApp)this.displayInfo).groupDb.getIds(true);
		this.getTableView().relayout();
		this.updateSelectAll();
		if(this.itemIds.size==0)
		{
			this.showText(StringTable.getString(1173), -1);
		}
		else
		{
			this.hideDialog();
		}
		this.refreshLayout();
	}

	public final Section createCell(TableView source, int section, int row)
	{
		ContactStore cs = ((ChatApp)this.displayInfo).groupDb;
		if(row == 0)
		{
			this.selectAllCell.setInputText(this.getSelectAllLabel());
			return this.selectAllCell;
		}
		int groupId = this.itemIds.get(row-1);
		ContactGroup group = cs.getRecordById(groupId);
		InputBox cv = (InputBox)source.findReusableCell("FormCheckboxTableViewCell");
		if(cv == null)
		{
			cv = new InputBox("FormCheckboxTableViewCell", null, -1, 2);
			cv.input.inputField.setWrapMode(1);
		}
		cv.setInputText((new StringBuffer()).append(group.getName()).append(" (").append(group.getMemberCount()).append(")").toString());
		// The listener is detached while the box is set from selectedIds, so restoring a state
		// cannot call back into this screen.
		cv.input.listener = null;
		cv.input.setChecked(this.selectedIds.contains(groupId));
		cv.input.listener = this;
		return cv;
	}
}
