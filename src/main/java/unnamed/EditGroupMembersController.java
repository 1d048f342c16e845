/*
 * Screen listing the members of one contact group. Soft keys and menus depend on Config.offline,
 * Config.readOnly, whether the group is locked and its member count. Events 15 and 18 reload the
 * list. The screen also offers a rename dialog, with name checks in onDialogAction and saving in
 * onRecordAdded. Other actions open a member picker whose choice is added in accept, or push
 * contact screens.
 */
package unnamed;

import java.util.Hashtable;

public final class EditGroupMembersController extends BaseScreen implements RecordEventListener, Validator, DialogActionListener {
	/**
	 * Only the record id is kept; getGroup fetches the group from the group database on each call,
	 * so it sees saves made elsewhere.
	 */
	private int groupId;
	/**
	 * Member ids from the last refreshContainer, indexed by row in getContactAt; setGroup sets it
	 * to null until the next refresh.
	 */
	private IntVector selection;
	/**
	 * Filled by restoreSelectedCell from the focused row and opened by menu action 1013.
	 */
	private AccountSettings pendingContact;
	
    public EditGroupMembersController() {
        groupId = 0;
        selection = null;
        pendingContact = null;
    }

    public final void layoutBody() {
    	boolean canEdit = true;
		ContactGroup group;
        // Editing is allowed only when the group exists and is not locked.
        canEdit = (group = getGroup()) == null || group.isLocked() ? false : true;

		boolean canRemove = true;
        // Offline: left key 1005 if editable, centre key 1115 only for user groups, right key
        // state 1; the online setup below is skipped.
        if (Config.offline) {
            if (canEdit) {
                setLeftButton(1005);
            } else {
                setLeftButton(2);
                getLeftButton().setDisabled(true);
            }
            if (group != null && group.isUserGroup()) {
                setCenterButton(1115);
            } else {
                setCenterButton(2);
                getCenterButton().setDisabled(true);
            }
            setRightButtonState(1);
            return;
        }
        // Online: left key 1097 if the group has members or is editable, centre key 1143 only with
        // members, right key 1016.
        canRemove = group == null || group.getMemberCount() <= 0 ? false : true;
        if (canRemove || canEdit) {
            setLeftButton(1097);
        } else {
            setLeftButton(2);
            getLeftButton().setDisabled(true);
        }
        if (canRemove) {
            setCenterButton(1143);
        } else {
            setCenterButton(2);
            getCenterButton().setDisabled(true);
        }
        setRightButton(1016);
    }

    public final int[] getCommandIds() {
        // The same two event types that handle reacts to.
        return new int[]{15, 18};
    }

    public final void handle(AppEvent event) {
        super.handle(event);

    	boolean reload = false;
        Hashtable properties = event.properties;
        // The id properties are read but not compared, so every event of either type reloads the
        // list.
        switch (event.type) {
            case 15: {
                Object object = null;
                if (properties != null) {
                    object = properties.get("NOTI_PROP_CONTACT_GROUP_ID");
                }
                if (object instanceof Integer) {
                    ((Integer) object).intValue();
                }
                reload = true;
                break;
            }
            case 18: {
                Object object = null;
                if (properties != null) {
                    object = properties.get("NOTI_PROP_CONTACT_ID");
                }
                if (object instanceof Integer) {
                    ((Integer) object).intValue();
                }
                reload = true;
                break;
            }
        }
        if (reload) {
            refreshContainer();
        }
    }

    public final Section createCell(TableView list, int section, int row) {
        // restoreSelectedCell checks cell titles against this same string, so the two must stay
        // equal.
        String cellKey = "EditGroupMembersTableViewCell";
        Section cell = list.findReusableCell(cellKey);
        if (cell == null) {
            cell = new Section(cellKey);
            cell.setTextStyle(4);
        }
        cell.setText(getContactAt(row).getDisplayName());
        return cell;
    }

    private AccountSettings getContactAt(int row) {
        AccountSettings contact = null;
        // Returns null for a row outside the current selection.
        if (row < 0 || row >= selection.size) {
        } else {
            IndexedRecordTable contactStore = ((ChatApp) displayInfo).getContactStore();
            contact = contactStore.getAccount(selection.get(row));
        }
        return contact;
    }

    public final boolean onDragStart(Section cell, TableView list, int section, int row) {
        AccountSettings contact = getContactAt(row);
        // Offline opens the contact editor; online pushes a ProfileScreen from ObjectFactory with
        // the contact and its dirty flag set.
        if (Config.offline) {
            openEditContact(contact);
        } else {
            ProfileScreen ctrl = (ProfileScreen) ObjectFactory.createTempCache(screenId);
            ctrl.account = contact;
            ctrl.dirty = true;
            push(ctrl);
        }
        return true;
    }

    public final int getRowCount(TableView table, int section) {
        // Counts come from the group, not from selection, so the group and selection must agree or
        // getContactAt returns null.
        return getGroup().getMemberCount();
    }

    public final void onLeftPressed() {
    	boolean reload = false;
        ContactGroup group;
        reload = (group = getGroup()) != null && !group.isLocked() ? true : false;
        if (reload) {
            openSelectMembers();
        }
    }

    public final void onCenterPressed() {
        // In read-only mode the centre key opens the rename dialog instead of the superclass
        // action.
        if (Config.readOnly) {
            handleAddButton();
            return;
        }
        super.onCenterPressed();
    }

    private void handleAddButton() {
    	boolean addMembers = false;
        ContactGroup group;
        addMembers = (group = getGroup()) != null && !group.isLocked() ? true : false;
        if (addMembers) {
            showAddMemberDialog();
        }
    }

    public final void onRightPressed() {
        popChild();
    }

    public final void onSelect(TableView table, int section, int row) {
        if (!Config.offline) {
            refreshLayout();
        }
    }

    public final int[] getLeftButtonLabels() {
        ContactGroup group = getGroup();
        // Offline: no menu in read-only mode, otherwise only 1115 for user groups. Online: 1013
        // when there are members, 1005 when unlocked, and null if neither applies.
        if (Config.offline) {
            if (Config.readOnly) {
                return null;
            }
            if (group != null && group.isUserGroup()) {
                return new int[]{1115};
            }
        	return null;
        }
        IntVector buttons = new IntVector(3, 3, false, true);
        if (group != null && group.getMemberCount() > 0) {
            addEntry(buttons, 1013);
        }
        if (group != null && !group.isLocked()) {
            addEntry(buttons, 1005);
        }
        if (buttons.size <= 0) {
        } else {
            return buttons.toArray();
        }
        return null;
    }

    public final void visit(MenuForm dialog, int buttonId) {
        super.visit(dialog, buttonId);
        // 1005 opens the member picker, 1013 opens the focused member's contact, and 1115 opens
        // the rename dialog.
        switch (buttonId) {  	
            case 1005: {
                openSelectMembers();
                break;
            }
            case 1013: {
                restoreSelectedCell();
                if (pendingContact != null) {
                    openEditContact(pendingContact);
                }
                break;
            }
            case 1115: {
                handleAddButton();
                break;
            }
            default: {
                Log.write(new StringBuffer("EditGroupMembersViewController.didDismissWithButtonId() - ERROR: Unhandeled button(").append(buttonId).append(")").toString());
                break;
            }
        }
    }

    private void openSelectMembers() {
    	IndexedRecordTable contacts;
        // With no contacts at all, an info dialog is shown instead of an empty picker.
        if ((contacts = ((ChatApp) this.displayInfo).getContactStore()).countRecords() == 0) {
            new Dialog(null, StringTable.getString(1087), null, 1094).show();
            return;
        }
        ContactSelectScreen ctrl = new ContactSelectScreen();
        ctrl.setScreenId(screenId);
        ctrl.setSource(this, 1004, null);
        push(ctrl);
    }

    public final boolean onDialogAction(Dialog dialog, int buttonId) {
        int requestCode;
        // Checks only the rename dialog (tag 1000) on its confirm button 1118. An empty name is
        // rejected with message 1218, and a name used by a different group with 1180; other
        // dialogs and buttons pass.
        if ((requestCode = dialog.tag) == 1000 && buttonId == 1118) {
            MenuScreen menuScreen;
            String name;
            if (StringUtil.isEmpty(name = (menuScreen = (MenuScreen) dialog).contentItem.getText())) {
                showInfoDialog(1218);
                return false;
            }
            ContactStore contactStore;
            ContactGroup group;
            // A match with this group's own record id is allowed, so the name can be confirmed
            // unchanged.
            if ((group = (contactStore = ((ChatApp) this.displayInfo).groupDb).findByName(name)) != null && group.recordId != getGroup().recordId) {
                showInfoDialog(1180);
                return false;
            }
        }
        return true;
    }

    public final boolean isReady() {
        return true;
    }

    public final void refreshContainer() {
        ContactGroup group = getGroup();
        // Member ids are reloaded before the superclass refresh so rows are built from current
        // data; an empty group shows placeholder text instead.
        selection = group.getMemberIds(true);
        super.refreshContainer();
        if (group.getMemberCount() == 0) {
            showText(StringTable.getString(1087), -1);
        } else {
            hideDialog();
        }
    }

    private void showAddMemberDialog() {
    	int[] buttons;
    	// The offline dialog has no 1054 button.
    	if (!Config.offline) {
    		buttons = new int[]{1033, 1118, 1054};
    	} else {
    		buttons = new int[]{1033, 1118};
    	}
        MenuScreen dialog = new MenuScreen(StringTable.getString(1114), null, this, buttons);
        // Tag 1000 is what onDialogAction and onRecordAdded check to recognise this dialog.
        dialog.tag = 1000;
        dialog.validator = this;
        TextFieldItem content = dialog.contentItem;
        // The name is limited to 30 characters and prefilled with the current group name.
        content.maxLength = 30;
        content.setText(getGroup().getName());
        dialog.show();
    }

    private void openEditContact(AccountSettings contact) {
        ContactSelector ctrl = new ContactSelector(screenId);
        ctrl.selectContact(contact);
        push(ctrl);
    }

    private void restoreSelectedCell() {
        if (Config.offline) {
            return;
        }
        TableView table = (TableView) getFocusedPanel();
        Section cell;
        // Only a focused member cell counts; its offsetY is used as the row index.
        if (table.hasSelection() && (cell = table.getFocusedCell()) != null && cell.title.equals("EditGroupMembersTableViewCell")) {
            pendingContact = getContactAt(cell.offsetY);
        }
    }

    public final void onRecordAdded(Dialog dialog, int record) {
        ContactGroup group;
        int requestCode;
        // On confirm, the group is renamed and saved, then the title and table are updated.
        if ((requestCode = dialog.tag) == 1000 && record == 1118) {
            MenuScreen menuScreen = (MenuScreen) dialog;
            ContactStore contactStore = ((ChatApp) this.displayInfo).groupDb;
            (group = getGroup()).setName(menuScreen.contentItem.getText());
            contactStore.saveGroup(group);
            setTitle(group.getName());
            ((TableView) getFocusedPanel()).relayout();
        }
    }

    public final boolean accept(IntVector selection, int unused) {
        IndexedRecordTable contacts = ((ChatApp) this.displayInfo).getContactStore();
        // Only the first selected id is looked up; if that contact is already in the group, an
        // info dialog is shown and nothing is saved.
        AccountSettings attendee = contacts.getAccount(selection.get(0));
        ContactGroup group;
        if ((group = getGroup()).contains(attendee)) {
            new Dialog(null, StringTable.getString(1031), this, 1094).show();
            return false;
        }
        int index = 0;
        while (index < selection.size) {
            group.addContact(attendee);
            index++;
        }
        ((ChatApp) this.displayInfo).groupDb.saveGroup(group);
        refreshContainer();
        return true;
    }

    public final void setGroup(ContactGroup group) {
        // Clears selection, so refreshContainer must run before rows are read.
        groupId = group.recordId;
        selection = null;
    }

    public final ContactGroup getGroup() {
        return ((ChatApp) displayInfo).groupDb.getRecordById(groupId);
    }

	public final Widget getCellChild(TableView table, int section) {
		return null;
	}
}
