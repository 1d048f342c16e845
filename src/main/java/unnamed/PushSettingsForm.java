package unnamed;

/**
 * Settings screen with a single push-enable checkbox row; checkbox and flag state are written back
 * to settings when the screen pauses.
 */
public final class PushSettingsForm extends BaseScreen implements ItemListener2 {
    public PushSettingsForm() {
        setTitle(StringTable.getString(1152));
    }

    public final Widget getForm() {
        return (TableView) super.getForm();
    }

    public final void onShow() {
        if (Config.debugMode) {
            setHeaderId(1118);
            setMenuType(1);
        } else {
            setHeaderId(1118);
            setSoftKeyLeft(1034);
            setSoftKeyRight(1016);
        }
    }

    public final void setContent(Widget content) {
        super.setContent(content);
        ((TableView)content).relayout();
    }

    private InputBox pushEnableItem = null;

    /**
     * Command ids shown in the menu for this screen; a new array is returned on each call.
     */
    public final int[] getCommandIds() {
        int[] commands = {9, 11};
        return commands;
    }

    /**
     * Only cell (0,0) gets an item; every other cell returns null. The checkbox is built once and
     * reused until clearItems drops it.
     */
    public final Section createItem(TableView screen, int row, int column) {
        Section item = null;

        if (row == 0 && column == 0) {
            if (pushEnableItem == null) {
                InputBox input;
                // An existing cell with the same name is reused before a new one is built, so a
                // relayout does not duplicate the checkbox.
                if ((input = (InputBox)screen.findItem("FormCheckboxTableViewCellPushEnable")) == null)
                    input = new InputBox("FormCheckboxTableViewCellPushEnable", this);
                input.setLabel(StringTable.getString(1107));
                input.setEditable(this.settings.isDirty());

                pushEnableItem = input;
            }
            item = pushEnableItem;
        }

        return item;
    }

    private DetailCell listener = null;
    private int toggleState = 1171;

    /**
     * Flips the toggle text between string ids 1168 and 1171, and only when a listener cell is
     * held. Always reports the selection as handled.
     */
    public final boolean onItemSelected(Section item, TableView screen, int row, int column) {
        if (row == 0 && column == 0) {
            if (listener != null) {
                if (toggleState == 1168)
                    toggleState = 1171;
                else
                    toggleState = 1168;

                listener.setText(StringTable.getString(toggleState));
            }
        }
        return true;
    }

    public final int getItemCount(TableView screen) {
        return 1;
    }

    public final Widget getSubMenu(TableView screen, int colIndex) {
        return null;
    }

    public final int getSubItemCount(TableView screen, int rowIndex) {
        // Row 0 has one sub item; any other row index reports two.
        return rowIndex == 0? 1 : 2;
    }

    public final int getItemHeight(TableView screen, int rowIndex, int colIndex) {
        return rowIndex == 0? 58 : 46;
    }

    public final int getItemWidth(TableView screen, int colIndex) {
        // Column 0 reports width 0; every other column reports 36.
        return colIndex == 0? 0 : (int)36;
    }

    public final String getItemLabel(TableView screen, int colIndex) {
        return null;
    }

    private InputBox dndItem = null;
    private InputBox invisibleItem = null;

    /**
     * Drops every cached cell so the next createItem builds fresh ones.
     */
    private void clearItems() {
        if (pushEnableItem != null)
            pushEnableItem = null;
        listener = null;
        dndItem = null;
        invisibleItem = null;
    }

    /**
     * Flags must be saved before clearItems, because saving reads the checkbox state from the
     * cached cells.
     */
    public final void onPause() {
        saveFlags();
        clearItems();
    }

    public final void onResume() {
        popChild();
        clearItems();
    }

    /**
     * Writes the push flag to settings and the cache, then merges bits 16 and 4 into the stored
     * flags.
     */
    private void saveFlags() {
        if (pushEnableItem != null) {
            settings.setFlag(pushEnableItem.input.isChecked());
            IvCache cache =  ObjectFactory.getBase(formId).getIvCache();
            cache.setPushEnabled(pushEnableItem.input.isChecked());
        }
        // bits of items that are not on screen keep their current value
        int newFlags = 0;
        int flags =  settings.getFlags();
        if (dndItem != null) {
            if (((InputBox)dndItem).input.isChecked()) {
                newFlags |= 16;
            }
        }
        else newFlags |= 16 & flags;
        if (invisibleItem != null) {
            if (((InputBox)invisibleItem).input.isChecked()) {
                newFlags |= 4;
            }
        } else newFlags |= 4 & flags;
        // Settings are written only when the merged value differs, which avoids a needless store.
        if (newFlags != flags) {
            settings.setFlags(newFlags);
        }
        popChild();
    }

    public final void onItemRemoved(ToggleField item) {}

    public final void onItemAdded(ToggleField item) {
        getRoot().setDisabled(true);
    }
}
