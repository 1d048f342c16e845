package unnamed;

import javax.microedition.midlet.MIDlet;

public final class MainMenu extends BaseScreen {
    private int[] itemIds;

    public MainMenu() {
        // The positions of these ids are the list offsets used by createItem and onItemSelected.
        itemIds = new int[]{1002, 1067};
        setTitle(Strings.getString(1062));
    }

    public final Widget getModel() {
        return (ListWidget) super.getModel();
    }

    public final void onActivate() {
        if (Config.toolbarMode) {
            getToolbar().setVisible(true);
            setMode(1);
            return;
        }
        setLeftCommand(1121);
        setRightCommand(1016);
    }

    public final int[] getCommands() {
        return new int[]{9, 11};
    }

    public final Item createItem(ListWidget widget, int section, int position) {
        if (section == 0) {
            String text = Strings.getString(itemIds[position]);
            if (itemIds[position] == 1002) {
                // A missing property falls back to "0", so the label reads like "<title> 1.2.0".
                String versionNumber = ((MIDlet) Config.midlet).getAppProperty("umx-svn-revision-number");
                if (versionNumber == null) {
                    versionNumber = "0";
                }
                text = new StringBuffer(String.valueOf(text)).append(" ").append(((MIDlet) Config.midlet).getAppProperty("MIDlet-Version")).append(".").append(versionNumber).toString();
            }
            // Reuses an existing item with the same text so refreshes don't pile up duplicates.
            Item item = widget.findItem(text);
            if (item == null) {
                item = new Item(text);
            }
            item.setText(text);
            item.setStyle(4);
            return item;
        }
        return null;
    }

    public final boolean onItemSelected(Item item, ListWidget widget, int section, int offset) {
        if (itemIds[offset] == 1002) {
            pushChild(new AboutScreen(context));
        } else if (itemIds[offset] == 1067) {
            pushChild(new FaqScreen(context));
        }
        return true;
    }

    public final int getItemCount(ListWidget widget, int section) {
        return itemIds.length;
    }

    public final Widget createItemView(ListWidget widget, int section) {
        return null;
    }

    public final void onSelectedItem() {
        ListWidget listWidget = (ListWidget) getView();
        Item selectedItem = listWidget.getFocusedCell();
        if (selectedItem != null) {
            // The item's offsetY is passed as the list offset into itemIds.
            onItemSelected(selectedItem, listWidget, selectedItem.offsetX, selectedItem.offsetY);
        }
    }

    public final void onBack() {
        popChild();
    }
}
