/*
 * Settings menu that lists two entries by string id, 1025 and 1048. The first opens a member list
 * and the second asks to confirm an account reset. Selections and the left button both go through
 * onDragStart, while menu commands 51 and 52 arrive through handle and open confirmation dialogs.
 * Each dialog carries a tag of 1001, 1002 or 1003, which onRecordAdded uses to pick the action
 * once the user answers; unknown tags go to the base class.
 */
package unnamed;

public final class SettingsMenuForm extends BaseScreen implements RecordEventListener {

    private int[] menuCommands = {
            1025, 1048
    };

    public SettingsMenuForm() {

        setTitle(StringTable.getString(1103));
    }

    public final Widget getFocusedPanel() {
        return (TableView) super.getFocusedPanel();
    }

    public final void layoutBody() {
        if(Config.debugMode) {
            getFrame().setDisabled(true);
            setRightButtonState(1);
        } else {
            setLeftButton(1121);
            setRightButton(1016);
        }
    }

    public final int[] getCommandIds() {
        int[] commands = {9, 11, 51, 52};
        return commands;
    }

    /**
     * Only row index 0 yields cells. colIndex selects the menu entry, and cells are reused by
     * their label text.
     */
    public final Section createCell(TableView screen, int rowIndex, int colIndex) {
        Section item = null;

        if (rowIndex == 0) {
            String text = StringTable.getString(menuCommands[colIndex]);

            if ((item = screen.findReusableCell(text)) == null)
                item = new Section(text);

            item.setText(text);
            item.setTextStyle(4);
        }

        return item;
    }

    public final boolean onDragStart(Section item, TableView screen, int row, int column) {
        // Entries are matched by string id rather than position, so reordering menuCommands does
        // not change which action each entry runs.
        switch (menuCommands[column]) {
            case 1025:
                push(new ChatMemberListScreen(screenId));
                break;

            case 1048:
                Dialog dialog = new Dialog(null, StringTable.getString(1049), this, Dialog.CONFIRM);
                dialog.tag = 1001;
                dialog.show();
                break;
        }
        return true;
    }

    /**
     * The left button acts on the focused row as a selection of it would.
     */
    public final void onLeftPressed() {
        TableView screen = getTableView();
        Section item;
        if((item = screen.getFocusedCell()) != null) {
            // onDragStart indexes menuCommands with its fourth argument, which here is the cell's
            // offsetY.
            this.onDragStart(item, screen, item.offsetX, item.offsetY);
        }

    }

    public final void onRecordAdded(Dialog dialog, int event) {
        boolean handled = false;
        if(dialog.tag == 1001) {
            // Event 1157 shows string 1188 and resets the client's account. Any other answer does
            // nothing here but still counts as handled.
            if(event == 1157) {
                showMessageDialog(StringTable.getString(1188), 0, -1);
                SsmImClient conn = ((Messenger)screenSession).getClient();
                conn.resetAccount();
            }

            handled = true;
        } else if(dialog.tag == 1003) {
            // After a confirm, the batch start is attempted, a failure is only logged, and the
            // settings store is purged either way. Any other answer shows the exit dialog.
            if(event == 1157) {
                try {
                    FileRecordStore.beginBatch();
                } catch (Exception e) {
                    Log.writeError("Failed to close and delete all RecordStores", e);
                }

                SettingsHolder.get().store.purge();
            } else {
                showExitDialog(this);
            }

            handled = true;
        } else if(dialog.tag == 1002) {
            if(event == 1094) {
                SettingsHolder.get().store.purge();
            }

            handled = true;
        }

        if(!handled) {
            super.onRecordAdded(dialog, event);
        }

    }

    public final void onRightPressed() {
        popChild();
    }

    public final void handle(AppEvent event) {
        Dialog dialog = null;
        boolean consumed = false;
        switch(event.type) {
            // Command 51 starts the batch at once, before any answer. The store is purged only
            // when the tag 1002 dialog answers with event 1094.
            case 51:
                try {
                    FileRecordStore.beginBatch();
                } catch (Exception e) {
                    Log.writeError("Failed to close and delete all RecordStores", e);
                }

                popChild();
                dialog = new Dialog(null, StringTable.getString(1187) + ". "
                        + StringTable.getString(1246), this, 1094);
                dialog.tag = 1002;
                consumed = true;
                break;
            case 52:
                popChild();
                dialog = new Dialog(null, StringTable.getString(1208)
                        + ". "
                        + StringTable.getString(1206)
                        + ". "
                        + StringTable.getString(1207), this, Dialog.CONFIRM);
                dialog.tag = 1003;
                consumed = true;
        }

        // Dialogs are shown only after the switch, so the screen has already been popped when they
        // appear.
        if(dialog != null) {
            dialog.show();
        }

        if(!consumed) {
            super.handle(event);
        }

    }

    public final Widget getCellChild(TableView screen, int index) {
        return null;
    }

    /**
     * Every index reports the full menu length, which is 2.
     */
    public final int getRowCount(TableView screen, int index) {
        return this.menuCommands.length;
    }
}
