package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
* Control that accepts a string of text, parses it for links and other 
* content, then displays it with these links highlighted.
*/
public final class ParsedTextItem extends Control {
	
	/** A list of ChoiceItems. */
	private Vector items = new Vector(3);
   
   /** The text's parsed layout chunks. */
   private TextLayout layoutCache = null;

   /** The width of the control used when rebuilding the cache. */
   private int cachedWidth = 0;

   /** The string of text to show. */
   public String text = "";
   
   /** The mode to display the text in. */
   public int mode = 2;
   
   /** The cooking type. */
   private int cookingType = 0;
   
   /** The alignment of the label: 0 left, 1 center, 2 right. */
   private int alignment = 0;

   /** The chunk of text that has been selected by the user. */
   private int selectedIndex = -1;
   
   /** A pending selection, waiting to be rendered before activated. */
   private int pendingIndex = -1;
   
   /** The point that has been selected. */
   private Point selectedPos = null;
   
   /** Interface that's willing to listen to link actions. */
   public CellActionListener listener = null;
   
   /**
    * Guards rebuild against re-entry; a call that cannot take the lock just skips the rebuild and
    * keeps the old cache.
    */
   private final Lock lock = new Lock("parsedLabelCooking");
   
   /** Whether the control is enabled. */
   public boolean enabled3 = true;
   
   /** Enables or disables interaction with the text's chunks. */
   public void setLinksEnabled(boolean value) {
   	if (enabled3 != value) {
   		enabled3 = value;
   		// On disable the highlight is removed but selectedIndex is kept, so a later rebuild or
   		// attach can restore focus.
   		if (!value) {
   			Paintable item = getSelectedItem();
   			if (item != null) {
   				item.setFocused(false);
   			}
   		}
   	}
   }
   
   /** Creates a new parsed text control. */
   public ParsedTextItem() {
   	setAllColors(0xFF000000);
      setColor(0xFFFFFFFF, 3);
   	clipToBounds = true;
   	handlesInput = false;
   }

   /** Sets the control's alignment. */
	public void setAlignment(int value) {
		// Values outside 0 to 2 are silently ignored and the old alignment is kept.
		if (value >= 0 && value <= 2) {
			alignment = value;
		}
	}
	
	/** Sets the control's cooking type. */
	public void setCookingType(int value) {
		if (value != cookingType) {
			cookingType = value;
		 	layoutCache	= null;
		}
	}

	/** Sets the control's text. */
	public void setText(String value) {
		// Null is stored as the empty string, so text is never null.
		if (value == null) {
			value = "";
		}

		if (!value.equals(text)) {
			text = value;
		   layoutCache = null;
      }
	}
	
	/** Sets the label's style. */
	public void setStyle(int value) {
		// Only color slot 0 changes; the layout cache is kept because color is applied at paint
		// time.
		super.setColor(value, 0);
	}
	
	/** Sets the control's text mode. */
	public void setMode(int value) {
		if (value != mode) {
			mode = value;
			layoutCache = null;
		}
	}
	
	/** Adds an item to the label. */
	public void addItem(ChoiceItem item) {
   		if (!items.contains(item)) {
   			items.addElement(item);
   			layoutCache = null;
   			// The layout changes when items change, so old chunk indices no longer hold and the
   			// selection is dropped.
   			resetSelection();
   		}
   	}
   	
   /** Removes all items from the label. */
   public void clearItems() {
   	if (items.size() > 0) {
   		items.removeAllElements();
   		layoutCache = null;
   		resetSelection();
	}
   }
	
   /** Prepares the control for rendering. */
   private void rebuild() {
   	if (lock.tryLock()) {
			try {
				// Cook the text if necessary.
				int width = getInnerWidth();
				// Rebuilt when invalidated or when the inner width changes; the items are copied
				// to an array so layout does not see later changes to the vector.
				if (layoutCache == null || cachedWidth != width) {
					int count = items.size();
					ChoiceItem[] listCopy = null;
					if (count > 0) {
						listCopy = new ChoiceItem[count];
						for (int i = 0; i < count; i++) {
							listCopy[i] = (ChoiceItem)items.elementAt(i);
						}
					}
					layoutCache = TextLayout.layoutText(
						text,
						mode,
						null,
						width,
						listCopy,
						cookingType);
					cachedWidth = width;

					// Activate the selected item if necessary.
					Paintable item;
					// After a rebuild the chunk at the old index may differ; it is focused again
					// only if it still reports itself selected.
					if (
						attached &&
						enabled3 &&
						(item = layoutCache.getChunk(selectedIndex)) != null &&
						item.isSelected())
					{
						item.setFocused(true);
						invalidate();
					}
				}
			} finally {
				lock.unlock();
			}
		}
   }

   /** Called when the control's layout is updated. */
	public void onLayoutUpdated() {
		rebuild();
		if (layoutCache != null) {
			setSize(getWidth(), layoutCache.totalHeight + paddingTop + paddingBottom);
		}
	}
	
   /** Called when the control should update its layout and widgets. */
	public void onLayoutUpdate() {
		rebuild();
		if (layoutCache != null) {
			// Width is set from the widest laid-out line, and cachedWidth is updated to the new
			// inner width so the next rebuild is not triggered by this resize alone.
			setSize(layoutCache.maxWidth + paddingLeft + paddingRight, layoutCache.totalHeight + paddingTop + paddingBottom);
			
			// Set the new cached width.
			cachedWidth = getInnerWidth();
		}
	}
	
	/** Called when the control's background should be rendered. */
	public void paintBackground(Graphics g, Rect clip) {
		// Build the layout cache if necessary.
		rebuild();
		super.paintBackground(g, clip);

		// Draw the label.
		if (layoutCache == null) {
			return;
		}
		
		// Calculate the chunk's starting x co-ordinate.
		int x = paddingLeft;
		int inner = getWidth() - (paddingLeft + paddingRight);
		int a = Graphics.LEFT;
		if (alignment == 2) {
			// Anchor x is the padded right edge for right alignment, or the inner midpoint for
			// centered.
			x = getWidth() - paddingRight;
			a = Graphics.RIGHT;
		} else if (alignment == 1) {
			x += inner / 2;
			a = Graphics.HCENTER;
		}
		
		// Paint the text.
		int state = getState();
		// In the normal state, a child that blocks state 3 makes the text use the state 3 color.
		if (state == 0 && anyChildBlocks(3)) {
			state = 3;
		}
		int color = getColor(state);
		// A fully transparent color skips painting entirely.
		if (ArgbUtil.getAlpha(color) != 0) {
			layoutCache.paint(g, x, paddingTop, color, a);
		}
	}
	
	/** Called when the user clicks the control. */
	public boolean onEvent(ItemGroup e) {
		boolean result = false;
		// Handle actions that happen on the control.
		if (listener != null && enabled3) {
			// Handle the user's action.
			Action a = null;
			switch (e.mode) {
				case 0:
					a = (Action)e.itemsFor(this).elementAt(0);
					Point pos = a.getPoint(this);
					switch (a.type) {
						case 0:
							result = selectAt(pos);
							break;
						case 3:
							// A release only counts as a click when it lands within 7 pixels of
							// the press on both axes, measured in root coordinates so scrolling
							// between press and release is included.
							Point rootPoint = mapPoint(pos, App.getInstance().rootLayer);
							if (selectedPos != null && rootPoint.dx(selectedPos.x) < 7 &&
								rootPoint.dy(selectedPos.y) < 7)
							{
								result = true;
								dispatchSelection(selectedPos);
							}
							// The selection is cleared after every release, whether or not a click
							// was dispatched.
							resetSelection();
							break;
						case 4:
							resetSelection();
							break;
					}
					break;
			}
		}
		return result;
	}

	/** Selects an item at the given point. */
	private boolean selectAt(Point pos) {
		boolean didSelect = false;

		// Deselect any existing selection.
		resetSelection();
		
		// Try to find a new item at pos.
		if (layoutCache != null) {
			// Calculate the chunk's starting x co-ordinate.
			int x = paddingLeft;
			int a = Graphics.LEFT;
			if (alignment == 2) {
				// Hit testing uses the same anchor as paint: the padded right edge for right
				// alignment, or the inner midpoint for centered.
				x = getWidth() - paddingRight;
				a = Graphics.RIGHT;
			} else if (alignment == 1) {
				x += (getWidth() - (paddingLeft + paddingRight)) / 2;
				a = Graphics.HCENTER;
			}
			selectedIndex = layoutCache.getOffsetAt(x, paddingTop, pos.x, pos.y, a);
			
			// If we found the chunk at pos, show it as selected.
			if (selectedIndex != -1) {
				didSelect = true;
				
				// Save the position in root coordinates to compare on release.
				selectedPos = mapPoint(pos, App.getInstance().rootLayer);
				layoutCache.getChunk(selectedIndex).setFocused(true);
				invalidate();
			}
			// A new selection always drops any pending keyboard selection.
			pendingIndex = -1;
		}
		
		return didSelect;
	}
	
   /** Returns true if this text field is editing a text chunk. */
	public boolean hasActiveItem() {
		// Check if we're selecting a chunk.
		if (
			layoutCache != null &&
			enabled3)
		{
         Paintable item = null;
         int count = layoutCache.getChunkCount();
			for (int i = 0; i < count; i++) {
         	item = layoutCache.getChunk(i);
			if (item.isSelected()) {
				return true;
				}
			}
		}
		return false;
  	}
	
	/** Dispatches the selection event for the user. */
	private boolean dispatchSelection(Point pos) {
		boolean didSelect = false;
		
		// Check if we're actually selecting a chunk.
      		Paintable item = null;
		if (
			layoutCache != null &&
			selectedIndex != -1 &&
			listener != null &&
			(item = layoutCache.getChunk(selectedIndex)) != null)
		{
			// We're selecting a chunk, dispatch the event to the listener.
			listener.onLinkAction(item, pos);
			didSelect = true;
      		}

		return didSelect;
	}
	
	/** Returns the currently selected item. */
	public Paintable getSelectedItem() {
		Paintable item = null;
		// Returns null while there is no listener, even with a valid selection.
		if (layoutCache != null && selectedIndex != -1 && listener != null) {
			item = layoutCache.getChunk(selectedIndex);
		}
		return item;
	}

	/** Resets the selected item. */
	public void resetSelection() {
		deselect(true);
	}
	
	/** 
	* Deselects any selected item. 
  	*
  	* @param full If true, clears the selected index, pending index and
  	* selected position.
  	*/
	private void deselect(boolean full) {
		Paintable item = null;
		if (layoutCache != null) {
			// An out-of-range index is passed through; a null chunk result is assumed to mean
			// "none".
			item = layoutCache.getChunk(selectedIndex);
		}
		if (item != null) {
			item.setFocused(false);
			invalidate();
		}
		if (full) {
			selectedPos = null;
			selectedIndex = -1;
			pendingIndex = -1;
		}
	}
	
	/** Returns the size of the parsed label. */
	public Size createLayoutInfo() {
		Size size = new Size();
		// The height is taken from the font height of the current mode.
		size.height = TextRenderer.fontHeight(mode);
		return size;
	}
	
	/** Called when the control is attached. */
	public void onAttach() {
		// Activate the selected item if necessary.
		if (enabled3) {
			Paintable item = null;
			if (layoutCache != null) {
				item = layoutCache.getChunk(selectedIndex);
			}
			if (item != null) {
				item.setFocused(true);
				invalidate();
			}
		}
	}
	
	/** Called when the control's state changes. */
	public void onStateChanged(int oldState) {
		super.onStateChanged(oldState);
		if (getState() == 3) {
			if (!focused) {
				tryShow();
			}
		} else if (getState() == 2) {
			if (focused) {
				dismiss();
			}
		}
	}
	
	/** Called when the control loses focus. */
	public void onDeactivate(boolean blur) {
		super.onDeactivate(blur);
		// A blur clears the selection state fully; otherwise only the highlight goes and the index
		// is kept for refocus.
		deselect(blur);
	}

	/** Called when the user presses a key on the control. */
	public boolean handleKey(int keyCode, int action) {
		boolean done = false;

		if (
			layoutCache != null &&
			enabled3)
		{
			// Activation actions dispatch the selection to the listener.
			if (action == 4 || action == 14) {
				done = dispatchSelection(null);
			}
			// Otherwise check for direction actions.
			else if (
				action == 1 ||
				action == 0 ||
				action == 2 ||
				action == 3)
			{
				// Calculate the chunk's starting x co-ordinate.
				int x = paddingLeft;
				int innerWidth = getWidth() - (paddingLeft + paddingRight);
				int a = Graphics.LEFT;
				if (alignment == 2) {
					x = getWidth() - paddingRight;
					a = Graphics.RIGHT;
				} else if (alignment == 1) {
					x += innerWidth / 2;
					a = Graphics.HCENTER;
				}
				Point pos = mapPoint(new Point(x, paddingTop),null);

				// Try to select the nearest chunk in the direction indicated.
	         		Rect clip = getClippedBounds();
				int nearestIndex;
				// When focus has left the visible area, the search continues from the pending
				// index instead of from -1.
				if (pendingIndex >= 0) {
					nearestIndex = layoutCache.findFocusable(pendingIndex, action, pos, clip, a);
				} else {
					nearestIndex = layoutCache.findFocusable(selectedIndex, action, pos, clip, a);
                    		  	}

				if (nearestIndex != selectedIndex) {
					if (nearestIndex == -1) {
						// Nothing focusable in that direction: the old index is remembered as
						// pending and the key is left unhandled so the parent can scroll or move
						// focus.
						pendingIndex = selectedIndex;
					} else {
						done = true;
						pendingIndex = -1;
					}
					Paintable item;
					item = layoutCache.getChunk(selectedIndex);
					if (item != null) {
						item.setFocused(false);
					}
					selectedIndex = nearestIndex;
					item = layoutCache.getChunk(selectedIndex);
					if (item != null) {
						item.setFocused(true);
					}
					invalidate();
					if (listener != null) {
						// The listener is told even when the new item is null.
						listener.onTextSelected(item);
					}
				}
			}
		}
		
		// Pass through to superclass.
		if (!done) {
			done = super.handleKey(keyCode, action);
		}
		
		return done;
	}

	/** 
	* Called to update the selection; checks that the selection still lies
	* on display, and deselects it otherwise.
   	*/
	public void updateSelection() {
		if (selectedIndex >= 0 && layoutCache != null) {
			Rect clip = getClippedBounds();
			int x = paddingLeft;
         		int innerWidth = getWidth() - (paddingLeft + paddingRight);
			int a = Graphics.LEFT;
			if (alignment == 2) {
				x = getWidth() - paddingRight;
				a = Graphics.RIGHT;
			} else if (alignment == 1) {
				x += innerWidth / 2;
				a = Graphics.HCENTER;
			}
			Point pos = mapPoint(new Point(x, paddingTop), null);
			// A selection scrolled out of the clip is moved to pendingIndex, so the next direction
			// key resumes from it.
			if (!layoutCache.hasHit(selectedIndex, pos, clip, a)) {
				pendingIndex = selectedIndex;
				selectedIndex = -1;
				Paintable item;
				item = layoutCache.getChunk(pendingIndex);
				if (item != null) {
					item.setFocused(false);
				}
				if (listener != null) {
					listener.onTextSelected(null);
				}
			}
		}
	}
	
}
