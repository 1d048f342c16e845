/*
 * Drives the chat screen for one conversation: a TableView of message bubbles grouped into one
 * section per calendar day, a header showing the recipients, and a bottom bar with a text
 * composer. The controller is the list's data source, and every data-source call reads the same
 * two structures: messageIds, the Long message ids in list order, and dateHeaders, the index in
 * messageIds where each day begins. Setting messageIds to null (reloadMessages) is what makes
 * rebuildDateHeaders fetch both again from the message store. The paused flag switches the list
 * into a check mode for deleting messages, which adds a select-all row as section 0 and shifts
 * every data section down by one. An ItemGrid placed in the content panel is a separate picker
 * mode. initComponents must run before the layout callbacks because those find their widgets by
 * tag, and refresh and onClose subscribe and unsubscribe the same set of events.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.pim.Contact;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

/**
 * Shows messages for a conversation (thread) and handles sending new messages.
 */
public final class ConversationViewController extends GameScreen implements GestureHandler, TableDataSource, SelectionHandler, ItemEventHandler, CellActionListener, IdleListener, TickListener, FileSelectListener, Validator, ToggleFieldListener, EventListener {

    /**
     * Message list (tag 1) built in initComponents, with this controller as both data source and
     * selection handler. It stays null until then, which is why several methods check for null
     * before using it.
     */
    private TableView messageList = null;
    /**
     * Stores the message identifiers for the conversation thread.
     */
    private Vector messageIds = null;
    /**
     * Thread id the list was last loaded for; -1 means none yet. rebuildDateHeaders compares
     * against it so it jumps to the newest message only when a different thread is loaded, not on
     * every reload of the same thread.
     */
    private long lastThreadId = -1L;

    /**
     * Stores the starting index for each day from which a message occurred in the messages attribute.
     * This allows quick look up of the date for that row in the content table.
     */
    private IntVector dateHeaders = null;

    /**
     * Rectangle reported by event type 9 and cleared by type 11. onChildAdded subtracts its height
     * from the list so the list does not cover the area it describes.
     */
    private Rect contentRect = null;
    /**
     * Records whether the native panel was visible when the item grid was opened. It is reset when
     * the grid closes.
     */
    private boolean restoreScroll = false;

    /**
     * Chooses the screen onCancelKey pushes when leaving the conversation: the contact select
     * screen when true, the group cache otherwise.
     */
    public boolean groupThread = false;

    /** reusable bubble message layout manager */
    private final ConversationCell bubbleMeasurer = new ConversationCell(null, this, this);
    /** reusable line layout manager */
    private final SystemLineCell lineMeasurer = new SystemLineCell(null);

    /**
     * Detail screen created once in initComponents and reused by showDetail, which clears its
     * items before each use.
     */
    private TextEditor detailView = null;
    /**
     * Message the last tap, status icon or list selection referred to. Dialog results in
     * onRecordAdded, event 49 and downloadAttachmentToFile all act on this value, so it must be
     * set before the matching dialog is shown.
     */
    private MessageDetails selectedMessage = null;

    // Selection related attributes
    public InputBox selectionMenu;
    /**
     * Long ids of the messages checked in check mode. onDragStart toggles entries, selectAll fills
     * it and endSelection empties it. isAllSelected compares only its size with messageIds.
     */
    public final Vector selectedIds = new Vector();
    /**
     * Submenu returned by getButtonLabels for command 1070; visit shows it through showMenu(1070).
     */
    private static final int[] primaryActionIds = {
        1069, 1044, 1029
    };

    /**
     * Submenu for command 1069. visit shows it only when an external memory root exists; otherwise
     * it falls through to the 1177 action directly.
     */
    private static final int[] secondaryActionIds = {
        1177, 1174
    };

    /**
     * Picked contacts that are not yet attendees, filled by accept. applyRecipients reads it
     * either straight away or later, when the tag 14 dialog is confirmed, so it must outlive the
     * dialog.
     */
    private Vector unresolvedContacts;

    /**
     * In compact layout the extra row is always reported; otherwise the superclass decides.
     */
    public boolean hasExtraRow() {
        if (Config.compactLayout) {
            return true;
        }
        return super.hasExtraRow();
    }

    /**
     * Builds the command ids for the left menu from the layout mode, the conversation kind and the
     * first attendee's block and notify state. The compact list is short; the full list adds edit,
     * refresh, reply and notify entries. Ids are added in display order.
     */
    public int[] getLeftButtonLabels() {
        boolean isGroup = false, eventCmds = false;
        AccountSettings attendee = null;

        // Starting vector for the compact branch; the non-compact branch replaces it with a larger
        // one.
        IntVector menuItems = new IntVector(2, 5, false);
        // Syncs selectedMessage with the list selection before the menu is built; in compact
        // layout this does nothing.
        refreshSelectedMessage();
        ImChatData conversation;
        // A normal conversation enables the event commands and looks up its first attendee. A
        // group chat sets isGroup instead. With no conversation both stay false and attendee stays
        // null.
        if (((conversation = ((Messenger) screenSession).conversation) != null) && conversation.isNormal()) {
            if (conversation.getAttendeeCount() > 0) {
                attendee = ((ChatApp) displayInfo).getContactStore().findByName(conversation.getAttendees()[0]);
            }
            eventCmds = true;
            if (conversation.getAttendeeCount() > 0) {
                attendee = ((ChatApp) displayInfo).getContactStore().findByName(conversation.getAttendees()[0]);
            }
        } else if ((conversation != null) && conversation.isGroupChat()) {
            isGroup = true;
        }

        // Compact menu: 1070 first, then 1072 for groups or 1263 for normal threads, then 1073,
        // then 1047 if there are messages, then block or unblock for a known attendee.
        if (Config.compactLayout) {
            menuItems = addEntry(menuItems, 1070);

            if (isGroup) {
                menuItems = addEntry(menuItems, 1072);
            } else if (eventCmds) {
                menuItems = addEntry(menuItems, 1263);
            }

            menuItems = addEntry(menuItems, 1073);

            // Command 1047 enters check mode (see visit), so it is offered only when there is at
            // least one message to check.
            if (messageIds.size() > 0) {
                menuItems = addEntry(menuItems, 1047);
            }

            // Exactly one of 1163 or 1022 is added, depending on whether the attendee is currently
            // blocked; visit maps them to confirmUnblock and confirmBlock.
            if (eventCmds && (attendee != null)) {
                if (attendee.isBlocked()) {
                    menuItems = addEntry(menuItems, 1163);
                } else {
                    menuItems = addEntry(menuItems, 1022);
                }
            }

        } else {
            // Non-compact branch starts from a new, larger vector instead of adding to the compact
            // one.
            menuItems = new IntVector(6, 5, false);

            // 1054 reopens the composer (see visit); it is listed only when the separate edit
            // action is turned off.
            if (! Config.showEditAction) {
                menuItems = addEntry(menuItems, 1054);
            }

            menuItems = addEntry(menuItems, 1176);
            menuItems = addEntry(menuItems, 1070);

            if (isGroup) {
                menuItems = addEntry(menuItems, 1072);
            } else if (eventCmds) {
                menuItems = addEntry(menuItems, 1263);
            }
            // Reply entry 1144 goes to group and one-to-one threads; for a normal thread it comes
            // from the attendee block below.
            if (isGroup || conversation.isOneToOne()) {
                menuItems = addEntry(menuItems, 1144);
            }
            menuItems = addEntry(menuItems, 1073);

            if (messageIds.size() > 0) {
                menuItems = addEntry(menuItems, 1047);
            }

            if (attendee != null) {
                menuItems = addEntry(menuItems, 1144);

                // The invite entry 1005 shows only for a contact with notifications off who is not
                // blocked.
                if ((! attendee.isNotifyEnabled()) && (! attendee.isBlocked())) {
                    menuItems = addEntry(menuItems, 1005);
                }

                if (attendee.isBlocked()) {
                    menuItems = addEntry(menuItems, 1163);
                } else {
                    menuItems = addEntry(menuItems, 1022);
                }
            }
        }

        return menuItems.toArray();
    }

    /**
     * Maps a menu command to its submenu ids; any other command has no submenu and gets null.
     */
    public int[] getButtonLabels(int commandID) {
        if (commandID == 1070) {
            return primaryActionIds;
        }
        if (commandID == 1069) {
            return secondaryActionIds;
        }
        return null;
    }

    /**
     * Construct a new object using the specified ID.
     *
     * @param screenId
     *            the screen identifier
     */
    public ConversationViewController(int screenId) {
        // Only the screen id is stored here; widgets are built later in initComponents.
        super();
        setScreenId(screenId);
    }

    // ----------------------------------------------------------------------
    // AbstractScreen overrides
    // ----------------------------------------------------------------------

    public Widget createContentPanel() {
        // Builds the header widget (tag 5): recipient icon panel tag 6, name label tag 8, count
        // label tag 9 and an extra button panel tag 14. Other methods find these by tag, so the
        // tags must stay as they are.
        Widget block = new Widget();
        block.tag = 5;
        block.fillColor = -820732;
        // With the updater set to this, invalidating the header reaches deliver, which runs
        // layoutActions to position the children.
        block.updater = this;

        Panel toolC = new Panel();
        toolC.setListener(this);
        toolC.tag = 6;
        toolC.fillMode = 2;
        // Icon ids go through remapIconId so the alternate key mapping gets its own image set;
        // slots 0, 1 and 3 are filled.
        toolC.setImage(remapIconId(3), 0);
        toolC.setImage(remapIconId(4), 1);
        toolC.setImage(remapIconId(4), 3);
        block.addChild(toolC);

        MarqueeLabel lbl = new MarqueeLabel();
        lbl.tag = 8;
        lbl.setAllColors(-1);
        lbl.setFontSize(2);
        // The wrap mode set first is always replaced by one of the two values in the branch below.
        lbl.setWrapMode(0);
        if (Config.altKeyMapping) {
            lbl.setWrapMode(1);
        } else {
            lbl.setWrapMode(2);
        }
        lbl.update();
        block.addChild(lbl);

        // Second label (tag 9) shows the attendee count. updateRecipientLabels disables it for
        // normal threads, and layoutActions then leaves no space for it.
        lbl = new MarqueeLabel();
        lbl.tag = 9;
        lbl.setAllColors(-1);
        lbl.setFontSize(2);
        lbl.update();
        block.addChild(lbl);

        // Button panel tag 14 is positioned only in compact layout with the SMS button enabled
        // (layoutActions). onChildAdded disables it while paused or in grid mode.
        toolC = new Panel();
        toolC.tag = 14;
        toolC.setListener(this);
        toolC.fillMode = 2;
        toolC.setImage(66, 0);
        toolC.setImage(67, 1);
        block.addChild(toolC);
        return block;
    }

    /**
     * Under altKeyMapping, swaps the listed icon ids for alternates, e.g. 3 becomes 118 and 108
     * becomes 121. Unlisted ids, and all ids without the mapping, come back unchanged.
     */
    private int remapIconId(int id) {
        if (Config.altKeyMapping) {
            switch (id) {
                case 3:
                    return 118;
                case 4:
                    return 119;
                case 5:
                    return 116;
                case 24:
                    return 25;
                case 54:
                    return 117;
                case 108:
                    return 121;
                case 109:
                    return 120;
                default:
                    break;
            }
        }
        return id;
    }

    private void updateRecipientLabels() {
        AccountSettings attendee = null;
        // Conversation is read through ObjectFactory.getBase here rather than screenSession, and
        // is assumed non-null.
        ImChatData conversation = ((Messenger) ObjectFactory.getBase(screenId)).conversation;
        String s = "";
        Panel toolC = (Panel) getHeaderPanel().findById(6);
        int len = conversation.getAttendeeCount();
        // Joins the display names of attendees found in the contact store; unknown ids add
        // nothing. E.g. two known attendees give "Ann, Bob". The attendee variable keeps the
        // result of the last lookup, which the icon branch below uses.
        for (int i = 0; i < len; i++) {
            String memberId = conversation.getAttendeeName(i);
            if ((attendee = ((ChatApp) displayInfo).getContactStore().findByName(memberId)) != null) {
                if (i > 0) {
                    s += ", ";
                }
                s += attendee.getDisplayName();
            }
        }

        // Group chats and one-to-one threads get fixed icons. Other threads use the contact icon
        // of the last looked-up attendee and fall back to icon 24 when there is no contact or no
        // icon.
        if (conversation.isGroupChat()) {
            toolC.imageIndex = remapIconId(108);
            toolC.image = null;
        } else if (conversation.isOneToOne()) {
            toolC.imageIndex = remapIconId(109);
            toolC.image = null;
        } else {
            NinePatch icon = null;
            if (attendee != null) {
                if (Config.altKeyMapping) {
                    icon = ((ChatApp) displayInfo).helper
                            .getContactIconOrDefault(attendee);
                } else {
                    icon = ((ChatApp) displayInfo).helper
                            .getContactIcon(attendee);
                }
            }

            if (icon == null) {
                toolC.imageIndex = remapIconId(24);
                toolC.image = null;
            } else {
                // An index of -1 together with a NinePatch makes the panel draw the contact image
                // instead of an indexed icon.
                toolC.imageIndex = -1;
                toolC.image = icon;
            }
        }
        // The recipient icon is disabled while paused (check mode) or while the item grid is
        // shown.
        toolC.setEnabled(!paused && ! isSelectionMode());
        // update the Conversation name label
        Widget child;
        // An empty name string (no known attendee) falls back to string 1065.
        if ((child = getHeaderPanel().findById(8)) != null) {
            ((MarqueeLabel) child).setText(StringUtil.isEmpty(s) ? StringTable.getString(1065) : s);
        }
        // The count label shows the raw attendee count, e.g. "(3)", including attendees with no
        // contact entry.
        if ((child = getHeaderPanel().findById(9)) != null) {
            ((MarqueeLabel) child).setText("(" + len + ")");

            if (! conversation.isNormal()) {
                child.setDisabled(false);
            } else {
                child.setDisabled(true);
            }
        }

        // Invalidating the header reaches deliver, which lays out the labels again with the new
        // widths.
        child = getHeaderPanel().findById(5);
        child.invalidate();
    }

    /**
     * Positions the header children. Example in compact layout with no SMS button, header width
     * 240 and icon width 32: tw = 240 - 32 - 4 - 4 = 200, the label starts at x 40, and the icon
     * sits at 40 - 4 - 32 = 4. In non-compact layout the icon width and count width are taken off
     * a second time so the label can be centred with room on both sides.
     */
    public void layoutActions() {
        Widget body = getHeaderPanel().findById(5);
        Widget t = getHeaderPanel().findById(6);
        t.onLayoutUpdate();
        int tb = t.getWidth(), sW = 0;
        // In compact layout with the SMS button, panel 14 is right-aligned with a 4 px margin and
        // vertically centred; sW reserves its width plus 6 px.
        if (Config.compactLayout && Config.showSmsButton) {
            Widget bar = getHeaderPanel().findById(14);
            bar.update();
            bar.setPosition(body.getWidth() - bar.getWidth() - 4, (body.getHeight() - bar.getHeight()) / 2);
            sW = bar.getWidth() + 2 + 4;
        }

        Widget t2;
        MarqueeLabel convName = (MarqueeLabel) getHeaderPanel().findById(8);
        int tw = body.getWidth() - tb - 4 - 4 - sW;
        if (! Config.compactLayout) {
            tw -= tb;
        }
        // A disabled count label (normal threads) takes no width and is not positioned.
        if (((t2 = getHeaderPanel().findById(9)) != null)
                && (! t2.disabled)) {
            t2.update();
            tw -= t2.getWidth() + 4;
            if (! Config.compactLayout) {
                tw -= t2.getWidth();
            }
        }
        if (convName != null) {
            convName.setWidth(tw);
            Rect rect = convName.getBounds();
            int labelW = convName.textLayout.getWidth(), tX;
            // Non-compact layout centres the label on its measured text width. Compact layout
            // starts it after the icon and two 4 px gaps.
            if (! Config.compactLayout) {
                tX = (body.getWidth() - labelW) / 2;
            } else {
                tX = tb + 4 + 4;
            }
            rect.position.x = tX;
            rect.position.y = (body.getHeight() - rect.size.height) / 2;
            convName.setBounds(rect);

            // The icon is placed 4 px to the left of wherever the label ended up, so it follows
            // the label in both modes.
            t.setPosition(rect.position.x - 4 - t.getWidth(),
                    (body.getHeight() - t.getHeight()) / 2);

            // The count label goes 4 px after the label's text width, not after the label's box
            // width.
            if ((t2 != null) && (! t2.disabled)) {
                t2.setPosition(rect.position.x + labelW + 4, (body.getHeight() - t2.getHeight()) / 2);
            }
        }
        body.invalidate();
    }

    public boolean initComponents() {
        super.initComponents();
        Widget dp = getHeaderPanel();

        // Attach a new long list grid
        messageList = new TableView(this, this);
        // The tags given to widgets in this method are the ids the rest of the class passes to
        // findById: 1 list, 3 bottom bar, 4 composer, 10, 17 and 18 compact buttons.
        messageList.tag = 1;
        messageList.m_cellsFocusable = false;
        messageList.imageIndex = 13;
        messageList.setBackgroundMode(2);
        messageList.m_textColor = 0x4D000000;
        messageList.m_fillColor = -20946;
        messageList.m_dividerColor = 0;

        // Scrolling through the list's own setting is off; scrollToEnd moves the content directly.
        messageList.scrollEnabled = false;
        messageList.m_layoutDeferred = true;

        // Zero-size header and footer widgets; onChildAdded removes the footer again whenever the
        // screen is not paused.
        Widget empty = new Widget();
        empty.setSize(0, 0);
        messageList.setHeader(empty);
        empty = new Widget();
        empty.setSize(0, 0);
        messageList.setFooter(empty);

        dp.addChild(messageList);

        dp.addChild(createContentPanel());

        Panel t;
        // Bottom bar (tag 3) that holds the composer and, in compact layout, the side buttons;
        // onChildAdded sets its bounds.
        ContentPanel a2 = new ContentPanel();
        a2.tag = 3;
        a2.setRecordId(14);
        a2.update();
        dp.addChild(a2);

        // Compact layout adds button 10 on the left and, on the right, 17 when the SMS button is
        // enabled or 18 otherwise. onItemAdded sends 10 and 18 to onRefreshView and 17 to
        // onLeftPressed.
        if (Config.compactLayout) {
            t = new Panel();
            t.tag = 10;
            t.setListener(this);
            t.fillMode = 2;
            t.setImage(31, 0);
            t.setImage(32, 1);
            t.update();
            a2.addChild(t);

            t = new Panel();
            t.setListener(this);
            t.fillMode = 2;
            if (Config.showSmsButton) {
                t.tag = 17;
                t.setImage(82, 0);
                t.setImage(83, 1);
            } else {
                t.tag = 18;
                t.setImage(10, 0);
                t.setImage(11, 1);
            }

            t.update();
            a2.addChild(t);
        }

        // Composer (tag 4). Its listener is this controller, so isEditable, onBlur, onIndexChanged
        // and the other TextFieldItem callbacks below receive its events.
        TextFieldItem ci = new TextFieldItem();
        ((Widget) ci).tag = 4;
        ci.setFont(0xFF000000);
        ((Control) ci).setAllColors(0xFF000000);
        a2.addChild(ci);
        ci.listener = this;
        // The detail editor gets this screen's id and this controller.
        detailView = new TextEditor(this.screenId, this);
        return true;
    }

    public void layoutBody() {
        // Compact layout only sets the left button (1047 while paused, otherwise disabled) and the
        // right button state, then returns early.
        if (Config.compactLayout) {
            if (paused) {
                setLeftButton(1047);
            } else {
                getLeftButton().setDisabled(true);
            }
            setRightButtonState(1);
            return;
        }

        // Soft buttons outside grid mode: while paused, left 1047 and right 1033; otherwise left
        // 1097, right 1016 and a center action picked below.
        if (Config.compactLayout || ! isSelectionMode()) {
            if (paused) {
                setLeftButton(1047);
                dispatchMenuKey(12);
                setRightButton(1033);
            } else {
                setLeftButton(1097);
                setRightButton(1016);
                TextFieldItem t = (TextFieldItem) getHeaderPanel()
                        .findById(4);
                t.allowSuggestions = false;
                // Center action: with the composer neither attached nor focused, a list selection
                // picks a per-message action. Non-empty composer text gives 1125 (send, handled by
                // onLeftPressed in visit). Otherwise 1054 when the edit action is off, with
                // suggestions on. If none apply, it stays at 2.
                int action = 2;
                // composer not active
                if (! ((Widget) t).attached && ! t.focused) {
                    if (messageList.hasSelection()) {
                        action = computeMessageAction();
                    }
                } else if (StringUtil.isNotEmpty(t.getText())) {
                    action = 1125;
                } else if (! Config.showEditAction) {
                    action = 1054;
                    t.allowSuggestions = true;
                }
                setCenterButton(action);
            }
            softMenu.invalidate();
        }
    }

    /**
     * Maps the focused message to a center-button code. Transit state 3 gives 1116 (resend), 0
     * gives 1033 (operation), and 2 looks at attachments or preview. If still at 2, the text
     * selection inside the bubble decides. E.g. a state-2 message with no attachments that needs a
     * preview and is not truncated gives 1077, which onDragStart turns into the full-body detail
     * view.
     */
    private int computeMessageAction() {
        Section c2 = messageList.getFocusedCell();
        int action = 2;
        ConversationCell bc;
        MessageDetails msg;

        // Only ConversationCell rows carry a message; system lines and empty cells leave the
        // action at 2.
        if ((c2 != null) && (c2 instanceof ConversationCell) && ((msg = (bc = (ConversationCell) c2).message) != null)) {
            byte status = msg.transitState;
            if (status == 3) {
                action = 1116;
            } else if (status == 0) {
                action = 1033;
            } else if (status == 2) {
                // Only the first attachment is inspected.
                int attCount;
                if ((attCount = msg.getAttachmentCount()) > 0) {
                    AttachmentStore storage
                            = ((ChatApp) displayInfo).getGroupStore();
                    ImAttachment attInfo;
                    if ((attInfo = storage.loadAttachment(msg.getAttachmentAt(0))) != null) {
                        String mimeType = attInfo.mimeType;
                        // When the body text equals string 1179 the action stays at 2 whatever the
                        // attachment type.
                        if (! msg.getBodyText(true).equals(StringTable.getString(1179))) {
                            // The MIME check gives 1143. Failing that, the attachment's own
                            // isImage flag gives 1118, and any other type leaves 2.
                            if (MimeTypes.isImage(mimeType)) {
                                action = 1143;
                            } else if (attInfo.isImage()) {
                                action = 1118;
                            } else {
                                action = 2;
                            }
                        }
                    }
                } else if ((msg.needsPreview()) && (! msg.truncated)) {
                    // Messages that need a preview but are already truncated get no preview
                    // action.
                    action = 1077;
                }
            }

            Paintable selection;
            // Text selection is consulted only when no status or attachment action was chosen: a
            // link item gives 1169, a labelled span 1030.
            if ((action == 2) && ((selection = bc.getTextSelection()) != null)) {
                if (selection instanceof LabelledItem) {
                    action = 1169;
                } else if (selection instanceof LabeledSpan) {
                    action = 1030;
                }
            }
        }
        return action;
    }

    /**
     * Subscribes to the notifications that impact this screen and refreshes the labels and the
     * message data of the current conversation.
     */
    public void refresh() {
        super.refresh();
        // listen for notifications that impact this screen
        EventQueue.subscribe(this, 17, (ChatApp) displayInfo);
        // Each event type subscribed here is unsubscribed in onClose with the same third argument
        // (the app for 17 and 16, null otherwise). Adding a type here without removing it there
        // would keep events arriving after the screen closes.
        EventQueue.subscribe(this, 9, null);
        EventQueue.subscribe(this, 11, null);
        EventQueue.subscribe(this, 16, (ChatApp) displayInfo);
        EventQueue.subscribe(this, 49, null);
        EventQueue.subscribe(this, 50, null);
        EventQueue.subscribe(this, 55, null);
        EventQueue.subscribe(this, 56, null);
        EventQueue.subscribe(this, 44, null);
        EventQueue.subscribe(this, 41, null);
        EventQueue.subscribe(this, 59, null);
        EventQueue.subscribe(this, 48, null);
        EventQueue.subscribe(this, 70, null);
        EventQueue.subscribe(this, 61, null);
        EventQueue.subscribe(this, 62, null);

        // Screens other than 10005 and 10012 suspend the group alert manager while shown; onClose
        // resumes it under the same condition.
        if ((screenId != 10005) && (screenId != 10012)) {
            ObjectFactory.getGroup(screenId).suspend();
        }
        ImChatData conversation;
        if (((conversation = ((Messenger) screenSession).conversation) != null)) {
            // clear notification flags
            ((ChatApp) displayInfo)
                    .getMessageDb().updateStatus(conversation.threadId, (short) 1);
        }
        // Labels come before messages so the header is current before the list lays out.
        updateRecipientLabels();
        reloadMessages();
    }

    public Widget getFocusedPanel() {
        return null;
    }

    public void onHide() {
        super.onHide();
        // The screen registers itself as an alert source when hidden and is detached again in
        // onClose.
        AlertViewManager aviU = ObjectFactory
                .getGroup(screenId);
        aviU.attachSource(this);
        ((Messenger) screenSession).getClient().onMessageReceived(((Messenger) screenSession).conversation);
        // If no list cell is selected, the composer gets focus (non-compact layout only, see
        // focusComposer).
        TableView mlist = (TableView) getHeaderPanel().findById(1);
        if (mlist.getSelectedCell() == null) {
            focusComposer();
        }
    }

    public void onClose() {
        super.onClose();
        // stop listening to notifications that impact this screen
        EventQueue.unsubscribe(this, 17, (ChatApp) displayInfo);
        // Mirror of the subscribe list in refresh; the two must stay in sync.
        EventQueue.unsubscribe(this, 9, null);
        EventQueue.unsubscribe(this, 11, null);
        EventQueue.unsubscribe(this, 16, (ChatApp) displayInfo);
        EventQueue.unsubscribe(this, 49, null);
        EventQueue.unsubscribe(this, 50, null);
        EventQueue.unsubscribe(this, 55, null);
        EventQueue.unsubscribe(this, 56, null);
        EventQueue.unsubscribe(this, 44, null);
        EventQueue.unsubscribe(this, 41, null);
        EventQueue.unsubscribe(this, 59, null);
        EventQueue.unsubscribe(this, 48, null);
        EventQueue.unsubscribe(this, 70, null);
        EventQueue.unsubscribe(this, 61, null);
        EventQueue.unsubscribe(this, 62, null);

        if ((screenId != 10005) && (screenId != 10012)) {
            ObjectFactory.getGroup(screenId).resume();
        }
        // Any dialog still open is cleared before the alert source is detached.
        clearDialog();

        AlertViewManager aviU = ObjectFactory
                .getGroup(screenId);
        aviU.detachSource(this);
    }

    /**
     * Lays out list, bottom bar and composer inside the body. Non-compact: composer 29 high, bar
     * 34. Compact: composer height is the tag 10 button height and the bar adds 5 px padding plus
     * bottomBarHeight. While paused the bar height is 0. E.g. non-compact, body 320 high, header
     * 48, reserved 0: list height 320 - 48 - 34 = 238 and bar at y 286.
     */
    public void onChildAdded(Widget child) {
        Rect bodyRect = child.getBounds();
        Widget dt = child.findById(10);
        int tmp;
        int bh;
        if (! Config.compactLayout) {
            tmp = 29;
            bh = 34;
        } else {
            dt.update();
            bh = (tmp = dt.getHeight()) + 3 + 2 + bottomBarHeight;
        }
        if (paused) {
            bh = 0;
        }

        int toppart = 0;
        Widget header;
        // The header always gets 48 px at the top, and the list starts at its bottom; a disabled
        // header gives the list the full height.
        if (((header = getHeaderPanel().findById(5)) != null) && (! header.disabled)) {
            header.setPosition(0, 0);
            header.setSize(bodyRect.size.width, 48);
            Widget current;
            if ((current = getHeaderPanel().findById(5)).dirty) {
                current.update();
            }
            toppart = header.getBottom() - 0;
        }
        // Copy of the rectangle from event 9; its height is taken away from the list.
        Rect reserved = new Rect(contentRect);

        if (messageList != null) {
            if (! paused) {
                // Outside check mode the footer is dropped.
                messageList.setFooter(null);
            }
            Rect listRect = messageList.getBounds();
            listRect.position.x = 0;
            listRect.position.y = toppart;
            listRect.size.width = bodyRect.size.width;
            listRect.size.height = bodyRect.size.height - toppart
                    - reserved.size.height - bh + 0;
            int bottomY = toppart + listRect.size.height;
            messageList.setBounds(listRect);
            bottomY += 0;
            Widget bottomBar;
            if ((bottomBar = getHeaderPanel().findById(3)) != null) {
                bottomBar.setBounds(0, bottomY, bodyRect.size.width, bh + 0);
            }
            Rect r = bottomBar.getBounds();
            Widget tt, a2;
            // Composer defaults to x 37 and width = bar width - 41, e.g. 199 for a 240 px bar. The
            // compact branch adjusts both.
            int xB = 37, wt = r.size.width - 4 - 29
                    - 8;

            if (Config.compactLayout) {
                boolean selm = isSelectionMode();
                // Right-hand button 17 is right-aligned and the composer narrows by its width plus
                // 4.
                if ((tt = getHeaderPanel().findById(17)) != null) {
                    tt.setPosition(r.size.width - 4 - tt.getWidth(), 3);
                    wt -= 4 + tt.getWidth();
                }
                // Button 18 shows only in grid mode without the SMS button, in the same
                // right-aligned spot.
                if ((tt = getHeaderPanel().findById(18)) != null) {
                    if (selm && (! Config.showSmsButton)) {
                        tt.setDisabled(false);
                        tt.setPosition(r.size.width - 4 - tt.getWidth(), 3);
                    } else {
                        tt.setDisabled(true);
                    }
                }
                // In grid mode the left button (tag 10) is hidden and the composer moves 33 px
                // left to x 4. It widens by 33 only when the SMS button is present.
                if (selm) {
                    dt.setDisabled(true);
                    xB -= 33;
                    if (Config.showSmsButton) {
                        wt += 33;
                    }
                } else {
                    // place emoticons
                    dt.setDisabled(false);
                    if (dt != null) {
                        dt.setPosition(4, 3);
                    }
                }
            }

            // Composer box: y 3 and the height chosen above.
            if ((a2 = getHeaderPanel().findById(4)) != null) {
                a2.setBounds(xB, 3, wt, tmp);
            }
            // Panel 14 is looked up in the child passed in, not the header panel, and is disabled
            // while paused or in grid mode.
            if (Config.compactLayout && Config.showSmsButton
                    && ((a2 = child.findById(14)) != null)) {
                a2.setDisabled(paused || isSelectionMode());
            }
        }
    }

    // ----------------------------------------------------------------------
    // TableDataSource implementation
    // ----------------------------------------------------------------------

    public Section createCell(TableView grid, int section, int row) {
        if (paused) {
            // In check mode section 0 is a single select-all row, and every other grid section is
            // one past its data section. The same shift is applied in getCellHeight, getRowCount
            // and getTitle.
            if (section == 0) {
                // The select-all row is created once and reused. Its toggle reports to this
                // controller, so onItemAdded and onItemRemoved for ToggleField react to it.
                if (selectionMenu == null) {
                    selectionMenu = new InputBox(null, null, -1, 2);

                    selectionMenu.setInputText(StringTable.getString(1122));
                    selectionMenu.input.listener = this;
                    if (Config.compactLayout) {
                        selectionMenu.padding = 8;
                    } else {
                        selectionMenu.padding = 2;
                    }
                }
                // The toggle mirrors isAllSelected each time the row is built.
                selectionMenu.input.setCheckedState(isAllSelected(), false);
                grid.setChecked(section, row, selectionMenu.input.isChecked());
                return (selectionMenu);
            }
            // Converts the grid section to the data section used with dateHeaders.
            section -= 1;
        }

        Section returnComp = null;

        MessageDetails smnt;

        // Row is checked against the whole id list here; getMessageAt validates the real index
        // sectionStart(section) + row.
        if ((messageIds != null) && (row >= 0) && (row < messageIds.size()) && (displayInfo != null)
                && ((smnt = getMessageAt(section, row)) != null)) {
            // Deleted messages draw as a system line with the time and body. The styling matches
            // measureSystemHeight so the measured and drawn heights agree.
            if (smnt.deleted) {
                grid.findReusableCell("system");
                SystemLineCell bin = new SystemLineCell("system");
                bin.body.setAllColors(-1);
                bin.body.setFontSize(0);
                bin.body.setFitMode(0);
                bin.body.setWrapMode(-1);
                bin.message = smnt;
                bin.setText(ConversationCell.formatTime(smnt.timestamp)
                        + " " + smnt.getBodyText(smnt.needsPreview()));
                returnComp = bin;
            } else {
                // Bubbles are recycled through the "bubble" identifier when the grid has one free.
                ConversationCell bubble;
                if ((bubble = (ConversationCell) grid
                        .findReusableCell("bubble")) == null) {
                    bubble = new ConversationCell("bubble", this, this);
                }
                AccountSettings attachmentInfo = null;
                // Only group chats look up the sender contact for the bubble; other threads bind
                // null.
                ImChatData conPanel;

                // add contact info to group messages
                if (((conPanel = ((Messenger) screenSession).conversation) != null)
                        && conPanel.isGroupChat()) {

                    attachmentInfo = ((ChatApp) displayInfo)
                            .getContactStore().findByName(smnt.sender);
                }
                bubble.bind(smnt, attachmentInfo,
                        ((ChatApp) displayInfo).getGroupStore());
                returnComp = bubble;
            }
            // The checked state comes from selectedIds; section + 1 turns the data section back
            // into the grid section setChecked expects.
            if (paused && grid.m_checkMode) {
                boolean isSel = selectedIds.contains(new Long(smnt.messageId));
                grid.setChecked(section + 1, row, isSel);
                returnComp.setSelected(isSel);
            }
        }
        // Rows with no message, such as out-of-range or unloaded ones, get a recycled or new
        // "empty" cell, so the method never returns null.
        if ((returnComp == null)
                && ((returnComp = grid
                .findReusableCell("empty")) == null)) {
            returnComp = new Section("empty");
        }
        returnComp.setMode(0x03);
        return returnComp;
    }

    /**
     * Computes a preferred row height for the specified message.
     *
     * @param smnt
     *            message to compute a height for
     * @return the height of the row display for the specified bubble
     */
    private int measureBubbleHeight(MessageDetails smnt) {

        // Same contact lookup as in createCell, so the measured bubble matches the drawn one.
        AccountSettings attachmentInfo = null;
        ImChatData conPanel;
        // add contact info to group messages
        if (((conPanel = ((Messenger) screenSession).conversation) != null)
                && conPanel.isGroupChat()) {

            attachmentInfo = ((ChatApp) displayInfo)
                    .getContactStore().findByName(smnt.sender);
        }
        // A single shared measurer is rebound for every message, so each measurement overwrites
        // the previous binding.
        bubbleMeasurer.bind(smnt, attachmentInfo, ((ChatApp) displayInfo)
                .getGroupStore());
        // Measures the bubble at the device width for the orientation last recorded.
        return (bubbleMeasurer.layoutFor(App.getDeviceMetric(this.lastOrientation)));
    }

    /**
     * Computes a preferred row height for the specified system message.
     *
     * @param smnt
     *            message to compute a height for
     * @return the height of the row display for the specified message
     */
    private int measureSystemHeight(MessageDetails smnt) {
        int HEIGHT = 0;
        lineMeasurer.body.setAllColors(-1);
        lineMeasurer.body.setFontSize(0);
        lineMeasurer.body.setFitMode(0);
        lineMeasurer.body.setWrapMode(-1);
        lineMeasurer.setText(ConversationCell.formatTime(smnt.timestamp)
                + " " + smnt.getBodyText(smnt.needsPreview()));

        // Text width is the device width minus 34 px. The result is never below 30, e.g. a single
        // 14 px line still gives 30.
        lineMeasurer.body.setWidth(App.getDeviceMetric(lastOrientation)
                - 30 - 4);
        HEIGHT = Math.max(lineMeasurer.body.getHeight(), 30);
        return HEIGHT;
    }

    public int getCellHeight(TableView grid, int section, int row) {
        // The select-all row is fixed at 42 px.
        if (paused) {
            if (section == 0) {
                return 42;
            }
            section -= 1;
        }

        int member = 0;
        MessageDetails smnt;

        if ((smnt = getMessageAt(section, row)) != null) {
            // Height cached on the message for slot 3 and the current orientation; 0 means not
            // measured yet.
            member = smnt.getLayoutHeight(3, lastOrientation);
            if (smnt.deleted) {
                Log.write("system - saved " + member);
            }
            // If the message has no height or lacks flag bit 1, the flag is set, any missing
            // height is measured and stored, and the message is written back to the store so the
            // cache persists. A failed write is only logged and the height is still returned.
            if ((member == 0) || (! smnt.isFlagged())) {
                smnt.setFlagBits((short) 1);

                if (member == 0) {
                    if (smnt.deleted) {
                        member = measureSystemHeight(smnt);
                        Log.write("system - recalc " + member);
                    } else {
                        member = measureBubbleHeight(smnt);
                    }
                    // The height is cached per orientation so a later call at the same lastOrientation
                    // skips measuring.
                    smnt.setLayoutHeight(3, lastOrientation, member);
                }
                try {
                    MessageStore bin = ((ChatApp) displayInfo).getMessageDb();
                    bin.putMessage(smnt, 0);
                } catch (Exception e) {
                    Log.writeError("Failed to save MessageDetails, exception = ", e);
                }
            }

        }
        return member;
    }

    public int getRowCount(TableView grid, int section) {
        if (paused) {
            if (section == 0) {
                return (1);
            }
            section -= 1;
        }

        int returnValue = 0;
        // Rows in a section are the next section's start minus this one's. The last section ends
        // at the total count. E.g. headers [0, 2] with 5 ids give 2 and 3 rows. A disabled grid
        // reports 0.
        if ((! grid.disabled) && (section >= 0) && (section < dateHeaders.size) && (displayInfo != null)
                && (messageIds != null)) {
            int subIndex = messageIds.size();
            if (section < (dateHeaders.size - 1)) {
                subIndex = sectionStart(section + 1);
            }
            returnValue = subIndex - sectionStart(section);
        }
        return (returnValue);
    }

    public int getSectionCount(TableView grid) {
        int returnValue = 0;
        if (messageIds != null) {
            returnValue = dateHeaders.size;
        }

        // Sections are one per day, plus the select-all section in check mode.
        if (paused) {
            returnValue += 1;
        }
        return returnValue;
    }

    public String getTitle(TableView grid, int section) {
        if (paused) {
            if (section == 0) {
                return null;
            }
            section -= 1;
        }

        String returnTitle = null;

        // A section is titled with the date of its first message; an invalid section has none and
        // gets null.
        MessageDetails message = getMessageAt(section, 0);

        if (message != null) {
            returnTitle = formatDate(message.timestamp);
        }
        return returnTitle;
    }

    public Widget getChildAt(TableView grid, int section, int row, int pos) {
        return null;
    }

    public boolean hasHeaders() {
        return false;
    }

    /**
     * Formats the date of a row, using "today" and "yesterday" labels where they apply.
     */
    private String formatDate(long d) {
        // Compares d's year, month and day with now and with 86,400,000 ms (24 h) earlier. Same
        // year and month with a day of month not before today's gives string 1136. Yesterday's
        // date gives 1161. Anything else is formatted with pattern string 1079.
        Calendar dt1 = Calendar.getInstance(DateFormatter.defaultTimeZone);

        long time2 = ServiceLocator.getInstance()
                .currentTime();
        dt1.setTime(ServiceLocator.getInstance().formatDate(time2));
        int monthDT2 = dt1.get(Calendar.MONTH);
        int dayDT2 = dt1.get(Calendar.DAY_OF_MONTH);
        int yearDT2 = dt1.get(Calendar.YEAR);

        // for YESTERDAY
        dt1.setTime(ServiceLocator.getInstance().
                formatDate(time2 - 86400000L));
        int monthDTy = dt1.get(Calendar.MONTH);
        int dayDTy = dt1.get(Calendar.DAY_OF_MONTH);
        int yearDTy = dt1.get(Calendar.YEAR);

        dt1.setTime(ServiceLocator.getInstance().formatDate(d));

        if ((yearDT2 == dt1.get(Calendar.YEAR))
                && (monthDT2 == dt1.get(Calendar.MONTH))
                && (dayDT2 <= dt1.get(Calendar.DAY_OF_MONTH))) {
            return StringTable.getString(1136);

        } else if ((yearDTy == dt1.get(Calendar.YEAR))
                && (monthDTy == dt1.get(Calendar.MONTH))
                && (dayDTy == dt1.get(Calendar.DAY_OF_MONTH))) {
            return StringTable.getString(1161);

        } else {
            String dtformat = StringTable.getString(1079);
            return DateFormatter.format(dtformat, dt1, LabelProvider
                    .getInstance());
        }
    }

    /**
     * Returns a message object at a specific row and section number in a the data source.
     *
     * @param section
     *            the section number in the data source
     * @param row
     *            the row number within the section
     * @return the value at the specified index or null if the index is invalid
     */
    private MessageDetails getMessageAt(int section, int row) {
        // Index = section start + row. E.g. section 1 starting at 2, row 1, gives id index 3. An
        // invalid section makes sectionStart return -1, so row 0 gives -1 and null comes back.
        MessageDetails returnMessage = null;
        MessageStore messages;
        int index;
        if (((messages = ((ChatApp) displayInfo).getMessageDb()) != null)
                && ((index = sectionStart(section) + row) >= 0) && (index < messageIds.size())) {
            // Ids are stored as Long; the message itself is fetched from the store on each call.
            returnMessage = messages.getMessage(((Long) messageIds.elementAt(index)).longValue());
        }
        return (returnMessage);
    }

    /**
     * Computes the first row index for the specified zero-based section number.
     *
     * @param d
     *            the zero-base section number to compute a row number for
     * @return the first row number in the conversation for the specified section number
     */
    private int sectionStart(int d) {
        int returnIndex = -1;
        // Returns -1 for a null header list or an out-of-range section, so callers can test the
        // index against 0.
        if ((dateHeaders != null) && (d >= 0) && (d < dateHeaders.size)) {
            returnIndex = dateHeaders.get(d);
        }
        return returnIndex;
    }

    // ----------------------------------------------------------------------
    // Locally defined methods
    // ----------------------------------------------------------------------

    /**
     * Reloads the message data for the view.
     */
    private void reloadMessages() {
        // A null id list is the signal rebuildDateHeaders waits for; without it the old ids and
        // sections stay.
        messageIds = null;
        rebuildDateHeaders();
        // refresh the rendering
        if (messageList != null) {
            // Relayout makes the table call the data-source methods again against the new ids.
            messageList.relayout();
        }
    }

    /**
     * Recalculates the starting indexes for the sections of the conversation.
     */
    private void rebuildDateHeaders() {
        // only rebuild if we need to
        if ((messageIds == null) && (displayInfo != null)) {
            // Runs only when ids were cleared. It marks the thread with status 1, loads the ids
            // and the per-message timestamps, and turns the timestamps into section starts. The
            // timestamp list is assumed to line up index by index with messageIds.
            ImChatData conversation;
            if (((conversation = ((Messenger) screenSession).conversation) != null)) {
                ((ChatApp) displayInfo).getMessageDb().updateStatus(conversation.threadId, (short) 1);
            }
            MessageStore stream = ((ChatApp) displayInfo).getMessageDb();
            LongList dateStamps = null;
            if (stream != null) {
                long threadId = 0;
                ImChatData conversation2;
                if (((conversation2 = ((Messenger) ObjectFactory.getBase(screenId))
                        .conversation) != null)) {
                    // determine the date headers for the current conversation
                    threadId = conversation2.threadId;
                    // dateStamps is filled only together with messageIds, so the loop below never
                    // runs with no timestamps.
                    messageIds = stream.listIds(threadId);
                    dateStamps = stream.listIndexes(threadId);

                    // Jumping to the newest message happens only when the thread id differs from
                    // the last loaded one; reloads of the same thread keep the scroll position.
                    if (threadId != lastThreadId) {
                        scrollToEnd();
                        lastThreadId = threadId;
                    }
                }
            }
            if (messageIds != null) {
                // The header vector is created once and cleared on later rebuilds.
                if (dateHeaders == null) {
                    dateHeaders = new IntVector(10, 0x0A, false);
                } else {
                    dateHeaders.clear();
                }

                // determine the date headers for the current message list
                int curYear = -1, curMonth = -1, curDay = -1;
                long ms = 0;
                int y = 0, m = 0, d = 0;
                Calendar dC = Calendar.getInstance(DateFormatter.defaultTimeZone);
                // Walks the timestamps in list order and records index i whenever the calendar day
                // changes. E.g. days 5, 5, 6, 6, 7 give [0, 2, 4]. The first message always starts
                // a section.
                for (int i = 0; i < dateStamps.size; i++) {
                    ms = dateStamps.get(i);

                    dC.setTime(ServiceLocator.getInstance()
                            .formatDate(ms));
                    y = dC.get(Calendar.YEAR);
                    m = dC.get(Calendar.MONTH);
                    d = dC.get(Calendar.DAY_OF_MONTH);

                    if ((y != curYear) || (m != curMonth) || (d != curDay)) {
                        curYear = y;
                        curMonth = m;
                        curDay = d;

                        dateHeaders.append(i);
                    }
                }
            }
        }
    }

    /**
     * Every cell gets an opaque white background.
     */
    public int getCellBackground(TableView grid, int section, int selectedRow) {
        return (0xFFFFFFFF);
    }

    /**
     * Tap handler for message rows. In check mode it toggles the message's id. Outside it, in
     * non-compact layout, failed (state 3) and pending (state 0) messages open the resend or
     * cancel dialog. A 1077 center action opens the full body. Attachments open the attachment
     * flow. It always returns true, so the tap is consumed.
     */
    public boolean onDragStart(Section cg,
            TableView jG, int section, int d) {
        boolean isBubble = cg instanceof ConversationCell;
        boolean isSysCell = cg instanceof SystemLineCell;
        if ((cg != null) && (isBubble || isSysCell)) {
            // update the current message
            if (isBubble) {
                selectedMessage = ((ConversationCell) cg).message;
            } else {
                selectedMessage = ((SystemLineCell) cg).message;
            }
            // if selection mode, handle
            if (paused) {
                // A new Long is enough for contains and removeElement because Vector compares with
                // equals.
                Long mid = new Long(selectedMessage.messageId);
                if (selectedIds.contains(mid)) {
                    selectedIds.removeElement(mid);
                    cg.setSelected(false);
                } else {
                    selectedIds.addElement(mid);
                    cg.setSelected(true);
                }
                // refresh the count of selected items label
                updateSelectionState(jG);
                // Select-all toggle and list checks are refreshed before returning.
                return (true);
            }
            if ((! Config.compactLayout)
                    && (selectedMessage.transitState == 3)) {
                showResendDialog();
                return (true);
            }
            if ((! Config.compactLayout)
                    && (selectedMessage.transitState == 0)) {
                showCancelDialog();
                return (true);
            }
            if (selectedMessage != null) {
                // 1077 is the preview action from computeMessageAction; the body is reloaded from
                // the store in full (getBodyText(false)).
                if (getCenterButtonCode() == 1077) {
                    long mid = selectedMessage.messageId;
                    MessageStore store = ((ChatApp) displayInfo).getMessageDb();
                    showDetail(store.getMessage(mid).getBodyText(false));
                    return (true);
                }
            }
            // not in selected mode, normal behavior
            if ((! Config.compactLayout)
                    && (selectedMessage.getAttachmentCount() > 0)) {
                // Only in non-compact layout does a tap on a message with attachments start the
                // attachment flow.
                selectAttendeeAsMessageTarget(selectedMessage);
            }
        }
        return (true);
    }

    private void showResendDialog() {
        // Confirm dialog tag 16; onRecordAdded sends the message again when it is confirmed with
        // 1157.
        Dialog ad = new Dialog(null,
                StringTable.getString(1223), this,
                Dialog.CONFIRM);
        ad.tag = 16;
        ad.show();
    }

    private void showCancelDialog() {
        // Confirm dialog tag 15; onRecordAdded calls isReady on the message's open send operation
        // when it is confirmed with 1157.
        Dialog ad = new Dialog(null,
                StringTable.getString(1257), this,
                Dialog.CONFIRM);
        ad.tag = 15;
        ad.show();
    }

    private void showDetail(String detailMsg) {
        // Shows text in the detail editor with a phone-number parser attached, the local address
        // as sender, and type and title 1255, then pushes it.
        Log.write(("detail:" + detailMsg));
        detailView.clearItems();
        detailView.addItem(new PhoneNumberParser());
        detailView.setSender(SsmIm.getInstance().getAddress());
        detailView.type = 1255;
        detailView.setContent(StringTable.getString(1255), "", detailMsg);
        push((Screen) detailView);
    }

    public int getRowHeight(TableView jG, int section) {
        // Height value given to the table for a section: 1 for the select-all section, 24 for day
        // sections.
        if (paused && (section == 0)) {
            return (1);
        }
        return 24;
    }

    private void saveDraftMessage(String messageText) {
        // Null or empty text sends nothing.
        if ((messageText == null) || (messageText.length() == 0)) {
            return;
        }

        // Grid mode is closed before sending.
        exitSelectionMode();
        MessageStore messages = ((ChatApp) displayInfo).getMessageDb();
        // The message record used is whatever findLast returns from the store; its body is
        // replaced with the composer text.
        MessageDetails message = messages.findLast();
        message.setBody(messageText);
        //
        // send message to exchange
        //
        SsmImClient client = ((Messenger) screenSession).getClient();
        ImChatData thd = ((Messenger) screenSession).conversation;
        // persistMessage saves the message and reports whether the thread table has no record for
        // the thread yet.
        boolean newThread = persistMessage(message, thd);
        try {
            // A new thread is stored first; storing it sends the message persistMessage queued.
            if (newThread) {
                client.storeMessage(thd);
                return;
            }
            // only update messages
            ((ChatApp) displayInfo).dispatchMessage(thd, message, null);
        } catch (Exception e) {
            Log.writeException(e);
        }
    }

    private void saveAttachment(final String url, final String name,
            final String mimeType, final String value) {
        if (StringUtil.isEmpty(url)) {
            return;
        }

        // Sending waits for the confirm action: the callback builds and saves an attachment
        // record, adds it to the last stored message, makes the file name the body, and persists.
        // It then either stores the new thread or dispatches the message with itself as the
        // attachment source and reloads the list.
        ActionHolder action = new ActionHolder(StringTable.getString(1201),
        null, new BuddyCellCallback() {
            public void onConfirm(Object result) {
                AttachmentStore store
                = ((ChatApp) displayInfo)
                        .getGroupStore();
                MessageDetails message
                = ((ChatApp) displayInfo)
                        .getMessageDb().findLast();
                // save the attachment to the message
                ImAttachment attCur = store.createAttachment();
                // A new attachment record gets the name, MIME type and URL, and is saved before
                // its id is added to the message.
                attCur.setName(name);
                attCur.setMimeType(mimeType);
                attCur.setUrl(url);
                store.saveAttachment(attCur);

                // add the attachment to the message
                message.addAttachment(attCur.attachmentId);

                //
                // send message to exchange
                //
                message.setBody(name);
                SsmImClient client = ((Messenger) screenSession).getClient();
                ImChatData thd = ((Messenger) screenSession).conversation;
                // Same new-thread test as in saveDraftMessage.
                boolean newThread = persistMessage(message, thd);
                try {
                    if (newThread) {
                        client.storeMessage(thd);
                    } else {
                        // only update messages
                        ((ChatApp) displayInfo)
                                .dispatchMessage(thd, message, message);
                        // For an existing thread the list is reloaded again after dispatch.
                        onThreadChanged(null);
                    }
                } catch (Exception e) {
                    Log.writeException(e);
                }
            }
        });
        action.show();
    }

    /**
     * Prepares a message for sending and stores it.
     *
     * @param message
     *            message to send
     * @return true if the conversation thread is not known yet
     */
    private boolean persistMessage(MessageDetails message, ImChatData thd) {
        // set the fields of the message
        message.setSender(((ChatApp) displayInfo).getAddress());
        // The current time becomes the legacy id. Transit state 0 is the pending state that
        // computeMessageAction maps to 1033 and onDragStart to the cancel dialog.
        message.setLegacyId(ServiceLocator.getInstance()
                .currentTime());
        message.setSeen(false);
        message.setFlagBits((short) 1);
        message.setTransitState((byte) 0);
        boolean newThread = false;
        // A negative index means the thread table has no record yet, so the caller must store the
        // thread rather than dispatch.
        if (((ChatApp) displayInfo).getMessageTable().indexOfId(thd.threadId) < 0) {
            newThread = true;
        }
        message.setThreadId(thd.threadId);

        ((ChatApp) displayInfo).getMessageDb().save(message);
        // The message is saved before the list reloads, so the new row is already in the store
        // when the ids are fetched again.
        onThreadChanged((AppEvent) null);
        return newThread;
    }

    public void clearComposer() {
        // Passing null clears the composer text.
        TextFieldItem a2 = (TextFieldItem) getHeaderPanel().findById(4);
        a2.setText((String) null);
    }

    // ----------------------------------------------------------------------
    // refresh display
    // ----------------------------------------------------------------------

    public void handle(AppEvent ali) {
        // Dispatches subscribed events. Cases that return handle the event fully; cases that break
        // end without further action; only unlisted types reach the superclass.
        if (ali == null) {
            return;
        }
        switch (ali.type) {
            case 9:
            case 11: {
                // update the size of the list grid
                Object ni;
                // Events 9 and 11 without a Rect property are ignored. With one, 9 stores the
                // rectangle and 11 clears it, then the list is laid out again.
                if (((ni = ali.properties
                        .get("NOTI_PROP_RECT")) instanceof Rect)) {
                    Rect r = (Rect) ni;
                    if (messageList != null) {
                        if (ali.type == 9) {
                            contentRect = r;
                        } else {
                            contentRect = null;
                        }
                        if (messageList instanceof TableView) {
                            messageList.relayout();
                            messageList.invalidate();
                            return;
                        }
                    }
                    break;
                }
                return;
            }
            // When the current conversation is enabled the screen is left as if cancelled.
            case 16: {
                ImChatData currentThread;
                if ((currentThread = ((Messenger) screenSession).conversation).enabled) {
                    onCancelKey();
                    return;
                }
                break;
            }
            case 17:
                Log.write("onNotification ConversationThreadChanged");
                onThreadChanged(ali);
                return;
            case 18:
                updateRecipientLabels();
                return;
            // New-message events are handed to the client with the current conversation.
            case 41:
            case 44: {
                SsmImClient client = ((Messenger) screenSession).getClient();
                client.onMessageReceived(((Messenger) screenSession).conversation);
                return;
            }
            case 48:
                refreshAttachment((ImAttachment) ali.properties.get("NotiPropImAttachment"));
                return;
            // Acts on the first attachment of selectedMessage once its data is present. A
            // vCalendar goes into the PIM event list and a vCard into contacts; either way the
            // encrypted flag is set to the result and saved. Any other type just shows notice
            // 1119, and without a URL nothing happens.
            case 49: {
                AttachmentStore storage;
                ImAttachment attInfo;
                // Assumes selectedMessage is set and has an attachment that loads.
                String mimeType = (attInfo = (storage = ((ChatApp) displayInfo).getGroupStore())
                        .loadAttachment(selectedMessage.getAttachmentAt(0))).mimeType;
                clearDialog();
                if (attInfo.hasUrl()) {
                    if (MimeTypes.isVCalendar(mimeType)) {
                        attInfo.setEncrypted(saveVcalToPim(attInfo.url));
                        storage.saveAttachment(attInfo);
                        return;
                    }
                    if (MimeTypes.isVCard(mimeType)) {
                        try {
                            PimSerializer.importVcard(attInfo.url);
                            attInfo.setEncrypted(true);
                            storage.saveAttachment(attInfo);
                            new Dialog(null, StringTable.getString(1158), null, 1094).show();
                            return;
                        } catch (OutOfMemoryError e) {
                            Log.writeError("OutOfMemoryError: " + e.toString(), e);
                            Dialog sdErrorDialog
                                    = new Dialog(null, StringTable.getString(1092), null, 1094);
                            sdErrorDialog.show();
                            return;
                        } catch (Exception e) {
                            Log.writeError("Failed to save vcard: " + e.getMessage(), e);
                            Dialog sdErrorDialog
                                    = new Dialog(null, StringTable.getString(1210), null, 1094);
                            sdErrorDialog.show();
                            return;
                        }
                    }
                    String msg = StringTable.getString(1119);
                    Dialog notice = new Dialog(null, msg, null, 1094);
                    notice.show();
                    return;
                }
                break;
            }
            // The dialog is closed and replaced by notice 1209.
            case 50: {
                clearDialog();
                String msg = StringTable.getString(1209);
                Dialog notice = new Dialog(null, msg, null, 1094);
                notice.show();
                return;
            }
            case 55:
            case 56:
                clearDialog();
                return;
            case 59:
                refreshBubbleFor((MessageDetails) ali.properties.get("NotiPropImMessage"));
                return;
            // Event 70 dismisses a visible overlay with -1; otherwise nothing.
            case 70:
                if ((overlay != null) && (! overlay.disabled)) {
                    overlay.dismiss(-1);
                    return;
                }
                break;
            default:
                super.handle(ali);
                break;
        }
    }

    private void refreshBubbleFor(MessageDetails modified) {
        Section[] comps;
        if ((comps = messageList.getCells()) != null) {
            for (int i = 0; i < comps.length; i++) {
                // Matches by object identity, so only cells bound to that exact message instance
                // are redrawn.
                if ((comps[i] instanceof ConversationCell)
                        && (((ConversationCell) comps[i]).message == modified)) {
                    comps[i].invalidate();
                }
            }
        }
        refreshLayout();
    }

    private void refreshAttachment(ImAttachment attachment) {
        Section[] comps;
        if ((comps = messageList.getCells()) != null) {
            for (int i = 0; i < comps.length; i++) {
                if (comps[i] instanceof ConversationCell) {
                    ConversationCell vp = (ConversationCell) comps[i];
                    MessageDetails smnt = vp.message;
                    for (int j = 0; j < smnt.getAttachmentCount(); j++) {
                        // Every attachment slot that matches the id refreshes the cell from the
                        // group store.
                        if (smnt.getAttachmentAt(j) == attachment.attachmentId) {
                            vp.refresh(((ChatApp) displayInfo).getGroupStore());
                        }
                    }
                }
            }
        }
        refreshLayout();
    }

    private void onThreadChanged(AppEvent ali) {
        long threadId = 0;
        ImChatData conversation = ((Messenger) screenSession).conversation;
        // The thread id comes from the event property or, with no event, from the current
        // conversation. An event without that property yields 0.
        if (ali != null) {
            Object ni;
            if (((ni = ali.properties
                    .get("NOTI_PROP_LONG_THREAD_ID")) instanceof Long)) {
                threadId = ((Long) ni).longValue();
            }
        } else if (conversation != null) {
            threadId = conversation.threadId;
        }
        // Events for other threads are ignored.
        if ((conversation != null) && (threadId == conversation.threadId)) {
            clearDialog();
            if ((messageList != null)
                    && (messageList instanceof TableView)) {
                boolean autoScroll = false;
                // The list counts as pinned to the bottom when nothing is selected and the scroll
                // y equals max(0, content height - view height). E.g. content 1000 and view 300
                // pin at y 700. A pinned list scrolls to the new end after reloading.
                if ((! messageList.hasSelection())
                        && (messageList.getScrollPoint().y == Math.max(0,
                        messageList.getContentHeight()
                        - messageList.getHeight()))) {

                    autoScroll = true;
                }
                reloadMessages();
                if (autoScroll) {
                    scrollToEnd();
                }
            }
            updateRecipientLabels();
            refreshLayout();
        }
    }

    public void confirmBlock() {
        String msg = null;
        AccountSettings attContact = null;
        Messenger conv = (Messenger) screenSession;
        ImChatData thd = conv.conversation;

        // Only a thread with exactly one attendee who has a contact entry and is not blocked gets
        // the confirm dialog (tag 304).
        if ((thd != null) && (thd.getAttendeeCount() == 1)) {

            attContact = ((ChatApp) displayInfo)
                    .getContactStore().findByName(thd.getAttendeeName(0));
            if (attContact == null) {
                return;
            }
            if (! attContact.isBlocked()) {
                msg = StringUtil.formatOne(StringTable.getString(1023), attContact.getDisplayName());
                Dialog sdErrorDialog
                        = new Dialog(null, msg, this,
                        Dialog.CONFIRM);
                sdErrorDialog.tag = 304;
                sdErrorDialog.show();
            }
        }
    }

    public void confirmUnblock() {
        String msg = null;
        AccountSettings attContact = null;

        Messenger conv = (Messenger) screenSession;
        ImChatData thd = conv.conversation;

        // Same single-attendee rule as confirmBlock, but only for a blocked contact; the dialog
        // tag is 308.
        if ((thd != null) && (thd.getAttendeeCount() == 1)) {

            attContact = ((ChatApp) displayInfo)
                    .getContactStore().findByName(thd.getAttendeeName(0));
            if (attContact == null) {
                return;
            }
            if (attContact.isBlocked()) {
                msg = StringUtil.formatOne(StringTable.getString(1211), attContact.getDisplayName());
                Dialog sdErrorDialog
                        = new Dialog(null, msg, this,
                        Dialog.CONFIRM);
                sdErrorDialog.tag = 308;
                sdErrorDialog.show();
            }
        }
    }

    private void blockFirstParticipant() {
        Messenger conv = (Messenger) screenSession;
        ImChatData conversation = conv.conversation;

        // Runs after the 304 dialog is confirmed; the looked-up contact goes to onAddItem.
        if ((conversation != null) && (conversation.getAttendeeCount() == 1)) {
            onAddItem(((ChatApp) displayInfo)
                    .getContactStore().findByName(conversation.getAttendeeName(0)));
        }

    }

    private void unblockFirstParticipant() {
        Messenger conv = (Messenger) screenSession;
        ImChatData conversation = conv.conversation;

        // Runs after the 308 dialog is confirmed; the contact goes to onRemoveItem.
        if ((conversation != null) && (conversation.getAttendeeCount() == 1)) {
            onRemoveItem(((ChatApp) displayInfo)
                    .getContactStore().findByName(conversation.getAttendeeName(0)));
        }
    }

    // ----------------------------------------------------------------------
    // TextFieldItem delegate methods
    // ----------------------------------------------------------------------

    public boolean isEditable(TextFieldItem ci) {
        // Used as the send step. If the app can send to this thread, any non-empty text is sent,
        // the list scrolls to the end, the composer is cleared and false is returned. Otherwise
        // true is returned and the text is kept.
        if (displayInfo != null) {
            ImChatData thd = ((Messenger) screenSession).conversation;
            if (((ChatApp) displayInfo).canSend(thd)) {
                String messageText;
                if (! StringUtil.isEmpty(messageText = ci.getText())) {
                    saveDraftMessage(messageText);
                    scrollToEnd();
                }

                ci.setText((String) null);
                return (false);
            }
        }
        return (true);
    }

    /**
     * Attaching the composer changes the bottom bar, so the layout is redone.
     */
    public void onAttached(TextFieldItem ci) {
        refreshLayout();
    }

    public void onIndexChanged(TextFieldItem ci, int d) {

        // Index 1 acts like the send key.
        if (d == 1) {
            onLeftPressed();
        }

        setNativePanelVisible(false);

        // Same pinned-to-bottom test as onThreadChanged, taken before the layout changes so the
        // view can stay on the newest message.
        boolean autoScroll = false;
        if ((! messageList.hasSelection())
                && (messageList.getScrollPoint().y == Math.max(0,
                messageList.getContentHeight()
                - messageList.getHeight()))) {

            autoScroll = true;
        }
        refreshLayout();
        getHeaderPanel().invalidate();
        if (autoScroll) {
            scrollToEnd();
        }
    }

    public void onSelect(TextFieldItem ci) {
        if (! Config.compactLayout) {
            refreshLayout();
        }
    }

    public void onBlur(TextFieldItem ci) {
        // enable/disable the command buttons
        int state;
        // A relayout happens only when the center button no longer fits the text: it shows send
        // (1125) while the text is empty, or it does not while the text is not.
        if (((state = getCenterButtonCode()) == 1125) && StringUtil.isEmpty(ci.getText())) {
            refreshLayout();
            return;
        }
        if ((state != 1125) && StringUtil.isNotEmpty(ci.getText())) {
            refreshLayout();
        }
    }

    public void clearContent() {
        // Clearing content on this screen means leaving grid mode.
        exitSelectionMode();
    }

    private void onRefreshView() {
        // Toggles the item grid: opens it when closed, closes it when open. The header is updated
        // either way.
        if (isSelectionModeOrEnter()) {
            exitSelectionMode();
        }
        updateRecipientLabels();
    }

    /**
     * Opens the attachment grid unless it is already shown.
     *
     * @return true if the grid was already shown
     */
    private boolean isSelectionModeOrEnter() {
        // Returns the state before the call, so a true result means the grid was closed instead of
        // opened.
        boolean sel = isSelectionMode();
        if (! sel) {
            restoreScroll = nativePanelVisible;
            if (restoreScroll) {
                setNativePanelVisible(false);
            }

            int elW = messageList.getWidth();
            // The grid is sized to 200 px first and then to its content height, which depends on
            // the width set by the first call.
            ItemGrid list = new ItemGrid(this);
            list.setSize(elW, 200);
            list.setSize(elW, list.getContentHeight());
            list.fillColor = 0xFFFFFFFF;

            // Pinned state is read before setContentPanel shrinks the list.
            boolean autoScroll = false;
            if ((! messageList.hasSelection())
                    && (messageList.getScrollPoint().y == Math.max(0,
                    messageList.getContentHeight()
                    - messageList.getHeight()))) {

                autoScroll = true;
            }

            setContentPanel(list);

            // layout menu bar
            if (! Config.compactLayout) {
                // Left button 1121 is what onBackPressed checks to forward the back key to the
                // grid.
                setLeftButton(1121);
                getCenterButton().setDisabled(true);
            }

            if (autoScroll) {
                scrollToEnd();
            }
            if (! Config.compactLayout) {
                list.update();
                list.activate();
            }
        }
        return (sel);
    }

    /**
     * Closes the attachment grid if it is shown.
     */
    private void exitSelectionMode() {
        if (isSelectionMode()) {
            // Calls the superclass version because this class's clearContent calls
            // exitSelectionMode, which would otherwise call back into itself.
            super.clearContent();

            restoreScroll = false;
            focusComposer();
        }
    }

    /**
     * Checks if the attachment grid is shown.
     *
     * @return true if the grid is shown
     */
    private boolean isSelectionMode() {
        // Grid mode is defined only by the content panel being an ItemGrid; it is separate from
        // the paused check mode.
        Widget cural;
        if (((cural = contentPanel) != null)
                && (cural instanceof ItemGrid)) {
            return (true);
        }
        return (false);
    }

    public void visit(MenuForm jG, int selectedRow) {
        super.visit(jG, selectedRow);
        TextFieldItem m2 = (TextFieldItem) getHeaderPanel()
                .findById(4);
        // In non-compact layout, with no selected message, the composer is opened before the
        // command runs.
        if (! Config.compactLayout) {
            if (selectedMessage == null) {
                ((Widget) m2).activate();
                m2.tryShow();
            }
            refreshLayout();
        }
        AccountSettings participant = null;
        Messenger session;
        ImChatData c;
        // Participant is looked up only for threads with exactly one attendee; otherwise it stays
        // null.
        if (((c = (session = (Messenger) screenSession).conversation) != null) && (c.getAttendeeCount() == 1)) {
            participant = ((ChatApp) displayInfo)
                    .getContactStore().findByName(c.getAttendeeName(0));
        }

        switch (selectedRow) {
            // Asks for confirmation, then sends an invite using the contact's display name and
            // fallback name and shows notice 1008. With no participant nothing happens.
            case 1005:
                if (participant != null) {
                    new ActionHolder(StringUtil.formatOne(StringTable.getString(1006), participant.getDisplayName()), participant,
                            new BuddyCellCallback() {
                        public void onConfirm(Object result) {
                            AccountSettings modContactInfo = (AccountSettings) result;
                            ((Messenger) screenSession).getClient().sendInvite(modContactInfo.getDisplayName(),
                                    modContactInfo.fallbackName, null, null);
                            Dialog ad2
                                    = new Dialog(null, StringTable.getString(1008), null, 1094);
                            ad2.show();
                        }
                    }).show();
                    return;
                }
                break;
            case 1022:
                confirmBlock();
                return;
            case 1029: {
                ItemScreen filterScreen
                        = ObjectFactory.createItemScreen(screenId);
                filterScreen.listener = this;
                push(filterScreen);
                return;
            }
            // Calls isReady on the send operation only for a pending message (state 0) whose
            // operation is open; otherwise nothing happens.
            case 1033:
                if ((selectedMessage != null) && (selectedMessage.transitState == 0)
                        && (selectedMessage.sendOperation != null) && (! selectedMessage.sendOperation.isClosed())) {
                    selectedMessage.sendOperation.isReady();
                    return;
                }
                break;
            case 1044: {
                ContactListPicker screen
                        = ObjectFactory.createContactListPicker(screenId);
                screen.listener = this;
                push((Screen) screen);
                return;
            }
            // Enters check mode with 1047 as the title string.
            case 1047:
                if (! Config.compactLayout) {
                    messageList.activate();
                }
                endSelection(true, 1047);
                return;
            // Reopens the composer with suggestions and sends key event (-1, 4) through the app.
            case 1054: {
                TextFieldItem t = (TextFieldItem) getHeaderPanel().findById(4);
                t.dismiss();
                ((Widget) t).activate();
                t.tryShow();
                t.allowSuggestions = true;
                App.getInstance().keyPressed(-1, 4);
                refreshLayout();
                return;
            }
            // With an external memory root, a submenu offers 1177 and 1174. Without one, the case
            // falls through to 1177.
            case 1069:
                if (ServiceLocator.getInstance().getExtMemoryRoot() != null) {
                    showMenu(1069);
                    return;
                }
                // fall through
            case 1177: {
                // Opens the file picker on the photos directory with this as listener; the pick
                // arrives in onFileSelected.
                EntityCache aCont
                        = (EntityCache) ObjectFactory.getMainCache();
                aCont.start(StringTable.getString(1070), ServiceLocator.getInstance().getPhotosDir(),
                        (String[]) null, this);
                push((Screen) aCont);
                return;
            }
            case 1070:
                showMenu(1070);
                return;
            case 1072:
            case 1263:
                showTargetPicker(selectedRow);
                return;
            // Confirm dialog tag 401; confirming with 1157 makes the client complete the message.
            case 1073:
                showNoAttachmentsNotice();
                return;
            // Only failed messages (state 3) are resent; the bubble is redrawn afterwards.
            case 1116:
                if ((selectedMessage != null) && (selectedMessage.transitState == 3)) {
                    ((ChatApp) displayInfo).dispatchMessage(c, selectedMessage, null);
                    refreshBubbleFor(selectedMessage);
                    return;
                }
                break;
            case 1125:
                onLeftPressed();
                return;
            case 1144:
                onReplyAction();
                return;
            case 1163:
                confirmUnblock();
                return;
            // Same picker as 1177 but rooted at the external memory root.
            case 1174: {
                EntityCache source
                        = (EntityCache) ObjectFactory.getMainCache();
                source.start(StringTable.getString(1070), ServiceLocator.getInstance().getExtMemoryRoot(),
                        (String[]) null, this);
                push((Screen) source);
                return;
            }
            case 1176:
                onRefreshView();
                return;
            // Unknown commands are only logged.
            default:
                Log.write("ConversationViewController::Unknown action: "
                        + selectedRow);
                break;
        }
    }

    private void showTargetPicker(int selectedRow) {

        // With no contacts at all, notice 1087 is shown instead of the picker.
        if (((ChatApp) displayInfo).getContactStore().countRecords() == 0) {
            new Dialog(null,
                    StringTable.getString(1087), null, 1094)
                    .show();
            return;
        }
        ImChatData ct
                = ((Messenger) screenSession).conversation;
        ContactSelectScreen scs
                = new ContactSelectScreen();
        scs.setScreenId(screenId);
        // The picker gets the command (1072 or 1263), this controller as listener, and the current
        // thread.
        scs.finish(true, selectedRow, this, ct);
        push((Screen) scs);
    }

    public boolean accept(IntVector result, int id) {
        int count;
        // An empty pick shows dialog 1200 and is rejected.
        if ((count = result.size) == 0) {
            new Dialog(null, StringTable.getString(1200), this, 1094)
                    .show();
            return (false);
        }

        Messenger mediator = (Messenger) screenSession;
        ImChatData thd
                = mediator.conversation;
        unresolvedContacts = new Vector();
        StringBuffer resolved = new StringBuffer();
        String resolvedStr = "";
        StringBuffer names = new StringBuffer();
        String namesStr = "";

        IndexedRecordTable persistanceMediator
                = ((ChatApp) this.displayInfo)
                .getContactStore();

        // build a list of all the contacts who are not in the specified
        // conversation so we can prompt the user
        for (int i = 0; i < count; i++) {
            // Ids with no account are skipped. Contacts already in the thread go to the resolved
            // text; the rest go to unresolvedContacts, with at most the first five named.
            AccountSettings b;
            if ((b = persistanceMediator.getAccount(result.get(i))) != null) {
                String email = b.getDisplayName();
                if (thd.containsAttendee(b)) {
                    resolved.append(resolvedStr);
                    resolved.append(email);
                    resolvedStr = ", ";
                } else {
                    if (unresolvedContacts.size() < 5) {
                        names.append(namesStr);
                        names.append(email);
                        namesStr = ", ";
                    }
                    unresolvedContacts.addElement(b);
                }
            }
        }
        // "..." is added only above five new contacts, so exactly five are all named.
        if (unresolvedContacts.size() > 5) {
            names.append("...");
        }

        int resolveSz = unresolvedContacts.size();
        // Not every pick is new. If none is new, dialog 1195 appears for several picks or 1243
        // naming the single one. If some are new, dialog tag 14 lists them, and confirming it with
        // 1094 runs applyRecipients. E.g. three picks with one already present list the other two.
        // Every one of these paths returns false.
        if (resolveSz != count) {
            if (resolveSz == 0) {
                if (count > 1) {
                    new Dialog(null, StringTable.getString(1195), this,
                            1094).show();
                } else {
                    String template
                            = StringUtil.format(StringTable.getString(1243),
                            new String[]{resolved.toString()});
                    new Dialog(null, template, this, 1094).show();
                }
                return (false);
            }
            String template
                    = StringUtil.format(StringTable.getString(1239),
                    new String[]{names.toString()});
            Dialog s
                    = new Dialog(null, template, this, 1094);
            s.tag = 14;
            s.show();
            return (false);
        }
        // All picks are new, so they are added at once.
        applyRecipients();
        return true;
    }

    /**
     * Always reports ready.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Adds the selected contacts to the current conversation.
     */
    private void applyRecipients() {
        // Adds unresolvedContacts to the thread.
        Messenger mediator = (Messenger) screenSession;
        ImChatData thd
                = mediator.conversation;

        int resolveSz = unresolvedContacts.size();

        // a one to one conversation is converted to a new group conversation first
        if (thd.isNormal()) {
            // A normal thread is replaced by a new thread record holding its attendees that have
            // contact entries. That record becomes the session conversation and the list reloads
            // for it.
            ImChatData converted = ((ChatApp) this.displayInfo)
                    .getMessageTable().newRecord();
            // make sure old values are cleared out first
            converted.clear();
            for (int i = 0, len = thd.getAttendeeCount(); i < len; i++) {
                String buddyId = thd.getAttendeeName(i);
                AccountSettings attendee = ((ChatApp) this.displayInfo).getContactStore()
                        .findByName(buddyId);
                if (attendee == null) {
                    continue;
                }
                converted.addAttendee(attendee);
            }
            thd = converted;
            ((Messenger) screenSession).setConversation(thd);
            reloadMessages();
        }

        // Without a chat id the attendees are added locally and the thread record is saved. With
        // one, the client sends the new recipients for the thread.
        String subject = thd.chatId;
        if (StringUtil.isEmpty(subject)) {
            for (int i = 0; i < resolveSz; i++) {
                thd.addAttendee((AccountSettings) unresolvedContacts
                        .elementAt(i));
            }

            ((ChatApp) this.displayInfo).getMessageTable()
                    .saveOrUpdate(thd);

            // update the labels
            updateRecipientLabels();
        } else {
            AccountSettings[] copyArray = new AccountSettings[resolveSz];
            unresolvedContacts.copyInto(copyArray);
            mediator.getClient().sendToRecipients(thd, copyArray);
        }

    }

    private void showNoAttachmentsNotice() {
        // Confirm dialog tag 401, handled in onRecordAdded.
        Dialog d = new Dialog(null, StringTable.getString(1040), this, Dialog.CONFIRM);
        d.tag = 401;
        d.show();
    }

    public void onItemAdded(Widget src) {
        super.onItemAdded(src);
        // Routes taps by widget tag. Case 14 breaks instead of returning, with the same effect.
        switch (src.tag) {
            case 6:
                onReplyAction();
                return;
            case 10:
            case 18:
                onRefreshView();
                return;
            case 14:
                onRefreshView();
                break;
            case 17:
                onLeftPressed();
                return;
            case ConversationCell.TAG_ATTACHMENT: {
                Widget m;
                // The attachment widget sits three levels below its bubble cell.
                if (((m = src.parent.parent.parent) != null)
                        && (m instanceof ConversationCell)) {
                    selectedMessage = ((ConversationCell) m).message;
                    selectAttendeeAsMessageTarget(selectedMessage);
                    return;
                }
                break;
            }
            case ConversationCell.TAG_STATUS_ICON: {
                Widget p = src;
                // Walks up parents to the nearest Section to find the bubble that owns the status
                // icon.
                while ((! (p instanceof Section)) && (p != null)) {
                    p = p.parent;
                }
                if ((p != null) && (p instanceof ConversationCell)) {
                    Control b = (Panel) src;
                    selectedMessage = ((ConversationCell) p).message;
                    // Icon 79 opens the full body for a preview message whose bubble type is not
                    // 1, 3 or 4, and the resend dialog otherwise. Icon 111 opens the cancel
                    // dialog.
                    if (b.getImage(0) == 79) {

                        if ((selectedMessage != null)
                                && selectedMessage.needsPreview()
                                && (ConversationCell.getBubbleType(selectedMessage) != 3)
                                && (ConversationCell.getBubbleType(selectedMessage) != 1)
                                && (ConversationCell.getBubbleType(selectedMessage) != 4)) {
                            long mid = selectedMessage.messageId;
                            MessageStore store = ((ChatApp) displayInfo).getMessageDb();
                            showDetail(store.getMessage(mid).getBodyText(false));
                            return;
                        }
                        showResendDialog();
                        return;

                    }
                    if (b.getImage(0) == 111) {
                        showCancelDialog();
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void onReplyAction() {
        ImChatData conversation
                = ((Messenger) screenSession).conversation;
        // Normal threads and single-attendee threads open the first attendee's profile if a
        // contact exists. Other threads open the participant list screen.
        if (conversation.isNormal() || (conversation.getAttendeeCount() == 1)) {
            AccountSettings contactInfo = ((ChatApp) displayInfo)
                    .getContactStore()
                    .findByName(conversation.getAttendeeName(0));
            if (contactInfo != null) {
                ProfileScreen contactDetail
                        = (ProfileScreen) ObjectFactory.createTempCache(screenId);
                contactDetail.account = contactInfo;
                push((Screen) contactDetail);
            }
        } else {
            AttachmentRow participantImList
                    = new AttachmentRow(conversation);
            participantImList.setScreenId(screenId);
            push((Screen) participantImList);
        }
    }

    private void selectAttendeeAsMessageTarget(MessageDetails message) {
        byte status = message.transitState;
        // Failed messages go to the resend dialog. Only delivered (state 2), untruncated messages
        // continue to the attachment.
        if (status == 3) {
            selectedMessage = message;
            showResendDialog();
            return;
        }
        if (status != 2) {
            return;
        }

        if (message.truncated) {
            return;
        }

        AttachmentStore storage
                = ((ChatApp) displayInfo).getGroupStore();
        ImAttachment attInfo = storage.loadAttachment(message
                .getAttachmentAt(0));

        AttachmentDownloadScreen attDetails;
        String mimeType = attInfo.mimeType;
        // Image, video and audio open the download screen for the first attachment.
        if (MimeTypes.isImage(mimeType)
                || MimeTypes.isVideo(mimeType)
                || MimeTypes.isAudio(mimeType)) {
            attDetails = ObjectFactory
                    .createAttachmentDownloadScreen(screenId);
            attDetails.setAttachment(storage, attInfo);
            push(attDetails);
        } else if (MimeTypes.isVCalendar(mimeType)) {
            // vCalendar and vCard open a dialog with buttons 1033 and 1118, tagged 12 and 13,
            // handled in onRecordAdded. After a successful save the encrypted flag is set, and the
            // text then starts with string 1226.
            int[] actionIds = {
                1033, 1118
            };
            String detailStr;
            if (attInfo.encrypted) {
                detailStr = StringTable.getString(1226)
                        + ". "
                        + StringTable.getString(1186);
            } else {
                detailStr = StringTable.getString(1186);
            }
            Dialog dialog
                    = new Dialog(null, detailStr, this, actionIds, 42);
            dialog.tag = 12;
            dialog.show();

        } else if (MimeTypes.isVCard(mimeType)) {
            int[] actionIds = {
                1033, 1118
            };
            String detailStr;
            if (attInfo.encrypted) {
                detailStr = StringTable.getString(1226)
                        + ". "
                        + StringTable.getString(1185);
            } else {
                detailStr = StringTable.getString(1185);
            }
            Dialog vCardDialog
                    = new Dialog(null, detailStr, this, actionIds, 43);
            vCardDialog.tag = 13;
            vCardDialog.show();
        } else {
            Log
                    .write("Unsupported Mimetype: "
                            + mimeType
                            + ". User will be prompted to save file to filesyatem, unless the file type is a GEO TAG. In that case user will not have access to SAVE to filesystem");

            // Any other type opens the download screen only when the attachment reports itself as
            // an image, with downloading turned off.
            if (attInfo.isImage()) {
                attDetails = ObjectFactory
                        .createAttachmentDownloadScreen(screenId);

                attDetails.setAllowDownload(false);
                attDetails.setAttachment(storage, attInfo);
                push(attDetails);
            }
        }
    }

    // ----------------------------------------------------------------------
    // Handle softkeys
    // ----------------------------------------------------------------------

    public void onLeftPressed() {

        // In check mode the left key deletes the checked messages. Otherwise it sends key event
        // 10, which onKey handles by passing the composer to isEditable.
        if (paused) {
            deleteSelected();
        } else {
            App.getInstance().keyPressed(-1, 10);
        }

    }

    public void onRightPressed() {
        onCancelKey();
    }

    public void onBackPressed() {
        // In check mode back also deletes. In non-compact grid mode with left button 1121 and the
        // grid shown, the back key goes to the grid; otherwise nothing happens.
        if (paused) {
            deleteSelected();
        } else if ((! Config.compactLayout) && isSelectionMode()) {
            // intercept back key
            if (getLeftButtonCode() == 1121) {
                ItemGrid list = (ItemGrid) contentPanel;
                if (list != null) {
                    if (list.isShown()) {
                        list.handleKey(-1, 4);
                        return;
                    }
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    public void onCancelKey() {
        // Leaves check mode without acting, then grid mode, then the conversation itself.
        if (paused) {
            endSelection(false, -1);
        } else if (isSelectionMode()) {
            exitSelectionMode();
        } else {
            // Leaving tells the client about the conversation, clears it from the session, and
            // pushes the screen chosen by groupThread onto the secondary record.
            SsmImClient client = ((Messenger) screenSession)
                    .getClient();
            client.onMessageSent(((Messenger) screenSession).conversation);
            ((Messenger) screenSession).setConversation(null);
            Screen target =
                    ObjectFactory.getSecondaryRecord(screenId);
            Screen last = null;
            if (groupThread) {
                last = ObjectFactory.getContactSelectScreen(screenId);
            } else {
                last = ObjectFactory.getGroupCache(screenId);
            }

            target.push(last);
        }
    }

    /**
     * Attaches the file chosen in the attachment grid to the composer.
     */
    public void onGridItemSelected(Widget a1, int d) {
        if (a1 instanceof ItemGrid) {
            // The selected grid index is turned into text by the app's policy and inserted into
            // the composer if it fits; otherwise dialog 1074 is shown.
            String filePath = ((ChatApp) this.displayInfo).getPolicy().getWord(d);
            TextFieldItem a2 = (TextFieldItem) getHeaderPanel().findById(4);
            if (a2.canInsert(filePath)) {
                a2.insertText(filePath);
            } else {
                new Dialog(null, StringTable.getString(1074), this,
                        1094).show();
            }
            // Grid mode is closed whether or not the text was inserted.
            exitSelectionMode();
            ((Widget) a2).invalidate();
        }
    }

    public boolean onKey(int key, int event) {

        boolean handled = false;
        // The key goes to the item grid first when it is shown, then to the list. Unhandled keys
        // reach the superclass at the end.
        switch (event) {

            // Event 0: a handled grid key drops composer focus. Without a grid, the list gets the
            // key, then a composer in state 1 is activated outside check mode, and otherwise the
            // list is asked again.
            case 0: {
                TextFieldItem mic = (TextFieldItem) getHeaderPanel().findById(4);
                ItemGrid list;
                // Casting contentPanel assumes it is null or an ItemGrid.
                if ((list = (ItemGrid) contentPanel) != null) {
                    if ((handled = list.handleKey(key, event)) && (mic != null) && mic.focused) {
                        mic.dismiss();
                    }
                } else if (messageList != null) {
                    if (messageList.attached) {
                        handled = messageList.handleKey(key, event);
                    }
                    if (! handled) {
                        if ((mic != null) && (((Control) mic).getState() == 1) && (! paused)) {
                            ((Widget) mic).activate();
                            handled = true;
                        } else {
                            handled = messageList.handleKey(key, event);
                        }
                    }
                }
                refreshLayout();
                break;
            }

            // Event 1: the grid or, without one, the list handles the key, and composer focus is
            // dropped when they do.
            case 1: {
                TableView bh = (TableView) getHeaderPanel().findById(1);
                ItemGrid list = (ItemGrid) contentPanel;
                TextFieldItem mic = (TextFieldItem) getHeaderPanel().findById(4);
                if (list != null) {
                    handled = list.handleKey(key, event);
                    if ((mic != null) && handled && (mic.focused)) {
                        mic.dismiss();
                    }
                } else if ((bh != null) && (handled = bh.handleKey(key, event))
                        && (mic != null) && (mic.focused)) {
                    mic.dismiss();
                }

                refreshLayout();
                break;
            }

            // Events 2 to 4 go to a shown grid. Event 4 with composer text sends it. Event 4 with
            // no text falls through to case 21 and focuses the composer; events 2 and 3 stop here.
            case 2:
            case 3:
            case 4: {
                ItemGrid list;
                if (((list = (ItemGrid) contentPanel) != null) && list.isShown()) {
                    handled = list.handleKey(key, event);
                    break;
                }
                TextFieldItem mic;
                if ((event == 4) && ! StringUtil.isEmpty((mic = (TextFieldItem) getHeaderPanel().findById(4)).getText())) {
                    onLeftPressed();
                    refreshLayout();
                    handled = true;
                    break;
                }
                if (event != 4) {
                    break;
                }
            }
            // fall through
            case 21:
                // Outside check mode and grid mode, an unfocused composer is activated.
                if (! paused) {
                    ItemGrid list = (ItemGrid) contentPanel;
                    TextFieldItem mic2 = (TextFieldItem) getHeaderPanel().findById(4);

                    if ((list == null) && (mic2 != null) && (! mic2.focused)) {

                        ((Widget) mic2).activate();
                        refreshLayout();
                    }
                }
                break;

            // These events leave the current mode or the screen, just like the cancel key.
            case 7:
            case 8:
            case 9:
                onCancelKey();
                handled = true;
                break;

            // Events 10 and 14 send through isEditable, except in non-compact grid mode. They are
            // never marked handled, so the superclass also sees them.
            case 10:
            case 14: {
                if ((! Config.compactLayout) && isSelectionMode()) {
                    break;
                }
                isEditable((TextFieldItem) getHeaderPanel().findById(4));
                break;
            }

            // Event 17 toggles the item grid.
            case 17:
                onRefreshView();
                handled = true;
                break;

            default:
                break;
        }
        if (! handled) {
            super.onKey(key, event);
        }

        return handled;
    }

    /**
     * Scroll is always reported as handled.
     */
    public boolean onScroll(TableView grid, int section, int row) {
        return (true);
    }

    public void onRecordAdded(Dialog component, int buttonId) {
        super.onRecordAdded(component, buttonId);
        int tag;
        // Tag 11 with button 1178 saves the first attachment to the video, music or photos
        // directory chosen by MIME type.
        if ((tag = component.tag) == 11) {
            if ((buttonId == 1178) && (selectedMessage.getAttachmentCount() > 0)) {
                AttachmentStore storage
                        = ((ChatApp) displayInfo).getGroupStore();
                ImAttachment attInfo = storage.loadAttachment(selectedMessage
                        .getAttachmentAt(0));
                String mimeType = attInfo.mimeType;
                DateFormatSettings app = ServiceLocator.getInstance();
                String base;
                if (MimeTypes.isVideo(mimeType)) {
                    base = app.getVideosDir();
                } else if (MimeTypes.isAudio(mimeType)) {
                    base = app.getMusicDir();
                } else {
                    base = app.getPhotosDir();
                }

                // Only the last path segment of the attachment name is used, so directory parts
                // cannot choose the folder.
                String fileName = lastPathSegment(attInfo.name);
                String filePath = base + fileName;
                Connection conn = null;
                // the original file name is kept only if no such file exists yet
                boolean keepPath = false;
                try {
                    // The name is kept only if it is non-empty, the MIME type derived from the
                    // target path equals the attachment's, and no file exists there. Any exception
                    // leaves keepPath false.
                    if ((fileName.length() > 0) && MimeTypes.getMimeType(filePath)
                            .equals(attInfo.mimeType)) {
                        FileConnection fileConn = (FileConnection) Connector.open(filePath,
                                Connector.READ);
                        conn = fileConn;
                        if (! fileConn.exists()) {
                            keepPath = true;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // The read connection is closed in every case; a failed close is ignored.
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Exception e) {
                        }
                    }
                }

                if (! keepPath) {
                    String extension;
                    // The extension comes from the file name or, failing that, from the MIME type.
                    // E.g. an existing "cat.jpg" gives base + "chatOn_" + millis + ".jpg".
                    if ((fileName.length() == 0) || StringUtil.isEmpty(extension = MimeTypes.getExtension(fileName))) {
                        extension = MimeTypes.getExtensionForMime(attInfo.mimeType);
                    }
                    filePath = base + "chatOn_"
                            + System.currentTimeMillis() + "."
                            + extension;
                }
                // Downloading is started only after the final path is chosen.
                downloadAttachmentToFile(filePath);
                return;
            }
        } else if (tag == 12) {
            // A vCalendar with no data yet is downloaded first (null path). Otherwise it is saved
            // to the PIM and the flag is stored.
            if (buttonId == 1118) {
                Log.write("Saving VCAL");
                AttachmentStore storage
                        = ((ChatApp) displayInfo).getGroupStore();
                ImAttachment attInfo = storage.loadAttachment(selectedMessage.getAttachmentAt(0));
                if (! attInfo.hasUrl()) {
                    Log.write("Downloading VCAL data");
                    downloadAttachmentToFile(null);
                    return;
                }
                attInfo.setEncrypted(saveVcalToPim(attInfo.url));
                storage.saveAttachment(attInfo);
                return;
            }
        } else if (tag == 13) {
            // A vCard with no data yet is downloaded first. Otherwise it is imported, an empty
            // message body is replaced by the contact's name, the attachment is flagged, and
            // notice 1158 is shown.
            if (buttonId == 1118) {
                Log.write("ConversationViewController.didDismissWithButtonId() - SAVE VCARD");
                AttachmentStore storage
                        = ((ChatApp) displayInfo).getGroupStore();
                ImAttachment attInfo = storage.loadAttachment(selectedMessage.getAttachmentAt(0));
                if (! attInfo.hasUrl()) {
                    downloadAttachmentToFile(null);
                    return;
                }
                try {
                    Contact contact = PimSerializer.importVcard(attInfo.url);
                    if (StringUtil.isEmpty(selectedMessage.getBodyText(false))) {
                        selectedMessage.setBody(PimSerializer.contactName(contact));
                    }
                    attInfo.setEncrypted(true);
                    storage.saveAttachment(attInfo);
                    new Dialog(null, StringTable.getString(1158), null, 1094).show();
                    return;
                } catch (OutOfMemoryError e) {
                    Log.writeError("OutOfMemoryError: " + e.toString(), e);
                    Dialog sdErrorDialog
                            = new Dialog(null, StringTable.getString(1092), null, 1094);
                    sdErrorDialog.show();
                    return;
                } catch (Exception e) {
                    Log.writeError("Failed to save vcard: " + e.getMessage(), e);
                    Dialog sdErrorDialog
                            = new Dialog(null, StringTable.getString(1210), null, 1094);
                    sdErrorDialog.show();
                    return;
                }
            }
        } else if (tag == 401) {
            Messenger session;
            ImChatData conv;
            // Confirming dialog 401 makes the client complete the current conversation's message.
            if ((buttonId == 1157) && ((conv = (session = (Messenger) screenSession).conversation) != null)) {
                session.getClient().completeMessage(conv);
                return;
            }
        } else if (tag == 15) {
            // Cancel applies to pending or failed messages with an open send operation.
            if ((buttonId == 1157) && (selectedMessage != null)
                    && ((selectedMessage.transitState == 0)
                    || (selectedMessage.transitState == 3))
                    && (selectedMessage.sendOperation != null)
                    && (! selectedMessage.sendOperation.isClosed())) {
                selectedMessage.sendOperation.isReady();
                return;
            }
        } else if (tag == 16) {
            if ((buttonId == 1157) && (selectedMessage != null)
                    && (selectedMessage.transitState == 3)) {
                // A failed message is dispatched again, passing itself as the attachment source
                // only when it has attachments.
                ImChatData conv = ((Messenger) screenSession).conversation;
                ((ChatApp) displayInfo).dispatchMessage(conv, selectedMessage,
                        selectedMessage.getAttachmentCount() > 0 ? selectedMessage : null);
                refreshBubbleFor(selectedMessage);
                return;
            }
        } else if (tag == 14) {
            // save the recipient(s) to the conversation
            if (buttonId == 1094) {
                // Confirming the tag 14 dialog adds the listed new recipients.
                applyRecipients();
                refreshLayout();
                return;
            }
        } else if (component.tag == 304) {
            if (buttonId == 1157) {
                blockFirstParticipant();
                return;
            }
        } else if ((component.tag == 308) && (buttonId == 1157)) {
            // Only button 1157 on dialog 308 unblocks.
            unblockFirstParticipant();
        }
    }

    /**
     * Returns the text after the last '/' or '\\'. Null, ".", ".." and names ending in a separator
     * give "". E.g. "a/b\\c.txt" gives "c.txt".
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return "";
        }
        int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String segment = name.substring(i + 1);
        if (segment.equals(".") || segment.equals("..")) {
            return "";
        }
        return segment;
    }

    private boolean saveVcalToPim(String vcalData) {
        boolean returnValue = false;
        Log.write("ConversationViewController.saveVcardToPim() - Save VCAL: " + vcalData);
        try {
            // The text is parsed as UTF-8 through the PIM serial format reader, and only the first
            // item is used.
            ByteArrayInputStream stream = new ByteArrayInputStream(vcalData.getBytes("UTF-8"));
            PIMItem[] items = PIM.getInstance()
                    .fromSerialFormat(stream, "UTF-8");
            // An empty result makes items[0] throw, and a non-event item fails the cast; both land
            // in the generic catch and show dialog 1225.
            Log.write("Parsed " + items.length + " todo items. " + items[0].getClass().getName());
            Event todo = (Event) items[0];
            // An event with no fields counts as a failed parse.
            if (todo.getFields().length < 1) {
                throw new PIMException("Parsed VCAL resulting in no fields.");
            }
            // The event list is opened read-write for the import and closed in finally, even when
            // the import fails.
            EventList todoList = (EventList) PIM.getInstance()
                    .openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
            try {
                PIMItem savedToDo = todoList.importEvent(todo);

                // A null import result shows dialog 1225 and leaves false. Only a committed item
                // returns true and shows notice 1159.
                if (savedToDo == null) {
                    Log.write("ERROR: failed to save Event.");
                    Dialog sdErrorDialog = new Dialog(null, StringTable.getString(1225), null, 1094);
                    sdErrorDialog.show();
                } else {
                    savedToDo.commit();
                    returnValue = true;

                    new Dialog(null, StringTable.getString(1159), null, 1094).show();
                }
            } finally {
                todoList.close();
            }
        } catch (PIMException e) {
            Log.writeError("PIMException: " + e.toString(), e);
            // show the user the error message
            Dialog sdErrorDialog = new Dialog(null, StringTable.getString(1225), null, 1094);
            sdErrorDialog.show();
        } catch (OutOfMemoryError e) {
            Log.writeError("OutOfMemoryError: " + e.toString(), e);
            Dialog sdErrorDialog = new Dialog(null, StringTable.getString(1092), null, 1094);
            sdErrorDialog.show();
        } catch (Exception e) {
            Log.writeError("Exception: " + e.toString(), e);
            // show the user the error message
            Dialog sdErrorDialog = new Dialog(null, StringTable.getString(1225), null, 1094);
            sdErrorDialog.show();
        }
        return returnValue;
    }

    private void downloadAttachmentToFile(String filePath) {
        Log.write("downloadAttachmentToFile(\"" + filePath + "\")");
        // Starts downloading the first attachment of selectedMessage. A null path is used by the
        // vCalendar and vCard flows to fetch the data only.
        if ((selectedMessage != null)
                && (selectedMessage.getAttachmentCount() != 0)) {
            SsmImClient client = ((Messenger) screenSession)
                    .getClient();
            AttachmentStore stream = ((ChatApp) displayInfo)
                    .getGroupStore();
            Readiness detail = client.downloadAttachment(stream
                    .loadAttachment(selectedMessage.getAttachmentAt(0)), filePath, null);
            // A non-null progress handle is cached in the message store under the attachment id.
            if (detail != null) {
                ((ChatApp) displayInfo).getMessageDb()
                        .cacheDownload(selectedMessage.getAttachmentAt(0), detail);
            }
            // showDialog runs right after the download is started, not when it completes.
            showDialog(1179);
            return;
        }
        // Without a selected message or without attachments this throws; the text includes the
        // message, or "null".
        String msg = "Message does not contain any attachments. " + selectedMessage;
        throw new IllegalStateException(msg);
    }

    // ----------------------------------------------------------------------
    // markup taps
    // ----------------------------------------------------------------------

    public void onLinkAction(Paintable activeMarkup,
            Point pointOn) {
        // A link item opens as a URL. A labelled span is a phone number, shown as its text and
        // dialled with its label.
        if (activeMarkup instanceof LabelledItem) {
            onUrlTapped(((LabelledItem) activeMarkup).getLabel(), pointOn);
        } else if (activeMarkup instanceof LabeledSpan) {
            LabeledSpan tag = (LabeledSpan) activeMarkup;
            onPhoneTapped(tag.text, tag.label, pointOn);
        }
    }

    public void onTextSelected(Paintable label) {
        refreshLayout();
    }

    public void onPhoneTapped(String phone, String contactData, Point cRect2) {
        // The prompt is string 1095 with the number filled in; the link is "tel:" followed by the
        // label data.
        launchLink(1095, phone, "tel:" + contactData);
    }

    public void onUrlTapped(String urlStr, Point cRect2) {
        String url = urlStr;
        if (! urlStr.toLowerCase().startsWith("http")) {
            url = "http://" + urlStr;
        }
        launchLink(1096, urlStr, url);
    }

    private void launchLink(int messageKey, String content, String linkUrl) {
        // Builds the prompt from a string key and the content, then hands both to the app's URL
        // opener.
        String msg = StringTable.getString(messageKey);
        String showUrl = StringUtil.formatOne(msg, content);
        App.getInstance().openUrl(linkUrl, showUrl);
    }

    public void onOrientationChanged(int oldOrientation) {
        // Pinned state is read before the superclass relayout. If the view was pinned and is no
        // longer at the bottom afterwards, it scrolls back to the end.
        boolean autoScroll = false;
        if ((messageList != null) && (messageList instanceof TableView)
                && (! messageList.hasSelection()) && (messageList.getScrollPoint().y == Math
                .max(0, messageList.getContentHeight() - messageList.getHeight()))) {

            autoScroll = true;
        }

        super.onOrientationChanged(oldOrientation);

        if ((messageList != null) && (messageList instanceof TableView) && autoScroll
                && (! messageList.hasSelection()) && (messageList.getScrollPoint().y != Math
                .max(0, messageList.getContentHeight()
                - messageList.getHeight()))) {
            scrollToEnd();
        }
    }

    public void onSelect(TableView jG, int section, int row) {
        refreshLayout();
    }

    public void onStateChanged(TextFieldItem input, boolean hasFocus) {
        refreshLayout();
    }

    public void onProgress(int chunkBytes) {

    }

    public boolean onTick(long ms) {
        ImChatData conversation;
        // The value passed in is compared with the current thread id; on a match the client is
        // told a message was sent and true is returned.
        if (((conversation = ((Messenger) screenSession).conversation) != null) && (conversation.threadId == ms)) {
            SsmImClient client
                    = ((Messenger) screenSession).getClient();

            client.onMessageSent(conversation);
            return true;
        }
        return false;
    }

    public void onTimeout(long ms) {
        ImChatData thread;
        // The value passed in is used as a thread id; a thread found in the table becomes the
        // media source.
        if ((thread = ((ChatApp) displayInfo).getMessageTable()
                .getById(ms)) != null) {
            setMediaSource(thread);
        }
    }

    public void onFileSelected(EntityCache vc, String url, String vsIdOrPath) {

        int i;
        // The file name is the text after the last '/' and the MIME type is derived from the URL.
        // A URL without '/' is ignored.
        if ((i = url.lastIndexOf('/')) >= 0) {
            saveAttachment(url, url.substring(i + 1), MimeTypes.getMimeType(url),
                    vsIdOrPath);
        }
    }

    public void onVCalendarChosen(String valueText, String filePath, String vcsValue) {

        // The chosen value is used as the attachment URL, the file path plus ".vcs" as its name,
        // with MIME type text/x-vcalendar.
        saveAttachment(valueText, filePath + ".vcs", "text/x-vcalendar",
                vcsValue);
    }

    public void onVCardChosen(String id, String filePath, String vsIdOrPath) {

        // Same as the vCalendar case, with ".vcf" and text/x-vcard.
        saveAttachment(id, filePath + ".vcf", "text/x-vcard",
                vsIdOrPath);
    }

    public Widget getCellChild(TableView jG, int section) {
        return null;
    }

    // ----------------------------------------------------------------------
    // selection handling
    // ----------------------------------------------------------------------

    /**
     * Updates the selected message from the selected cell of the list.
     */
    private void refreshSelectedMessage() {
        // In compact layout selectedMessage keeps whatever a tap last set. Otherwise it is reset
        // and filled only from a selected bubble.
        if (Config.compactLayout) {
            return;
        }
        selectedMessage = null;

        Section message;
        if (messageList.hasSelection()
                && ((message = messageList.getSelectedCell()) != null)
                && (message instanceof ConversationCell)) {
            selectedMessage = ((ConversationCell) message).message;
        }
    }

    public void scrollToEnd() {
        // Scrolls to max(0, content height - view height); a list shorter than the view stays at
        // 0.
        messageList.moveContent(0, Math.max(0, messageList.getContentHeight() - messageList.getHeight()));
    }

    public void focusComposer() {
        // Only non-compact layout activates and shows the composer.
        if (! Config.compactLayout) {
            Widget composer = getHeaderPanel().findById(4);
            TextFieldItem t = (TextFieldItem) composer;
            composer.activate();
            t.tryShow();
            refreshLayout();
        }
    }

    public void endSelection(boolean selection, int action) {

        // pass onto the superclass
        super.setPaused(selection);
        // The flag goes to the superclass's setPaused; the rest of the class reads paused as the
        // check-mode flag. The checked ids are emptied on entry and on exit.
        selectedIds.removeAllElements();
        messageList.setCheckMode(selection);
        // Non-compact layout uses the action's string as the title in check mode and removes it on
        // exit.
        if (! Config.compactLayout) {
            // update title
            if (selection) {
                setTitle(StringTable.getString(action));
            } else {
                setTitle((String) null);
            }
        }
        updateRecipientLabels();
        refreshLayout();
        getHeaderPanel().invalidate();
        // The list jumps to its end on every mode change, and the composer is focused only when
        // leaving.
        scrollToEnd();
        if (! selection) {
            focusComposer();
        }
    }

    private void deleteSelected() {
        MessageStore store = ((ChatApp) displayInfo).getMessageDb();
        // With no message store nothing is deleted and check mode stays on.
        if (store != null) {
            try {
                // Each checked message is removed from the store and from messageIds. With none
                // checked, notice 1148 is shown.
                if (selectedIds.size() != 0) {
                    for (int i = 0; i < selectedIds.size(); i++) {
                        Long mId = (Long) selectedIds.elementAt(i);
                        store.removeMessageAndCommit(mId.longValue(), false);
                        messageIds.removeElement(mId);
                    }
                } else {
                    new Dialog(null, StringTable.getString(1148), this, 1094).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Selection mode is always left, even when nothing was selected or removal failed,
                // and the list shows what is left.
                endSelection(false, -1);
                reloadMessages();
            }
        }
    }

    private boolean isAllSelected() {
        // Compares counts only. E.g. two checked out of two gives true, and so do zero checked in
        // an empty conversation.
        if (selectedIds.size() == messageIds.size()) {
            return true;
        }
        return false;
    }

    private void onToggleAll(ToggleField jG) {
        // The toggle's new state selects or clears every message.
        if (jG.isChecked()) {
            selectAll();
        } else {
            clearSelection();
        }
    }

    public void clearSelection() {
        selectedIds.removeAllElements();
        // Reloading rebuilds the cells so their checks match the emptied set.
        reloadMessages();
    }

    public void selectAll() {
        selectedIds.removeAllElements();
        // Copies every id in list order, replacing any earlier selection.
        for (int i = 0; i < messageIds.size(); i++) {
            selectedIds.addElement(messageIds.elementAt(i));
        }
        reloadMessages();
    }

    /**
     * Updates the check state of the selection menu. Does nothing if no menu is available. Called when the selection state
     * changes.
     *
     * @param list
     *            the list grid that has the selection state
     */
    private void updateSelectionState(TableView list) {
        if (selectionMenu == null) {
            return; // no menu
        }
        // The select-all toggle is updated without notifying listeners (false argument), and its
        // row in the list is checked to match.
        boolean select = isAllSelected();

        selectionMenu.input.setCheckedState(select, false);
        list.setChecked(selectionMenu.offsetX,
                selectionMenu.offsetY, select);
    }

    public void onItemAdded(ToggleField jG) {
        // The center button is disabled when the select-all toggle reports an added item.
        getCenterButton().setDisabled(true);
    }

    public void onItemRemoved(ToggleField conversationFrame) {
        // The toggle's current checked state decides whether everything is selected or cleared.
        onToggleAll(conversationFrame);
    }

    public void onEvent(int startBytes, int endBytes, TextEditor absL) {
    }

    public void deliver(Widget inner) {
        // The header (tag 5) is laid out here, because createContentPanel made this controller its
        // updater.
        if (inner.tag == 5) {
            layoutActions();
        } else {
            super.deliver(inner);
        }
    }
}
