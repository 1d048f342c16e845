package unnamed;

/**
 * The registration screen that ObjectFactory.getSecondaryRecord returns: it signs in, and the
 * three tabs (contacts, chats, profile) are pushed on it in turn, so it hosts them.
 */
public final class KeyValueStore extends PhoneVerificationForm {
	/**
	 * The table callbacks give no cells, no titles and no headers, so this screen adds no table
	 * content of its own.
	 */
	public final Widget getChildAt(TableView view, int section, int row, int childIndex) {
		return null;
	}

	public final void onSelect(TableView table, int index, int buttonId) {
	}

	public final Widget getCellChild(TableView view, int section) {
		return null;
	}

	public final String getTitle(TableView view, int section) {
		return null;
	}

	public final boolean hasHeaders() {
		return false;
	}
}
