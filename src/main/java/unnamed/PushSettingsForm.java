/*
 * Settings screen built as a one-section table whose first cell is a checkbox for push delivery.
 * That cell is created once and cached until clearItems runs. The left button saves the checkbox
 * into the settings and the client, merges flag bits, and closes the screen. The right button
 * closes the screen without saving. Both buttons then call clearItems.
 */
package unnamed;

public final class PushSettingsForm extends BaseScreen implements ToggleFieldListener {
    public PushSettingsForm() {
        setTitle(StringTable.getString(1152));
    }

    public final Widget getFocusedPanel() {
        return (TableView) super.getFocusedPanel();
    }

    /**
     * In debug mode only the left button gets a label and the right button is put in state 1.
     * Otherwise the left, centre and right buttons get string ids 1118, 1034 and 1016.
     */
    public final void layoutBody() {
        if (Config.debugMode) {
            setLeftButton(1118);
            setRightButtonState(1);
        } else {
            setLeftButton(1118);
            setCenterButton(1034);
            setRightButton(1016);
        }
    }

    public final void onChildAdded(Widget content) {
        super.onChildAdded(content);
        ((TableView)content).relayout();
    }

    private InputBox pushEnableItem = null;
    private final SsmSettings settings = SettingsHolder.get();

    public final int[] getCommandIds() {
        int[] commands = {9, 11};
        return commands;
    }

    public final Section createCell(TableView screen, int row, int column) {
        Section item = null;

        if (row == 0 && column == 0) {
            // Built only on the first call. Later layouts return the same cached box, whose text
            // is string 1107 and whose editable state follows the stored push setting.
            if (pushEnableItem == null) {
                InputBox input;
                if ((input = (InputBox)screen.findReusableCell("FormCheckboxTableViewCellPushEnable")) == null)
                    input = new InputBox("FormCheckboxTableViewCellPushEnable", this);
                input.setInputText(StringTable.getString(1107));
                input.setEditable(this.settings.isPushEnabled());

                pushEnableItem = input;
            }
            item = pushEnableItem;
        }

        return item;
    }

    private DetailCell listener = null;
    private int toggleState = 1171;

    /**
     * Selecting cell 0,0 swaps toggleState between string ids 1168 and 1171 and shows the new text
     * when listener is set. The method always returns true.
     */
    public final boolean onDragStart(Section item, TableView screen, int row, int column) {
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

    public final int getSectionCount(TableView screen) {
        return 1;
    }

    public final Widget getCellChild(TableView screen, int colIndex) {
        return null;
    }

    public final int getRowCount(TableView screen, int rowIndex) {
        // Index 0 gets one row and any other index gets two. getCellHeight likewise gives 58 for
        // index 0 and 46 for the rest.
        return rowIndex == 0? 1 : 2;
    }

    public final int getCellHeight(TableView screen, int rowIndex, int colIndex) {
        return rowIndex == 0? 58 : 46;
    }

    public final int getRowHeight(TableView screen, int colIndex) {
        return colIndex == 0? 0 : 36;
    }

    public final String getTitle(TableView screen, int colIndex) {
        return null;
    }

    private InputBox dndItem = null;
    private InputBox invisibleItem = null;

    /**
     * Drops every cached cell so the next createCell builds fresh ones.
     */
    private void clearItems() {
        if (pushEnableItem != null)
            pushEnableItem = null;
        listener = null;
        dndItem = null;
        invisibleItem = null;
    }

    public final void onLeftPressed() {
        // saveFlags closes the screen itself, so clearItems runs after the pop.
        saveFlags();
        clearItems();
    }

    public final void onRightPressed() {
        popChild();
        clearItems();
    }

    private void saveFlags() {
        if (pushEnableItem != null) {
            settings.setPushEnabled(pushEnableItem.input.isChecked());
            // The same checkbox value also goes to the client that owns this screen's id.
            SsmImClient cache =  ObjectFactory.getBase(screenId).getHost();
            cache.setPushEnabled(pushEnableItem.input.isChecked());
        }
        // bits of items that are not on screen keep their current value
        int newFlags = 0;
        // Example: stored flags of 20 with neither box on screen give 16|4 = 20, which is equal,
        // so nothing is written. With dndItem shown and unchecked, the result is 4, and 4 is
        // stored.
        int flags =  settings.getFlags();
        if (dndItem != null) {
            if (dndItem.input.isChecked()) {
                newFlags |= 16;
            }
        }
        else newFlags |= 16 & flags;
        if (invisibleItem != null) {
            if (invisibleItem.input.isChecked()) {
                newFlags |= 4;
            }
        } else newFlags |= 4 & flags;
        if (newFlags != flags) {
            settings.setFlags(newFlags);
        }
        popChild();
    }

    public final void onItemRemoved(ToggleField item) {}

    public final void onItemAdded(ToggleField item) {
        getCenterButton().setDisabled(true);
    }
}
