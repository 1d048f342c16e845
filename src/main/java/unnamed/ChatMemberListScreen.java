/*
 * Lists the members held in the app's contact store and lets the user add or remove them through
 * confirm dialogs. loadSelection() fills selectedList with the store's ordered keys, and the table
 * callbacks getRowCount() and createCell() read it by row. A row tap in onDragStart() or a pick
 * returned from the contact chooser into accept() sets selectedMember, and then a confirm dialog
 * tagged 204 or 205 is shown. onRecordAdded() reads the tag and, on result 1157, calls
 * onRemoveItem() or onAddItem() with that member. selectedMember stays set after the dialog
 * closes, until the next tap or pick.
 */
package unnamed;

public final class ChatMemberListScreen extends BaseScreen implements Validator {
    /**
     * Keys from the contact store in its ordered form; each position is one table row.
     */
    private IntVector selectedList;
    /**
     * Member that the next confirm dialog and its answer act on.
     */
    private AccountSettings selectedMember;

    public ChatMemberListScreen(int contextId) {
        this.selectedList = null;
        this.selectedMember = null;
        this.setTitle(StringTable.getString(1025));
        this.setScreenId(contextId);
    }

    public final void layoutBody() {
        // In the simple UI only the left button and the right button state are set; the center
        // button and soft menu are left as they were.
        if (Config.simpleUi) {
            this.setLeftButton(1004);
            this.setRightButtonState(1);
        } else {
            this.setLeftButton(1004);
            this.setRightButton(1016);
            TableView list;
            // The center button shows 1163 only while a cell has focus, so layoutBody() must run
            // again after a focus change for the label to follow it.
            if ((list = this.getTableView()) != null && list.getFocusedCell() != null) {
                this.setCenterButton(1163);
            } else {
                this.setCenterButton(2);
            }

            softMenu.invalidate();
        }

    }

    public final boolean isReady() {
        return true;
    }

    public final int[] getCommandIds() {
        return new int[]{25, 9, 11};
    }

    /**
     * refreshContainer runs here only when the frame was not attached as the screen was last left,
     * and super.refresh runs it anyway; the selection is reloaded on every entry so the list
     * reflects the current store.
     */
    public final void refresh() {
        if (!this.focused) {
            this.refreshContainer();
        }

        super.refresh();
        this.loadSelection();
    }

    private void loadSelection() {
        IndexedRecordTable contacts = ((ChatApp)this.displayInfo).getContactStore();
        this.selectedList = contacts.getOrderedKeys(true);
        // relayout runs after the new list is stored, so the table counts its rows from that list.
        this.getTableView().relayout();
        // An empty store shows string 1087 as the body text; any other size clears that text
        // through hideDialog().
        if (IntVector.sizeOf(this.selectedList) == 0) {
            this.showText(StringTable.getString(1087), -1);
        } else {
            this.hideDialog();
        }

    }

    public final void handle(AppEvent event) {
        switch(event.type) {
            // Event 25 reloads the list and then falls through, so the base class still handles
            // it.
            case 25:
                this.loadSelection();
            default:
                super.handle(event);
        }
    }

    public final Widget getCellChild(TableView table, int cell) {
        return null;
    }

    public final Section createCell(TableView table, int section, int row) {
        Section cell;
        if (IntVector.sizeOf(this.selectedList) == 0) {
            cell = null;
        } else {
            IndexedRecordTable contacts = ((ChatApp)this.displayInfo).getContactStore();
            AccountSettings member = contacts.getAccount(this.selectedList.get(row));
            if ((cell = table.findReusableCell("TableViewCell")) == null) {
                cell = new Section("TableViewCell");
            }

            cell.setTextStyle(4);
            // getAccount() is not null-checked, so every key in the set must resolve to an
            // attendee.
            cell.setText(member.getDisplayName());
        }

        return cell;
    }

    public final boolean onDragStart(Section cell, TableView table, int x, int y) {
        IndexedRecordTable contacts = ((ChatApp)this.displayInfo).getContactStore();
        // The y argument is used as the row index into selectedList.
        this.selectedMember = contacts.getAccount(this.selectedList.get(y));
        this.showDeleteDialog();
        return true;
    }

    public final int getRowCount(TableView table, int section) {
        return IntVector.sizeOf(this.selectedList);
    }

    /**
     * Nothing is shown when no member is selected; dialog id 204 routes the answer to removal in
     * onRecordAdded().
     */
    private void showDeleteDialog() {
        if (this.selectedMember != null) {
            String text = StringUtil.formatOne(StringTable.getString(1211), this.selectedMember.getDisplayName());
            Dialog dialog;
            (dialog = new Dialog(null, text, this, Dialog.CONFIRM)).tag = 204;
            dialog.show();
        }

    }

    private void removeSelected() {
        this.onRemoveItem(this.selectedMember);
    }

    /**
     * Dialog id 205 routes a confirmed answer to onAddItem() in onRecordAdded().
     */
    private void showAddDialog() {
        if (this.selectedMember != null) {
            String text = StringUtil.formatOne(StringTable.getString(1023), this.selectedMember.getDisplayName());
            Dialog dialog;
            (dialog = new Dialog(null, text, this, Dialog.CONFIRM)).tag = 205;
            dialog.show();
        }

    }

    public final void openChooser() {
        ContactSelectScreen chooser;
        (chooser = new ContactSelectScreen()).setScreenId(this.screenId);
        chooser.setSource(this, 1004, null);
        this.push(chooser);
    }

    public final void refreshList() {
        this.refresh();
    }

    public final void onLeftPressed() {
        this.openChooser();
    }

    public final void onRightPressed() {
        this.popChild();
    }

    public final void onRecordAdded(Dialog dialog, int result) {
        super.onRecordAdded(dialog, result);
        // super runs first for the base handling; the two tag checks are independent, and any
        // result other than 1157 leaves the member list unchanged.
        if (dialog.tag == 204 && result == 1157) {
            this.removeSelected();
        }

        if (dialog.tag == 205 && result == 1157) {
            this.onAddItem(this.selectedMember);
        }

    }

    public final boolean accept(IntVector input, int type) {
        IndexedRecordTable contacts = ((ChatApp)this.displayInfo).getContactStore();
        AccountSettings member;
        // Only the first picked key is used, and true is returned even when no member matches.
        if ((member = contacts.getAccount(input.get(0))) != null && type == 1004) {
            this.selectedMember = member;
            this.showAddDialog();
        }

        return true;
    }
}
