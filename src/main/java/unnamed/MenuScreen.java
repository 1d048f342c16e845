package unnamed;

/**
 * Screen with a single text field, created on first use.
 */
public final class MenuScreen extends Dialog {
	
	public TextFieldItem contentItem;
	/**
	 * Asked before a button closes the dialog; a false answer keeps it open.
	 */
	public DialogActionListener validator;
	
	public MenuScreen(String softLeft, String applicationName, 
										RecordEventListener parent, int[] previous) {
		super(softLeft, applicationName, parent, previous);
	}
	
	public Widget createBody() {
		// The content item is created on first request and reused after that.
		if (contentItem == null) {
			contentItem = new TextFieldItem();
			contentItem.setVerticalPadding(6);
			contentItem.onLayoutUpdate();
		}
		return contentItem;
	}
	
	public void onAttach() {
		// Focus goes to the content item only if nothing has focus yet; the Dialog
		// constructor has already made it through createBody.
		if (focusChild == null) {
			focus(contentItem);
		}
	}
	
	public void onItemAdded(Widget source) {
		// Write (1054, key mode) opens the text box of the field and keeps the dialog open.
		if (source.tag == 1054) {
			contentItem.showTextBox();
			return;
		}
		if (validator == null || validator.onDialogAction(this, source.tag)) {
			super.onItemAdded(source);
		}
	}
	
	public boolean handleKey(int keyCode, int gameCode) {
		// Game codes 22 and 10 are returned as not used, bypassing both the content item and the
		// base screen.
		if (gameCode != 22 &&
			gameCode != 10) {
			boolean used;
			used = contentItem.handleKeyRepeat(keyCode, gameCode);
			if (used) {
				return true;
			}
			return super.handleKey(keyCode, gameCode);
		}
		return false;
	}
}
