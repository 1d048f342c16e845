/*
 * Popup menu of string items placed on the app's root layer over a backdrop panel, backed by a
 * TableView for which it is data source, gesture handler and item listener. Style 0 or 3 adds a
 * header bar, and style 3 packs two items per row. Style 1 is a centred box with an optional back
 * item, and style 2 sits at the bottom with a soft-key toolbar. A row tap, the header, the
 * backdrop or a close key calls dismiss, which reports an item id or -1 to the listener.
 */
package unnamed;

import java.util.Vector;

public final class MenuForm extends Control implements GestureHandler, TableDataSource, ItemListener
{
	private TableView list;
	private String footerText;
	private Vector itemNames;
	private Vector itemIds;
	public ValueVisitor listener;
	private int itemTextColor;
	private int fontSize;
	private Widget savedFocus;
	private int menuType;
	private Panel headerBar;
	private TripleSlotBar toolbar;
	public boolean selectable;
	public int selectedIndex;
	private Panel rootBox;

	public MenuForm(String title, ValueVisitor listener, int[] items, String[] customLabels, int style)
	{
		this.list = null;
		this.footerText = null;
		this.itemNames = null;
		this.itemIds = null;
		this.listener = null;
		this.itemTextColor = 0xFF000000;
		this.fontSize = 2;
		this.savedFocus = null;
		this.menuType = 0;
		this.headerBar = null;
		this.toolbar = null;
		this.selectedIndex = -1;
		rootBox = new Panel(this);
		/** Initialize the outer panel */
		rootBox.imageIndex = 30;
		rootBox.setBackgroundMode(2);
		rootBox.alignment = 2;
		rootBox.setImage(-1,0);
		rootBox.setImage(-1,1);
		// without a touch screen the menu always gets the soft key bar
		if(!Config.touchMode)
		{
			style = 2;
		}
		// The back item, id 1016, is added only for style 1 on devices without a back key, and
		// only when the first item is not already 1016; items[0] is read, so this case needs at
		// least one item.
		boolean hasBack = false;
		if(!Config.hasBackKey)
		{
			if((style == 1)
					&& (items[0] != 1016))
			{
				hasBack = true;
			}
		}
		this.menuType = style;
		this.listener = listener;
		this.list = new TableView(this, this);
		this.list.indicatorColor = Colors.SHADOW_COLOR;
		this.addChild(this.list);
		if((style == 0) 
				|| (style == 3))
		{
			this.headerBar = new Panel();
			this.headerBar.setItemListener(this);
			this.headerBar.alignment = 2;
			this.headerBar.setImage(73,0);
			this.headerBar.setImage(73,1);
			this.headerBar.onLayoutUpdate();
			this.addChild(this.headerBar);
			this.fontSize = 2;
		}
		else if(style == 2)
		{
			this.list.m_selectedRow = -1;
			this.toolbar = new TripleSlotBar(this);
			this.toolbar.setLeftTextId(1121);
			this.toolbar.setRightTextId(1033);
			this.addChild(this.toolbar);
			this.fontSize = 2;
		}
		else if(style == 1)
		{
			this.setBackgroundMode(2);
			this.imageIndex = 60;
		}
		// The capacity counts the back item, and totalItems is lowered again once it is added, so
		// the loop walks only the caller's items. Example: three items plus back give capacity 4,
		// and the loop runs for idx 0 to 2.
		int totalItems = 0;
		if(!(items == null))
		{
			totalItems = items.length;
		}
		if(hasBack)
		{
			totalItems++;
		}
		this.itemNames = new Vector(totalItems);
		this.itemIds = new Vector(totalItems);
		if(hasBack)
		{
			this.addItem(null, 1016, false);
			totalItems--;
		}
		for(int idx = 0; idx < totalItems; idx++)
		{
			// A null or empty custom label falls back to the string table text for the id; when
			// given, customLabels must be at least as long as items.
			if((customLabels == null) 
					|| (customLabels[idx] == null)
					|| (customLabels[idx].length() <= 0))
			{
				this.addItem(null, items[idx], false);
			}
			else
			{
				this.addItem(customLabels[idx], items[idx], false);
			}
		}
	}

	/**
	 * Label and id go into parallel vectors that stay the same length, so index i in each
	 * describes the same item.
	 */
	private int addItem(String label, int id, boolean refresh)
	{
		if(label == null)
		{
			label = StringTable.getString(id);
		}
		this.itemNames.addElement(label);
		this.itemIds.addElement(new Integer(id));
		int newIndex = this.itemNames.size()-1;
		if((refresh) 
				&& (!(this.list == null)))
		{
			this.list.relayout();
		}
		this.markDirty();
		return newIndex;
	}

	/**
	 * Shows at most five rows. Row height is 42 by default, 46 for styles 0 and 3 and 30 for style
	 * 2, matching getCellHeight, so change both together. Example: style 2 with 8 items gives
	 * 5*30=150 plus the toolbar height, clamped to the root height and pushed to the bottom.
	 */
	public void updateChildren()
	{
		Rect parentBounds = App.getInstance().rootLayer.getBounds();
		this.rootBox.setBounds(parentBounds);
		Rect rootBox = this.rootBox.getBounds();
		int width = rootBox.size.width;
		int height = 42;
		int listHeight = 0;
		if((this.menuType == 0) 
				|| (this.menuType == 3))
		{
			height = 46;
		}
		else if(this.menuType == 1)
		{
			width = 227;
		}
		else if(this.menuType == 2)
		{
			height = 30;
			this.toolbar.setSize(width, 46);
		}
		int totalHeight;
		int buttonHeight = totalHeight = Math.min(5, this.getItemCount())*height;
		if(!(this.headerBar == null))
		{
			totalHeight += this.headerBar.getHeight();
		}
		if(!(this.toolbar == null))
		{
			totalHeight += this.toolbar.getHeight();
		}
		totalHeight = Math.min(totalHeight, rootBox.size.height);
		int offsetY = 0;
		if(this.menuType == 1)
		{
			offsetY = (rootBox.size.height-totalHeight)/2;
		}
		else
		{
			offsetY = Math.max(0, rootBox.size.height-totalHeight);
		}
		int offsetX = (rootBox.size.width-width)/2;
		int listTopPadding = 0;
		if((this.menuType == 0) 
				|| (this.menuType == 3))
		{
			this.headerBar.setPosition(0,0);
			this.headerBar.setSize(width, this.headerBar.getHeight());
			listTopPadding = this.headerBar.getHeight();
		}
		else if(this.menuType == 2)
		{
			this.toolbar.setPosition(0,totalHeight-this.toolbar.getHeight());
		}
		else if(this.menuType == 1)
		{
			// Style 1 gets 6 extra pixels of frame and insets the list by 2.
			totalHeight += 6;
			listTopPadding = 2;
		}
		this.setBounds(offsetX, offsetY, width, totalHeight);
		this.list.setBounds(0,listTopPadding,width, buttonHeight);
	}

	/**
	 * The backdrop is re-added before the menu, so the menu is the later child, and layout runs
	 * only once both are attached. In key mode the current focus is saved for dismiss and the
	 * first row is selected.
	 */
	public final void show(Widget parent)
	{
		if(parent == null)
		{
			return;
		}
		Widget rootLayer = App.getInstance().rootLayer;
		this.rootBox.removeFromParent();
		rootLayer.addChild(this.rootBox);
		this.removeFromParent();
		rootLayer.addChild(this);
		this.tryShow();
		this.updateChildren();
		this.list.relayout();
		if(!Config.touchMode)
		{
			this.savedFocus = rootLayer.focusChild;
			this.list.selectCell(0, 0);
		}
	}

	/**
	 * Counts rows, not items: style 3 rounds half up, so 5 items give 2+1=3 rows.
	 */
	public int getItemCount()
	{
		int n = this.itemNames.size();
		if(this.menuType == 3)
		{
			// two items share one row
			return n/2+n%2;
		}
		else
		{
			return n;
		}

	}

	/**
	 * Focus goes back to what show saved, which stays null in touch mode, and the listener then
	 * gets an item id or -1 for cancel.
	 */
	public void dismiss(int resultCode)
	{
		App.getInstance().rootLayer.focus(this.savedFocus);
		this.removeFromParent();
		this.rootBox.removeFromParent();
		this.dismiss();
		if(!(this.listener == null))
		{
			this.listener.visit(this, resultCode);
		}
	}

	public final boolean tryShow()
	{
		return super.tryShow();
	}

	public boolean handleKey(int key, int action)
	{
		boolean repaint = false;
		switch(action)
		{
		// keys that close the menu
		case 6:
		case 7:
		case 8:
		case 9:
			repaint = true;
			this.dismiss(-1);
			break;
		default:
			if(!(this.list == null))
			{
				if(5 == action)
				{
					action = 4;
				}
				repaint = this.list.onKey(key, action);
			}
			break;
		}
		if(repaint)
		{
			this.invalidate();
		}
		return true;
	}

	/**
	 * A tap closes the menu with the cell's tag, which createCell sets to the item id for
	 * single-item cells.
	 */
	public boolean onDragStart(Section cell, TableView parent, int section, int row)
	{
		this.dismiss(cell.tag);
		return true;
	}

	public int getRowHeight(TableView source, int section)
	{
		if((this.footerText == null)
				|| (this.footerText.length() <= 0))
		{
			return 0;
		}
		else
		{
			return 36;
		}
	}

	/**
	 * The header, the backdrop and the right toolbar slot cancel with -1, and a click inside a
	 * two-item cell returns that container's tag. The left slot sends action 4 to the list and
	 * leaves the menu open.
	 */
	public void onItemAdded(Widget container)
	{
		if(container == this.headerBar)
		{
			this.dismiss(-1);
			return;
		}
		if((container.parent.parent instanceof DualMenuWidget))
		{
			this.dismiss(container.tag);
			return;
		}
		if(container == this.rootBox)
		{
			this.dismiss(-1);
			return;
		}		
		if(!(this.toolbar == null) 
				&& (container == this.toolbar.leftSlot))
		{
			if(!(this.list == null))
			{
				this.list.onKey(0, 4);
			}
			return;
		}
		if((!(this.toolbar == null)) 
				&& (container == this.toolbar.rightSlot))
		{
			this.dismiss(-1);
			return;
		}
	}

	/**
	 * In style 1 a leading back item, the last row and middle rows each get their own background;
	 * styles 0 and 3 share one value, and style 2 gets -1.
	 */
	public int getCellBackground(TableView source, int section, int row)
	{
		int height = -1;
		if(this.menuType == 1)
		{
			if((row == 0) 
					&& ((Integer)this.itemIds.elementAt(row)).intValue() == 1016)
			{
				height = 63;
			}
			else if(row == this.itemNames.size()-1)
			{
				height = 56;
			}
			else
			{
				height = 58;
			}
		}
		else if((this.menuType == 0) 
				|| (this.menuType == 3))
		{
			height = 70;
		}
		return height;
	}

	public Section createCell(TableView source, int section, int row)
	{
		Section cell = null;
		
		// Row r shows items 2r and 2r+1; when r equals half the count, only one item is left, as
		// with 5 items where row 2 holds item 4 alone.
		if(this.menuType == 3)
		{
			DualMenuWidget tvc = (DualMenuWidget)source.findReusableCell("CenterMenuTableViewCell");
			if(tvc == null)
			{
				tvc = new DualMenuWidget("CenterMenuTableViewCell", this, this);
			}
			int pos = row*2;
			if(row == this.itemNames.size()/2)
			{
				tvc.setSingleText(((String)this.itemNames.elementAt(pos)));
				tvc.setFirstPosition(((Integer)this.itemIds.elementAt(pos)).intValue());
			}
			else
			{
				tvc.setDualText(((String)this.itemNames.elementAt(pos)), (String)this.itemNames.elementAt(pos+1));
				tvc.setPositions(((Integer)this.itemIds.elementAt(pos)).intValue(), ((Integer)this.itemIds.elementAt(pos+1)).intValue());
			}
			cell = tvc;
		}
		else
		{
			// A reused cell keeps the setup from its creation; only the style 1 background, the
			// text, the tag and the disabled state are set on each call.
			MarqueeScreen tvc = (MarqueeScreen)source.findReusableCell("menuItemCell");
			if(tvc == null)
			{
				tvc = new MarqueeScreen("menuItemCell");
				MarqueeLabel itemText = tvc.getTextLabel();
				itemText.setTextAlignment(0);
				itemText.setAllColors(this.itemTextColor);
				itemText.setFontSize(this.fontSize);
				itemText.setHorizontalPadding(8);
				tvc.detailView.setRecordId(this.selectedIndex);
				if(this.menuType == 0)
				{
					tvc.imageIndex = 71;
					tvc.setTextStyle(3);
					tvc.setBackgroundMode(2);
				}
				else
				{
					tvc.setTextStyle(1);
					tvc.setTextColor(0xFF000000);
					tvc.setHorizontalPadding(4);
				}
			}
			if(this.menuType == 1)
			{
				tvc.setTextStyle(3);
				if((row == 0) 
						&& ((Integer)this.itemIds.elementAt(row)).intValue() == 1016)
				{
					tvc.imageIndex = 64;
				}
				else if(row == this.itemNames.size()-1)
				{
					tvc.imageIndex = 57;
				}
				else
				{
					tvc.imageIndex = 59;
				}
			}
			tvc.getTextLabel().setText(((String)this.itemNames.elementAt(row)));
			int itemId = ((Integer)this.itemIds.elementAt(row)).intValue();
			tvc.tag = itemId;
			// An item with a non-negative id is disabled exactly when the listener accepts that
			// id; with no listener, or for a negative id, it stays enabled.
			if(itemId > -1)
			{
				if((this.listener == null) 
						|| (!this.listener.accept(itemId)))
				{
					tvc.detailView.setDisabled(false);
				}
				else
				{
					tvc.detailView.setDisabled(true);
				}
			}
			else
			{
				tvc.detailView.setDisabled(false);
			}
			cell = tvc;
		}
		return cell;
	}

	public int getCellHeight(TableView source, int section, int row)
	{
		if(this.menuType == 1)
		{
			return 42;
		}
		else if((this.menuType == 0) 
				|| (this.menuType == 3))
		{
			return 46;
		}
		else
		{
			return 30;
		}
	}

	public int getSectionCount(TableView source)
	{
		return 1;
	}

	public int getRowCount(TableView source, int section)
	{
		return this.getItemCount();
	}

	public String getTitle(TableView source, int section)
	{
		return this.footerText;
	}

	public void onSelect(TableView source, int x, int y)
	{
	}

	public boolean onScroll(TableView source, int amount, int direction)
	{
		return true;
	}

	public Widget getChildAt(TableView list, int section, int row, int childIndex)
	{
		return null;
	}

	public boolean hasHeaders()
	{
		return false;
	}

	public String getSectionTitle(TableView list, int section)
	{
		return null;
	}

	public boolean isScrollable()
	{
		boolean ret = false;
		if(this.isShown())
		{
			ret = false;
		}
		else
		{
			ret = true;
		}
		return ret;
	}

	public Widget getCellChild(TableView tableView, int section)
	{
		return null;
	}
}
