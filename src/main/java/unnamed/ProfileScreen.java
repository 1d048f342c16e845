/*
 * Shows one contact, held in account, as one table section of five rows: a header card,
 * fallbackName, a birthday parsed from account.user, the contact's groups and received/sent
 * counts. createCell pools each built row in cache by reuse id, so row text is filled once until
 * onClose clears the pool. refresh and onClose subscribe and unsubscribe the same events, menu
 * codes from getLeftButtonLabels return through visit, and confirmation dialogs return through
 * onRecordAdded by tag.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public final class ProfileScreen extends GameScreen
    implements SelectionHandler, GestureHandler, TableDataSource, ValueVisitor, ItemEventHandler
{

    /**
     * Must be set before the table lays out, as createCell and getCellHeight read it unchecked;
     * handle may swap in a fresh record of the same name.
     */
    public AccountSettings account;
    /**
     * A pooled cell tells createCell its content is already filled; onClose clears the pool so the
     * next open refills every row.
     */
    public KeyedPool cache;
    /**
     * When true, touch mode disables the left button and key mode puts code 2 on the center button
     * instead of 1035.
     */
    public boolean dirty;

    public ProfileScreen()
    {
        account = null;
        cache = null;
        dirty = false;
        cache = new KeyedPool();
        setTitle(null);
    }

    public final Widget createRootPanel()
    {
        return ViewFactory.createListView(this, this);
    }

    public final boolean initComponents()
    {
        super.initComponents();
        return true;
    }

    public final void layoutBody()
    {
        if(Config.touchMode)
        {
            if(dirty)
                getLeftButton().setDisabled(true);
            else
                setLeftButton(1035);
            setRightButtonState(1);
        } else
        {
            setLeftButton(1097);
            // onCenterPressed opens the conversation only while the center code is 1035, that is
            // when not dirty.
            if(dirty)
                setCenterButton(2);
            else
                setCenterButton(1035);
            setRightButton(1016);
        }
    }

    private void refreshView()
    {
        // Pooled cells keep their text, but row 0 sets its favorite accessory on every createCell
        // call, so this relayout is enough to show flag and unflag.
        TableView tableview = (TableView)getHeaderPanel();
        tableview.relayout();
    }

    public final void refresh()
    {
        refreshView();
        ((TableView)getHeaderPanel()).selectCell(0, 0);
        // Each subscription here is matched by an unsubscribe in onClose; changing one side
        // without the other leaves the screen receiving events after it closes.
        EventQueue.subscribe(this, 9, null);
        EventQueue.subscribe(this, 11, null);
        EventQueue.subscribe(this, 61, null);
        EventQueue.subscribe(this, 62, null);
        // the block and unblock progress dialog closes on it (GameScreen.onAddItem)
        EventQueue.subscribe(this, 25, null);
        // Registered against displayInfo and handled in handle; onClose removes it under the same
        // account check.
        if(account != null)
            EventQueue.subscribe(this, 18, displayInfo);
        super.refresh();
    }

    public final void onClose()
    {
        super.onClose();
        cache.clear();
        EventQueue.unsubscribe(this, 9, null);
        EventQueue.unsubscribe(this, 11, null);
        EventQueue.unsubscribe(this, 61, null);
        EventQueue.unsubscribe(this, 62, null);
        EventQueue.unsubscribe(this, 25, null);
        if(account != null)
            EventQueue.unsubscribe(this, 18, displayInfo);
    }

    /**
     * Rows outside 0 to 4 give null. Each case takes a cell the table can reuse, else the pooled
     * one, and builds a new one only when both are missing.
     */
    public final Section createCell(TableView tableview, int section, int row)
    {
        Section s = null;
        boolean flag = false;
        switch(row)
        {
        case 0: // '\0'
            // A non-null obj means the row was filled before, so name, status and icon are set
            // only on first build, while the accessory below is applied on every call.
            Section obj = cache.peek("CellReuseIdDisplayImage");
            DetailedCell detailcell = (DetailedCell)tableview.findReusableCell("CellReuseIdDisplayImage");
            if(detailcell == null)
                detailcell = (DetailedCell)obj;
            if(detailcell == null)
            {
                detailcell = new DetailedCell("CellReuseIdDisplayImage", this);
                detailcell.fillColor = -7122416;
                detailcell.compact = true;
                detailcell.setIconColor(-1);
                flag = true;
            }
            if(obj == null)
            {
                detailcell.setText(account.getDisplayName());
                detailcell.titleField.setTextColor(-1);
                if(account != null && account.options != null && account.options.customStatusMessage != null)
                {
                    detailcell.setDetail(account.options.customStatusMessage);
                    detailcell.setDetailColor(-1);
                }
                Messenger messenger = (Messenger)ObjectFactory.getBase(screenId);
                ContactIconCache contacticoncache;
                if((contacticoncache = messenger.getIconCache()) != null)
                    detailcell.setIcon(contacticoncache.getContactIcon(account));
                flag = true;
            }
            // Kept outside the first-build branch so a favorite change reaches a pooled cell on
            // relayout.
            if(account.isFavorite())
                detailcell.setAccessoryId(36);
            else
                detailcell.setAccessoryId(-1);
            if(flag)
                cache.add(detailcell);
            s = detailcell;
            break;

        case 4: // '\004'
            Section obj1 = cache.peek("CellReuseIdReceived");
            ChatListItem chatlistitem = (ChatListItem)tableview.findReusableCell("CellReuseIdReceived");
            if(chatlistitem == null)
                chatlistitem = (ChatListItem)obj1;
            if(chatlistitem == null)
            {
                chatlistitem = new ChatListItem("CellReuseIdReceived", this);
                flag = true;
            }
            if(obj1 == null)
            {
                int totalCount = account.getTotalCount();
                int rank = ((ChatApp)displayInfo).getContactStore().getRank(account);
                int successes = account.receivedCount;
                int failures = account.sentCount;
                // With no received or sent messages the rank is replaced by a single space, while
                // the total is always shown.
                String s1 = successes + failures <= 0 ? " " : String.valueOf(rank);
                s1 = (new StringBuffer(String.valueOf(StringTable.getString(1108)))).append(": ").append(s1).append(" / ").append(StringTable.getString(1101)).append(": ").append(String.valueOf(totalCount)).toString();
                chatlistitem.setHeader(s1);
                chatlistitem.setSubtitle(StringTable.getString(1027));
                chatlistitem.setTime(StringTable.getString(1075));
                chatlistitem.setDetail(String.valueOf(successes));
                chatlistitem.setStatus(String.valueOf(failures));
                // Received share rounded down: 3 received and 1 sent gives 300 / 4 = 75; -1 marks
                // no messages and avoids dividing by zero.
                if(successes + failures > 0)
                    chatlistitem.splitPercent = (successes * 100) / (successes + failures);
                else
                    chatlistitem.splitPercent = -1;
                flag = true;
            }
            if(flag)
                cache.add(chatlistitem);
            s = chatlistitem;
            break;

        case 2: // '\002'
            // Two dash-separated parts are read as month-day and three as year-month-day, with the
            // month reduced by one for Calendar's zero-based MONTH: '1990-07-15' sets YEAR 1990,
            // MONTH 6 and DATE 15 and uses pattern 1079, while '07-15' keeps the current year and
            // uses 1134.
            String s2 = account.user;
            if(StringUtil.isNotEmpty(s2))
            {
                Vector vector = StringUtil.split(s2, '-');
                if(vector.size() == 2)
                    try
                    {
                        Calendar calendar = Calendar.getInstance(DateFormatter.defaultTimeZone);
                        calendar.set(2, Integer.parseInt((String)vector.elementAt(0)) - 1);
                        calendar.set(5, Integer.parseInt((String)vector.elementAt(1)));
                        s2 = DateFormatter.format(StringTable.getString(1134), calendar, LabelProvider.getInstance());
                    }
                    catch(Exception exception) { }
                else
                if(vector.size() == 3)
                    try
                    {
                        Calendar calendar1 = Calendar.getInstance(DateFormatter.defaultTimeZone);
                        calendar1.set(1, Integer.parseInt((String)vector.elementAt(0)));
                        calendar1.set(2, Integer.parseInt((String)vector.elementAt(1)) - 1);
                        calendar1.set(5, Integer.parseInt((String)vector.elementAt(2)));
                        s2 = DateFormatter.format(StringTable.getString(1079), calendar1, LabelProvider.getInstance());
                    }
                    catch(Exception exception1) { }
            }
            // s2 stays the raw account.user text when a part is not a number, formatting fails or
            // the part count is neither two nor three; an empty value still builds a cell that
            // getCellHeight gives height 0.
            s = createTextCell(tableview, "CellReuseIdBirthday", StringTable.getString(1017), s2);
            break;

        case 3: // '\003'
            Section obj2 = cache.peek("CellReuseIdGroup");
            DetailCell detailcell1 = (DetailCell)tableview.findReusableCell("CellReuseIdGroup");
            if(detailcell1 == null)
                detailcell1 = (DetailCell)obj2;
            if(detailcell1 == null)
            {
                detailcell1 = new DetailCell("CellReuseIdGroup", this);
                // Unlike the other rows, a new group cell is pooled at once and titled only on
                // creation.
                cache.add(detailcell1);
                detailcell1.setTitle(StringTable.getString(1063));
            }
            // String 1175 stays when the contact is in no group; otherwise the names of groups
            // found by id are joined with ', '.
            if(obj2 == null && account != null)
            {
                String s5 = StringTable.getString(1175);
                IntVector intvector;
                if((intvector = ((ChatApp)displayInfo).groupDb.getContactIdsFor(account)).size > 0)
                {
                    s5 = "";
                    int k5 = intvector.size;
                    for(int i2 = 0; i2 < k5; i2++)
                    {
                        if(s5.length() > 0)
                            s5 = (new StringBuffer(String.valueOf(s5))).append(", ").toString();
                        ContactGroup contactgroup = ((ChatApp)displayInfo).groupDb.getRecordById(intvector.get(i2));
                        if(contactgroup != null)
                            s5 = (new StringBuffer(String.valueOf(s5))).append(contactgroup.getName()).toString();
                    }

                }
                detailcell1.setText(s5);
            }
            s = detailcell1;
            break;

        case 1: // '\001'
            // getCellHeight hides this row for a private account.
            s = createTextCell(tableview, "CellReuseIdAccount", StringTable.getString(1037), account.fallbackName);
            break;
        }
        return s;
    }

    /**
     * Same reuse rule as createCell: the title is set only on a new cell and the text only when
     * nothing for reuseId is pooled.
     */
    private Section createTextCell(TableView tableview, String reuseId, String title, String text)
    {
        boolean flag = false;
        Section obj = cache.peek(reuseId);
        DetailCell detailcell = (DetailCell)tableview.findReusableCell(reuseId);
        if(detailcell == null)
            detailcell = (DetailCell)obj;
        if(detailcell == null)
        {
            detailcell = new DetailCell(reuseId, this);
            flag = true;
            detailcell.setTitle(title);
        }
        if(obj == null)
        {
            detailcell.setText(text);
            flag = true;
        }
        if(flag)
            cache.add(detailcell);
        return detailcell;
    }

    public final boolean onDragStart(Section section, TableView tableview, int i, int j)
    {
        // In key mode a drag start acts as a center press; it is always reported handled.
        if(!Config.touchMode)
            onCenterPressed();
        return true;
    }

    public final int getRowHeight(TableView tableview, int i)
    {
        return 0;
    }

    public final boolean onScroll(TableView tableview, int i, int j)
    {
        return true;
    }

    public final int getCellBackground(TableView tableview, int i, int j)
    {
        return -1;
    }

    public final int getSectionCount(TableView tableview)
    {
        return 1;
    }

    public final int getRowCount(TableView tableview, int i)
    {
        return 5;
    }

    /**
     * Height 0 hides a row: row 2 when account.user is empty, row 1 for a private account; row 4
     * is measured for the current cell width and the rest use 58.
     */
    public final int getCellHeight(TableView tableview, int section, int row)
    {
        if(row == 0)
            return 58;
        if(row == 4)
            return ChatListItem.measureHeight(tableview.getCellWidth());
        if(row == 2)
        {
            String s = account.user;
            if(StringUtil.isNotEmpty(s))
                return 58;
            else
                return 0;
        }
        if(row == 1 && account.isPrivate())
            return 0;
        else
            return 58;
    }

    public final String getTitle(TableView tableview, int i)
    {
        return null;
    }

    public final int[] getLeftButtonLabels()
    {
        if(account == null)
            return null;
        // Codes in display order; a public contact with notify on, marked favorite and not blocked
        // gets 1030, 1113, 1022, and a blocked one always ends with 1163 instead of 1022.
        IntVector intvector = new IntVector(4, 1, false);
        if(!account.isPrivate())
            intvector.append(1030);
        if(account.isNotifyEnabled())
            if(account.isFavorite())
                intvector.append(1113);
            else
                intvector.append(1009);
        // Code 1005 is only offered when notify is off and the contact is not blocked.
        if(!account.isNotifyEnabled() && !account.isBlocked())
            intvector.append(1005);
        if(account.isBlocked())
            intvector.append(1163);
        else
            intvector.append(1022);
        return intvector.toArray();
    }

    public final void handle(AppEvent event)
    {
        boolean flag = false;
        switch(event.type)
        {
        // Only an event naming this contact's fallbackName under NOTI_PROP_USER_NAME reloads the
        // record, keeping the old one when lookup fails; every type-18 event is consumed, other
        // types go to super.
        case 18: // '\022'
            Hashtable hashtable = event.properties;
            Object obj = null;
            if(hashtable != null)
                obj = hashtable.get("NOTI_PROP_USER_NAME");
            if(account.fallbackName.equals(obj))
            {
                AccountSettings found = ((ChatApp)displayInfo).getContactStore().findByName(account.fallbackName);
                if(found != null)
                    account = found;
                TableView tableview = (TableView)getHeaderPanel();
                tableview.relayout();
            }
            flag = true;
            break;
        }
        if(!flag)
            super.handle(event);
    }

    public final void onLeftPressed()
    {
        ImChatData imchatdata;
        // Reuses the conversation already held for this contact or creates one with the contact as
        // attendee, then hands it to the screen from ObjectFactory.getGroupCache via
        // setMediaSource.
        if((imchatdata = ((ChatApp)displayInfo).getMessageTable().findByContact(account)) == null)
        {
            imchatdata = ((ChatApp)displayInfo).getMessageTable().newRecord();
            imchatdata.addAttendee(account);
        }
        ((GameScreen)ObjectFactory.getGroupCache(screenId)).setMediaSource(imchatdata);
    }

    public final void onRightPressed()
    {
        popChild();
    }

    public final void onCenterPressed()
    {
        if(!getCenterButton().disabled && getCenterButtonCode() == 1035)
            onLeftPressed();
        else
            super.onCenterPressed();
    }

    public final boolean handleKeyEvent(int key, int action)
    {
        boolean flag = false;
        switch(action)
        {
        // Actions 0 and 1 go to the table first, 7 to 9 go to onRightPressed, and anything not
        // consumed falls through to super.
        case 0: // '\0'
        case 1: // '\001'
            Widget widget;
            if((widget = getHeaderPanel()) != null)
                flag = widget.handleKey(key, action);
            break;

        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
            onRightPressed();
            flag = true;
            break;
        }
        if(!flag)
            flag = super.handleKeyEvent(key, action);
        return flag;
    }

    public final void showEditAlert()
    {
        // Offered only for an account that is not blocked; tag 304 lets onRecordAdded recognise
        // the answer.
        if(account != null && !account.isBlocked())
        {
            String s = StringUtil.formatOne(StringTable.getString(1023), account.getDisplayName());
            Dialog basescreen2 = new Dialog(null, s, this, Dialog.CONFIRM);
            basescreen2.tag = 304;
            basescreen2.show();
        }
    }

    public final void showDeleteAlert()
    {
        // The counterpart for a blocked account, answered under tag 308.
        if(account != null && account.isBlocked())
        {
            String s = StringUtil.formatOne(StringTable.getString(1211), account.getDisplayName());
            Dialog basescreen2 = new Dialog(null, s, this, Dialog.CONFIRM);
            basescreen2.tag = 308;
            basescreen2.show();
        }
    }

    public final void visit(MenuForm menuform, int i)
    {
        super.visit(menuform, i);
        Messenger messenger = (Messenger)ObjectFactory.getBase(screenId);
        SsmImClient ssmimclient = messenger.getClient();
        switch(i)
        {
        case 1005: 
            // An anonymous class can only capture final locals, so the client is copied into im
            // and stored in the callback's field by its instance initializer.
            final SsmImClient im = ssmimclient;
            String s = StringUtil.formatOne(StringTable.getString(1006), account.getDisplayName());
            BuddyCellCallback buddycellcallback = new BuddyCellCallback() {

                private final SsmImClient client;

                public final void onConfirm(Object obj)
                {
                    AccountSettings accountsettings = (AccountSettings)obj;
                    // On confirmation an SMS with an empty body goes to the contact's fallbackName
                    // and host, then a notice dialog opens.
                    client.sendSms(accountsettings.fallbackName, accountsettings.host, "");
                    Dialog basescreen2 = new Dialog(null, StringTable.getString(1008), null, 1094);
                    basescreen2.show();
                }

                {
                    client = im;
                }
            };
            ActionHolder actionholder = new ActionHolder(s, account, buddycellcallback);
            actionholder.show();
            return;

        case 1030: 
            if(account != null)
                ssmimclient.callNumber(account);
            return;

        case 1009: 
            ((ChatApp)displayInfo).flagContact(account);
            // Relayout lets row 0 show the new favorite accessory.
            refreshView();
            return;

        case 1113: 
            ((ChatApp)displayInfo).unflagContact(account);
            refreshView();
            return;

        // 1022 and 1163 are offered by opposite blocked states, matching the guards in
        // showEditAlert and showDeleteAlert.
        case 1022: 
            showEditAlert();
            return;

        case 1163: 
            showDeleteAlert();
            return;

        case 1035: 
            onLeftPressed();
            return;
        }
    }

    public final void onRecordAdded(Dialog basescreen2, int action)
    {
        // Only action 1157 acts: tag 304 leads to onAddItem and tag 308 to onRemoveItem.
        super.onRecordAdded(basescreen2, action);
        if(basescreen2.tag == 304)
        {
            if(action == 1157)
                onAddItem(account);
        } else
        if(basescreen2.tag == 308 && action == 1157)
            onRemoveItem(account);
    }

    /**
     * The remaining table callbacks do nothing: no selection action, child widgets or headers.
     */
    public final void onSelect(TableView tableview, int i, int j)
    {
    }

    public final Widget getCellChild(TableView tableview, int i)
    {
        return null;
    }

    public final boolean hasHeaders()
    {
        return false;
    }

    public final Widget getChildAt(TableView tableview, int i, int j, int k)
    {
        return null;
    }

}
