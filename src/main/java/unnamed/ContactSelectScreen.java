package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Screen that prompts the user to select a contact from the contact table.
 */
public final class ContactSelectScreen extends CallScreen implements GestureHandler, TableDataSource, WireMessage, SelectionHandler, ValueVisitor, ResultCallback, TickListener, ToggleFieldListener {
    /**
     * Record ids for the displayed contacts.
     */
    private IntVector selectedIds = null;

    /**
     * Record ids for the groups.
     */
    private IntVector groupIds = null;

    /**
     * Row index of the extra group that follows the stored groups.
     */
    private int groupRow = -1;

    /**
     * Current multi-select selection.
     */
    private IntVector selection = null;

    /**
     * The callback we return our selection to.
     */
    public Validator pickerCallback = null;

    /**
     * Optional request id passed down from calling screen.
     */
    private int requestId = 0;

    /**
     * Search string to filter the list with.
     */
    private String searchText = "";

    /**
     * Chat to dispatch when the picker is cancelled.
     */
    private ImChatData pendingSelection = null;

    /**
     * Last action we performed.
     */
    private int lastAction = -1;

    /** Idle counter for debug. */
    private int counter = 0;

    /** "Select all" row shown in multi select mode. */
    private InputBox groupPicker;

    /** Checked state of the first section. */
    private boolean firstRowChecked = false;

    /** Checked state of the second section. */
    private boolean secondRowChecked = false;

    /** Command ids for compact mode. */
    private static final int[] commandIdsFull = {1026, 1005, 1055, 1126};

    /** Command ids for compact mode with simple menus. */
    private static final int[] commandIdsMulti = {1005, 1055, 1126};

    /** Command id lists indexed by state. */
    private static final int[][] commandIdsTable = {
            {1064, 1026, 1144, 1030, 1009, 1005, 1022, 1055, 1126},
            {1064, 1026, 1144, 1009, 1005, 1022, 1055, 1126},
            {1064, 1026, 1005, 1055, 1126},
            {1064, 1026, 1230, 1005, 1055, 1126}};

    /** The selected contact, set from long click. */
    private AccountSettings selectedBuddy = null;
    /** The selected group, set from long click. */
    private ContactGroup selectedGroup = null;

    /** True if the search field should get the focus back on finish. */
    private boolean returnToChat = false;

    /**
     * Alters the search string and flags the screen as requiring a refresh.
     *
     * @param str search string.
     */
    private void applySearch(final String str) {
        String text = str;
        if (text == null) {
            text = "";
        }
        // The comparison ignores case, so changing only letter case neither reloads nor stores the
        // new text.
        if (!text.equalsIgnoreCase(searchText)) {
            // A full frame redraw is needed only when search switches on or off, since that
            // changes the layout.
            if (searchText.length() == 0 || text.length() == 0) {
                this.getFrame().markDirty();
            }
            searchText = text;
            reloadList();
        }
        // Runs even when the text is unchanged so the compact search panel stays in step.
        updateSideMenu(StringUtil.isNotEmpty(searchText));
    }

    /**
     * True if we're displaying text search results.
     *
     * @return true if searching.
     */
    private boolean buildLayout() {
        return StringUtil.isNotEmpty(searchText);
    }

    /**
     * Creates the search panel and the contact list.
     *
     * @return true if this screen passed initialisation.
     */
    public boolean initComponents() {
        super.initComponents();
        final Widget root = getHeaderPanel();

        TableView list = new TableView(this, this);
        list.tag = 302;
        list.fillColor = -1;
        list.m_cellsFocusable = true;
        list.m_fillColor = -1185826;
        list.borderColor = -1;
        list.m_contactSelect = this;

        DividedPanel div1 = new DividedPanel();
        div1.tag = 305;
        div1.fillColor = -1;
        div1.lineColor = -1185826; //divider color

        Panel panel2 = div1.header; //search panel
        div1.alignCenter = true;
        panel2.tag = 307;

        panel2.setListener(this);

        panel2.setAllImages(81);
        div1.onLayoutUpdate();

        TextFieldItem tf = div1.content;
        tf.listener = this;

        root.addChild(div1);
        root.addChild(list);
        return true;
    }

    /** Sets the soft key labels for the current state. */
    public void layoutBody() {
        this.removeLoading();

        if (Config.compactMode) {
            if (requestId > 0) {
                if (paused) {
                    setLeftButton(1035);
                }
                else {
                    if (selectedBuddy == null) {
                        getLeftButton().setDisabled(true);
                    }
                    else {
                        setLeftButton(requestId);
                    }
                }

                setRightButton(1033);
            }
            else {
                if (paused) {
                    setLeftButton(1035);
                    getCenterButton().setDisabled(true);
                    setRightButton(1033);
                    return;
                }
                setLeftButton(1064);
                if (Config.simpleMenus) {
                    getCenterButton().setDisabled(false);
                    setRightButton(1026);
                }
                else {
                    setRightButtonState(1);
                }
            }
            return;
        }

        int center = 2;
        if (requestId > 0) {
            if (paused) {
                if (requestId == 1263) {
                    setLeftButton(1202);
                }
                else {
                    setLeftButton(requestId);
                }
            }
            else {
                if (selectedBuddy == null) {
                    getLeftButton().setDisabled(true);
                }
                else {
                    setLeftButton(requestId);
                }
            }
            setRightButton(1033);
        }
        else {
            if (lastAction != -1) {
                setLeftButton(lastAction);
            }
            else {
                setLeftButton(1097);
            }
            center = 1035;
            setRightButton(1016);
        }

        // With no groups, no contacts and no search, the center key keeps its default label.
        if (IntVector.sizeOf(selectedIds) == 0 && IntVector.sizeOf(groupIds) == 0 && !buildLayout()) {
            setCenterButton(2);
            return;
        }

        TextFieldItem focus = null;
        if (getHeaderPanel().findById(305) != null) {
            DividedPanel divP1 = (DividedPanel)getHeaderPanel().findById(305);
            focus = divP1.content;
        }

        if (focus != null && ((Control)focus).enabled && ((Widget)focus).attached) {
            //search text box if open
            if (Config.alternateLayout) {
                center = 2;
            }
            else {
                center = 1054;
            }
        }
        else {
            final TableView table2 = (TableView)getHeaderPanel().findById(302);
            final Section cell = table2.getFocusedCell();
            if (cell == null) {
                center = 2;
            }
            else if (cell.offsetY == -1) {
                if (table2.getRowCount(cell.offsetX) == 0) {
                    center = 2;
                }
                else if (!table2.isSectionCollapsed(cell.offsetX)) {
                    center = 1169;
                }
                else {
                    center = 1039;
                }
            }
        }
        setCenterButton(center);

        // The hint shows while picking if a contact is focused or the select all box is being
        // edited.
        if (paused && (selectedBuddy != null || groupPicker != null && groupPicker.input.hasFocus())) {
            dispatchMenuKey(12);
        }
    }

    /**
     * Switches multi select mode on or off and clears the search.
     *
     * @param active true to start a new multi select selection.
     */
    public void setPaused(final boolean active) {
        super.setPaused(active);
        if (active) {
            // Each multi select session starts with an empty selection; leaving it discards the
            // selection.
            selection = new IntVector(10, 10, true);
        }
        else {
            selection = null;
        }
        searchText = "";
        DividedPanel div = (DividedPanel)getHeaderPanel().findById(305);
        Panel pt = div.header;
        pt.setAllImages(81);
        TextFieldItem text2 = div.content;
        text2.setText(searchText);

        updateCounter();

        getFrame().markDirty();
    }

    /**
     * Returns true if this screen is in picker mode.
     *
     * @return true if picking a contact.
     */
    public boolean isPicking() {
        // Picking is reported while multi select is on even without a callback.
        if (pickerCallback == null && !paused) {
            return false;
        }
        return true;
    }

    /**
     * Sets the source of this screen.
     *
     * @param destination the destination to hold the result.
     * @param dest        the token id to identify the result with.
     * @param pending     chat to dispatch on cancel.
     */
    public void setSource(final Validator destination, final int dest, final ImChatData pending) {
        pickerCallback = destination;
        requestId = dest;
        pendingSelection = pending;

        getHeaderPanel().markDirty();
    }

    /** Leaves picker mode. */
    public void clearSource() {
        if (pickerCallback != null) {
            pickerCallback = null;
            requestId = 0;
            setTitle((String)null);
            getHeaderPanel().markDirty();
        }
    }

    /**
     * Positions the search panel and the contact list inside the given form.
     *
     * @param f the form to lay out.
     */
    public void onChildAdded(final Widget f) {
        super.onChildAdded(f);
        final int ypos = getContentTop();
        final Rect rect0 = f.getBounds();

        final DividedPanel div1 = (DividedPanel)f.findById(305);
        div1.setPosition(0, ypos);
        div1.setSize(rect0.size.width, 34);
        final int divh = div1.getHeight();

        final TableView list = (TableView)f.findById(302);
        if (list != null) {
            final Rect rect = list.getBounds();
            rect.position.x = 0;
            rect.position.y = ypos + divh;
            rect.size.width = rect0.size.width;
            rect.size.height = rect0.size.height - ypos - divh;
            list.setBounds(rect);
        }
    }

    /** Returns the top offset, below the search panel when searching or picking. */
    public int getExtraOffset() {
        // While searching or picking, content starts below the search panel rather than at the
        // plain top offset.
        if (buildLayout() || paused) {
            return getSelectionCount();
        }
        return getContentTop();
    }

    /** Returns the bottom of the divided panel. */
    private int getSelectionCount() {
        final Widget div = getHeaderPanel().findById(305);
        return div.getBottom();
    }

    /**
     * Reloads the data on display.
     */
    public void refresh() {
        if (!((Messenger)screenSession).alertShown) {
            clearDialog();
        }
        super.refresh();

        //this page was blank and outstanding request existed
        if (((ChatApp)displayInfo).getContactStore().countRecords() == 0 &&
            (((Messenger)screenSession).chatPending || ((Messenger)screenSession).alertShown)) {
            ((Messenger)screenSession).alertShown = true;
            String text = StringTable.getString(1110);
            showMessageDialog(text, 0, 1053);
            Config.scheduler.scheduleCall(this, 1110, 120000L);
        }

        searchText = "";
        final DividedPanel div = (DividedPanel)getHeaderPanel().findById(305);
        final Panel pt = div.header;
        pt.setAllImages(81);
        final TextFieldItem text2 = div.content;
        text2.setText(searchText);

        reloadList();

        EventQueue.subscribe(this, 22, displayInfo);
        EventQueue.subscribe(this, 23, displayInfo);
        EventQueue.subscribe(this, 21, displayInfo);
        EventQueue.subscribe(this, 26, null);
        // the block and unblock progress dialog closes on it (GameScreen.onAddItem)
        EventQueue.subscribe(this, 25, null);
        EventQueue.subscribe(this, 45, displayInfo);

        // The dialog is cleared only while the alert is not showing, so the alert stays open.
        if (!((Messenger)screenSession).alertShown) {
            clearDialog();
        }

    }

    /** Updates resources. */
    public void onHide() {
        super.onHide();
        updateLayout();
        reloadList();
    }

    /** Returns the focused widget, or null in compact mode. */
    public Widget getFocusedPanel() {
        if (Config.compactMode) {
            return null;
        }

        TextFieldItem focusEditText = null;
        if (getHeaderPanel().findById(305) != null) {
            DividedPanel divided3 = (DividedPanel)getHeaderPanel().findById(305);
            focusEditText = divided3.content;
        }

        Widget focused = null;
        if (focusEditText != null && ((Control)focusEditText).enabled && ((Widget)focusEditText).attached) {
            //search text box is open
            focused = focusEditText;
        }
        else {
            focused = getFrame().findById(302);
        }
        return focused;
    }


    public void onClose() {
        super.onClose();
        // Must remove the same event types added in refresh so the screen stops receiving events
        // once closed.
        EventQueue.unsubscribe(this, 22, (ChatApp)displayInfo);
        EventQueue.unsubscribe(this, 23, displayInfo);
        EventQueue.unsubscribe(this, 21, displayInfo);
        EventQueue.unsubscribe(this, 26, null);
        EventQueue.unsubscribe(this, 25, null);
        EventQueue.unsubscribe(this, 45, displayInfo);

        clearDialog();
    }

    /**
     * Reloads displayed list contents.
     *
     * @param evt the event to handle.
     */
    public void handle(final AppEvent evt) {
        if (evt == null) {
            return;
        }
        super.handle(evt);
        switch (evt.type) {
            case 21:
            case 23:
                clearDialog();
                return;

            case 22:
            case 45:
                // Only events from this screen's own app reload the list.
                if (evt.source == (ChatApp)displayInfo) {
                    reloadList();
                    clearDialog();
                    return;
                }
                break;

            case 24:
                if (evt.source == (ChatApp)displayInfo) {
                    final Widget list = getHeaderPanel().findById(302);
                    final Section[] cells;
                    if (list != null && (cells = ((TableView)list).getCells()) != null) {
                        // Type 24 only repaints existing cells without rebuilding the list.
                        for (int i = 0; i < cells.length; i++) {
                            cells[i].markDirty();
                        }
                    }
                }
                break;

            case 26:
                reloadList();
                return;

            default:
                break;
        }
    }

    /** Asks for confirmation before blocking the selected contact (onAddItem). */
    public void showInfo() {
        if (selectedBuddy != null && !selectedBuddy.isBlocked()) {
            String add = StringUtil.formatOne(StringTable.getString(1023),
                    selectedBuddy.getDisplayName());
            Dialog alert = new Dialog(null, add, this, Dialog.CONFIRM);
            alert.tag = 304;
            alert.show();
        }
    }

    /** Asks for confirmation before unblocking the selected contact (onRemoveItem). */
    public void showRemoveInfo() {
        if (selectedBuddy != null && selectedBuddy.isBlocked()) {
            String add = StringUtil.formatOne(StringTable.getString(1211),
                    selectedBuddy.getDisplayName());
            Dialog alert = new Dialog(null, add, this, Dialog.CONFIRM);
            alert.tag = 308;
            alert.show();
        }
    }

    /** Blocks the focused contact through onAddItem. */
    private void addBuddy() {
        removeLoading();
        onAddItem(selectedBuddy);
    }

    /** Unblocks the focused contact through onRemoveItem. */
    private void removeBuddy() {
        removeLoading();
        onRemoveItem(selectedBuddy);
    }

    /** Opens the profile screen for the focused contact. */
    private void openEditor() {
        removeLoading();
        ProfileScreen temp = (ProfileScreen)ObjectFactory.createTempCache(screenId);
        temp.account = selectedBuddy;
        push(temp);
    }

    /** Cancels current multiselection. */
    void exitPicker() {
        finish(false, -1, null, null);
    }

    /**
     * Switches between browsing and multi select mode.
     *
     * @param active  true to enter multi select mode.
     * @param action  the action the selection is made for.
     * @param result  the callback receiving the selection, or null.
     * @param action2 chat to dispatch on cancel.
     */
    public void finish(final boolean active, final int action, final Validator result, final ImChatData action2) {
        // The focus state is saved before setPaused clears the search, so cancelling can return
        // focus to the search field.
        if (!Config.compactMode && active) {
            // remember whether the search field had the focus
            TextFieldItem focus = null;
            if (getHeaderPanel().findById(305) != null) {
                DividedPanel div = (DividedPanel)getHeaderPanel().findById(305);
                focus = div.content;
            }
            if (focus != null && ((Control)focus).enabled && ((Widget)focus).attached) {
                returnToChat = true;
            }
            else {
                returnToChat = false;
            }
        }
        setPaused(active);
        TableView table;
        lastAction = action;
        if (result != null) {
            setSource(result, action, action2);
        }
        else {
            clearSource();
        }
        reloadList();
        table = (TableView)getHeaderPanel().findById(302);
        table.setCheckMode(active);

        if (!Config.compactMode) {
            // Starting a selection focuses the first section that has rows.
            if (lastAction == 1064 || lastAction == 1026) {
                // select the first cell
                for (int i = 0; i < getSectionCount(table); i++) {
                    if (getRowCount(table, i) > 0) {
                        table.selectCell(i, 0);
                        break;
                    }
                }
            }
            else if (!active) {
                if (returnToChat) {
                    Widget focus = null;
                    if (getHeaderPanel().findById(305) != null) {
                        final DividedPanel div = (DividedPanel)getHeaderPanel().findById(305);
                        focus = div.content;
                    }
                    if (focus != null) {
                        focus.activate(true);
                        refreshLayout();
                    }
                }
                else {
                    table.clearSelection(true);
                    refreshLayout();
                }
            }
        }

        refreshLayout();
        this.getHeaderPanel().markDirty();
    }

    /**
     * Always refuses.
     *
     * @param cellPosition the index.
     * @return false.
     */
    public boolean accept(final int cellPosition) {
        return false;
    }

    /**
     * Called when a menu item is selected.
     *
     * @param menu the menu item that was selected.
     * @param id   the id of the menu item.
     */
    public void visit(final MenuForm menu, final int id) {
        super.visit(menu, id);
        final SsmImClient imClient = ((Messenger)ObjectFactory.getBase(screenId)).getClient();
        final ChatApp chatApp = ((ChatApp)displayInfo);
        switch (id) {
            case 1005:
                push(new SignInScreen(screenId));
                return;

            case 1009: {
                final ContactGroup rootGroup = getItemAt(0);
                // Flagging is allowed only while the root group has under 50 members; otherwise a
                // limit notice is shown.
                if (rootGroup.getMemberCount() < 50) {
                    removeLoading();
                    chatApp.flagContact(selectedBuddy);
                    return;
                }
                Dialog alert = new Dialog(null, StringUtil.formatOne(StringTable.getString(1227),
                        String.valueOf(50)), this, 1094);
                alert.show();
                return;
            }

            case 1022:
                removeLoading();
                showInfo();
                return;

            case 1026:
                if (((ChatApp)displayInfo).getContactStore().countRecords() == 0) {
                    new Dialog(null, StringTable.getString(1087), null, 1094).show();
                    return;
                }
                finish(true, 1026, new ContactSelectValidator(this), null);
                return;

            case 1030:
                removeLoading();
                if (selectedBuddy != null) {
                    final Display disp = Display.getDisplay(Config.midlet);
                    // The call is made through callSerially so it runs on the display thread.
                    disp.callSerially(new Runnable() {
                        public void run() {
                            imClient.callNumber(selectedBuddy);
                        }
                    });
                }
                break;

            case 1055:
                push((Screen)ObjectFactory.createGroupListScreen(screenId));
                return;

            case 1060:
                showExitDialog((RecordEventListener)this);
                return;

            case 1064:
                if (((ChatApp)displayInfo).getContactStore().countRecords() == 0) {
                    new Dialog(null, StringTable.getString(1087), null, 1094).show();
                    return;
                }
                finish(true, 1064, new ContactSelectValidator(this), null);
                return;

            case 1113:
                removeLoading();
                chatApp.unflagContact(selectedBuddy);
                return;

            case 1126:
                push(ObjectFactory.getFormCache(screenId));
                return;

            case 1144:
                openEditor();
                return;

            case 1163:
                removeLoading();
                showRemoveInfo();
                return;

            case 1230:
                removeLoading();
                if (selectedGroup != null) {
                    openGroupEditor(selectedGroup);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called when a dialog is answered.
     *
     * @param screen the answered dialog.
     * @param level  the chosen answer.
     */
    public void onRecordAdded(final Dialog screen, final int level) {
        super.onRecordAdded(screen, level);
        if (screen.tag == 304) {
            if (level == 1157) {
                addBuddy();
            }
        }
        else if (screen.tag == 308) {
            if (level == 1157) {
                removeBuddy();
            }
        }
    }

    /**
     * Filters certain activation events.
     *
     * @param key    the code.
     * @param action the event action.
     * @return   true if event was handled
     */
    public boolean handleKeyEvent(final int key, final int action) {
        boolean ret = false;
        boolean editing = false;
        TextFieldItem focus = null;
        if (getHeaderPanel().findById(305) != null) {
            DividedPanel div = (DividedPanel)getHeaderPanel().findById(305);
            focus = div.content;
        }

        if (focus != null && ((Control)focus).enabled && ((Widget)focus).attached) {
            //search text box open
            editing = true;
        }

        switch (action) {
            case 0: {
                Widget w;
                // Only when the list consumed the key while the search field was being edited does
                // the field leave edit mode.
                if (isLoading() || (w = getHeaderPanel().findById(302)) == null || !(ret = w.handleKey(key, action))
                        || focus == null || !TextFieldItem.isEditing(focus)) {
                    break;
                }
                focus.dismiss();
                break;
            }

            case 1:
            case 4: {
                if (isLoading()) {
                    break;
                }
                if (focus != null && ((Control)focus).enabled && ((Widget)focus).attached) {
                    applySearch(focus.getText());
                    ret = true;
                    break;
                }
                final Widget w = getHeaderPanel().findById(302);
                if (w != null) {
                    if (w.attached) {
                        ret = w.handleKey(key, action);
                    }
                    // If the list does not take the key, focus moves to the search field; only a
                    // disabled field lets the list retry.
                    if (!ret) {
                        if (getHeaderPanel().findById(305) != null) {
                            focus = ((DividedPanel)getHeaderPanel().findById(305)).content;
                        }
                        //move to the search field
                        if (focus != null && ((Control)focus).enabled) {
                            focus.activate(true);
                            ret = true;
                            refreshLayout();
                            break;
                        }
                        ret = w.handleKey(key, action);
                    }
                }
                break;
            }

            case 2:
                counter++;
                // In debug builds every eleventh idle tick forces a screen sync; any unhandled
                // action resets the count.
                if (Config.debugMode && counter > 10) {
                    counter = 0;
                    App.getInstance().syncScreen();
                }
                break;

            case 3:
                if (editing) {
                    ret = true;
                }
                break;

            case 7:
            case 8:
            case 9:
                onCancelKey();
                ret = true;
                break;

            case 21:
                if (isLoading() || focus == null || !((Control)focus).enabled) {
                    break;
                }
                //open search text box
                focus.activate(true);
                ret = true;
                refreshLayout();
                // The key that opened the search field is passed on so its character is not lost.
                focus.handleKey(key, 21);
                break;

            default:
                counter = 0;
                break;
        }
        if (!ret) {
            super.handleKeyEvent(key, action);
        }
        return ret;
    }

    /**
     * Called when list item is scrolled past.
     *
     * @param table  the table scrolled past.
     * @param top    the invisible top item.
     * @param bottom the invisible bottom item.
     * @return true.
     */
    public boolean onScroll(final TableView table, final int top, final int bottom) {
        return true;
    }

    /**
     * Returns the width left beside the given widget within two thirds of the frame.
     *
     * @param wid1 the widget.
     * @return the remaining width.
     */
    public int getHeightOffset(Widget wid1) {
        final int max = (getFrame().getWidth() * 2) / 3;
        // Example: a 240 pixel frame with a 60 pixel widget leaves 160 minus 60 minus 4, which is
        // 96.
        final int rect = max - wid1.getWidth() - 4; //small gap to the left
        return rect;
    }

    /**
     * Called to get the number for the counter icon.
     */
    public int getCounterValue() {
        if (isPicking()) {
            return 0;
        }
        return ((ChatApp)displayInfo).countMessages();
    }

    /**
     * Marks a section as checked.
     *
     * @param tableView the affected table.
     * @param k         the section index.
     */
    public void onSectionCollapsed(final TableView tableView, int k) {
        if (!Config.compactMode) {
            refreshLayout();
        }
        if (paused) {
            // Section indexes shift down by one while picking because of the select all row.
            k--;
        }

        if (!buildLayout()) { //Not searching
            if (k == 0) {
                firstRowChecked = true;
            }
            else if (k == 1) {
                // Section 1 is the group section only when it is shown; otherwise it is a plain
                // group and has no checked flag.
                if (handleLeftSoftKey()) {
                    secondRowChecked = true;
                }
            }
        }
    }

    /**
     * Marks a section as unchecked.
     *
     * @param tableView the affected table.
     * @param k         the section index.
     */
    public void onSectionExpanded(final TableView tableView, int k) {
        if (!Config.compactMode) {
            refreshLayout();
        }
        if (paused) {
            k--;
        }

        if (!buildLayout()) { //Not searching
            if (k == 0) {
                firstRowChecked = false;
            }
            else if (k == 1) {
                if (handleLeftSoftKey()) {
                    secondRowChecked = false;
                }
            }
        }
    }

    /**
     * Returns true if the given section has rows.
     *
     * @return true if the section has child rows.
     */
    public boolean isCollapsible(final TableView table, int y) {
        if (table.getRowCount(y) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the icon position for a drilldown row.
     *
     * @return the position in the animation sheet.
     */
    public int getCollapsedIcon(final TableView table, final int section) {
        return 23;
    }

    /**
    * Returns the reserved width for a section.
    */
    public int getExpandedIcon(final TableView table, final int section) {
        return 35;
    }

    public int getIconPosition() {
        return 0;
    }

    /** Always 0. */
    public int getCallType() {
        return 0;
    }

    /** Returns true because we have a title. */
    public boolean isEnabled(final TableView tableView) {
        return true;
    }

    /**
     * Returns the checked status for the given section.
     *
     * @param t the owning table.
     * @param y the section index.
     * @param b the default state.
     * @return the checked state.
     */
    public boolean isCollapsed(final TableView t, int y, final boolean b) {
        if (paused) {
            if (y == 0) {
                return false;
            }
            y--;
        }
        if (!buildLayout()) {
            if (y == 0) {
                return firstRowChecked;
            }
            if (y == 1 && handleLeftSoftKey()) {
                // Section 1 checked state applies only while the group section is shown.
                return secondRowChecked;
            }
        }
        return b;
    }

    /**
     * Refreshes the layout when a cell is selected.
     *
     * @param wobj the source table.
     * @param xSec the section index.
     * @param yRow the row index.
     */
    public void onSelect(final TableView wobj, final int xSec, final int yRow) {
        if (!Config.compactMode) {
            refreshLayout();
        }
    }

    /**
    * Updates the search panel for the search state in compact mode.
    *
    * @param searching true if a search is active.
    */
    private void updateSideMenu(final boolean searching) {
        if (!Config.compactMode) {
            return;
        }
        Panel panel2 = (Panel)getHeaderPanel().findById(307);
        if (panel2 == null) {
            return;
        }
        if (searching) {
            panel2.setImage(10, 0);
            panel2.setImage(11, 1);
        }
        else {
            panel2.setAllImages(81);
        }
        return;
    }

    /**
     * Applies the new search string.
     *
     * @param u the edited field.
     * @param i unused.
     */
    public void onStateChanged(final TextFieldItem u, final boolean i) {
        final String value = u.getText();
        applySearch(value);
        return;
    }

    /** Unused. */
    public boolean onStringEdited(final TextFieldItem u, final int start, final int end, final String evt) {
        return false;
    }

    /** Refreshes the layout. */
    public void onAttached(final TextFieldItem u) {
        refreshLayout();
    }

    /** Refreshes the layout. */
    public void onSelect(final TextFieldItem u) {
        refreshLayout();
    }

    /** Applies the new search string. */
    public void onBlur(final TextFieldItem u) {
        final String value = u.getText();
        applySearch(value);
    }

    /** Unused. */
    public Widget getChildAt(final TableView tableView, final int section, final int xRow, final int yRow) {
        return null;
    }

    /**
     * Opens a group editor screen from list click.
     *
     * @param table the source table.
     * @param cell  the selected cell.
     */
    public void onGroupCellClick(final TableView table, final BuddyListCell cell) {
        openGroupEditor(cell.buddy);
    }

    /**
    * Opens a group editor screen.
    */
    private void openGroupEditor(final ContactGroup group) {
        ContactListScreen viewt = (ContactListScreen)ObjectFactory.getContactListScreen(screenId);
        viewt.setContactGroup(group);
        viewt.setTitle(group.getName());
        viewt.setSelecting(false);
        push(viewt);
    }

    /**
     * Returns true if every visible contact is in the selection.
     *
     * @return true if the select all row should be checked.
     */
    private boolean allSelected() {
        // While searching, only the visible matches count: all of them must be in the selection,
        // and an empty result never counts as all selected.
        if (buildLayout()) {
            boolean select = false;
            final int count = IntVector.sizeOf(selectedIds);
            if (selection != null && selection.size >= count) {
                select = true;
                for (int i = 0; i < count; i++) {
                    if (!selection.contains(selectedIds.get(i))) {
                        return false;
                    }
                }
                return select;
            }
            return select;
        }
        final int sz = selection == null ? 0 : selection.size;
        if (sz == 0) {
            return false;
        }

        final IndexedRecordTable tbl = ((ChatApp)displayInfo).getContactStore();
        // Outside search the check compares sizes only, so it holds once the selection is at least
        // as large as the whole contact store.
        if (sz >= tbl.countAll()) {
            return true;
        }
        return false;
    }

    /**
     * Called when the multi select switch changes state.
     *
     * @param scp the source switch panel.
     */
    private void onSwitchChanged(final ToggleField scp) {
        if (scp.isChecked()) {
            selectAll();
        }
        else {
            deselectAll();
        }
    }

    /** Removes all visible items from the current selection. */
    public void deselectAll() {
        if (buildLayout()) {
            // Assumes selection is non-null, which holds only in multi select mode where setPaused
            // created it.
            for (int i = 0; i < selectedIds.size; i++) {
                selection.removeValue(selectedIds.get(i));
            }
        }
        else {
            selection.clear();
        }
        reloadList();
    }

    /** Adds all visible items to the current selection. */
    public void selectAll() {
        if (buildLayout()) {
            for (int i = 0; i < selectedIds.size; i++) {
                selection.insertSorted(selectedIds.get(i));
            }
        }
        else {
            // Selecting all outside search replaces the selection with every stored key rather
            // than merging.
            selection = ((ChatApp)displayInfo).getContactStore().getAllKeys(false);
        }
        reloadList();
    }

    /**
     * Disables the centre button when the focus leaves the switch.
     *
     * @param scp the source switch panel.
     */
    public void onItemAdded(final ToggleField scp) {
        getCenterButton().setDisabled(true);
    }

    /**
     * Applies a change of the select all switch.
     *
     * @param scp the source switch panel.
     */
    public void onItemRemoved(final ToggleField scp) {
        onSwitchChanged(scp);
    }

    /**
     * Handles clicks on the search panel and on contact status icons.
     *
     * @param w the clicked widget.
     */
    public void onItemAdded(final Widget w) {
        super.onItemAdded(w);
        if (w.tag == 307) {
            // Clicking the search panel clears the text and leaves search mode.
            final DividedPanel div = (DividedPanel)getHeaderPanel().findById(305);
            div.content.setText("");
            applySearch((String)null);
        }
        if (requestId > 0) {
            return;
        }

        Widget owner2;
        // The status icon sits two levels below its contact cell, which is taken as the long click
        // target.
        if (w.tag == 8127644 && (owner2 = w.parent.parent) != null && owner2 instanceof ChatSessionCell) {
            ChatSessionCell cell = (ChatSessionCell)owner2;
            selectedBuddy = cell.sess;
            MessageActionHandler menu = new MessageActionHandler();
            menu.item = cell.sess;
            menu.buildMenu(this, getFrame(), getFrame().getHeight() / 4);
        }
    }

    /**
     * Clears the dialog after a platform event.
     *
     * @param id the event that occured.
     */
    public void fire(final int id) {
        super.fire(id);
        clearDialog();
    }

    /**
     * Confirms the current selection.
     */
    public void onLeftPressed() {
        if (requestId > 0) {
            if (paused) {
                // In picker mode, done hands the whole selection to the callback; the screen pops
                // only if it accepts.
                if (pickerCallback.accept(selection, requestId)) {
                    popChild();
                }
            }
            else {
                removeLoading();
                if (selectedBuddy != null) {
                    // Outside multi select, the focused contact is sent as a one-element
                    // selection.
                    IntVector list = new IntVector(1, 1, false, false);
                    list.append(selectedBuddy.recordId);
                    if (pickerCallback.accept(list, requestId)) {
                        popChild();
                    }
                }
            }
        }
        else {
            if (paused) {
                //done pressed, process selection
                if (!submitSelection(selection)) {
                    return;
                }
            }
            else {
                finish(true, 1064, null, null);
            }
        }
    }

    /**
     * Leaves the current selection.
     */
    public void onRightPressed() {
        if (requestId > 0) { //Picker|Select mode
            if (pendingSelection != null) {
                ((Messenger)screenSession).dispatch(pendingSelection);
            }
            if (pickerCallback.isReady()) {
                popChild();
            }
        }
        else {
            if (paused) {
                //user hit cancel. exit back to the chat form
                exitPicker();
                Screen parentForm = ObjectFactory.getGroupCache(screenId);
                // Cancelling pops this screen only when it was pushed by the group cache screen.
                if (parentForm == parent) {
                    popChild();
                }
            }
            else {
                if (Config.simpleMenus) {
                    finish(true, 1026, null, null);
                }
                else {
                    showExitDialog((RecordEventListener)this);
                }
            }
        }
    }

    /** Confirms the selection in picker mode. */
    public void onBackPressed() {
        if (requestId > 0) {
            if (paused) {
                if (pickerCallback.accept(selection, requestId)) {
                    popChild(); //return to requesting form
                }
            }
            else {

                removeLoading();
                if (selectedBuddy != null) {
                    IntVector list = new IntVector(1, 1, false, false);
                    list.append(selectedBuddy.recordId);
                    if (pickerCallback.accept(list, requestId)) {
                        popChild();
                    }
                }
            }
        }
        else {
            if (paused) {
                //done pressed, process selection
                if (!submitSelection(selection)) {
                    return;
                }
            }
            else {
                super.onBackPressed();
            }
        }
    }

    /** Cancels picker mode or asks to exit. */
    public void onCancelKey() {
        if (requestId > 0) {
            if (pendingSelection != null) {
                ((Messenger)screenSession).dispatch(pendingSelection);
            }
            if (pickerCallback.isReady()) {
                popChild();
            }
            return;
        }
        if (paused) {
            //user hit cancel. exit back to the chat form
            exitPicker();
            Screen parentForm = ObjectFactory.getGroupCache(screenId);
            if (parentForm == parent) {
                popChild();
            }
            return;
        }
        else {
            showExitDialog((RecordEventListener)this);
            return;
        }
    }

    /**
     * Stores the contact or group of the focused cell.
     */
    private void removeLoading() {
        // In compact mode the previous contact and group are kept instead of being read from
        // focus.
        if (Config.compactMode) {
            return;
        }
        selectedBuddy = null;
        selectedGroup = null;

        TableView table2 = (TableView)getHeaderPanel().findById(302);
        if (table2.hasSelection()) {
            Section cell = table2.getFocusedCell();
            // A focused contact takes priority; the group is read only when the cell is a group
            // cell.
            if (cell != null && cell instanceof ChatSessionCell) {
                selectedBuddy = ((ChatSessionCell)cell).sess;
                return;
            }
            if (cell != null && cell instanceof BuddyListCell) {
                selectedGroup = ((BuddyListCell)cell).buddy;
            }
        }

    }

    /**
     * Gets the menu command ids.
     *
     * @return the command ids, or null in picker mode.
     */
    public int[] getLeftButtonLabels() {
        // No menu while picking or in multi select.
        if (requestId > 0 || paused) {
            return null;
        }

        int state = 2;
        int[] labels = commandIdsTable[state];

        if (!Config.compactMode) {
            removeLoading();
            if (selectedBuddy != null) {
                if (selectedBuddy.isPrivate()) {
                    state = 1;
                }
                else {
                    state = 0;
                }
                labels = commandIdsTable[state];
                // Command 1009 is swapped for 1113 when this flag is set, and 1022 for 1163 below.
                if (selectedBuddy.isFavorite()) {
                    labels = createMenuLayout(labels, 1009, 1113).toArray();
                }
                if (selectedBuddy.isBlocked()) {
                    labels = createMenuLayout(labels, 1022, 1163).toArray();
                }
            }
            else if (selectedGroup != null) {
                state = 3;
                labels = commandIdsTable[state];
            }
        }

        else {
            if (Config.simpleMenus) {
                labels = commandIdsMulti;
            }
            else {
                labels = commandIdsFull;
            }
        }

        return labels;
    }

    /**
     * Rebuilds the view from the latest contact list.
     */
    private void reloadList() {
        TableView table = (TableView)getHeaderPanel().findById(302);
        // The table is dereferenced here before the null check below, so a missing table fails at
        // this line.
        table.setDisabled(false);

        if (table != null) {
            IndexedRecordTable contactStore = ((ChatApp)displayInfo).getContactStore();
            ContactStore groupStore = ((ChatApp)displayInfo).groupDb;
            if (buildLayout()) {
                // Search mode shows one flat section of matching contact ids, so the group rows
                // and the extra group row are dropped.
                selectedIds = contactStore.searchKeys(searchText, true, null);
                groupIds = null;
                groupRow = -1;
            }
            else {
                // In browse mode selectedIds holds group name ids rather than contacts; getItemAt
                // maps sections from index 2, or 1 while picking, onto this vector.
                selectedIds = groupStore.getNameIds(true);
                if (handleLeftSoftKey()) {
                    groupIds = groupStore.getIds(true);
                    // The extra group row sits right after the stored groups, so with 3 stored
                    // groups it takes row 3 of the group section.
                    groupRow = IntVector.sizeOf(groupIds);
                }
                else {
                    groupIds = null;
                    groupRow = -1;
                }
            }

            // Only when both vectors are empty or null is the table marked empty; otherwise cells
            // are rebuilt before relayout.
            if (IntVector.sizeOf(selectedIds) == 0 && IntVector.sizeOf(groupIds) == 0) {
                showText(StringTable.getString(1087), -1);
                table.setDisabled(true);
            }
            else {
                hideDialog();
            }
            table.relayout();
        }
        refreshLayout();
    }

    /**
     * Handles a click on a contact or group cell.
     *
     * @param cell    the selected cell.
     * @param table   the source table.
     * @param offsetX the section index.
     * @param srcY    the row index.
     * @return true.
     */
    public boolean onDragStart(final Section cell, final TableView table, final int offsetX, final int srcY) {
        AccountSettings buddy;
        if (cell instanceof ChatSessionCell && (buddy = ((ChatSessionCell)cell).sess) != null) {
            if (paused) {
                // in multipick mode selecting a buddy toggles it in the selection
                if (selection.contains(buddy.recordId)) {
                    selection.removeValue(buddy.recordId);
                    cell.setSelected(false);
                }
                else if (lastAction == 1064 && selection.size == 49) {
                    cell.setSelected(false);
                    String add = StringUtil.formatOne(StringTable.getString(1227),
                            String.valueOf(49));
                    Dialog alert = new Dialog(null, add, this, 1094);
                    alert.show();
                }
                else if (lastAction == 1026 && selection.size == 100) {
                    cell.setSelected(false);
                    String add = StringUtil.formatOne(StringTable.getString(1227),
                            String.valueOf(100));
                    Dialog alert = new Dialog(null, add, this, 1094);
                    alert.show();
                }
                else {
                    selection.insertSorted(buddy.recordId);
                    cell.setSelected(true);
                }

                // The select all row must follow each toggle since one change can complete or
                // break the full selection.
                updateSelectionMarkers(table);
                // mirror the state on other cells showing the same contact
                final Section[] cells = table.getCells();
                for (int i = 0; i < cells.length; i++) {
                    // The same contact can appear in several group sections, so all its cells are
                    // kept in the same selected state.
                    if (cells[i] != cell && cells[i] instanceof ChatSessionCell
                            && ((ChatSessionCell)cells[i]).sess.recordId == buddy.recordId) {
                        cells[i].setSelected(cell.selected);
                    }
                }
            }
            else if (requestId > 0) {
                IntVector list = new IntVector(1, 1, false, false);
                list.append(buddy.recordId);
                if (pickerCallback.accept(list, requestId)) {
                    popChild();
                }
            }
            else {
                // Reuses an existing chat with this contact before creating a new one.
                ImChatData chatData = ((ChatApp)displayInfo).getMessageTable().findByContact(buddy);
                if (chatData == null) {
                    chatData = ((ChatApp)displayInfo).getMessageTable().newRecord();
                    chatData.addAttendee(buddy);
                }
                setMediaSourceWithFlag(chatData, true);
            }
        }
        if (cell instanceof BuddyListCell) {
            ContactGroup group = ((BuddyListCell)cell).buddy;
            // Empty groups show a notice instead of opening the list screen.
            if (group.getMemberCount() > 0) {
                ContactListScreen viewt = (ContactListScreen)ObjectFactory.getContactListScreen(screenId);
                viewt.setContactGroup(group);
                viewt.setTitle((String)null);
                viewt.setSelecting(true);
                push(viewt);
            }
            else {
                String add = StringTable.getString(1087);
                Dialog alert = new Dialog(null, add, null, 1094);
                alert.show();
            }
        }
        return true;
    }

    /**
     * Returns the number of rows in a section.
     *
     * @param cellPosition the index for the section.
     * @return number of rows.
     */
    public int getRowCount(final TableView tableView, int cellPosition) {
        // Every data source callback undoes the select all row offset the same way; keep these
        // shifts in step with handleRightSoftKey.
        if (paused) {
            if (cellPosition == 0) {
                //select all row
                return 1;
            }
            cellPosition--;
        }
        int count = 0;
        if (buildLayout()) {
            count = IntVector.sizeOf(selectedIds);
        }
        else if (cellPosition == 1 && handleLeftSoftKey()) {
            // the stored groups, then the extra group row
            count = groupRow + 1;
        }
        else {
            //all others are groups
            final ContactGroup group = getItemAt(cellPosition);
            if (group != null) {
                count = group.getMemberCount();
            }
        }
        return count;
    }

    /**
     * Retrieves cells for the list.
     *
     * @param cellPosition index for the section.
     * @param yRow         the row index.
     * @return cell to display.
     */
    public Section createCell(final TableView tableView, int cellPosition, final int yRow) {
        if (paused) {
            if (cellPosition == 0) {
                if (groupPicker == null) {
                    groupPicker = new InputBox(null, null, -1, 2);
                    groupPicker.setInputText(StringTable.getString(1122));
                    groupPicker.input.listener = this;
                    if (Config.compactMode) {
                        groupPicker.padding = 8;
                    }
                    else {
                        groupPicker.padding = 2;
                    }
                }

                // The select all row is a single cached InputBox; its checked state is recomputed
                // on every fetch because the selection may have changed since it was built.
                groupPicker.input.setCheckedState(allSelected(), false);
                tableView.setChecked(cellPosition, yRow, groupPicker.input.isChecked());

                return groupPicker;
            }
            cellPosition--;
        }
        final String buddyTag = "buddyCell";
        final ContactStore groupStore = ((ChatApp)displayInfo).groupDb;
        final IndexedRecordTable contacts = ((ChatApp)displayInfo).getContactStore();
        AccountSettings buddy = null;
        ContactGroup buddyGroup = null;
        if (buildLayout()) {
            buddy = contacts.getAccount(selectedIds.get(yRow));
        }
        else if (cellPosition == 1 && handleLeftSoftKey()) {
            // groupRow equals the number of stored ids, so this is the one row past the stored
            // groups.
            if (yRow == groupRow) {
                buddyGroup = groupStore.getOrCreateGroupRecord(StringTable.getString(1175));
            }
            else {
                buddyGroup = groupStore.getRecordById(groupIds.get(yRow));
            }
        }
        else {
            buddyGroup = getItemAt(cellPosition);
            buddy = contacts.getAccount(buddyGroup.getMemberId(yRow, true));
        }
        Section c;
        if (buddy != null) {
            // A single cell instance found by tag is rebound for each row, so no per-row state may
            // be kept in it beyond what bind sets.
            ChatSessionCell buddyPanel = (ChatSessionCell)tableView.findReusableCell(buddyTag);
            if (buddyPanel == null) {
                buddyPanel = new ChatSessionCell(buddyTag, this);
                buddyPanel.setType(3);
            }
            buddyPanel.bind(buddy, (ChatApp)displayInfo, (Messenger)screenSession);
            c = buddyPanel;
            if (paused && tableView.m_checkMode) {
                //restore selection
                final boolean state = selection.contains(buddy.recordId);
                // The table's section index includes the select all row, hence the added one after
                // the earlier shift.
                tableView.setChecked(cellPosition + 1, yRow, state);
                c.setSelected(state);
            }
        }
        else if (buddyGroup != null && cellPosition == 1) {
            BuddyListCell buddy2 = (BuddyListCell)tableView.findReusableCell("groupcell");
            if (buddy2 == null) {
                buddy2 = new BuddyListCell("groupcell", this);
            }
            buddy2.setBuddy(buddyGroup);
            c = buddy2;
        }
        else {
            // Falls back to a placeholder cell so the table never receives null.
            Log.write("No Contact or group for section:" + cellPosition + " row:" + yRow);

            if ((c = tableView.findReusableCell("loadingcell")) == null) {
                c = new Section("loadingcell");
            }
            c.setText(StringTable.getString(1110));
        }
        return c;
    }

    /**
     * Gets the section header height.
     *
     * @param n the section index.
     * @return the header height, or 0 for no header.
     */
    public int getRowHeight(final TableView tableView, int n) {
        if (paused) {
            if (n == 0) {
                return 0;
            }
            n--;
        }
        if (buildLayout()) {
            return 0;
        }
        else {
            final ContactGroup group = getItemAt(n);
            // Special groups with no members get no header height, hiding their empty section.
            if (group != null && group.isSpecial() && group.getMemberCount() == 0) {
                return 0;
            }
            return 36;
        }
    }

    /**
     * Returns the number of sections for the table.
     *
     * @param tableView the table.
     * @return the number of sections.
     */
    public int getSectionCount(final TableView tableView) {
        return handleRightSoftKey();
    }

    private int handleRightSoftKey() {
        int size = 0;
        if (buildLayout()) { //searching
            size = 1;
        }
        else {
            // One section per stored group plus the root group at section 0; with 4 groups and the
            // group section that gives 6 sections, and 7 while picking.
            size = IntVector.sizeOf(selectedIds) + 1;
            if (handleLeftSoftKey()) {
                size += 1;
            }
        }
        // Header for group select row
        if (paused) {
            // While picking, section 0 holds the select all row, so every other section index is
            // shifted by one.
            size += 1;
        }
        // The table always gets at least one section, even with nothing to show.
        return Math.max(size, 1);
    }

    /**
     * Returns the title to display for the given section, wrapped to the available width.
     *
     * @param list         source component.
     * @param sectionIndex section index.
     * @return null or string label.
     */
    public String getTitle(final TableView list, int sectionIndex) {
        if (paused) {
            if (sectionIndex == 0) {
                return null;
            }
            sectionIndex--;
        }

        String title = null;

        if (!buildLayout()) {
            ContactGroup group = null;
            if (sectionIndex == 1 && handleLeftSoftKey()) {
                title = StringTable.getString(1232);
            }
            else {
                group = getItemAt(sectionIndex);
            }

            if (group != null) {
                final String countTitle = " (%s)";
                final String countFormat = StringUtil.format(countTitle, new String[]{String.valueOf(group.getMemberCount())});
                // The count suffix width is reserved first so the group name wraps only into the
                // remaining space less 10 pixels padding.
                final int countWidth = TextRenderer.textWidth(countFormat, list.getBorderWidth());
                final int maxWidth = list.getTitleWidth(sectionIndex) - countWidth;

                int leftPadding = 10;
                final TextWrapper wrapper = TextWrapper.wrap(group.getName(), maxWidth - leftPadding, 1, list.getBorderWidth(), true, null, 0);
                title = wrapper.text + countFormat;
            }
        }
        return title;
    }

    /**
     * Returns the cell height.
     *
     * @param list         the dst table.
     * @param sectionIndex the current section.
     * @param xRow         the current row.
     * @return 46.
     */
    public int getCellHeight(final TableView list, final int sectionIndex, final int xRow) {
        return 46;
    }

    /**
     * Returns the cell background.
     *
     * @param tableView    the owning table.
     * @param sectionIndex the section index.
     * @param yRow         the row index.
     * @return -1.
     */
    public int getCellBackground(final TableView tableView, final int sectionIndex, final int yRow) {
        return 0xFFFFFFFF;
    }

    /**
     * Returns the title to display for the given section
     *
     * @param tableView    source component.
     * @param sectionIndex the section index.
     * @return null or string label.
     */
    public String getSectionTitle(final TableView tableView, int sectionIndex) {
        if (paused) {
            if (sectionIndex == 0) {
                return null;
            }
            sectionIndex--;
        }

        ContactGroup group = null;
        String title = null;

        if (!buildLayout()) {
            // Section 1 is titled here whether or not the group section is shown.
            if (sectionIndex == 1) {
                title = StringTable.getString(1063);
            }
            else {
                group = getItemAt(sectionIndex);
            }

            if (group != null) {
                final String countFormat = " (%s)";
                final String inputFormat = StringUtil.format(countFormat, new String[]{String.valueOf(group.getMemberCount())});
                title = group.getName() + inputFormat;
            }
        }
        return title;
    }

    /**
     * Returns true if we have headers with optional content produced by getTitle
     *
     * @return true.
     */
    public boolean hasHeaders() {
        return true;
    }

    /**
     * Returns null, as this table uses header sections only.
     *
     * @param tableView    the source table.
     * @param cellPosition the section index.
     * @return null.
     */
    public Widget getCellChild(final TableView tableView, final int cellPosition) {
        return null;
    }

    /**
     * Retrieves the group for a section: the root group first, then the stored groups.
     *
     * @param index the section index.
     * @return the group item.
     */
    private ContactGroup getItemAt(int index) {
        ContactStore groupStore = ((ChatApp)displayInfo).groupDb;
        ContactGroup group = null;
        int idx = 1;
        // The group section takes section 1 when shown, so stored groups start at section 2; while
        // picking they start at section 1 after the caller's own shift.
        if (handleLeftSoftKey()) {
            idx++;
        }
        if (index == 0) {
            // Section 0 is always the root group, created on demand.
            group = groupStore.getOrCreateRootRecord(StringTable.getString(1151));
        }
        else if (index >= idx) {
            // Indexes between 0 and idx, that is the group section itself, map to no group and
            // return null.
            group = groupStore.getRecordById(selectedIds.get(index - idx));
        }
        return group;
    }

    /**
     * Updates the checked state of the select all row.
     *
     * @param table the owning table.
     */
    private void updateSelectionMarkers(final TableView table) {
        if (groupPicker == null) {
            return;
        }

        final boolean select = allSelected();
        groupPicker.input.setCheckedState(select, false);
        table.setChecked(groupPicker.offsetX, groupPicker.offsetY, select);
    }

    /**
     * Returns true if the group section is shown (not picking).
     *
     * @return true or false.
     */
    private boolean handleLeftSoftKey() {
        // The group section is hidden while picking in either multi select or single picker mode.
        if (paused || requestId != 0) {
            return false;
        }

        return true;
    }

    /**
     * Submits the given selection to the message table as a one-to-one or group chat.
     *
     * @param selection the list of contacts to initiate with.
     * @return false.
     */
    boolean submitSelection(final IntVector selection) {
        int count = 0;
        // An empty selection shows a notice and keeps picker mode open.
        if ((count = selection.size) <= 0) {
            Dialog alert = new Dialog(null, StringTable.getString(1200), this, 1094);
            alert.show();
            return false;
        }

        // Group chats under action 1064 take at most 48 contacts, others at most 99; one more
        // triggers the limit notice.
        int max = 99;
        if (lastAction == 1064) {
            max = 48;
        }

        if (count > max) {
            Dialog alert = new Dialog(null, StringUtil.formatOne(StringTable.getString(1227),
                    String.valueOf(max)), this, 1094);
            alert.show();
            return false;
        }

        ImChatData chatData = ((ChatApp)displayInfo).getMessageTable().newRecord();
        if (lastAction == 1064) {
            chatData.setGroupChat();
        }
        else {
            chatData.setOneToOne();
        }

        final IndexedRecordTable contacts = ((ChatApp)displayInfo).getContactStore();
        for (int i = 0; i < count; i++) {
            final AccountSettings member = contacts.getAccount(selection.get(i));
            // Ids no longer in the store are skipped silently, so the chat can end with fewer
            // attendees than selected.
            if (member != null) {
                chatData.addAttendee(member);
            }
        }

        ImChatData dst;
        // An existing chat with the same attendees is reused instead of the new one.
        if ((dst = ((ChatApp)displayInfo).getMessageTable().findMatching(chatData)) == null) {
            dst = chatData;
        }

        final Screen parentForm = ObjectFactory.getGroupCache(screenId);
        // The flag is true unless this screen was opened from the group cache screen.
        setMediaSourceWithFlag(dst, parent != parentForm);
        exitPicker();
        // Always false, so callers never pop the screen themselves; exitPicker has already left
        // picker mode.
        return false;
    }
}
