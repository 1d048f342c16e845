package unnamed;

/** Interface implemented by widgets that want to handle TextFieldItem events. */
public interface ItemEventHandler {
	/** Called when <code>item</code> becomes the focused item. */
	void onSelect(TextFieldItem item);
	
	/** Called when <code>item</code> has been attached. */
	void onAttached(TextFieldItem item);
	
	/** Called to determine whether the widget is editable. */
	boolean isEditable(TextFieldItem item);

	/** Called when <code>item</code> is being edited. */
	boolean onStringEdited(TextFieldItem item, int offset, int keyCode, String text);
	
	/** Called when <code>item</code> is being edited. */
	void onStateChanged(TextFieldItem item, boolean editing);
	
	/** Called when the focussed item's blur method has been called. */
	void onBlur(TextFieldItem item);
	
	/** 
	* Called if the item supports paging to notify the index that's visible to
	* the user.
	*/
	void onIndexChanged(TextFieldItem item, int index);
	
	/** 
	* Returns a boolean indicating whether the parent should try to move to a 
  	* previous or next item, depending on the key pressed by the user.
  	*/
	boolean isMovable(TextFieldItem item);
}
