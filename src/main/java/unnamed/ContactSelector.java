package unnamed;

/**
 * Screen for choosing the groups that a contact belongs to.
 */
public final class ContactSelector extends SelectableListScreen {
	
	public ContactSelector(int i){
		setMode(i);
		setTitle(StringTable.getString(1013));
	}

	public final void refreshOnShow(){

		if(!Config.featureOn){
			if(itemIds.size > 0){
				showMessage(1012);
				setSoftKey(12);
			} else {
				getAlterButton().setEnabled(true);
				getAddButton().setEnabled(true);
			}
			setLeftKey(1033);
		} else {
			if(itemIds.size > 0){
				showMessage(1012);
			} else {
				getAlterButton().setEnabled(true);
			}
			setRightKey(1);
		}
	}
	
	public final String getSelectAllLabel() {
		if(app == null){
			return StringTable.getString(1175);
		}
		ContactStore groups = ((ChatApp)app).groupDb;
		
		ContactGroup grouping = 
			groups.getOrCreateGroupRecord(StringTable.getString(1175));
		// The trailing space is part of the label.
		return grouping.getName() + " (" + grouping.getCount() + ") ";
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

	public final void onSubmit(){
		IntVector grpings = selectedIds;
		IntVector selectedGroups = grpings;
		Log.write("Group association changed to [" + selectedGroups + "]");
		// With no items there is nothing to associate, and the screen stays open.
		if(itemIds.size == 0){
			return;
		}
		ContactStore store = ((ChatApp)app).groupDb;
		
		// An empty selection removes every association instead of writing an empty set.
		if(selectedGroups.size == 0){
			clearAssociation();
		} else {
			// apply the new grouping
			store.updateContactGroups(contact, selectedGroups);
		}
		// close the selector
		if( (this.parent != null) && 
				(((ContactSelector)this).parent.parent != null)){
			this.parent.parent.popChild();
		} else if(this.parent != null){
			this.parent.popChild();
		}
	}

	public final void onAttached() {
		super.onAttached();
		// Keeps the selection as it was on attach so that setAllSelected(false) can restore it
		// later.
		selection= selectedIds.copy();
	}

	private void clearAssociation(){
		ContactStore store = ((ChatApp) app).groupDb;
		store.updateContactGroups(contact,(IntVector)null);
		// Unlike onSubmit, this assumes that both parent and grandparent are set.
		this.parent.parent.popChild();
	}
	
	/**
	 * Clears the association when the remove command arrives from
	 * the group alteration screen.
	 */
	public final void onEvent(BaseScreen2 source, int commandId) {
		if(source.id == 1222){
			if(commandId == 1157){
				
				clearAssociation();
			}
		}
	}

	public final void onDataChanged() {
		if(contact == null){
			return;
		}
		ChatApp chatApp = (ChatApp)app;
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
