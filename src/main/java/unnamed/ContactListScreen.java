/*
 * Shows the members of one contact group in a table, with a search field above it, and acts as the
 * table's data source: rows come from the group's member ids or, while filter text is set, from a
 * search over them. The paused state works as a multi-select mode: a select-all row is put first,
 * activating a contact cell toggles its id in selectionSet, and the left, center and back actions
 * turn the chosen ids into a one-to-one or group chat. refreshUi is the main refresh path: it
 * rebuilds the shown ids through refreshList, relayouts the table and shows an empty-group text.
 * The screen also renames its group through a menu dialog, adds picked contacts to it, and
 * refreshes when a type-15 event carries its group id.
 */
package unnamed;

public final class ContactListScreen
        extends GameScreen
        implements GestureHandler, TableDataSource, SelectionHandler,
        ValueVisitor, ItemEventHandler, Validator, DialogActionListener {

    /**
     * Ids of the contacts shown in the table, in row order; null until refreshList first runs, and
     * rebuilt by every refreshUi.
     */
    private IntVector selectedContacts = null;
    /**
     * Ids checked in selection mode; setPaused creates it when pausing and drops it when resuming,
     * so it is non-null only while paused.
     */
    private IntVector selectionSet = null;
    /**
     * Read only by the type-3 key case, where a zero value together with not being paused lets the
     * group screen be pushed.
     */
    private int pendingState = 0;
    /**
     * Current search text; applyFilter maps null to the empty string, so this is never null.
     */
    private String filterText = "";
    /**
     * Action that the next submit runs: 1064 makes submitSelection build a group chat limited to
     * 49 ids, any other value a one-to-one chat limited to 99. While paused it is also the left
     * button label.
     */
    private int pendingAction = -1;

    /**
     * Counts type-2 key events; any event type without its own case resets it.
     */
    private int idleTicks = 0;
    /**
     * Record id of the shown group, 0 when no group is set.
     */
    private int groupId = 0;
    /**
     * Contact of the focused cell or of the cell whose action menu was opened last; openDetails
     * and layoutBody read it.
     */
    private AccountSettings activeContact = null;

    /**
     * Cell for the select-all row, created once by createCell and reused on every rebuild.
     */
    private InputBox contextMenu;

    /**
     * A null group maps to id 0. The table is not refreshed here; the next refresh picks up the
     * new group.
     */
    public final void setContactGroup(ContactGroup group) {
        if (group == null) {
            groupId = 0;
            return;
        }
        groupId = group.recordId;
    }

    /**
     * Looks the group up by id on every call and can return null; getRowCount and refreshList
     * check for that.
     */
    private ContactGroup currentGroup() {
        ContactStore store = ((ChatApp) displayInfo).groupDb;
        return store.getRecordById(groupId);
    }

    /**
     * Refreshes only when the text differs ignoring case: going from "Ann" to "ann" keeps the
     * stored "Ann" and skips the refresh. The toolbar is updated either way.
     */
    private void applyFilter(String text) {
        if (text == null) {
            text = "";
        }
        if (!text.equalsIgnoreCase(filterText)) {
            filterText = text;
            refreshUi();
        }
        updateToolbar(StringUtil.isNotEmpty(filterText));
    }

    private boolean hasFilter() {
        return StringUtil.isNotEmpty(filterText);
    }

    @Override
    public final boolean initComponents() {
        // Builds the search panel (tag 305) and the table (tag 302). Other methods find both by
        // these tags, so the tags must stay in step with every findById call.
        super.initComponents();
        Widget header = getHeaderPanel();

        // The screen is passed as both callback arguments; it implements TableDataSource and
        // SelectionHandler for the table.
        TableView table = new TableView(this, this);
        table.tag = 302;
        table.fillColor = -1;
        // Cells are made focusable so keypad navigation can move a focused cell, which layoutBody
        // and updateActiveContact read.
        table.m_cellsFocusable = true;
        table.m_fillColor = 0xFFEDE7DE;
        table.borderColor = -1;

        Object o = null;

        DividedPanel searchPanel = new DividedPanel();
        searchPanel.tag = 305;
        searchPanel.fillColor = -1;
        searchPanel.lineColor = 0xFFEDE7DE;

        // The panel's header is the toolbar (tag 307); its item events come back to onItemAdded,
        // where they clear the search.
        Panel toolbar = searchPanel.header;
        searchPanel.alignCenter = true;
        toolbar.tag = 307;
        toolbar.setListener(this);
        toolbar.setAllImages(81);
        // Layout is updated only after the alignment and images have been set, so it uses the
        // final values.
        searchPanel.onLayoutUpdate();

        TextFieldItem searchField = searchPanel.content;
        // Text changes and loss of focus in this field come back to onStateChanged and onBlur,
        // which apply the filter.
        searchField.listener = this;

        int i = 0;

        // The search panel is added before the table; onChildAdded places both by explicit bounds,
        // not by this order.
        header.addChild(searchPanel);
        header.addChild(table);

        return true;
    }

    @Override
    public final void layoutBody() {
        // In touch mode the left and center buttons depend only on paused, the right button is set
        // to state 1, and the keypad logic below is skipped.
        if (Config.touchMode) {
            if (paused) {
                setLeftButton(1064);
                if (Config.extraMenuEnabled) {
                    setCenterButton(1026);
                }
            } else {
                setLeftButton(1005);

                if (Config.extraMenuEnabled) {
                    setCenterButton(1115);
                }
            }

            setRightButtonState(1);
            return;
        }

        // Keypad default for the center button, replaced below when the search field is active or
        // no cell has focus.
        int centerButton = 1035;

        setLeftButton(1097);
        setRightButton(1033);
        dispatchMenuKey(-1);

        TextFieldItem searchField = null;
        // The lookup can return null before initComponents has run, so the field is only read when
        // the panel exists.
        if (getHeaderPanel().findById(305) != null) {
            searchField = ((DividedPanel) getHeaderPanel().findById(305)).content;
        }
        // An enabled, attached search field takes over the center button: 2 with useBackCommand,
        // otherwise 1054.
        if (searchField != null && ((Control) searchField).enabled && ((Widget) searchField).attached) {
            if (Config.useBackCommand) {
                centerButton = 2;
            } else {
                centerButton = 1054;
            }
        } else {
            TableView table;
            Section cell;
            // Without an active search field the table's focus decides; no focused cell gives
            // center button 2. This branch assumes the table is present.
            if ((cell =
                    (table = (TableView) getHeaderPanel().findById(302)).
                            getFocusedCell()) == null) {
                centerButton = 2;
            }
        }

        setCenterButton(centerButton);

        // While selecting, the left button shows the pending action and menu key 12 is sent when a
        // contact cell or the select-all box has focus.
        if (paused) {
            setLeftButton(pendingAction);

            // Refreshed first, since activeContact may still point at a contact that lost focus.
            updateActiveContact();

            if (activeContact != null ||
                    (contextMenu != null && contextMenu.input.hasFocus())) {
                dispatchMenuKey(12);
            }
        }
    }

    @Override
    public final void setPaused(boolean enabled) {
        super.setPaused(enabled);

        // Pausing always starts from an empty selection, so ids picked in an earlier selection
        // session are dropped.
        if (enabled) {
            selectionSet = new IntVector(10, 10, true);
        } else {
            selectionSet = null;
        }

        // Both directions clear the search text, reset the toolbar images and empty the field
        // before the table is rebuilt.
        filterText = "";
        DividedPanel searchPanel =
                (DividedPanel) getHeaderPanel().findById(305);
        searchPanel.header.setAllImages(81);
        searchPanel.content.setText(filterText);

        refreshUi();
    }

    @Override
    public final void onChildAdded(Widget container) {
        // Stacks the search box over the table. For a 240x320 container the box gets (0,0) and
        // 240x34, and the table gets y 34 and size 240x286.
        int offset = 0;

        Rect bounds = container.getBounds();

        Widget searchBox = (DividedPanel) container.findById(305);
        searchBox.setPosition(0, 0);
        searchBox.setSize(bounds.size.width, 34);
        offset += searchBox.getHeight();

        Widget list = (TableView) container.findById(302);
        Object o = null;
        // The table may be absent, in which case only the search box is placed.
        if (list != null) {
            Rect listBounds = list.getBounds();
            listBounds.position.x = 0;
            listBounds.position.y = offset;
            listBounds.size.width = bounds.size.width;
            listBounds.size.height = bounds.size.height - offset;
            list.setBounds(listBounds);
        }
        refreshUi();
    }

    @Override
    public final void refresh() {
        // The shown ids are rebuilt before super.refresh, which may lay out the table and ask for
        // rows.
        refreshList();
        super.refresh();

        filterText = "";
        DividedPanel searchPanel =
                (DividedPanel) getHeaderPanel().findById(305);
        searchPanel.header.setAllImages(81);
        searchPanel.content.setText(filterText);

        // Subscribes on each refresh for group-change events of type 15; onClose removes the
        // subscription.
        EventQueue.subscribe(this, 15, null);

        refreshUi();
    }

    @Override
    public final void onClose() {
        super.onClose();
        EventQueue.unsubscribe(this, 15, null);
    }

    @Override
    public final void handle(AppEvent event) {
        int i = 0;
        switch (event.type) {
            case 15:
                // Only events for this screen's group cause a rebuild; a missing id property is
                // ignored. Every event is still passed to super.
                Integer integer = (Integer) event.getProperty("NOTI_PROP_CONTACT_GROUP_ID");
                if (integer != null && integer.intValue() ==
                        groupId) {
                    refreshUi();
                }
                break;
        }

        super.handle(event);
    }

    @Override
    public final void onHide() {
        super.onHide();
    }

    @Override
    public final Widget getFocusedPanel() {
        // In keypad mode the table takes focus; touch mode returns null.
        if (!Config.touchMode) {
            return getFrame().findById(302);
        }
        return null;
    }

    private boolean isAllSelected() {
        // True only when selectionSet exists, holds at least as many ids as are shown, and
        // contains each shown id. Shown [3,5] with set [1,3,5] gives true; set [3] fails the size
        // check. With no ids shown and a set present the result is true.
        boolean z = false;
        int count = IntVector.sizeOf(selectedContacts);

        if (selectionSet != null &&
                selectionSet.size >= count) {
            z = true;
            for (int i = 0; i < count; i++) {
                if (!selectionSet.contains(selectedContacts.get(i))) {
                    return false;
                }
            }
            return z;
        }
        return z;
    }

    @Override
    public final Section createCell(TableView table, int section, int row) {
        Object o = null;
        IndexedRecordTable contacts =
                ((ChatApp) displayInfo).getContactStore();
        Object o1 = null;
        // While paused, row 0 is the select-all cell and contact rows are shifted down by one.
        if (paused) {
            if (row == 0) {
                if (contextMenu == null) {
                    // Built once: adding a toggle item disables the center button, and removing
                    // one runs applySelectionOf through forwardSelection.
                    contextMenu = new InputBox(null, null, -1, 2);
                    contextMenu.setInputText(StringTable.getString(1122));
                    contextMenu.input.listener = new ToggleFieldListener() {
                        @Override
                        public final void onItemAdded(ToggleField toggle) {
                            getCenterButton().setDisabled(true);
                        }

                        @Override
                        public final void onItemRemoved(ToggleField toggle) {
                            forwardSelection(ContactListScreen.this, toggle);
                        }
                    };

                    if (Config.touchMode) {
                        contextMenu.padding = 8;
                    } else {
                        contextMenu.padding = 2;
                    }
                }

                // The box is recomputed on each rebuild, so it follows selection changes made
                // elsewhere.
                contextMenu.input.setCheckedState(isAllSelected(), false);
                table.setChecked(section, row, contextMenu.input.isChecked());
                return contextMenu;
            }

            // the first row is the "select all" cell
            row--;
        }

        AccountSettings contact;
        Section cell;
        // Rows index selectedContacts; an id with no account falls through to the loading cell.
        if ((contact = contacts.getAccount(selectedContacts.get(row))) != null
                ) {
            Object o2 = null;
            ChatSessionCell buddyCell;
            // Contact cells are reused under the "buddyCell" key and rebound to the new contact.
            if ((buddyCell = (ChatSessionCell) table.findReusableCell("buddyCell")) == null
                    ) {
                buddyCell = new ChatSessionCell("buddyCell", this);
            }
            buddyCell.bind(contact, (ChatApp) displayInfo,
                    (Messenger) screenSession);
            cell = buddyCell;
            buddyCell.setType(3);

            // row was decremented above, so row + 1 is the table's own row index again.
            if (paused && table.m_checkMode) {
                boolean checked = selectionSet.contains(contact.recordId);
                table.setChecked(section, row + 1, checked);
                cell.setSelected(checked);
            }
        } else {
            Log.write("No Contact or group for section:" + section + " row:" + row);
            if ((cell = table.findReusableCell("loadingcell")) == null) {
                cell = new Section("loadingcell");
            }
            cell.setText(StringTable.getString(1110));
        }

        return cell;
    }

    @Override
    public final int getCellHeight(TableView table, int section, int row) {
        // All rows have a fixed height of 46.
        return 46;
    }

    @Override
    public final int getRowCount(TableView table, int section) {
        // With a filter the count is the number of matches; otherwise it is the group's member
        // count, 0 without a group. While paused a non-empty list gets one extra row for
        // select-all: 4 members give 5 rows, and an empty group stays at 0 with no select-all row.
        int count = 0;
        if (hasFilter()) {
            count = IntVector.sizeOf(selectedContacts);
        } else {
            ContactGroup group = currentGroup();
            if (group != null) {
                count = group.getMemberCount();
            }
        }

        if (paused && count > 0) {
            count++;
        }

        return count;
    }

    @Override
    public final int getSectionCount(TableView table) {
        return 1;
    }

    public final String getTitle(TableView table, int section) {
        return null;
    }

    public final boolean hasHeaders() {
        return false;
    }

    public final int getCellBackground(TableView table, int section, int row) {
        return -1;
    }

    private boolean submitSelection(IntVector ids) {
        // Rejects an empty selection and one above the limit with a dialog. Otherwise it builds a
        // new chat record, adds every id that resolves to an account, opens it and leaves
        // selection mode. Every path returns false.
        int count;
        if ((count = ids.size) <= 0) {
            Dialog dialog =
                    new Dialog(null, StringTable.getString(1200), this, 1094);
            dialog.show();
            return false;
        }

        // Group chats (pendingAction 1064) allow 49 ids and others allow 99; 50 ids for a group
        // chat fail here, with the limit shown in the message.
        int limit = 99;
        if (pendingAction == 1064) {
            limit = 49;
        }

        if (count > limit) {
            Dialog dialog =
                    new Dialog(null,
                            StringUtil.formatOne(StringTable.
                                    getString(1227),
                                    String.valueOf(limit)),
                            this, 1094);
            dialog.show();
            return false;
        }

        Object o = null;
        ImChatData chat =
                ((ChatApp) displayInfo).getMessageTable().newRecord();
        if (pendingAction == 1064) {
            chat.setGroupChat();
        } else {
            chat.setOneToOne();
        }

        IndexedRecordTable contacts =
                ((ChatApp) displayInfo).getContactStore();

        for (int i = 0; i < count; i++) {
            AccountSettings contact;
            if ((contact = contacts.getAccount(ids.get(i))) != null
                    ) {
                chat.addAttendee(contact);
            }
        }

        ImChatData existing;
        // An existing matching chat is reused only when it is of the same kind, group or
        // one-to-one, as the new record; otherwise the new record is used.
        if ((existing =
                (((ChatApp) displayInfo).getMessageTable()).findMatching(chat)) ==
                null ||
                existing.isGroupChat() != chat.isGroupChat() ||
                existing.isOneToOne() != chat.isOneToOne()) {
            existing = chat;
        }

        setMediaSourceWithFlag(existing, true);

        // Selection mode ends after the chat is opened, which resets pendingAction to 1064 and
        // clears the selection.
        exitSelection();
        return false;
    }

    public final boolean onDragStart(Section cell, TableView table, int section, int row) {
        // Every path returns true. Contact cells toggle their id while paused, and otherwise open
        // the contact's existing chat or a new one with that contact as attendee. The select-all
        // cell applies its state to all shown ids and then flips.
        if (cell instanceof ChatSessionCell) {
            AccountSettings contact;
            if ((contact = ((ChatSessionCell) cell).sess) != null
                    ) {
                if (paused) {
                    if (selectionSet.contains(contact.recordId)) {
                        selectionSet.removeValue(contact.recordId);
                        cell.setSelected(false);
                        // Updates the select-all box to match the changed selection.
                        refreshCells(table);
                    } else {
                        selectionSet.insertSorted(contact.recordId);
                        cell.setSelected(true);
                        refreshCells(table);
                    }

                    Section[] cells = table.getCells();

                    // The same contact can appear in other visible cells; these are set to the
                    // same selected state.
                    for (int j = 0; j < cells.length; j++) {
                        AccountSettings other;
                        if (cells[j] != cell && (cells[j] instanceof
                                ChatSessionCell) && (other = ((ChatSessionCell) cells[j]).sess)
                                .recordId == contact.recordId) {
                            cells[j].setSelected(cell.selected);
                        }
                    }

                    return true;
                }

                ImChatData chat;
                if ((chat =
                        (((ChatApp) displayInfo).getMessageTable()).findByContact(contact)) ==
                        null) {
                    (chat = (((ChatApp) displayInfo).
                            getMessageTable()).newRecord()).addAttendee(contact);
                }

                setMediaSourceWithFlag(chat, true);
            }
        } else if (cell instanceof InputBox) {
            InputBox box;
            ToggleField toggle = (box = (InputBox) cell).input;

            // Uses the state from before the flip: a checked box selects all, an unchecked one
            // deselects all.
            applySelectionOf(toggle);
            toggle.setCheckedState(!toggle.isChecked(), false);
            return true;
        }

        return true;
    }

    public final int getRowHeight(TableView table, int section) {
        return 0;
    }

    public final void onItemAdded(Widget item) {
        // Toolbar items (tag 307) clear the search text and the filter. An item with tag 8127644
        // whose grandparent is a contact cell opens that contact's action menu, a quarter of the
        // frame height down.
        super.onItemAdded(item);

        if (item.tag == 307) {
            DividedPanel searchPanel =
                    (DividedPanel) getHeaderPanel().findById(305);
            searchPanel.content.setText("");
            applyFilter((String) null);
        }

        Widget cell;
        if (item.tag == 8127644 &&
                (cell = item.parent.parent) != null &&
                ((cell instanceof ChatSessionCell))) {
            ChatSessionCell buddyCell = (ChatSessionCell) cell;
            activeContact = buddyCell.sess;
            MessageActionHandler actions = new MessageActionHandler();
            actions.item = buddyCell.sess;
            actions.buildMenu(this, getFrame(), getFrame().getHeight() / 4);
        }
    }

    @Override
    public final void onLeftPressed() {
        // While selecting, the left key submits as a group chat; otherwise it opens the contact
        // picker.
        if (paused) {
            pendingAction = 1064;
            submitSelection(selectionSet);
            return;
        }
        showCreateDialog();
    }

    @Override
    public final void onBackPressed() {
        // While selecting, back submits with the current pending action instead of leaving the
        // screen.
        if (paused) {
            submitSelection(selectionSet);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCenterPressed() {
        // With the extra menu on, center runs the pending action or the rename dialog instead of
        // the default handling.
        if (Config.extraMenuEnabled) {
            startPendingAction();
            return;
        }
        super.onCenterPressed();
    }

    private void startPendingAction() {
        // While selecting this submits with action 1026, which takes the one-to-one path in
        // submitSelection; otherwise it opens the rename dialog.
        if (paused) {
            pendingAction = 1026;
            submitSelection(selectionSet);
            return;
        }
        showGroupPicker();
    }

    @Override
    public final void onRightPressed() {
        onCancelKey();
    }

    @Override
    public final void onCancelKey() {
        popChild();
    }

    private void updateActiveContact() {
        // Touch mode leaves activeContact as set by onItemAdded; keypad mode derives it from the
        // focused contact cell, or null.
        if (Config.touchMode) {
            return;
        }

        activeContact = null;
        TableView table = (TableView) getHeaderPanel().findById(302);
        Section cell;
        if (table.hasSelection() &&
                (cell = table.getFocusedCell()) != null && (cell
                instanceof ChatSessionCell)) {
            activeContact = ((ChatSessionCell) cell).sess;
        }
    }

    @Override
    public final int[] getLeftButtonLabels() {
        // Touch mode returns one label or none. The keypad list always ends with 1005, 1115 for
        // user groups and 1126 when not selecting, preceded by 1064, 1026 and, for a focused
        // contact, 1144 when ids are shown.
        if (Config.touchMode) {
            if (Config.extraMenuEnabled) {
                return null;
            }
            if (paused) {
                return new int[]{
                        1026
                };
            }
            return new int[]{
                    1115
            };
        }

        IntVector labels = new IntVector(6, 1, false, false);
        if (paused) {
            labels.append(1005);
            labels.append(1115);
        } else {
            if (selectedContacts.size > 0) {
                labels.append(1064);
                labels.append(1026);
                updateActiveContact();
                if (activeContact != null) {
                    labels.append(1144);
                }
            }

            labels.append(1005);
            if ((currentGroup().isUserGroup())) {
                labels.append(1115);
            }
            labels.append(1126);
        }

        return labels.toArray();
    }

    private void refreshList() {
        // Without a group the previous id list is kept, and with a filter that list is searched
        // instead.
        IndexedRecordTable contacts =
                ((ChatApp) displayInfo).getContactStore();
        ContactGroup group;
        if ((group = currentGroup()) != null) {
            // The argument depends on whether a filter is set; with one, the ids are then narrowed
            // by searchKeys to those matching filterText.
            selectedContacts = group.getMemberIds(!hasFilter());
        }

        if (hasFilter()) {
            selectedContacts =
                    contacts.searchKeys(filterText, true, selectedContacts);
        }
    }

    private void refreshUi() {
        Widget list;
        // Runs only after initComponents has added the table. An empty group with no filter shows
        // the empty text; an empty search result only hides it.
        if ((list = getHeaderPanel().findById(302)) != null
                ) {
            refreshList();
            TableView table = (TableView) list;
            table.relayout();

            if (IntVector.sizeOf(selectedContacts) == 0 &&
                    !hasFilter()) {
                showText(StringTable.getString(1087), -1);
            } else {
                hideDialog();
            }

            refreshLayout();
        }
    }

    private void openDetails() {
        // Opens the profile of the focused contact; nothing happens when none is focused.
        updateActiveContact();
        if (activeContact != null) {
            ProfileScreen profile =
                    (ProfileScreen) ObjectFactory
                            .createTempCache(screenId);
            profile.account = activeContact;
            push(profile);
        }
    }

    private void exitSelection() {
        setSelecting(false);
    }

    public final void setSelecting(boolean enable) {
        // Both entering and leaving selection use action 1064, so leaving always resets the
        // pending action.
        applyState(enable, 1064);
    }

    /**
     * pendingAction is set before setPaused, since setPaused refreshes the UI and the buttons read
     * it.
     */
    private void applyState(boolean enable, int action) {
        pendingAction = action;
        setPaused(enable);
        TableView table;
        // Check mode is switched after setPaused has created or dropped the selection set that
        // createCell reads.
        if ((table =
                (TableView) getHeaderPanel().findById(302)) != null) {
            table.setCheckMode(enable);
        }

        refreshLayout();
        refreshUi();
    }

    private void showCreateDialog() {
        // Opens a contact picker with this screen as the target and request code 1004.
        ContactSelectScreen picker = new ContactSelectScreen();
        picker.setScreenId(screenId);
        picker.setSource(this, 1004, null);
        push(picker);
    }

    public final boolean accept(IntVector ids, int requestCode) {
        // Adds each picked id that resolves to an account. At the first contact already in the
        // group it shows a dialog and returns false before saveGroup, so contacts added before it
        // stay only in the in-memory group.
        IndexedRecordTable contacts = ((ChatApp) displayInfo).getContactStore();
        ContactGroup group = currentGroup();

        for (int i = 0; i < ids.size; i++) {
            AccountSettings contact;
            if ((contact = contacts.getAccount(ids.get(i))) != null) {
                if (group.contains(contact)) {
                    new Dialog(null,
                            StringTable.getString(1031), this, 1094).show();
                    return false;
                }
                group.addContact(contact);
            }
        }

        ((ChatApp) displayInfo).groupDb.saveGroup(group);
        refreshUi();
        return true;
    }

    public final boolean isReady() {
        return true;
    }

    private void showGroupPicker() {
        int[] ids;
        if (!Config.touchMode) {
            // Keypad mode adds a third action, 1054. Tag 1000 lets onDialogAction and
            // onRecordAdded recognise this menu.
            ids = new int[]{1033, 1118, 1054};
        } else {
            ids = new int[]{1033, 1118};
        }

        MenuScreen menu =
                new MenuScreen(StringTable.getString(1114), null,
                        this, ids);
        menu.tag = 1000;
        menu.validator = this;
        TextFieldItem item;
        (item = menu.contentItem).maxLength = 30;
        item.setText(currentGroup().getName());
        menu.show();
    }

    public final boolean accept(int value) {
        return false;
    }

    public final boolean onDialogAction(Dialog dialog, int action) {
        // Checks a rename (action 1118): an empty name shows 1218, and a name used by another
        // group shows 1180; both return false. Keeping the group's own name passes.
        int tag;
        if ((tag = dialog.tag) == 1000) {
            if (action == 1118) {
                MenuScreen menu = (MenuScreen) dialog;
                String name;

                if (!StringUtil.isEmpty(name = menu.contentItem.getText())) {
                    ContactStore store;
                    ContactGroup group;
                    if ((group = (store = (((ChatApp) displayInfo).groupDb)).findByName(name)) !=
                            null &&
                            group.recordId != groupId) {
                        showInfoDialog(1180);
                        return false;
                    }
                } else {
                    showInfoDialog(1218);
                    return false;
                }
            }
        }

        return true;
    }

    public final void onRecordAdded(Dialog dialog, int action) {
        // Applies an accepted rename: it saves the group, updates the title and relayouts the
        // table.
        int tag;
        if ((tag = dialog.tag) == 1000) {
            if (action == 1118) {
                MenuScreen menu = (MenuScreen) dialog;
                ContactStore store;
                ContactGroup group;
                (group =
                        (store = (((ChatApp) displayInfo).
                                groupDb)).getRecordById(groupId)).setName(menu.contentItem
                        .getText());
                store.saveGroup(group);
                setTitle(group.getName());
                ((TableView) getHeaderPanel().findById(302)).relayout();
            }
        }
    }

    @Override
    public final void visit(MenuForm form, int action) {
        super.visit(form, action);
        // For 1064 and 1026 the first press enters selection mode with that action, and a press
        // while selecting submits it.
        switch (action) {
            case 1012:
                return;
            case 1144:
                openDetails();
                return;
            case 1126:
                push(ObjectFactory.getFormCache(screenId));
                return;
            case 1115:
                showGroupPicker();
                return;
            case 1005:
                showCreateDialog();
                return;
            case 1064:
                if (paused) {
                    pendingAction = 1064;
                    submitSelection(selectionSet);
                    return;
                }
                applyState(true, 1064);
                return;
            case 1026:
                if (paused) {
                    pendingAction = 1026;
                    submitSelection(selectionSet);
                    return;
                }

                applyState(true, 1026);
                return;
            default:
                return;
        }
    }

    @Override
    public final boolean handleKeyEvent(int keyCode, int eventType) {
        boolean handled = false;
        // Each key event type runs only when not loading, and any event left unhandled goes to
        // super.
        switch (eventType) {
            case 0:
                if (!isLoading()) {
                    Widget list;
                    if ((list = getHeaderPanel().findById(302)) != null
                            ) {
                        // A key the table used while the search field was still editing ends the
                        // editing.
                        handled = list.handleKey(keyCode, eventType);
                        TextFieldItem searchField = null;
                        if (getHeaderPanel().findById(305) != null) {
                            searchField = ((DividedPanel) getHeaderPanel().findById(305)).content;
                        }
                        if (handled && searchField != null && TextFieldItem.isEditing(searchField)) {
                            ((Control) (searchField)).dismiss();
                        }
                    }
                }
                break;
            case 1:
            case 4:
                if (!isLoading()) {
                    TextFieldItem searchField = null;
                    if (getHeaderPanel().findById(305) != null) {
                        searchField = ((DividedPanel) getHeaderPanel().findById(305)).content;
                    }

                    // An active search field turns the key into a filter update and consumes it.
                    if (searchField != null && ((Control) searchField).enabled &&
                            ((Widget) searchField).attached) {
                        applyFilter(searchField.getText());
                        handled = true;
                        return handled;
                    }
                    Widget list;
                    if ((list = getHeaderPanel().findById(302)) != null
                    ) {
                        if (list.attached) {
                            handled = list.handleKey(keyCode, eventType);
                        }

                        // If the table did not use the key, the search field is activated instead
                        // when it is enabled.
                        if (!handled) {
                            if (getHeaderPanel().findById(305) != null) {
                                searchField = ((DividedPanel) getHeaderPanel().findById(305)).content;
                            }
                            if (searchField != null && ((Control) (searchField)).enabled) {
                                ((Widget) (searchField)).activate(true);
                                handled = true;
                                refreshLayout();
                            } else {
                                handled = list.handleKey(keyCode, eventType);
                            }
                        }
                    }
                }
                break;
            case 2:
                idleTicks++;
                // In debug mode the screen syncs on the 11th type-2 event in a row, then counting
                // restarts.
                if (Config.debugMode && idleTicks > 10) {
                    idleTicks = 0;
                    App.getInstance().syncScreen();
                }
                break;
            case 3:
                // Pushes the group screen only when not selecting and pendingState is 0; the event
                // is consumed either way.
                if (pendingState == 0 && !paused) {
                    push(ObjectFactory.getGroupCache(screenId));
                }

                handled = true;
                break;
            case 7:
            case 8:
            case 9:
                onCancelKey();
                handled = true;
                break;
            case 21:
                if (!isLoading()) {
                    TextFieldItem searchField = null;
                    if (getHeaderPanel().findById(305) != null) {
                        searchField = ((DividedPanel) getHeaderPanel().findById(305)).content;
                    }
                    // Activates the search field and passes the same key to it as type 21.
                    if (searchField != null && ((Control) (searchField)).enabled) {
                        ((Widget) (searchField)).activate(true);
                        handled = true;
                        refreshLayout();
                        searchField.handleKey(keyCode, 21);
                    }
                }
                break;
            default:
                idleTicks = 0;
                break;
        }

        if (!handled) {
            super.handleKeyEvent(keyCode, eventType);
        }

        return handled;
    }

    public final boolean onScroll(TableView table, int section, int row) {
        return true;
    }

    public final void onSelect(TableView table, int section, int row) {
        // Keypad focus moves change the buttons, so the layout is refreshed on each selection.
        if (!Config.touchMode) {
            refreshLayout();
        }
    }

    private void updateToolbar(boolean hasText) {
        Control toolbar;
        // Only touch mode has this toolbar logic: text present sets images (10,0) and (11,1), and
        // no text restores image 81 everywhere.
        if (Config.touchMode &&
                (toolbar = (Panel) getHeaderPanel().findById(307)) != null
                ) {
            if (hasText) {
                toolbar.setImage(10, 0);
                toolbar.setImage(11, 1);
            } else {
                toolbar.setAllImages(81);
            }
        }
    }

    public final void onStateChanged(TextFieldItem field, boolean changed) {
        // Both a state change and a loss of focus apply the field's text, so the filter follows
        // every edit.
        applyFilter(field.getText());
    }

    public final void onBlur(TextFieldItem field) {
        applyFilter(field.getText());
    }

    public final Widget getCellChild(TableView table, int section) {
        return null;
    }

    private void applySelectionOf(ToggleField toggle) {
        // Reads the box before it is flipped: checked selects all shown ids, unchecked deselects
        // them.
        if (toggle.isChecked()) {
            selectAll();
        } else {
            deselectAll();
        }
    }

    /**
     * This removes every visible id from the set, which unchecks them. It is
     * called when the select-all box was unchecked.
     */
    public final void deselectAll() {
        // Only shown ids are removed; ids chosen under another filter stay in the set.
        for (int i = 0; i < selectedContacts.size; i++) {
            selectionSet.removeValue(selectedContacts.get(i));
        }

        refreshUi();
    }

    /**
     * This adds every visible id to the set in sorted order, which checks them.
     */
    public final void selectAll() {
        // Only shown ids are added; ids chosen earlier under other filters are kept.
        for (int i = 0; i < selectedContacts.size; i++) {
            selectionSet.insertSorted(selectedContacts.get(i));
        }

        refreshUi();
    }

    private void refreshCells(TableView table) {
        // Does nothing before the select-all cell exists. The cell's offsetX and offsetY are
        // passed as the section and row of the check.
        if (contextMenu == null) {
            return;
        }

        boolean allSelected = isAllSelected();
        contextMenu.input.setCheckedState(allSelected, false);
        table.setChecked(contextMenu.offsetX, contextMenu.offsetY, allSelected);
    }

    public final Widget getChildAt(TableView table, int section, int row, int column) {
        return null;
    }

    /**
     * Static bridge that lets the anonymous listener in createCell reach the private
     * applySelectionOf.
     */
    public static final void forwardSelection(ContactListScreen screen,
                                              ToggleField toggle) {
        screen.applySelectionOf(toggle);
    }
}
