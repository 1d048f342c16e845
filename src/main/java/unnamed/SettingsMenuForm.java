package unnamed;

/**
 * Settings menu with two entries: a settings sub screen and a confirmation dialog.
 */
public final class SettingsMenuForm extends BaseScreen implements RecordEventListener {

    private int[] menuCommands = {
            1025, 1048
    };

    public SettingsMenuForm() {

        setTitle(StringTable.getString(1103));
    }

    public final Widget getForm() {
        return (TableView) super.getForm();
    }

    public final void onShow() {
        if(Config.debugMode) {
            getFrame().setDisabled(true);
            setMenuType(1);
        } else {
            setHeaderId(1121);
            setSoftKeyRight(1016);
        }
    }

    public final int[] getCommandIds() {
        int[] commands = {9, 11, 51, 52};
        return commands;
    }

    public final Section createItem(TableView screen, int rowIndex, int colIndex) {
        Section item = null;

        if (rowIndex == 0) {
            // colIndex indexes menuCommands, so it must be below 2.
            String text = StringTable.getString(menuCommands[colIndex]);

            // An existing cell found by its text is reused, so repeated layouts do not duplicate
            // entries.
            if ((item = screen.findItem(text)) == null)
                item = new Section(text);

            item.setText(text);
            item.setStyle(4);
        }

        return item;
    }

    public final boolean onItemSelected(Section item, TableView screen, int row, int column) {
        // Dispatch goes by string id, not by position, so reordering menuCommands keeps the
        // actions intact.
        switch (menuCommands[column]) {
            case 1025:
                setChild((Screen) new SettingsSubScreen(formId));
                break;

            case 1048:
                BaseScreen2 dialog = new BaseScreen2(null, StringTable.getString(1049), this, BaseScreen2.CONFIRM_BUTTONS);
                dialog.dialogId = 1001;
                dialog.show();
                break;
        }
        return true;
    }

    /**
     * Moving the focus acts like a selection, so menu actions fire on focus change.
     */
    public final void onSelectionChanged() {
        TableView screen = (TableView)getCurrentForm();
        Section item;
        if((item = screen.getFocusedCell()) != null) {
            this.onItemSelected(item, screen, item.row, item.column);
        }

    }

    /**
     * Dialog 1001 confirms a wait on the client, 1003 wipes the stores and resets settings, and
     * 1002 resets settings on 1094. Any other dialog goes to super.
     */
    public final void onRecordAdded(BaseScreen2 dialog, int event) {
        boolean handled = false;
        if(dialog.dialogId == 1001) {
            if(event == 1157) {
                showMessage(StringTable.getString(1188), 0, -1);
                SsmImClient conn = manager.getWaiter();
                conn.waitUntilReady();
            }

            handled = true;
        } else if(dialog.dialogId == 1003) {
            if(event == 1157) {
                // A failure to delete is only logged; the settings reset still runs.
                try {
                    RecordStore2.deleteAllStores();
                } catch (Exception e) {
                    Log.writeError("Failed to close and delete all RecordStores", e);
                }

                Config.settings.resetAll();
            } else {
                showExitDialog();
            }

            handled = true;
        } else if(dialog.dialogId == 1002) {
            if(event == 1094) {
                Config.settings.resetAll();
            }

            handled = true;
        }

        if(!handled) {
            super.onRecordAdded(dialog, event);
        }

    }

    public final void onResume() {
        popChild();
    }

    /**
     * Codes 51 and 52 open their own dialogs and are consumed; every other code goes to super.
     */
    public final void onNetworkError(Event event) {
        BaseScreen2 dialog = null;
        boolean consumed = false;
        switch(event.code) {
            case 51:
                // On code 51 the stores are deleted before the dialog appears, whatever the user
                // then chooses.
                try {
                    RecordStore2.deleteAllStores();
                } catch (Exception e) {
                    Log.writeError("Failed to close and delete all RecordStores", e);
                }

                closeMenus();
                dialog = new BaseScreen2(null, StringTable.getString(1187) + ". "
                        + StringTable.getString(1246), this, 1094);
                dialog.dialogId = 1002;
                consumed = true;
                break;
            case 52:
                closeMenus();
                dialog = new BaseScreen2(null, StringTable.getString(1208)
                        + ". "
                        + StringTable.getString(1206)
                        + ". "
                        + StringTable.getString(1207), this, BaseScreen2.CONFIRM_BUTTONS);
                dialog.dialogId = 1003;
                consumed = true;
        }

        if(dialog != null) {
            dialog.show();
        }

        if(!consumed) {
            super.onNetworkError(event);
        }

    }

    public final Widget getSubMenu(TableView screen, int index) {
        return null;
    }

    public final int getSubItemCount(TableView screen, int index) {
        return this.menuCommands.length;
    }
}
