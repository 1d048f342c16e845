/*
 * Lists the attendees of one chat, one per row. Each row shows the contact's display name, or a
 * fallback string when the name matches no stored contact. Tapping a row opens a profile screen
 * for that contact. Row count and cell text both read the chat given to the constructor, while
 * contact lookups go through the store on displayInfo. Returning command 17 from getCommandIds
 * lets handle relayout the table when that event arrives.
 */
package unnamed;

public final class AttachmentRow extends BaseScreen {
    private final ImChatData chat;

    public AttachmentRow(ImChatData chat) {
        this.chat = chat;
        setTitle(StringTable.getString(1144));
    }

    public final void layoutBody() {
    	// When Config.enabled is set, the left button is disabled and the right button state is
    	// changed in place of the normal button setup.
    	if (Config.enabled) {
    		getLeftButton().setDisabled(true);
			setRightButtonState(1);
			return;
    	}
        setLeftButton(1121);
        setRightButton(1016);
    }

    public final int[] getCommandIds() {
    	return new int[] {17};
    }

    /**
     * row is the attendee index; a name with no matching contact does nothing but
     * still returns handled.
     */
    public final boolean onDragStart(Section cell, TableView table, int section, int row) {
		selected = null;
		Screen previous = null;
		
    	String nick = chat.getAttendeeName(row);
    	// The field is cleared first, so it holds null after a tap on an unknown name.
    	selected = ((ChatApp)displayInfo).getContactStore().findByName(nick);
		if (selected != null) {
            ProfileScreen screen = (ProfileScreen)ObjectFactory.createTempCache(screenId);
	        screen.account = selected;
			previous = screen;

	        push(previous);
		}
        
        return true;
    }

    public final Section createCell(TableView table, int section, int row) {
        Section item = table.findReusableCell("TableViewCell");

        if (item == null) {
            item = new Section("TableViewCell");
            item.setHorizontalPadding(4);
        }

        // The lookup is repeated for every cell; a name with no stored contact shows string 1065.
        AccountSettings account = ((ChatApp)displayInfo).getContactStore().findByName(chat.getAttendeeName(row));
	    if (account == null) {
	        item.setText(StringTable.getString(1065));
	    } else {
		    item.setText(account.getDisplayName());
	    }

        return item;
    }

    public final Widget getCellChild(TableView table, int section) {
        return null;
    }

    public final void onLeftPressed() {
        Widget content;
        
        if ((content = getHeaderPanel()) != null) {
            // Forwards key code 4 with repeat 0 to the header panel, if there is one.
            content.handleKey(0, 4);
        }
    }

    public final int getRowCount(TableView table, int section) {
    	// With no attendees a single row is still reported, so the table is never empty.
    	if (chat.getAttendeeCount() == 0) {
    		return 1;
        }
    	
        return chat.getAttendeeCount();
    }
    
    public final void onRightPressed() {
        popChild();
    }

    public final void handle(AppEvent message) {
        super.handle(message);

        if (message != null) {
            switch (message.type) {
            // Event 17 is the one subscribed in getCommandIds; the table is relaid out when it is
            // present.
            case 17:
                TableView list;

                if ((list = getTableView()) != null) {
                    list.relayout();
                }
                break;
            }
        }
    }

    private AccountSettings selected;
}
