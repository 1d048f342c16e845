package unnamed;

/**
 * Lists chat attendees; a click opens the profile of the matching contact.
 */
public final class AttachmentRow extends BaseScreen {
    private final ImChatData attachments;

    public AttachmentRow(ImChatData attachments) {
        this.attachments = attachments;
        setTitle(StringTable.getString(1144));
    }

    public final void refreshControls() {
    	if (Config.enabled) {
    		getMenu().setDisabled(true);
			setSoftKeyMode(1);
			return;
    	}
        setLeftSoftKey(1121);
        setRightSoftKey(1016);
    }

    public final int[] getCommandIds() {
    	return new int[] {17};
    }

    /**
     * section1 is passed as the attendee index; a name with no matching contact does nothing but
     * still returns handled.
     */
    public final boolean onItemClick(Section section, TableView table, int row, int section1) {
		selected = null;
		Screen previous = null;
		
    	String nick = attachments.getAttendeeName(section1);
    	selected = ((ChatApp)app).getContactStore().findByName(nick);
		if (selected != null) {
            ProfileScreen screen = (ProfileScreen)ObjectFactory.createTempCache(screenId);
	        screen.account = selected;
			previous = screen;

	        pushScreen(previous);
		}
        
        return true;
    }

    public final Section createItemView(TableView table, int row, int section) {
        Section item = table.findItem("TableViewCell");

        if (item == null) {
            item = new Section("TableViewCell");
            item.setHorizontalPadding(4);
        }

        // Unknown names, and the single placeholder row of an empty list, show a fixed label.
        AccountSettings account = ((ChatApp)app).getContactStore().findByName(attachments.getAttendeeName(section));
	    if (account == null) {
	        item.setText(StringTable.getString(1065));
	    } else {
		    item.setText(account.getDisplayName());
	    }

        return item;
    }

    public final Widget getHeaderView(TableView table, int section) {
        return null;
    }

    public final void resetLayout() {
        Widget content;
        
        if ((content = getContentPanel()) != null) {
            content.handleKey(0, 4);
        }
    }

    public final int getItemCount(TableView table, int section) {
    	// An empty list still reports one row so the placeholder appears.
    	if (attachments.getAttendeeCount() == 0) {
    		return 1;
        }
    	
        return attachments.getAttendeeCount();
    }
    
    public final void reloadData() {
        popChild();
    }

    public final void onEvent(AppEvent message) {
        super.onEvent(message);

        if (message != null) {
            switch (message.type) {
            case 17:
                TableView list;

                if ((list = (TableView)getContentPanel()) != null) {
                    list.relayout();
                }
                break;
            }
        }
    }

    private AccountSettings selected;
}
