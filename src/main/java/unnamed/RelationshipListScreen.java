/*
 * Shows up to ten contacts ranked by the contact store's topKeys, reloaded on each refresh. Each
 * row shows the name, the photo, a badge for the first three rows, and the contact's received and
 * sent counts with their percentage; selecting a row opens its ProfileScreen. With no ranked
 * contacts, a single disabled message row takes the list's place, and the left button and
 * selection both do nothing.
 */
package unnamed;

public final class RelationshipListScreen extends BaseScreen
{
	private IntVector relationships = null;
	
	public RelationshipListScreen()
	{
		setTitle(StringTable.getString(1111));
	}
	
	public final void layoutBody()
	{
		if (Config.demo)
		{
			getLeftButton().setDisabled(true);
			setRightButtonState(1);
		} else
		{
			// Left button 1143 appears only when there are ranked contacts; onLeftPressed checks
			// for that code.
			if ((this.relationships == null) || (this.relationships.size == 0))
			{
				setLeftButton(2);
			} else
			{
				setLeftButton(1143);
			}
			setCenterButton(2);
			setRightButton(1016);
		}
	}
	
	private void loadRelationships()
	{
		ChatApp app = (ChatApp) this.displayInfo;
		IndexedRecordTable contacts = app.getContactStore();
		// Reloaded on every refresh, so the ranking reflects the latest contact data.
		this.relationships = contacts.topKeys(10);
	}
	
	public final void onChildAdded(Widget parent)
	{
		super.onChildAdded(parent);
	}
	
	public final void refresh()
	{
		loadRelationships();
		super.refresh();
	}
	
	public final int[] getCommandIds()
	{
		return new int[] { 9, 11 };
	}
	
	public final void onStop()
	{
		super.onStop();
	}
	
	public final void onStart()
	{
		super.onStart();
	}
	
	public final Section createCell(TableView tableView, int sectionIndex,
			int rowIndex)
	{
		// The placeholder cell is built once, reused, created disabled and shows string 1254.
		if ((this.relationships == null) || (this.relationships.size == 0))
		{
			String id = "noInteraction";
			Section rowCell = tableView.findReusableCell(id);
			if (rowCell == null)
			{
				rowCell = new Section(id);
				rowCell.setHorizontalPadding(4);
				rowCell.getBody().setWrapMode(-1);
				rowCell.setText(StringTable.getString(1254));
				rowCell.setMode(0);
				rowCell.compact = true;
				rowCell.enabled = false;
			}
			return rowCell;
		}
		NinePatch slotPatch = null;
		String id = "relationshipcell";
		SettingsSlider rowCell = (SettingsSlider) tableView.findReusableCell(id);
		if (rowCell == null)
		{
			rowCell = new SettingsSlider(id, this);
		}
		int count = 0;
		if (this.relationships != null)
		{
			count = this.relationships.size;
		}
		// Rows past the ranked count return the reused cell unchanged.
		if (rowIndex < count)
		{
			IndexedRecordTable contacts = ((ChatApp) this.displayInfo)
					.getContactStore();
			AccountSettings account = contacts
					.getAccount(this.relationships.get(rowIndex));
			rowCell.setText(account.getDisplayName());
			Messenger serviceScreen = (Messenger) ObjectFactory
					.getBase(this.screenId);
			ContactIconCache cache = serviceScreen.getIconCache();
			if (cache != null)
			{
				NinePatch photo = cache.getContactIcon(account);
				rowCell.setLeftImage(photo);
			}
			// Rank only sets the detent count when positive; the badges below follow row position,
			// not rank.
			int slot = contacts.getRank(account);
			// The first three places get a ranking badge
			switch (rowIndex)
			{
				case 0:
					slotPatch = ImageResources.getInstance().getImage(97);
					break;
				case 1:
					slotPatch = ImageResources.getInstance().getImage(98);
					break;
				case 2:
					slotPatch = ImageResources.getInstance().getImage(99);
					break;
				default:
					slotPatch = null;
			}
			rowCell.setRightImage(slotPatch);
			if (slot > 0)
			{
				rowCell.setDetentCount(slot);
			}
			int success = account.receivedCount;
			int failure = account.sentCount;
			rowCell.setMinLabel(String.valueOf(success));
			rowCell.setMaxLabel(String.valueOf(failure));
			// Percent is the received share, truncated: 3 received and 1 sent give 75, 2 and 1
			// give 66; with no messages it is -1.
			if (success + failure > 0)
			{
				rowCell.percent = (success * 100 / (success + failure));
			} else
			{
				rowCell.percent = -1;
			}
		}
		return rowCell;
	}
	
	public final boolean onDragStart(Section cell, TableView view,
			int sectionIndex, int rowIndex)
	{
		boolean didSelect = false;
		// Returns true only when a profile screen was pushed for the row's contact.
		if ((this.relationships != null) && (this.relationships.size != 0))
		{
			IndexedRecordTable contacts = ((ChatApp) this.displayInfo)
					.getContactStore();
			AccountSettings account = contacts
					.getAccount(this.relationships.get(rowIndex));
			ProfileScreen profileScreen = (ProfileScreen) ObjectFactory
					.createTempCache(this.screenId);
			profileScreen.account = account;
			push(profileScreen);
			didSelect = true;
		}
		return didSelect;
	}
	
	public final int getCellHeight(TableView view, int sectionIndex, int rowIndex)
	{
		if ((this.relationships == null) || (this.relationships.size == 0))
		{
			// The placeholder height is measured by laying out its text at the frame width less 8,
			// the 4-pixel padding on each side, plus its vertical padding.
			Section sampleCell = createCell(view, sectionIndex, rowIndex);
			sampleCell.getBody().setWidth(getFrame().getWidth() - 8);
			return sampleCell.getBody().getHeight() + sampleCell.paddingTop
					+ sampleCell.paddingBottom;
		}
		return 70;
	}
	
	public final int getRowCount(TableView view, int sectionIndex)
	{
		if ((this.relationships == null) || (this.relationships.size == 0))
		{
			// One row is kept for the placeholder when empty; otherwise at most 10.
			return 1;
		}
		if (this.relationships.size > 10)
		{
			return 10;
		}
		return this.relationships.size;
	}
	
	public final void handle(AppEvent event)
	{
		super.handle(event);
	}
	
	public final void onRightPressed()
	{
		popChild();
	}
	
	public final void onLeftPressed()
	{
		// Only acts when the left button holds 1143, so the placeholder row never opens a profile.
		if (getLeftButtonCode() == 1143)
		{
			TableView view = getTableView();
			Section cell = view.getFocusedCell();
			if (cell != null)
			{
				onDragStart(cell, view, cell.offsetX, cell.offsetY);
			}
		}
	}
	
	public final Widget getCellChild(TableView view, int sectionIndex)
	{
		Widget headerCell = null;
		return headerCell;
	}
}
