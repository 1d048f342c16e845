/*
 * Describes a fixed set of 126 drawable entries backed by 103 image files, answering every query
 * with a constant switch. getImageIndex maps an entry to an image number, getImagePath turns that
 * number into a resource path beginning with a slash, and getColumn picks the cell an entry uses
 * inside images that getCellWidth and getCellHeight divide into equal cells. Per-entry insets,
 * offsets and padding flags describe how an entry is stretched or placed, with 0 or false for any
 * index not listed. One shared instance is kept in a static field that callers must set before
 * getInstance returns it.
 */
package unnamed;

/**
 * Extends ImageCache; every override here is final except the count, range and path methods, so a
 * subclass can change only those.
 */
public class ImageResources extends ImageCache {
	
	/**
	 * Shared instance; stays null until setInstance is called, since neither the constructor nor
	 * getInstance assigns it.
	 */
	private static ImageResources instance = null;
	public ImageResources () {
		// The meaning of 14 belongs to ImageCache; nothing else in this class uses it.
		super (14);
	}
	
	/**
	 * Returns null before setInstance runs, so code that may run first must check for it.
	 */
	public static final ImageResources getInstance () {
		return instance;
	}
	
	/**
	 * Replaces the shared instance unconditionally; passing null clears it.
	 */
	public static final void setInstance (ImageResources newInstance) {
		instance = newInstance;
	}
	
	/**
	 * Number of image files: every non-negative getImageIndex result and every getImagePath key
	 * falls in 0 to 102.
	 */
	public final int getImageCount () {
		return 103;
	}
	
	/**
	 * Number of entries; getImageIndex has cases up to 125, matching entry indices 0 to 125.
	 */
	public int getEntryCount () {
		return 126;
	}
	
	/**
	 * Together with getRangeStart this defines a block of consecutive entries that share image 21
	 * and take their column from their position; a size of 0 makes the block empty.
	 */
	public int getRangeSize () {
		return 0;
	}

	public int getRangeStart () {
		return 0;
	}

	/**
	 * Returns 0 for every entry, as getCellHeight2 does.
	 */
	public final int getCellWidth2 (int poolIndex) {
		return 0;
	}
	
	public final int getCellHeight2 (int poolIndex) {
		return 0;
	}
	
	/**
	 * Resolves an entry to the image it is cut from; many entries share one image, e.g. entries 3,
	 * 4, 5, 24, 54, 108 and 109 all return 25 and are told apart by getColumn.
	 */
	public final int getImageIndex (int poolIndex) {
		// every index inside the range shares one image
		if (poolIndex >= getRangeStart () && poolIndex < getRangeStart () + getRangeSize ()) {
			return 21;
		} else {
			switch (poolIndex) {
				case 0: return 0;
				case 1: return 1;
				case 2: return 2;
				case 3: return 25;
				case 4: return 25;
				case 5: return 25;
				case 24: return 25;
				case 54: return 25;
				case 108: return 25;
				case 109: return 25;
				case 6: return 4;
				case 7: return 5;
				case 8: return 6;
				case 9: return 7;
				case 10: return 8;
				case 11: return 9;
				case 12: return 10;
				case 13: return 11;
				case 14: return 12;
				case 15: return 13;
				case 16: return 14;
				case 17: return 15;
				case 18: return 16;
				case 19: return 17;
				case 20: return 18;
				case 21: return 19;
				case 22: return 20;
				case 23: return 3;
				case 25: return 98;
				case 116: return 98;
				case 117: return 98;
				case 118: return 98;
				case 119: return 98;
				case 120: return 98;
				case 121: return 98;
				case 26: return 24;
				case 27: return 26;
				case 28: return 27;
				case 29: return 28;
				case 30: return 29;
				case 31: return 30;
				case 32: return 31;
				case 33: return 32;
				case 34: return 33;
				case 35: return 3;
				case 36: return 34;
				case 37: return 35;
				case 38: return 35;
				case 39: return 35;
				case 40: return 35;
				case 41: return 35;
				case 42: return 35;
				case 43: return 35;
				case 44: return 35;
				case 45: return 36;
				case 46: return 37;
				case 47: return 38;
				case 48: return 39;
				case 49: return 40;
				case 50: return 41;
				case 51: return 42;
				case 52: return 43;
				case 53: return 44;
				case 55: return 45;
				case 56: return 46;
				case 57: return 47;
				case 58: return 48;
				case 59: return 49;
				case 60: return 50;
				case 61: return 51;
				case 62: return 52;
				case 63: return 53;
				case 64: return 54;
				case 65: return 55;
				case 66: return 56;
				case 67: return 57;
				case 68: return 58;
				case 69: return 59;
				case 70: return 60;
				case 71: return 61;
				case 72: return 62;
				case 73: return 63;
				case 74: return 64;
				case 75: return 65;
				case 76: return 66;
				case 77: return 67;
				case 78: return 68;
				case 79: return 69;
				case 80: return 70;
				case 81: return 71;
				case 82: return 72;
				case 83: return 73;
				case 84: return 74;
				case 85: return 75;
				case 86: return 76;
				case 88: return 78;
				case 89: return 78;
				case 90: return 78;
				case 91: return 79;
				case 92: return 80;
				case 93: return 81;
				case 94: return 82;
				case 95: return 83;
				case 96: return 83;
				case 97: return 84;
				case 98: return 85;
				case 99: return 86;
				case 100: return 87;
				case 101: return 88;
				case 102: return 89;
				case 103: return 90;
				case 104: return 91;
				case 105: return 92;
				case 106: return 93;
				case 107: return 94;
				case 110: return 95;
				case 111: return 96;
				case 112: return 97;
				case 113: return 77;
				case 114: return 77;
				case 115: return 77;
				case 122: return 99;
				case 123: return 100;
				case 124: return 101;
				case 125: return 102;
			}
		}
		// Entries without a case, such as 87 or any negative or out-of-range index, yield -1.
		return -1;
	}
	
	/**
	 * Its keys span 0 to 102, the range of getImageIndex results; e.g. entry 116 maps to image 98,
	 * which gives "/ssm_avatar_sm_lib.png".
	 */
	public String getImagePath (int poolIndex) {
		switch (poolIndex) {
			case 0: return "/activity_ind_lib.png";
			case 1: return "/activity_ind_sm_lib.png";
			case 2: return "/alert_badge.png";
			case 3: return "/arrow_lib.png";
			case 4: return "/bubble_me.png";
			case 5: return "/bubble_me_focused.png";
			case 6: return "/bubble_other.png";
			case 7: return "/bubble_other_focused.png";
			case 8: return "/cancel.png";
			case 9: return "/cancel_down.png";
			case 10: return "/centerkey_check.png";
			case 11: return "/chat_bg.png";
			case 12: return "/chat_input_panel.png";
			case 13: return "/chat_time_bg.png";
			case 14: return "/checkbox_multi_select_off.png";
			case 15: return "/checkbox_multi_select_on.png";
			case 16: return "/checkbox_off.png";
			case 17: return "/checkbox_off_selected.png";
			case 18: return "/checkbox_on.png";
			case 19: return "/checkbox_on_selected.png";
			case 20: return "/checkmark.png";
			case 24: return "/date_sep_bg.png";
			case 25: return "/ssm_avatar_lib.png";
			case 26: return "/dialog.png";
			case 27: return "/dialog_button.png";
			case 28: return "/dialog_button_pressed.png";
			case 29: return "/dim.png";
			case 30: return "/emoticon_button.png";
			case 31: return "/emoticon_button_down.png";
			case 32: return "/emoticon_overlay_down.png";
			case 34: return "/favorite.png";
			case 35: return "/file_icons_lib.png";
			case 36: return "/form_bottom.png";
			case 37: return "/form_bottom_down.png";
			case 38: return "/form_middle.png";
			case 39: return "/form_middle_down.png";
			case 40: return "/form_single.png";
			case 41: return "/form_single_down.png";
			case 42: return "/form_textfield.png";
			case 43: return "/form_top.png";
			case 44: return "/form_top_down.png";
			case 46: return "/menu_bottom_notip.png";
			case 47: return "/menu_bottom_notip_down.png";
			case 48: return "/menu_cell.png";
			case 49: return "/menu_cell_down.png";
			case 50: return "/menu_single.png";
			case 51: return "/menu_single_down.png";
			case 52: return "/menu_top.png";
			case 53: return "/menu_top_cancel.png";
			case 54: return "/menu_top_cancel_down.png";
			case 55: return "/menu_top_down.png";
			case 56: return "/more.png";
			case 57: return "/more_down.png";
			case 58: return "/more_panel_bottom.png";
			case 59: return "/more_panel_left.png";
			case 60: return "/more_panel_middle.png";
			case 61: return "/more_panel_middle_down.png";
			case 62: return "/more_panel_right.png";
			case 63: return "/more_panel_top.png";
			case 64: return "/new_msg_badge.png";
			case 65: return "/progress.png";
			case 66: return "/progress_bg.png";
			case 67: return "/radio_off.png";
			case 68: return "/radio_on.png";
			case 69: return "/resend.png";
			case 70: return "/resend_down.png";
			case 71: return "/widget_search.png";
			case 72: return "/send_button.png";
			case 73: return "/send_button_down.png";
			case 74: return "/slider_bg.png";
			case 75: return "/slider_left_cap.png";
			case 76: return "/slider_right.png";
			case 77: return "/ssm_tab_lib_land.png";
			case 78: return "/ssm_tab_lib.png";
			case 79: return "/textfield.png";
			case 80: return "/textfield_clear.png";
			case 81: return "/textfield_focus.png";
			case 82: return "/textfield_off.png";
			case 83: return "/ssm_toolbar_lib.png";
			case 84: return "/rank1.png";
			case 85: return "/rank2.png";
			case 86: return "/rank3.png";
			case 87: return "/touchkey_back.png";
			case 88: return "/touchkey1.png";
			case 89: return "/touchkey1_down.png";
			case 90: return "/touchkey3.png";
			case 91: return "/touchkey3_down.png";
			case 92: return "/touchkey4.png";
			case 93: return "/touchkey4_down.png";
			case 94: return "/view_title_bg.png";
			case 95: return "/about_logo.png";
			case 96: return "/cancel_send.png";
			case 97: return "/cancel_send_down.png";
			case 98: return "/ssm_avatar_sm_lib.png";
			case 99: return "/dialog_button_highlighted.png";
			case 100: return "/ssm_received_msg.png";
			case 101: return "/ssm_sent_msg.png";
			case 102: return "/today_bar_dash.png";
		}
		// Unlisted keys, including 21, 22, 23, 33 and 45, give null.
		return null;
	}
	
	/**
	 * True for exactly the 13 keys that have a nonzero size in getCellWidth and getCellHeight;
	 * these include 25, 98 and 35, which getImageIndex returns for several entries each.
	 */
	public final boolean isTiled (int poolIndex) {
		switch (poolIndex) {
			case 25: return true;
			case 3: return true;
			case 77: return true;
			case 98: return true;
			case 83: return true;
			case 21: return true;
			case 78: return true;
			case 1: return true;
			case 100: return true;
			case 35: return true;
			case 0: return true;
			case 33: return true;
			case 101: return true;
		}
		return false;
	}
	
	// entries drawn stretched between their insets
	public final boolean hasInsets (int poolIndex) {
		// Keys here are entry indices (122 is past the last image number); a listed entry's four
		// margins come from the getInset methods, where any side not listed is 0.
		switch (poolIndex) {
			case 6: return true;
			case 7: return true;
			case 8: return true;
			case 9: return true;
			case 15: return true;
			case 26: return true;
			case 27: return true;
			case 28: return true;
			case 29: return true;
			case 45: return true;
			case 46: return true;
			case 47: return true;
			case 48: return true;
			case 49: return true;
			case 50: return true;
			case 51: return true;
			case 52: return true;
			case 53: return true;
			case 60: return true;
			case 69: return true;
			case 70: return true;
			case 71: return true;
			case 72: return true;
			case 73: return true;
			case 74: return true;
			case 84: return true;
			case 85: return true;
			case 86: return true;
			case 91: return true;
			case 93: return true;
			case 94: return true;
			case 101: return true;
			case 102: return true;
			case 103: return true;
			case 104: return true;
			case 105: return true;
			case 106: return true;
			case 107: return true;
			case 122: return true;
		}
		return false;
	}
	
	/**
	 * Width of one cell for a multi-cell image; e.g. key 98 gives 40 here and 40 in getCellHeight.
	 * Unlisted keys return 0.
	 */
	public final int getCellWidth (int poolIndex) {
		switch (poolIndex) {
			case 25: return 40;
			case 3: return 28;
			case 78: return 240;
			case 98: return 40;
			case 100: return 15;
			case 35: return 42;
			case 0: return 64;
			case 33: return 22;
			case 1: return 18;
			case 101: return 15;
			case 83: return 28;
			case 77: return 320;
			case 21: return 50;
		}
		return 0;
	}
	
	/**
	 * Agrees with getCellWidth for every key except 78 and 77, whose cells are wider than tall
	 * (240 by 46 and 320 by 46).
	 */
	public final int getCellHeight (int poolIndex) {
		switch (poolIndex) {
			case 25: return 40;
			case 3: return 28;
			case 78: return 46;
			case 98: return 40;
			case 100: return 15;
			case 35: return 42;
			case 0: return 64;
			case 33: return 22;
			case 1: return 18;
			case 101: return 15;
			case 83: return 28;
			case 77: return 46;
			case 21: return 50;
		}
		return 0;
	}
	
	/**
	 * Picks which cell of a shared image an entry uses; getRow is always 0, so the cells lie in
	 * one row. E.g. entries 25 and 116 to 121 all use image 98 and take columns 0, 2, 1, 3, 4, 6,
	 * 5, seven distinct cells.
	 */
	public final int getColumn (int poolIndex) {
		if (poolIndex >= getRangeStart () && poolIndex < getRangeSize () + getRangeStart ()) {
			// Inside the range an entry's column is its offset from the start, so with a start of
			// 10 entry 13 would be column 3.
			return poolIndex - getRangeStart ();
		} else {
			switch (poolIndex) {
				case 116: return 2;
				case 118: return 3;
				case 5: return 2;
				case 121: return 5;
				case 88: return 0;
				case 25: return 0;
				case 4: return 4;
				case 113: return 0;
				case 96: return 1;
				case 23: return 1;
				case 90: return 2;
				case 38: return 0;
				case 3: return 3;
				case 24: return 0;
				case 109: return 6;
				case 117: return 1;
				case 42: return 3;
				case 120: return 6;
				case 89: return 1;
				case 54: return 1;
				case 35: return 0;
				case 40: return 6;
				case 108: return 5;
				case 119: return 4;
				case 37: return 4;
				case 95: return 0;
				case 114: return 1;
				case 41: return 7;
				case 39: return 1;
				case 115: return 2;
				case 44: return 5;
				case 43: return 2;
			}
		}
		// Unlisted entries, including ones whose image is not divided into cells such as entry 36,
		// default to column 0.
		return 0;
	}
	
	/**
	 * Every entry sits in row 0.
	 */
	public final int getRow (int poolIndex) {
		return 0;
	}
	
	public final int getOffsetLeft (int poolIndex) {
		return 0;
	}
	
	public final int getOffsetTop (int poolIndex) {
		return 0;
	}
	
	public final int getOffsetRight (int poolIndex) {
		// Only entry 73 has nonzero right and bottom offsets (82 each); it is also the only entry
		// hasPadding reports, and its left and top insets are 6.
		switch (poolIndex) {
			case 73: return 82;
		}
		return 0;
	}
	
	public final int getOffsetBottom (int poolIndex) {
		switch (poolIndex) {
			case 73: return 82;
		}
		return 0;
	}
	
	public final boolean hasPadding (int poolIndex) {
		switch (poolIndex) {
			case 73: return true;
		}
		return false;
	}
	
	/**
	 * Left margin for entries drawn stretched; e.g. entry 6 keeps 10 left, 21 right, 31 top and 8
	 * bottom.
	 */
	public final int getInsetLeft (int poolIndex) {
		switch (poolIndex) {
			case 6: return 10;
			case 7: return 10;
			case 8: return 24;
			case 9: return 24;
			case 15: return 7;
			case 26: return 4;
			case 27: return 6;
			case 28: return 5;
			case 29: return 5;
			case 122: return 5;
			case 45: return 16;
			case 46: return 16;
			case 47: return 16;
			case 48: return 16;
			case 49: return 16;
			case 50: return 16;
			case 52: return 16;
			case 53: return 16;
			case 51: return 10;
			case 91: return 10;
			case 93: return 10;
			case 94: return 10;
			case 69: return 10;
			case 70: return 10;
			case 71: return 10;
			case 72: return 10;
			case 73: return 6;
			case 74: return 12;
			case 84: return 24;
			case 85: return 24;
			case 101: return 2;
			case 102: return 2;
			case 103: return 2;
			case 104: return 2;
			case 105: return 2;
			case 106: return 2;
			case 107: return 6;
		}
		return 0;
	}
	
	/**
	 * Entries 101 to 106 keep 4 on the right but 0 at the bottom, and 69 to 73 have no right inset
	 * at all, so each side is independent.
	 */
	public final int getInsetRight (int poolIndex) {
		switch (poolIndex) {
			case 6: return 21;
			case 7: return 21;
			case 8: return 8;
			case 9: return 8;
			case 15: return 7;
			case 26: return 4;
			case 27: return 2;
			case 28: return 20;
			case 29: return 20;
			case 122: return 20;
			case 45: return 14;
			case 46: return 14;
			case 47: return 14;
			case 48: return 14;
			case 49: return 14;
			case 50: return 14;
			case 52: return 14;
			case 53: return 14;
			case 51: return 10;
			case 91: return 10;
			case 93: return 10;
			case 94: return 10;
			case 60: return 8;
			case 74: return 12;
			case 101: return 4;
			case 102: return 4;
			case 105: return 4;
			case 106: return 4;
			case 103: return 4;
			case 104: return 4;
		}
		return 0;
	}
	
	/**
	 * Entry 86 has a top inset of 24 but no left one, while 85 has a left one but no top, so each
	 * side must be read on its own.
	 */
	public final int getInsetTop (int poolIndex) {
		switch (poolIndex) {
			case 6: return 31;
			case 7: return 31;
			case 8: return 9;
			case 9: return 9;
			case 15: return 7;
			case 26: return 4;
			case 27: return 6;
			case 28: return 5;
			case 29: return 5;
			case 122: return 5;
			case 45: return 16;
			case 46: return 16;
			case 47: return 16;
			case 48: return 16;
			case 49: return 16;
			case 50: return 16;
			case 52: return 16;
			case 53: return 16;
			case 51: return 10;
			case 91: return 10;
			case 93: return 10;
			case 94: return 10;
			case 69: return 10;
			case 70: return 10;
			case 71: return 10;
			case 72: return 10;
			case 73: return 6;
			case 74: return 11;
			case 84: return 24;
			case 86: return 24;
			case 101: return 2;
			case 102: return 2;
			case 103: return 2;
			case 104: return 2;
			case 105: return 2;
			case 106: return 2;
			case 107: return 6;
		}
		return 0;
	}
	
	/**
	 * The bottom list is the shortest; entries such as 84 or 101 to 107 fall to 0 here.
	 */
	public final int getInsetBottom (int poolIndex) {
		switch (poolIndex) {
			case 6: return 8;
			case 7: return 8;
			case 8: return 21;
			case 9: return 21;
			case 15: return 11;
			case 26: return 4;
			case 27: return 10;
			case 28: return 20;
			case 29: return 20;
			case 122: return 20;
			case 45: return 14;
			case 46: return 14;
			case 47: return 14;
			case 48: return 14;
			case 49: return 14;
			case 50: return 14;
			case 52: return 14;
			case 53: return 14;
			case 51: return 10;
			case 91: return 10;
			case 93: return 10;
			case 94: return 10;
			case 60: return 8;
			case 74: return 11;
		}
		return 0;
	}
	
	/**
	 * Returns poolIndex as given, whatever pressedResId is.
	 */
	public final int resolve (int poolIndex, int pressedResId) {
		return poolIndex;
	}
	
	/**
	 * One of four argument-free direction getters; none reads any field, so every instance returns
	 * the same values.
	 */
	public final int getUpIndex () {
		return 78;
	}
	
	public final int getDownIndex () {
		return 77;
	}
	
	public final int getLeftIndex () {
		return 17;
	}
	
	public final int getRightIndex () {
		return 16;
	}
	
	/**
	 * True only for 0, 1 and 33, all of which are also tiled keys with square cells (64, 18 and 22
	 * on a side).
	 */
	public final boolean isFlipped (int poolIndex) {
		switch (poolIndex) {
			case 0: return true;
			case 1: return true;
			case 33: return true;
		}
		return false;
	}
	
}
