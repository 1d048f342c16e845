package unnamed;

/**
 * Screen for choosing the groups that a contact belongs to.
 */
public final class ContactSelector extends SelectableListScreen {
	
	public ContactSelector(int i){
		setScreenId(i);
		setTitle(StringTable.getString(1013));
	}

	public final void layoutBody(){

		if(!Config.featureOn){
			if(itemIds.size > 0){
				setLeftButton(1012);
				dispatchMenuKey(12);
			} else {
				getLeftButton().setDisabled(true);
				getRightButton().setDisabled(true);
			}
			setRightButton(1033);
		} else {
			if(itemIds.size > 0){
				setLeftButton(1012);
			} else {
				getLeftButton().setDisabled(true);
			}
			setRightButtonState(1);
		}
	}
	
	public final String getSelectAllLabel() {
		if(displayInfo == null){
			return StringTable.getString(1175);
		}
		ContactStore groups = ((ChatApp)displayInfo).groupDb;
		
		ContactGroup grouping = 
			groups.getOrCreateGroupRecord(StringTable.getString(1175));
		// The trailing space is part of the label.
		return grouping.getName() + " (" + grouping.getMemberCount() + ") ";
	}
	
	public final void setAllSelected(boolean coll) {
		if(!coll){
			Log.write("Reselect the initially selected contact.");
			setSelection(selection.copy());
		} else {
			deselectAll();
		}
	}
	
	public final void updateSelectAll(){
		if(selectedIds.size == 0){
			setSelectAll(true);
		} else {
			setSelectAll(false);
		}
	}

	/** The contact the selected set will be updated for. */
	public AccountSettings contact=null;
	
	/** The selection at the time the screen was attached. */
	public IntVector selection;

	public final void onLeftPressed(){
		IntVector grpings = selectedIds;
		IntVector selectedGroups = grpings;
		Log.write("Group association changed to [" + selectedGroups + "]");
		// With no items there is nothing to associate, and the screen stays open.
		if(itemIds.size == 0){
			return;
		}
		ContactStore store = ((ChatApp)displayInfo).groupDb;
		
		// An empty selection removes every association instead of writing an empty set.
		if(selectedGroups.size == 0){
			clearAssociation();
		} else {
			// apply the new grouping
			store.updateContactGroups(contact, selectedGroups);
		}
		// close the selector
		if( (this.parent != null) && 
				(this.parent.parent != null)){
			this.parent.parent.popChild();
		} else if(this.parent != null){
			this.parent.popChild();
		}
	}

	public final void refresh() {
		super.refresh();
		// Keeps the selection as it was on attach so that setAllSelected(false) can restore it
		// later.
		selection= selectedIds.copy();
	}

	private void clearAssociation(){
		ContactStore store = ((ChatApp) displayInfo).groupDb;
		store.updateContactGroups(contact,(IntVector)null);
		// Unlike onLeftPressed, this assumes that both parent and grandparent are set.
		this.parent.parent.popChild();
	}
	
	/**
	 * Clears the association when the remove command arrives from
	 * the group alteration screen.
	 */
	public final void onRecordAdded(Dialog source, int commandId) {
		super.onRecordAdded(source, commandId);
		if(source.tag == 1222){
			if(commandId == 1157){
				
				clearAssociation();
			}
		}
	}

	public final void onDataChanged() {
		if(contact == null){
			return;
		}
		ChatApp chatApp = (ChatApp)displayInfo;
		IntVector associatedIds = chatApp.groupDb.getContactIdsFor(contact);
		// Replaces the selection with the stored groups of the current contact; it does nothing
		// until selectContact has set one.
		selectedIds = associatedIds;
	}
	
	public final void selectContact(AccountSettings user){
		setTitle(user.getDisplayName());
		this.contact=user;
	}
}
