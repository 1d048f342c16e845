/*
 * Lists the conversations of the current ChatApp in a one-section TableView tagged 1, and turns
 * menu, soft-key and popup choices into actions on the focused conversation or its first attendee.
 * The field cell holds the conversation those actions use: resolveFocusedCell and onItemAdded set
 * it, and visit and onRecordAdded read it. In paused mode the table gains a select-all row at
 * index 0 and its rows become checkable. The selection vector holds checked row numbers counted
 * with that row, so conversation rows are offset by one wherever they are used. Confirm dialogs
 * are told apart by their tag and answered in onRecordAdded.
 */
package unnamed;

import java.util.Vector;

/**
 * Screen listing the conversations. In paused mode rows can be checked and
 * the checked conversations deleted; row 0 is then the select-all row.
 */
public final class BuddyCell extends CallScreen implements GestureHandler, TableDataSource, AppEventHandler
{
    /**
     * Conversation the menu actions act on; taken from the focused table cell or from the cell a
     * popup was opened for, and null when nothing is focused.
     */
    private ImChatData cell = null;
    /**
     * Select-all row widget, built on first use in createCell and then reused; updateCellPanel
     * does nothing until it exists.
     */
    private InputBox cellPanel;

    /**
     * Checked rows, counted with the select-all row at index 0.
     */
    private IntVector selection = new IntVector(5, 5, false, true);
    
    /**
     * Builds the menu item ids for the left soft key, or returns null in paused mode. In the
     * non-compact layout, a normal conversation whose first attendee is a known contact adds 1144,
     * adds 1005 only when that contact has notifications off and is not blocked, and adds 1022 or
     * 1163 depending on the block state. Both layouts end the list with 1126.
     */
    public final int[] getLeftButtonLabels()
    {
        if(paused) return null;

        IntVector ss = null;
        if(Config.compactUi)
        {
            ss = new IntVector(2, 1, false, false);
            ChatDatabase mm = ((ChatApp )displayInfo).getMessages();            
            if(mm != null)
            {
                // Compact mode offers 1047 only when there is at least one conversation to pick.
                if(mm.size() > 0) ss.append(1047);
            }
            ss.append(1126);
            return ss.toArray();
        }

        // Refreshes cell so the ids below match the row focused now, and so later menu picks act
        // on that row.
        resolveFocusedCell();

        ss = addEntry(addEntry(new IntVector(10, 5, false), 1064), 1026);
        if(cell == null) ss = addEntry(ss, 1126);
        else
        {
            ss = addEntry(addEntry(ss, 1073), 1047);
            if(cell.isNormal())
            {
                AccountSettings attendee = getSelectedBuddy();
                if(attendee != null)
                {
                    ss = addEntry(ss, 1144);
                    if(!attendee.isNotifyEnabled() && !attendee.isBlocked()) ss = addEntry(ss, 1005);
                    if(!attendee.isBlocked()) ss = addEntry(ss, 1022);
                    else ss = addEntry(ss, 1163);
                }
            }
            else
            {
                ss = addEntry(ss, 1144);
            }
            ss = addEntry(ss, 1126);
        }

        return ss.toArray();
    }

    /**
     * Clears cell first, so it stays null when the table has no selection or no focused cell; a
     * focused cell is cast to ConversationItem.
     */
    private void resolveFocusedCell()
    {
        Section selectedCell;
        TableView cl;
        cl = ((TableView )getHeaderPanel().findById(1));
        cell = null;
        if (cl.hasSelection())
        {            
            selectedCell = cl.getFocusedCell();
            if (selectedCell != null)
            {
                cell = ((ConversationItem) selectedCell).conversation;
            }
        }
    }
    
    /**
     * Looks up the first attendee of cell by name in the contact store; returns null when cell is
     * null or has no attendees.
     */
    private AccountSettings getSelectedBuddy()
    {
        AccountSettings buddy = null;
        if(cell != null && cell.getAttendeeCount() > 0)
        {
            String id = cell.getAttendeeName(0);
            buddy = ((ChatApp )displayInfo).getContactStore().findByName(id);
        }
        return buddy;
    }
        
    /**
     * Ignores its argument and looks displayInfo up from the screenId field.
     */
    public final void onScreenIdChanged(int i)
    {
        displayInfo = Formatting.findInstance(screenId);
    }

    /**
     * Every other method finds this table through findById(1), so its tag must stay 1;
     * m_selectedRow -1 starts it with no row selected.
     */
    public final boolean initComponents()
    {
        super.initComponents();
        Widget panel = getHeaderPanel();
        TableView list = new TableView(this, this);
        list.tag = 1;
        list.m_selectedRow = -1;
        list.m_cellsFocusable = true;
        list.fillColor = -1185826;
        list.borderColor = -1;
        panel.addChild(list);
        return true;
    }
        
    /**
     * Sets the soft keys for the mode. Both layouts use 1056 and 1033 in paused mode. Outside
     * paused mode the compact layout puts 1026 on the right only when direct chat is enabled and
     * otherwise sets the right button state to 1. The non-compact layout shows 1035 in the centre
     * when a cell is focused and 2 when none is.
     */
    public final void layoutBody()
    {
        if (Config.compactUi)
        {
            if (paused)
            {
                setLeftButton(1056);
                setRightButton(1033);
            }
            else
            {
                setLeftButton(1064);
                if (Config.directChatEnabled)
                {
                    setRightButton(1026);
                }
                else
                {
                    setRightButtonState(1);
                }
            }
            getFrame().invalidate();
            return;
        }
        
        if (paused)
        {
            setLeftButton(1056);
            setRightButton(1033);
        }
        else
        {
            setLeftButton(1097);
            setRightButton(1016);
            int label = 1035;
            TableView frameList = (TableView) getHeaderPanel().findById(1);            
            if (frameList.getFocusedCell() == null)
            {
                label = 2;
            }    
            setCenterButton(label);
        }
        
        // Reached only in the non-compact layout, because the compact branch returns above.
        if(paused) dispatchMenuKey(12);
    }

    /**
     * Places the table under the header at x 0 and y at the content top, with the full panel width
     * and the panel height less the header; a 320 high panel with a 40 pixel header gives a 280
     * high list.
     */
    public final void onChildAdded(Widget widget)
    {
        super.onChildAdded(widget);
        
        Rect bounds = getHeaderPanel().getBounds();
        int headerHeight = getContentTop();
        Widget frame = getFrame();

        TableView list = (TableView) frame.findById(1);
        if (list != null)
        {
            Rect listBounds = list.getBounds();            
            listBounds.position.x = 0;
            listBounds.position.y = headerHeight;
            listBounds.size.width = bounds.size.width;
            listBounds.size.height = bounds.size.height - headerHeight;

            list.setBounds(listBounds);
            refreshRows(list);
        }
    }

    private void refreshList()
    {
        TableView list = (TableView) getHeaderPanel().findById(1);
        refreshRows(list);
    }

    /**
     * Lays the rows out again, then shows the empty text 1088 when there are no rows and hides any
     * dialog otherwise.
     */
    private void refreshRows(TableView list)
    {
        list.relayout();
        if (getRowCount(list, 0) == 0)
        {
            showText(StringTable.getString(1088), 55);
        }
        else
        {
            hideDialog();
        }
        updateLayout();
    }

    public final int getHeightOffset(Widget widget)
    {
        int h = 0;
        int h1 = 0;
        Widget frame = getFrame();
        // Two thirds of the frame width minus the widget width and a 4 pixel margin: for 240 and
        // 10, 160 - 10 - 4 = 146.
        h = frame.getWidth() * 2/ 3;
        h1 = h - widget.getWidth() - 2*2 ;
        return h1;
    }

    public final int getCounterValue()
    {
        return ((ChatApp )displayInfo).countMessages();
    }

    /**
     * Subscriptions here must match the unsubscriptions in onClose.
     */
    public final void refresh()
    {
        super.refresh();
        // Events 16, 17 and 23 are taken only from this screen's ChatApp; 61 and 62 are taken from
        // any source.
        EventQueue.subscribe(this, 16, displayInfo);
        EventQueue.subscribe(this, 17, displayInfo);
        EventQueue.subscribe(this, 23, displayInfo);
        EventQueue.subscribe(this, 61, null);
        EventQueue.subscribe(this, 62, null);
    }

    public final void onHide()
    {
        super.onHide();
        // Rebuilds the rows each time the frame is first painted after joining the tree.
        refreshList();
    }

    public final Widget getFocusedPanel()
    {
        if (!Config.compactUi)
        {
            /* the conversation list */
            return getFrame().findById(1);
        }
        return null;
    }

    /**
     * Leaving paused mode first empties the selection and turns check mode off, before the
     * subscriptions made in refresh are dropped.
     */
    public final void onClose()
    {
        super.onClose();
        setPaused(false);
        EventQueue.unsubscribe(this, 16, displayInfo);
        EventQueue.unsubscribe(this, 17, displayInfo);
        EventQueue.unsubscribe(this, 23, displayInfo);
        EventQueue.unsubscribe(this, 61, null);
        EventQueue.unsubscribe(this, 62, null);
        clearContent();
    }

    /**
     * Builds the cell for a table index. In paused mode index 0 is the select-all row and
     * conversation k sits at index k+1, so col is shifted back by one before the lookup; outside
     * paused mode col is used as it is. With paused on, col 3 shows conversation 2 and is checked
     * when the selection holds 3.
     */
    public final Section createCell(TableView list, int row, int col)
    {
        int index = col;
        if (paused)
        {
            if (col == 0) /* paused panel -> select all toggle */
            {
                if (cellPanel == null)
                {
                    // Built once; its listener marks the frame dirty on onItemAdded and applies
                    // the toggle to every row on onItemRemoved.
                    cellPanel = new InputBox(null, (ToggleFieldListener) null, -1, 2);
                    cellPanel.setText(StringTable.getString(1122));
                    cellPanel.input.listener = new ToggleFieldListener()
                    {
                        public final void onItemAdded(ToggleField toggle)
                        {
                            BuddyCell.this.getFrame().markDirty();
                        }

                        public final void onItemRemoved(ToggleField toggle)
                        {
                            onToggleChanged(toggle);
                        }
                    };
                    
                    if (Config.compactUi)
                    {
                        cellPanel.padding = 8;
                    }
                    else
                    {
                        cellPanel.padding = 2;
                    }
                }
                // The select-all box is checked only when every conversation row is selected.
                cellPanel.input.setCheckedState(isSelectionComplete(), false);
                list.setChecked(row, col, cellPanel.input.isChecked());
                return cellPanel;
            }
            else
            {
               index = col - 1;
            }            
        }

        // Reuses a ConversationItem with the identifier convCell when the table has one to give
        // back.
        ConversationItem conv = (ConversationItem) list.findReusableCell("convCell");
        if (conv == null)
        {
            conv = new ConversationItem("convCell", this);
        }

        if ((ChatApp )this.displayInfo != null)
        {
            ImChatData conversation = null;
            ChatDatabase messages = ((ChatApp )this.displayInfo).getMessages();
            if (messages != null)
            {
                conversation = messages.getByReverseIndex(index);
            }
            // bind receives a null conversation when there is no message database.
            conv.bind(conversation, (ChatApp)this.displayInfo, (Messenger) this.screenSession);            
        }
        conv.setType(3);
        boolean toggle = selection.contains(index + 1);
        conv.setSelected(toggle);
        // Keeps the table's check state in step with the selection for this row.
        list.setChecked(0, index + 1, toggle);
        return conv;
    }

    public final int getCellHeight(TableView list, int column ,int row)
    {
        return 46;
    }

    /**
     * Returns zero when the table is disabled. Otherwise it returns the conversation count, plus
     * one for the select-all row in paused mode: three conversations give 4 rows. An empty list
     * stays at 0, so there is never a lone select-all row.
     */
    public final int getRowCount(TableView list, int obj)
    {
        if (list.disabled)
        {
            return 0;
        }

        int size = 0;
        ChatDatabase messages;
        if ((ChatApp )displayInfo != null && (messages = ((ChatApp )displayInfo).getMessages()) != null)
        {
            size = messages.size();
        }

        if (paused && size > 0)
        {
            size++;
        }
        return size;
    }

    public final int getSectionCount(TableView list)
    {
        return 1;
    }

    public final String getTitle(TableView list, int section)
    {
        return null;
    }

    public final int getCellBackground(TableView list, int row, int column)
    {
        return -1;
    }

    /**
     * super.setPaused runs first, so getRowCount, which clearSelection and updateCellPanel use,
     * already counts the select-all row for the new mode. The selection is emptied on every mode
     * change, entering or leaving.
     */
    public final void setPaused(boolean paused)
    {
        super.setPaused(paused);
        clearSelection();
        updateLayout();

        TableView list = (TableView) getHeaderPanel().findById(1);
        updateCellPanel(list);
        list.setCheckMode(paused);
        getHeaderPanel().invalidate();
    }

    /**
     * In paused mode a conversation row adds or removes its number according to the cell's own
     * selected flag and then updates the select-all box. The select-all row instead applies its
     * toggle to all rows. The tap is always consumed. Outside paused mode col is the conversation
     * index handed to setMediaSource.
     */
    public final boolean onDragStart(Section cell, TableView list, int row, int col)
    {
        if (paused)
        {
            if (col > 0)
            {
                setItemSelected(cell.selected, col);
                updateCellPanel(list);
            }
            else if (cell instanceof InputBox)
            {
                ToggleField field = ((InputBox) cell).input;
                onToggleChanged(field);
            }
            return true;
        }

        if (this.displayInfo != null)
        {
            ChatDatabase messages = null;
            ImChatData conversation = null;
            messages = ((ChatApp)this.displayInfo).getMessages();

            if (messages != null)
            {
                conversation = messages.getByReverseIndex(col);
                if (conversation != null)
                {
                    setMediaSource(conversation);
                }
            }
        }
        return true;
    }

    public final int getRowHeight(TableView obj, int arg1)
    {
        return 0;
    }

    // selected cell -> popup menu
    public final void onItemAdded(Widget item)
    {
        super.onItemAdded(item);
        Widget content;
        // Only items with this tag whose focused grandchild is a ConversationItem open a popup;
        // cell is set to that conversation so the menu picks that follow act on it.
        if (item.tag == 8127645 && (content = item.focusChild.focusChild) != null && content instanceof ConversationItem)
        {
            cell = ((ConversationItem )content).conversation;

            if (cell != null)
            {
                // Group and one-to-one chats get a two-item menu with 1144 and 1073. Other
                // conversations get the action menu for the conversation and its first attendee,
                // offset by a quarter of the frame width.
                boolean sessionMenu = cell.isGroupChat() || cell.isOneToOne();
                if (sessionMenu)
                {
                    IntVector list = new IntVector(2, 1, false);
                    list.append(1144);
                    list.append(1073);
                    MenuForm popup = new MenuForm(null, this, list.toArray(), null, 1);
                    popup.show(getFrame());
                    return;
                }
                else
                {
                    MessageActionHandler popup = new MessageActionHandler();
                    popup.target = cell;
                    popup.item = getSelectedBuddy();
                    popup.buildMenu(this, getFrame(), getFrame().getWidth()/4);
                }
            }
        }
    }
    
    /**
     * In paused mode the left key deletes the checked conversations; otherwise it opens the
     * contact picker with action 1064.
     */
    public final void onLeftPressed()
    {
        if(paused)
        {
            removeSelectedCells();
            return;
        }
        openConversation();
    }
        
    private void openConversation()
    {
        Screen newScreen = ObjectFactory.getContactSelectScreen(screenId);
        push(newScreen);
        ((ContactSelectScreen )newScreen).finish(true, 1064, null, null);
    }

    /**
     * The right key leaves paused mode if it is on. Otherwise it opens the picker with 1026 when
     * direct chat is enabled, or asks whether to exit.
     */
    public final void onRightPressed()
    {
        if(paused)
        {
            setPaused(false);
            return;
        }

        if(Config.directChatEnabled)
        {
            openBuddyChat();
            return;
        }

        showExitDialog(this);
    }
    
    private void openBuddyChat()
    {
        Screen newScreen = ObjectFactory.getContactSelectScreen(screenId);
        push(newScreen);
        ((ContactSelectScreen )newScreen).finish(true, 1026, null, null);        
    }
    
    /**
     * Turns checked row numbers into conversations, shifting each by one for the select-all row
     * and skipping numbers that resolve to null. If none resolve, it shows 1224 and stays paused.
     * Otherwise every conversation is resolved before the first completeMessage call, each one is
     * passed to completeMessage, and paused mode ends, which empties the selection.
     */
    private void removeSelectedCells()
    {
        ChatDatabase cache = null;
        ImChatData conversation = null;
        // This local list shadows the selection field, which is reached through this.selection.
        Vector selection = new Vector();
        cache = ((ChatApp)this.displayInfo).getMessages();
        
        if (cache != null)
        {
            int size = this.selection.size;
            for (int i = 0; i < size; i++)
            {
                int rowIndex = this.selection.get(i);
                //rowIndex - 1 because the select-all row is counted in the selection
                conversation = cache.getByReverseIndex(rowIndex - 1);
                if (conversation != null) selection.addElement(conversation);
            }
        }
        
        if (selection.isEmpty())
        {
            Dialog dialog = new Dialog(null, StringTable.getString(1224), null, 1094);
            dialog.show();
        }
        else
        {
            int size = selection.size();
            for (int i = 0; i < size; i++)
            {
                conversation = (ImChatData)selection.elementAt(i);
                ((Messenger)screenSession).getClient().completeMessage(conversation);
            }
            setPaused(false);
        }
    }

    public final void onBackPressed()
    {
        // Back in paused mode deletes the checked conversations, like the left key.
        if(paused)
        {
            removeSelectedCells();
            return;
        }
        super.onBackPressed();
    }
    
    public final void onCancelKey()
    {
        // Cancel leaves paused mode if it is on; otherwise it asks whether to exit.
        if(paused)
        {
            setPaused(false);
            return;
        }
        showExitDialog(this);
    }

    private void showCellDetails()
    {
        // Tag 4 is answered in onRecordAdded, where a yes passes cell to completeMessage.
        Dialog confirmDlg = new Dialog(null, StringTable.getString(1040), this, Dialog.CONFIRM);
        confirmDlg.tag = 4;
        confirmDlg.show();
    }

    private void reopenCurrentCell()
    {
        Widget frame = getFrame();
        Widget listWidget = frame.findById(1);
        // Rebuilds the rows only when the frame holds the table.
        if (listWidget != null && (listWidget instanceof TableView))
        {
            TableView list = (TableView) listWidget;
            refreshRows(list);
        }
    }

    /**
     * Types 16 and 17 rebuild the rows and 24 repaints the table; those and any other type still
     * go on to super.handle. Type 23 clears the content and is not passed on.
     */
    public final void handle(AppEvent event)
    {
        if (event != null)
        {
            boolean handled = false;
            switch(event.type)
            {
                case 16:
                case 17:
                {
                    reopenCurrentCell();
                    break;
                }
                case 23:
                {
                    clearContent();
                    handled = true;
                    break;
                }
                case 24:
                {
                    Widget frame = getFrame();
                    Widget listWidget = frame.findById(1);
                    if (listWidget != null)
                    {
                        listWidget.invalidate();
                    }
                    break;
                }
            }
            if (!handled)
            {
                super.handle(event);
            }
        }
    }
    
    /**
     * Asks to confirm blocking a buddy who is not blocked; the answer arrives in
     * onRecordAdded with id 304.
     */
    public final void showEditAlert()
    {
        AccountSettings user = getSelectedBuddy();
        if(user != null && !user.isBlocked())
        {
            String msg = StringUtil.formatOne(StringTable.getString(1023), user.getDisplayName());
            Dialog confirmDlg = new Dialog(null, msg, this, Dialog.CONFIRM);
            confirmDlg.tag = 304;
            confirmDlg.show();
        }
    }

    /**
     * Asks to confirm unblocking a blocked buddy; the answer arrives with id 308.
     */
    public final void showDeleteAlert()
    {
        AccountSettings user = getSelectedBuddy();
        if(user != null && user.isBlocked())
        {
            String msg = StringUtil.formatOne(StringTable.getString(1211), user.getDisplayName());
            Dialog confirmDlg = new Dialog(null, msg, this, Dialog.CONFIRM);
            confirmDlg.tag = 308;
            confirmDlg.show();
        }
    }

    private void blockSelectedBuddy()
    {
        AccountSettings buddy = getSelectedBuddy();
        // Passes the first attendee to onAddItem; it runs after a yes on the tag 304 dialog.
        onAddItem(buddy);
    }
    
    private void unblockSelectedBuddy()
    {
        AccountSettings buddy = getSelectedBuddy();
        // Passes the first attendee to onRemoveItem; it runs after a yes on the tag 308 dialog.
        onRemoveItem(buddy);
    }

    /**
     * Button 1157 is the yes answer for all three tags; any other button does nothing here beyond
     * the super call.
     */
    public final void onRecordAdded(Dialog dialog, int button)
    {
        super.onRecordAdded(dialog, button);
        if(dialog.tag == 4)
        {
            // cell is checked again because resolveFocusedCell may have set it to null while the
            // dialog was open.
            if(button == 1157 && cell != null)
            {
                Messenger command = (Messenger)this.screenSession;
                command.getClient().completeMessage(cell);
            }
        }
        else if(dialog.tag == 304)
        {
            if(button == 1157)
            {
                blockSelectedBuddy();
            }
        }
        else if(dialog.tag == 308)
        {
            if(button == 1157)
            {
                unblockSelectedBuddy();
            }
        }
    }
    
    /**
     * Runs the picked menu item. Items 1005 and 1144 dereference cell, so they depend on cell
     * having been set by getLeftButtonLabels or onItemAdded.
     */
    public final void visit(MenuForm view, int id)
    {
        super.visit(view, id);
        switch (id)
        {
            case 1005:
            {
                if(cell.isNormal())
                {
                    AccountSettings buddy = getSelectedBuddy();
                    // Shows prompt 1006 naming the buddy. On confirm, the callback sends an invite
                    // with the display name and fallbackName, then shows 1008.
                    ActionHolder nb = new ActionHolder(
                                StringUtil.formatOne(StringTable.getString(1006), buddy.getDisplayName()),
                                buddy,
                                new BuddyCellCallback()
                    {
                        // Holds the outer screen so the callback can reach its session.
                        public final BuddyCell owner;

                        {
                            owner = BuddyCell.this;
                        }

                        public final void onConfirm(Object obj)
                        {
                            AccountSettings buddy = (AccountSettings)obj;
                            ((Messenger)owner.screenSession).getClient().sendInvite(buddy.getDisplayName(), buddy.fallbackName, null, null);
                            Dialog dialog = new Dialog(null, StringTable.getString(1008), null, 1094);
                            dialog.show();
                        }          
                    });
                    nb.show();
                }
                break;
            }
            case 1022:
            {
                showEditAlert();
                break;
            }
            case 1026:
            {
                // Shows 1087 unless the contact store reports isFull, and opens the picker only in
                // that case.
                if (!((ChatApp )this.displayInfo).getContactStore().isFull())
                {
                    Dialog dialog = new Dialog(null, StringTable.getString(1087), null, 1094);
                    dialog.show();
                }
                else
                {
                    openBuddyChat();
                }
                break;
            }
            case 1047:
            {
                // Entering paused mode starts the checkable delete mode with an empty selection.
                setPaused(true);
                break;
            }
            case 1064:
            {
                if (!((ChatApp )this.displayInfo).getContactStore().isFull())
                {
                    Dialog dialog = new Dialog(null, StringTable.getString(1087), null, 1094);
                    dialog.show();
                }
                else
                {
                    openConversation();
                }
                break;
            }
            case 1073:
            {
                if (cell != null)
                {
                    showCellDetails();
                }
                break;
            }
            case 1126:
            {
                push(ObjectFactory.getFormCache(screenId));
                break;
            }
            case 1144:
            {
                // A conversation that is not normal and does not have exactly one attendee opens
                // the attendee list. Otherwise the profile of the first attendee is opened, if
                // that attendee is found.
                if(!cell.isNormal() && cell.getAttendeeCount() != 1)
                {
                    AttachmentRow listScreen = new AttachmentRow(cell);
                    listScreen.setScreenId(screenId);
                    push(listScreen);
                }
                else
                {
                    AccountSettings attendee = getSelectedBuddy();
                    if(attendee != null)
                    {
                        ProfileScreen ps = (ProfileScreen )ObjectFactory.createTempCache(screenId);
                        ps.account = attendee;
                        push(ps);
                    }
                }
                break;
            }
            case 1163:
            {
                showDeleteAlert();
                break;
            }
        }
    }

    /**
     * Codes 0, 1 and 4 are passed to the table, and 7 to 9 act as cancel. Only unhandled keys
     * reach super, and its result is not returned.
     */
    public final boolean handleKeyEvent(int i, int j)
    {
        boolean handled = false;
        Widget frame;
        switch(j)
        {
        case 0:
        case 1:
        case 4:
            if((frame = getHeaderPanel().findById(1)) != null)
                handled = frame.handleKeyEvent(i, j);
            break;

        case 7:
        case 8:
        case 9:
            onCancelKey();
            handled = true;
            break;
        }

        if(!handled)
            super.handleKeyEvent(i, j);
        return handled;
    }

    public final boolean onScroll(TableView list, int row, int col)
    {
        return true;
    }

    public final void onSelect(TableView list, int row, int col)
    {
        updateLayout();
    }
    
    public final int getCallType()
    {
        return 1;
    }    

    public final Widget getCellChild(TableView list, int i)
    {
        return null;
    }

    public final boolean hasHeaders()
    {
        return false;
    }
 
    /**
     * A checked select-all box selects every conversation row; an unchecked one clears them all.
     */
    private void onToggleChanged(ToggleField field)
    {
        boolean checked = field.isChecked();
        if (checked)
        {
            selectAll();
        }
        else
        {
            clearSelection();
        }
    }
    
    public final void clearSelection()
    {
        setSelectedState(false);
        refreshList();
    }

    public final void selectAll()
    {
        setSelectedState(true);
        refreshList();
    }

    /**
     * Rebuilds the selection from empty and, when selected is true, appends rows 1 to rows-1.
     * These are exactly the conversation rows only in paused mode, because getRowCount adds the
     * select-all row only then.
     */
    private void setSelectedState(boolean selected)
    {
        TableView list = (TableView) getHeaderPanel().findById(1);
        if (list == null)
        {
            return;
        }
        
        int rows = getRowCount(list, 0);
        selection.clear();
        // Start at 1 because the 0-row is for select-all
        for (int i = 1; i < rows; i++)
        {
            setItemSelected(selected, i);
        }
    }
    
    private void setItemSelected(boolean selected, int row)
    {
        if (selected)
        {
            selection.append(row);
        }
        else
        {
            selection.removeValue(row);
        }
    }
    
    /**
     * Syncs the select-all box with the selection, using the widget's offsetX and offsetY as its
     * table position.
     */
    private void updateCellPanel(TableView list)
    {
        if (cellPanel == null)
        {
            return;
        }
        
        boolean checked = isSelectionComplete();
        cellPanel.input.setCheckedState(checked, false);
        list.setChecked(cellPanel.offsetX, cellPanel.offsetY, checked);
    }
    
    /**
     * Returns true when the selection size equals the row count minus the select-all row; with 3
     * conversations in paused mode there are 4 rows, so the selection is complete at 3 entries. A
     * single row gives false, and so does an empty table, whose count drops to -1.
     */
    private boolean isSelectionComplete()
    {
        TableView list = (TableView) getHeaderPanel().findById(1);
        if (list == null)
        {
            return false;
        }
        
        int rows = getRowCount(list, 0);
        // Ignore the row for select-all
        if (rows == 1)
        {
            return false;
        }
        rows--;
        if (rows == selection.size)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final Widget getChildAt(TableView list, int row, int col, int index)
    {
        return null;
    }
}
