/*
 * Lists two string-table entries in a table, where the 1002 entry also shows the MIDlet version
 * and a revision number. Choosing a row, through onDragStart or the left button, pushes
 * AboutScreen or FaqScreen, and the right button pops the screen.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class MainMenu extends BaseScreen {
    private int[] itemIds;

    public MainMenu() {
        // The positions of these ids are the list offsets used by createCell and onDragStart.
        itemIds = new int[]{1002, 1067};
        setTitle(StringTable.getString(1062));
    }

    public final Widget getFocusedPanel() {
        // The cast throws if the focused panel is not a TableView.
        return (TableView) super.getFocusedPanel();
    }

    public final void layoutBody() {
        // In toolbar mode the left button is disabled and the right one set to state 1 instead of
        // labeled buttons.
        if (Config.toolbarMode) {
            getLeftButton().setDisabled(true);
            setRightButtonState(1);
            return;
        }
        setLeftButton(1121);
        setRightButton(1016);
    }

    public final int[] getCommandIds() {
        return new int[]{9, 11};
    }

    public final Section createCell(TableView widget, int section, int position) {
        // Only section 0 has cells, and a cell already showing the same text is reused. Example:
        // title T, MIDlet-Version 1.4 and no revision property give "T 1.4.0".
        if (section == 0) {
            String text = StringTable.getString(itemIds[position]);
            if (itemIds[position] == 1002) {
                String versionNumber = ((MIDlet) Config.midlet).getAppProperty("umx-svn-revision-number");
                if (versionNumber == null) {
                    versionNumber = "0";
                }
                text = new StringBuffer(String.valueOf(text)).append(" ").append(((MIDlet) Config.midlet).getAppProperty("MIDlet-Version")).append(".").append(versionNumber).toString();
            }
            Section item = widget.findReusableCell(text);
            if (item == null) {
                item = new Section(text);
            }
            item.setText(text);
            item.setTextStyle(4);
            return item;
        }
        return null;
    }

    public final boolean onDragStart(Section item, TableView widget, int section, int offset) {
        // Other ids push nothing; the event is reported as handled either way.
        if (itemIds[offset] == 1002) {
            push(new AboutScreen(screenId));
        } else if (itemIds[offset] == 1067) {
            push(new FaqScreen(screenId));
        }
        return true;
    }

    public final int getRowCount(TableView widget, int section) {
        // The same count is returned for any section.
        return itemIds.length;
    }

    public final Widget getCellChild(TableView widget, int section) {
        return null;
    }

    public final void onLeftPressed() {
        TableView listWidget = getTableView();
        Section selectedItem = listWidget.getFocusedCell();
        if (selectedItem != null) {
            // Passes the cell's offsetX and offsetY as section and row index.
            onDragStart(selectedItem, listWidget, selectedItem.offsetX, selectedItem.offsetY);
        }
    }

    public final void onRightPressed() {
        popChild();
    }
}
