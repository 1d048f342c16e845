/*
 * Shows the user's own profile as a one-section table of seven rows, and lets each row be edited
 * in place or through a pushed child screen. initComponents copies the birthday, privacy, phone
 * number and show-number flag out of displayInfo. The table then pulls its cells from createCell,
 * and row taps land in onDragStart, which pushes a date picker, a tabbed page, a menu or another
 * screen. Edits go back out through sendProfileUpdate, which sends a ProfileRecord only when it
 * differs from the stored values, or through syncPrivacy for the show-number toggle. refresh and
 * onClose subscribe and unsubscribe the same event set, and the pending flag tells onClose whether
 * the screen is only covered by a child or is really closing.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class AccountSettingsForm extends CallScreen implements SelectionHandler, GestureHandler, TableDataSource, ItemEventHandler, FileSelectListener {
    /**
     * Center-button label for the status row. isEditable flips it between 1118 and 1034 when
     * Config.isTogglable is set, and onSelect resets it to 1118 whenever row 1 is selected.
     */
    private int cellState = 1118;
    /**
     * Keeps one cell per reuse id, so text typed into a cell survives when the table has no
     * reusable cell to hand back. createCell checks the table's pool first and this cache second,
     * and getCellText and handle read cells back out of it by id.
     */
    private KeyedPool cellCache = null;
    /**
     * Null means no birthday is set; formatBirthday then shows a placeholder string, and
     * onDragStart seeds the date picker with the current time.
     */
    private Calendar birthday;
    private int privacy = -1;
    private String phoneNumber;
    private boolean showPhoneNumber;
    /**
     * Set just before a child screen is pushed. onClose consumes it once, keeping cellCache when
     * the screen is only covered and clearing it on a real close.
     */
    private boolean pending;
    /**
     * Item ids for menu 1069, which checkPhoneNumber opens; visit maps 1177 to the photos
     * directory and 1174 to external memory.
     */
    private static final int[] menuIdsFirst = {1177, 1174};
    /**
     * Item ids for menu 1081, which row 0 opens; visit maps 1105 to checkPhoneNumber and 1082 to
     * showPhoneDialog.
     */
    private static final int[] menuIdsSecond = {1105, 1082};

    public AccountSettingsForm() {
        this.pending = false;
        this.cellCache = new KeyedPool();
    }

    /**
     * Builds the table under the header panel with tag 302, the id every other method uses to find
     * it again. It then loads the editable values from displayInfo; these copies are what the
     * cells display and what sendProfileUpdate compares against the stored values.
     */
    @Override
    public boolean initComponents() {
        super.initComponents();
        Widget Widget = getHeaderPanel();
        TableView tableView = new TableView(this, this);
        tableView.tag = 302;
        tableView.setDisplayMode(0);
        tableView.m_cellsFocusable = true;
        tableView.m_fillColor = -1185826;
        Widget.addChild(tableView);
        SsmIm bootService = (SsmIm) this.displayInfo;
        this.birthday = bootService.getBirthday();
        this.privacy = bootService.getPrivacy();
        this.phoneNumber = bootService.getPhoneNumber();
        this.showPhoneNumber = bootService.isFlagged();
        return true;
    }

    @Override
    public void layoutBody() {
        // In lite mode there is no centre label per row; the screen only sets its left button
        // and the right button state.
        if (Config.isLite) {
            setLeftButton(1126);
            setRightButtonState(1);
            return;
        }
        setLeftButton(1126);
        setRightButton(1016);
        // Kept for row 2, and when no cell has focus, since the switch has no case for either.
        int keyActionLeft = 2;
        TableView focusedCell = (TableView) getHeaderPanel().findById(302);
        Section sectionVar = focusedCell.getFocusedCell();
        if (sectionVar != null) {
            // offsetY is read as the row index here. Row 1 follows cellState only when
            // Config.isTogglable is set, so the label tracks the edit state that isEditable flips.
            // Row 5 mirrors showPhoneNumber; for example, focusing it while the number is shown
            // sets 1171.
            switch (sectionVar.offsetY) {
                case 0:
                    keyActionLeft = 1034;
                    break;
                case 1:
                    if (!Config.isTogglable) {
                        keyActionLeft = 1034;
                        break;
                    } else {
                        keyActionLeft = this.cellState;
                        break;
                    }
                case 3:
                    keyActionLeft = 1034;
                    break;
                case 4:
                    keyActionLeft = 1034;
                    break;
                case 5:
                    if (this.showPhoneNumber) {
                        keyActionLeft = 1171;
                        break;
                    } else {
                        keyActionLeft = 1168;
                        break;
                    }
                case 6:
                    keyActionLeft = 1143;
                    break;
            }
        }
        setCenterButton(keyActionLeft);
    }

    /**
     * Stretches the table to the added widget's width and to its height below the content top. For
     * example, a 240x320 widget with a content top of 40 gives the table bounds (0, 40, 240, 280);
     * relayout then fits the rows to the new size.
     */
    @Override
    public void onChildAdded(Widget Widget) {
        super.onChildAdded(Widget);
        TableView tableView = (TableView) getHeaderPanel().findById(302);
        Rect layoutRect = Widget.getBounds();
        int headerHeight = getContentTop();
        if (tableView != null) {
            Rect rect = tableView.getBounds();
            rect.position.x = 0;
            rect.position.y = headerHeight;
            rect.size.width = layoutRect.size.width;
            rect.size.height = layoutRect.size.height - headerHeight;
            tableView.setBounds(rect);
            tableView.relayout();
        }
    }

    /**
     * Two thirds of the frame width, minus the widget's width, minus 4. A 240-wide frame and a
     * 100-wide widget give 160 - 100 - 4 = 56, and a wide enough widget yields a negative value.
     */
    @Override
    public int getHeightOffset(Widget Widget) {
        Widget frame = getFrame();
        return ((frame.getWidth() * 2) / 3) - Widget.getWidth() - 4;
    }

    /**
     * Casts displayInfo to ChatApp, as other methods here also do alongside the SsmIm cast.
     */
    public int getCounterValue() {
        return ((ChatApp) this.displayInfo).countMessages();
    }

    /**
     * Subscribes to the event types that handle reacts to. Types 19 and 27 pass displayInfo as the
     * third argument while the others pass null, and onClose unsubscribes with the very same
     * arguments. The table is then relaid out, so its cells are rebuilt from the current field
     * values.
     */
    @Override
    public void refresh() {
        super.refresh();
        EventQueue.subscribe(this, 9, (Formatting) null);
        EventQueue.subscribe(this, 11, (Formatting) null);
        EventQueue.subscribe(this, 19, (Formatting) ((ChatApp) this.displayInfo));
        EventQueue.subscribe(this, 27, (Formatting) ((ChatApp) this.displayInfo));
        EventQueue.subscribe(this, 57, (Formatting) null);
        EventQueue.subscribe(this, 58, (Formatting) null);
        EventQueue.subscribe(this, 70, (Formatting) null);
        EventQueue.subscribe(this, 64, (Formatting) null);
        EventQueue.subscribe(this, 63, (Formatting) null);
        TableView tableView = (TableView) getHeaderPanel().findById(302);
        if (tableView != null) {
            tableView.relayout();
        }
    }

    /**
     * Null in lite mode; otherwise the table, found through the frame by tag 302.
     */
    public Widget getFocusedPanel() {
        if (!Config.isLite) {
            return getFrame().findById(302);
        }
        return null;
    }

    /**
     * Drops every subscription made in refresh. When pending is set, the screen is only being
     * covered by a child it pushed, so the flag is reset and cellCache is kept, letting edited
     * cells come back intact. Otherwise the cache is emptied.
     */
    @Override
    public void onClose() {
        super.onClose();
        EventQueue.unsubscribe(this, 9, (Formatting) null);
        EventQueue.unsubscribe(this, 11, (Formatting) null);
        EventQueue.unsubscribe(this, 19, (Formatting) ((ChatApp) this.displayInfo));
        EventQueue.unsubscribe(this, 27, (Formatting) ((ChatApp) this.displayInfo));
        EventQueue.unsubscribe(this, 57, (Formatting) null);
        EventQueue.unsubscribe(this, 58, (Formatting) null);
        EventQueue.unsubscribe(this, 70, (Formatting) null);
        EventQueue.unsubscribe(this, 64, (Formatting) null);
        EventQueue.unsubscribe(this, 63, (Formatting) null);
        if (this.pending) {
            this.pending = false;
        } else {
            this.cellCache.clear();
        }
    }

    /**
     * i2 is the row index. Most rows use the same lookup: a reusable cell from the table, else the
     * one in cellCache, else a new one. A cell is added to the cache only when none is there for
     * its id. Values that can change are set on every call, while titles and styles are set only
     * on creation. Rows outside 0 to 6 return null.
     */
    public Section createCell(TableView tableView, int i, int i2) {
        Section sectionVar = null;
        ChatApp bootService = (ChatApp) this.displayInfo;
        int keyActionLeft = 0;
        switch (i2) {
            case 0:
                String str = "CellReuseIdDisplayImage";
                Section sectionVar2 = this.cellCache.peek(str);
                DetailedCell detailedCell = (DetailedCell) tableView.findReusableCell(str);
                if (detailedCell == null) {
                    detailedCell = (DetailedCell) sectionVar2;
                }
                if (detailedCell == null) {
                    detailedCell = new DetailedCell(str, this, true);
                    // Marks that the new cell has to go into cellCache once it is filled.
                    keyActionLeft = 1;
                }
                // Without a cached cell for this id, the title is set and the cell is queued for
                // caching, even when the table supplied the cell.
                if (sectionVar2 == null) {
                    detailedCell.setText(StringTable.getString(1082));
                    keyActionLeft = 1;
                }
                if (StringUtil.isEmpty(this.phoneNumber)) {
                    detailedCell.setDetail(this.phoneNumber);
                } else {
                    detailedCell.setDetail(this.phoneNumber);
                }
                // The own picture, or the default one, is the icon of the cell.
                if (bootService.helper.getDefaultIcon() != null) {
                    detailedCell.setIcon(bootService.helper.getDefaultIcon());
                }
                if (keyActionLeft != 0) {
                    this.cellCache.add(detailedCell);
                }
                return detailedCell;
            case 1:
                // The status cell goes through createCustomCell with a limit of 256, but the lines
                // below set the field limit to 40 on every call, so 40 is the limit that stays in
                // force.
                ListItem listItem = (ListItem) createCustomCell(tableView, "CellReuseIdCustomStatus", StringTable.getString(1098), bootService.getStatusText(), 256);
                TextFieldItem textFieldItem = listItem.content;
                textFieldItem.constraints = 2097152;
                textFieldItem.maxLength = 40;
                textFieldItem.setAlignment(10);
                textFieldItem.hint = StringTable.getString(1098);
                return listItem;
            case 2:
                String str2 = "CellReuseIdAccount";
                Section sectionVar3 = this.cellCache.peek(str2);
                DetailCell detailCell = (DetailCell) tableView.findReusableCell(str2);
                if (detailCell == null) {
                    detailCell = (DetailCell) sectionVar3;
                }
                if (detailCell == null) {
                    detailCell = new DetailCell(str2, this);
                    detailCell.setTitle(StringTable.getString(1037));
                    detailCell.setTextStyle(4);
                }
                // A cell already cached is not added again, so the cache holds one cell per id.
                if (sectionVar3 == null) {
                    this.cellCache.add(detailCell);
                }
                detailCell.setText(bootService.getName());
                return detailCell;
            case 3:
                String str3 = "CellReuseIdBirthday";
                Section sectionVar4 = this.cellCache.peek(str3);
                DetailCell parts = (DetailCell) tableView.findReusableCell(str3);
                if (parts == null) {
                    parts = (DetailCell) sectionVar4;
                }
                if (parts == null) {
                    parts = new DetailCell(str3, this);
                    parts.setTitle(StringTable.getString(1017));
                    parts.setTextStyle(4);
                }
                if (sectionVar4 == null) {
                    this.cellCache.add(parts);
                }
                // Formatted on each call, so a birthday saved in the date picker shows on the next
                // relayout.
                parts.setText(formatBirthday(this.birthday));
                return parts;
            case 4:
                String str4 = "CellReuseIdBirthdayPrivacy";
                Section sectionVar5 = this.cellCache.peek(str4);
                DetailCell parts2 = (DetailCell) tableView.findReusableCell(str4);
                if (parts2 == null) {
                    parts2 = (DetailCell) sectionVar5;
                }
                if (parts2 == null) {
                    parts2 = new DetailCell(str4, this);
                    parts2.setTitle(StringTable.getString(1018));
                    parts2.setTextStyle(4);
                }
                if (sectionVar5 == null) {
                    this.cellCache.add(parts2);
                }
                // privacy is the tab index chosen in the TabbedPage; tabTitleKey turns it into the
                // string id of that tab's title.
                parts2.setText(StringTable.getString(TabbedPage.tabTitleKey(this.privacy)));
                return parts2;
            case 5:
                String str5 = "CellReuseIdShowPhoneNumber";
                this.cellCache.peek(str5);
                InputBox inputBox = (InputBox) tableView.findReusableCell(str5);
                if (inputBox == null) {
                    // The checkbox listener copies the checked state into showPhoneNumber and
                    // calls syncPrivacy, which contacts the host only if the state differs from
                    // the stored flag.
                    inputBox = new InputBox(str5, new ToggleFieldListener() {
                        final AccountSettingsForm owner;

                        {
                            this.owner = AccountSettingsForm.this;
                        }

                        @Override
                        public void onItemAdded(ToggleField checkBox) {
                        }

                        @Override
                        public void onItemRemoved(ToggleField checkBox) {
                            AccountSettingsForm.setShowPhoneNumber(this.owner, checkBox.isChecked());
                            AccountSettingsForm.refreshPhone(this.owner);
                        }
                    }, -1, 0);
                    inputBox.setInputText(StringTable.getString(1256));
                }
                // The editable state mirrors showPhoneNumber, which onDragStart flips when this
                // row is tapped.
                inputBox.setEditable(this.showPhoneNumber);
                return inputBox;
            case 6:
                String str6 = "CellReuseIdRankLabel";
                Section sectionVar7 = this.cellCache.peek(str6);
                Section sectionVar8 = tableView.findReusableCell(str6);
                if (sectionVar8 == null) {
                    sectionVar8 = sectionVar7;
                }
                if (sectionVar8 == null) {
                    // Row 6 is a plain labelled Section; tapping it pushes another screen in
                    // onDragStart.
                    sectionVar8 = new Section(str6);
                    sectionVar8.setText(StringTable.getString(1111));
                    sectionVar8.setTextStyle(4);
                }
                if (sectionVar7 == null) {
                    this.cellCache.add(sectionVar8);
                }
                return sectionVar8;
            default:
                return sectionVar;
        }
    }

    /**
     * Shared lookup for editable list cells. The caption is set only when a new cell is made, and
     * the initial text and a positive maxLength only when the id is not yet cached, so text typed
     * into a cached cell is not overwritten on relayout. The field listener is set on every call,
     * so field callbacks always reach this form.
     */
    private Section createCustomCell(TableView tableView, String str, String str2, String str3, int maxLength) {
        Section sectionVar = this.cellCache.peek(str);
        ListItem listItem = (ListItem) tableView.findReusableCell(str);
        boolean keyActionLeft = false;
        if (listItem == null) {
            listItem = (ListItem) sectionVar;
        }
        if (listItem == null) {
            listItem = new ListItem(str, this);
            keyActionLeft = true;
            listItem.setCaption(str2);
        }
        if (sectionVar == null) {
            listItem.setText(str3);
            if (maxLength > 0) {
                listItem.content.maxLength = maxLength;
            }
            keyActionLeft = true;
        }
        if (keyActionLeft) {
            this.cellCache.add(listItem);
        }
        listItem.content.listener = this;
        return listItem;
    }

    /**
     * A null birthday gives string 1204; otherwise the calendar is formatted with the pattern held
     * under string 1079.
     */
    private String formatBirthday(Calendar calendar) {
        return calendar == null ? StringTable.getString(1204) : DateFormatter.format(StringTable.getString(1079), calendar, LabelProvider.getInstance());
    }

    /**
     * Returns the shared static item arrays for menus 1069 and 1081, and null for any other menu
     * id.
     */
    public int[] getButtonLabels(int i) {
        if (i == 1069) {
            return menuIdsFirst;
        }
        if (i == 1081) {
            return menuIdsSecond;
        }
        return null;
    }

    /**
     * Null or empty roots are ignored. Otherwise the main EntityCache is started at that root,
     * limited to EntityCache.IMAGE_EXTENSIONS and with this form as listener, so a chosen file
     * reaches onFileSelected. pending is set before the push so that onClose keeps the cells.
     */
    private void requestPhoneChange(String str) {
        if (StringUtil.isEmpty(str)) {
            return;
        }
        EntityCache entityCache = (EntityCache) ObjectFactory.getMainCache();
        entityCache.start(StringTable.getString(1068), str, EntityCache.IMAGE_EXTENSIONS, this);
        this.pending = true;
        push(entityCache);
    }

    /**
     * Only menus tagged 112 are handled here. Items 1082 and 1105 run the superclass handling
     * first and then act, while 1174 and 1177 skip it entirely. Any other item or menu goes only
     * to the superclass.
     */
    public void visit(MenuForm menuForm, int i) {
        boolean keyActionLeft = false;
        if (menuForm.tag == 112) {
            switch (i) {
                case 1082:
                    super.visit(menuForm, i);
                    showPhoneDialog();
                    keyActionLeft = true;
                    break;
                case 1105:
                    super.visit(menuForm, i);
                    checkPhoneNumber();
                    keyActionLeft = true;
                    break;
                case 1174:
                    requestPhoneChange(ServiceLocator.getInstance().getExtMemoryRoot());
                    keyActionLeft = true;
                    break;
                case 1177:
                    requestPhoneChange(ServiceLocator.getInstance().getPhotosDir());
                    keyActionLeft = true;
                    break;
            }
        }
        if (!keyActionLeft) {
            super.visit(menuForm, i);
        }
    }

    /**
     * With external memory present, the user chooses a root through menu 1069; without it, the
     * photos directory is used directly.
     */
    private void checkPhoneNumber() {
        if (ServiceLocator.getInstance().getExtMemoryRoot() != null) {
            showMenu(1069);
        } else {
            requestPhoneChange(ServiceLocator.getInstance().getPhotosDir());
        }
    }

    /**
     * The dialog is tagged 306 so that onRecordAdded can treat its 1118 button as saving the typed
     * number; lite mode drops the third button. The field is prefilled with the current number and
     * capped at 30 characters.
     */
    private void showPhoneDialog() {
        int[] iArr = !Config.isLite ? new int[]{1033, 1118, 1054} : new int[]{1033, 1118};
        MenuScreen menuScreen = new MenuScreen(StringTable.getString(1082), null, this, iArr);
        menuScreen.tag = 306;
        TextFieldItem textFieldItem = menuScreen.contentItem;
        textFieldItem.constraints = 1048576;
        textFieldItem.maxLength = 30;
        textFieldItem.setText(this.phoneNumber);
        menuScreen.show();
    }

    /**
     * i2 is the tapped row. Rows 0, 3, 4, 5 and 6 return true; rows 1 and 2 return false, leaving
     * them to the caller. Every branch that pushes a screen sets pending first.
     */
    public boolean onDragStart(final Section sectionVar, TableView tableView, int i, int i2) {
        boolean keyActionLeft = false;
        switch (i2) {
            // In lite mode the number dialog opens at once; otherwise menu 1081 offers it
            // alongside the file path through checkPhoneNumber.
            case 0:
                if (Config.isLite) {
                    showPhoneDialog();
                } else {
                    showMenu(1081);
                }
                keyActionLeft = true;
                break;
            case 3:
                // On save, the chosen calendar becomes the birthday, the tapped cell's text is
                // refreshed directly, the picker is popped and the profile update is sent. Cancel
                // only pops the picker.
                DatePickerListener birthdayListener = new DatePickerListener() {
                    final AccountSettingsForm owner;
                    private final Section section;

                    {
                        this.owner = AccountSettingsForm.this;
                        this.section = sectionVar;
                    }

                    public void onCancel(DatePicker datePicker) {
                        this.owner.popChild();
                    }

                    public void onSave(DatePicker datePicker) {
                        AccountSettingsForm.setBirthday(this.owner, datePicker.calendar);
                        AccountSettingsForm accountSettingsForm = this.owner;
                        ((DetailCell) this.section).setText(AccountSettingsForm.formatBirthdayOf(accountSettingsForm, AccountSettingsForm.getBirthday(accountSettingsForm)));
                        this.owner.popChild();
                        AccountSettingsForm.sendBirthday(this.owner);
                    }
                };
                DatePicker datePicker;
                if (Config.isLite) {
                    datePicker = new BoundedPanel(this.screenId, birthdayListener);
                } else {
                    datePicker = new DatePicker(this.screenId, birthdayListener);
                }
                // Without a birthday, the picker starts at the current time rather than receiving
                // a null calendar.
                if (this.birthday == null) {
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(new Date());
                    datePicker.setCalendar(instance);
                } else {
                    datePicker.setCalendar(this.birthday);
                }
                this.pending = true;
                push(datePicker);
                keyActionLeft = true;
                break;
            case 4:
                // On save, the selected tab index becomes the privacy value, and the update is
                // sent before the page is popped.
                TabbedPageListener privacyListener = new TabbedPageListener() {
                    final AccountSettingsForm owner;

                    {
                        this.owner = AccountSettingsForm.this;
                    }

                    public void onCancel(TabbedPage tabbedPage) {
                        this.owner.popChild();
                    }

                    public void onSave(TabbedPage tabbedPage) {
                        AccountSettingsForm.setPrivacy(this.owner, tabbedPage.selectedTab);
                        AccountSettingsForm.sendBirthday(this.owner);
                        this.owner.popChild();
                    }
                };
                TabbedPage tabbedPage = new TabbedPage(this.screenId, privacyListener);
                this.pending = true;
                tabbedPage.selectedTab = this.privacy;
                push(tabbedPage);
                keyActionLeft = true;
                break;
            case 5:
                // Flipped locally first; syncPrivacy then calls the host only when the new value
                // differs from the stored flag. handle updates that stored flag on event 63.
                this.showPhoneNumber = !this.showPhoneNumber;
                tableView.relayout();
                refreshLayout();
                syncPrivacy();
                keyActionLeft = true;
                break;
            case 6:
                // Opens the screen that ObjectFactory supplies for this screenId, keeping the
                // cells through pending.
                Screen gridCache = ObjectFactory.getGridCache(this.screenId);
                this.pending = true;
                push(gridCache);
                keyActionLeft = true;
                break;
        }
        return keyActionLeft;
    }

    /**
     * When a child tagged 8128906 is added, the file path starts through checkPhoneNumber.
     */
    @Override
    public void onItemAdded(Widget Widget) {
        super.onItemAdded(Widget);
        if (Widget.tag == 8128906) {
            checkPhoneNumber();
        }
    }

    public int getRowHeight(TableView tableView, int i) {
        return 0;
    }

    public int getCellBackground(TableView tableView, int i, int i2) {
        return -1;
    }

    public int getSectionCount(TableView tableView) {
        return 1;
    }

    public int getRowCount(TableView tableView, int i) {
        return 7;
    }

    /**
     * Rows 0 and 1 are 58 high; every other row is 46.
     */
    public int getCellHeight(TableView tableView, int i, int i2) {
        if (i2 == 0) {
            return 58;
        }
        return i2 == 1 ? 58 : 46;
    }

    public String getTitle(TableView tableView, int i) {
        return null;
    }

    public boolean hasHeaders() {
        return false;
    }

    /**
     * keyActionLeft marks the event as consumed, and only unconsumed events reach the superclass.
     * keyActionLeft2 requests a relayout of the table after the switch.
     */
    @Override
    public void handle(AppEvent attachmentEvent) {
        boolean keyActionLeft = false;
        boolean keyActionLeft2 = false;
        SsmIm bootService = (SsmIm) this.displayInfo;
        switch (attachmentEvent.type) {
            case 19:
                // Event 19 reloads the default icon into the cached row 0 cell, if that cell
                // exists yet.
                DetailedCell detailedCell = (DetailedCell) this.cellCache.peek("CellReuseIdDisplayImage");
                if (detailedCell != null) {
                    detailedCell.setIcon(bootService.helper.getDefaultIcon());
                    detailedCell.invalidate();
                    detailedCell.update();
                }
                keyActionLeft = true;
                break;
            case 54:
                // Event 54 shows a dialog tagged 304 and then falls into 53, so both end the file
                // operation. The progress dialog is cleared, and both subscriptions made in
                // onFileSelected are dropped.
                Dialog massInviteForm = new Dialog(null, StringTable.getString(1153), this, 1094);
                massInviteForm.tag = 304;
                massInviteForm.show();
                // falls through to the shared cleanup
            case 53:
                keyActionLeft = true;
                clearDialog();
                EventQueue.unsubscribe(this, 54, (Formatting) null);
                EventQueue.unsubscribe(this, 53, (Formatting) null);
                break;
            case 57:
                clearDialog();
                keyActionLeft = true;
                keyActionLeft2 = true;
                break;
            case 58:
                // Event 58 puts the stored status text into the status field and reloads birthday,
                // privacy and phone number from displayInfo; showPhoneNumber is not reloaded here.
                // The dialog it shows is tagged 305, which onRecordAdded ignores.
                Section sectionVar2 = this.cellCache.peek("CellReuseIdCustomStatus");
                if (sectionVar2 != null) {
                    TextFieldItem textFieldItem = ((ListItem) sectionVar2).content;
                    if (textFieldItem != null) {
                        textFieldItem.setText(bootService.getStatusText());
                    }
                }
                this.birthday = bootService.getBirthday();
                this.privacy = bootService.getPrivacy();
                this.phoneNumber = bootService.getPhoneNumber();
                keyActionLeft2 = true;
                clearDialog();
                keyActionLeft = true;
                Dialog massInviteForm2 = new Dialog(null, StringTable.getString(1155), this, 1094);
                massInviteForm2.tag = 305;
                massInviteForm2.show();
                break;
            case 63:
                // Event 63 carries the new flag in its showPhoneNumber property. The flag is
                // stored in displayInfo and the state is saved; the Boolean cast requires that
                // property to be present.
                bootService.updateFlag(((Boolean) attachmentEvent.properties.get("showPhoneNumber")).booleanValue());
                bootService.getState().save();
                clearDialog();
                keyActionLeft2 = true;
                keyActionLeft = true;
                break;
            case 64:
                // Event 64 reads the flag back and sets the row 5 label directly, without waiting
                // for layoutBody.
                this.showPhoneNumber = bootService.isFlagged();
                keyActionLeft2 = true;
                if (this.showPhoneNumber) {
                    setCenterButton(1171);
                } else {
                    setCenterButton(1168);
                }
                clearDialog();
                Dialog massInviteForm3 = new Dialog(null, StringTable.getString(1155), this, 1094);
                massInviteForm3.tag = 305;
                massInviteForm3.show();
                keyActionLeft = true;
                break;
            case 70:
                // Event 70 dismisses an enabled overlay but leaves the event unconsumed, so the
                // superclass sees it too.
                if (this.overlay != null && !this.overlay.disabled) {
                    MenuForm menuForm = this.overlay;
                    menuForm.dismiss(-1);
                }
                break;
        }
        if (keyActionLeft2) {
            TableView tableView = (TableView) getFrame().findById(302);
            tableView.relayout();
        }
        if (!keyActionLeft) {
            super.handle(attachmentEvent);
        }
    }

    /**
     * Dispatches on the dialog's tag. 304 and 305 need nothing more, and 307, the empty-number
     * warning, reopens the number dialog. 306 with button 1118 saves the number. Other tags and
     * buttons do nothing beyond the superclass call.
     */
    @Override
    public void onRecordAdded(Dialog massInviteForm, int i) {
        super.onRecordAdded(massInviteForm, i);
        int settings = massInviteForm.tag;
        if (settings != 304) {
            if (settings == 305) {
                return;
            }
            if (settings != 306) {
                if (settings == 307) {
                    showPhoneDialog();
                    return;
                }
                return;
            } else if (i == 1118) {
                MenuScreen menuScreen = (MenuScreen) massInviteForm;
                TextFieldItem textFieldItem = menuScreen.contentItem;
                String str = textFieldItem.getText();
                // An empty number is refused with a warning tagged 307; after that warning closes,
                // the 307 branch brings the number dialog back.
                if (StringUtil.isEmpty(str)) {
                    Dialog massInviteForm2 = new Dialog(null, StringTable.getString(1058), this, 1094);
                    massInviteForm2.tag = 307;
                    massInviteForm2.show();
                    return;
                }
                // Stored before sendProfileUpdate, which builds its record from this field.
                this.phoneNumber = str;
                sendProfileUpdate();
                ((TableView) getHeaderPanel().findById(302)).relayout();
                return;
            } else {
                return;
            }
        }
    }

    /**
     * pending is set because the pushed form only covers this screen, so cellCache is kept across
     * the push.
     */
    public void onLeftPressed() {
        this.pending = true;
        push(ObjectFactory.getFormCache(this.screenId));
    }

    public void onRightPressed() {
        showExitDialog((RecordEventListener) this);
    }

    /**
     * The back key does the same as the left button.
     */
    public void onBackPressed() {
        onLeftPressed();
    }

    /**
     * The status comes from the status cell's current text when that cell exists, and from
     * displayInfo otherwise. Only when the record reports a change are progress dialog 1138 shown
     * and the record handed to the host, so repeated calls with unchanged values send nothing.
     */
    private void sendProfileUpdate() {
        SsmIm bootService = (SsmIm) this.displayInfo;
        ProfileRecord profileUpdateModel = new ProfileRecord(this, this.privacy, this.birthday, getCellText("CellReuseIdCustomStatus", bootService.getStatusText()), this.phoneNumber, bootService);
        if (profileUpdateModel.isChanged()) {
            showDialog(1138);
            ObjectFactory.getBase(this.screenId).getHost().handleRequest(profileUpdateModel);
        }
    }

    /**
     * Compares against displayInfo's stored flag and calls setOnline only on a mismatch, so
     * toggling twice back to the stored value sends nothing.
     */
    private void syncPrivacy() {
        SsmIm bootService = (SsmIm) this.displayInfo;
        if (this.showPhoneNumber != bootService.isFlagged()) {
            showDialog(1138);
            ObjectFactory.getBase(this.screenId).getHost().setOnline(this.showPhoneNumber);
        }
    }

    /**
     * Returns str2 when the cell for str is not cached or has no field, for example before the
     * status row has been built.
     */
    private String getCellText(String str, String str2) {
        Section sectionVar = this.cellCache.peek(str);
        if (sectionVar != null) {
            TextFieldItem textFieldItem = ((ListItem) sectionVar).content;
            if (textFieldItem != null) {
                return textFieldItem.getText();
            }
        }
        return str2;
    }

    /**
     * Key types 0, 1 and 4 go to the table first. Types 7, 8 and 9 open the exit dialog but stay
     * unconsumed, so the superclass sees them as well, as it does anything the table leaves
     * unconsumed.
     */
    @Override
    public boolean handleKeyEvent(int i, int i2) {
        boolean keyActionLeft = false;
        switch (i2) {
            case 0:
            case 1:
            case 4:
                Widget descendant = getHeaderPanel().findById(302);
                if (descendant != null) {
                    keyActionLeft = descendant.handleKey(i, i2);
                }
                break;
            case 7:
            case 8:
            case 9:
                onRightPressed();
                break;
        }
        if (!keyActionLeft) {
            keyActionLeft = super.handleKeyEvent(i, i2);
        }
        return keyActionLeft;
    }

    public boolean onScroll(TableView tableView, int i, int i2) {
        return true;
    }

    /**
     * In togglable mode, selecting the field commits its text; otherwise nothing is sent here.
     */
    public void onSelect(TextFieldItem textFieldItem) {
        if (Config.isTogglable) {
            sendProfileUpdate();
        }
    }

    /**
     * Sends any pending edit first. In togglable mode it then flips the field: with cellState 1118
     * the field is deactivated and cellState becomes 1034; otherwise the field is activated and
     * cellState reset to 1118. refreshLayout then updates the center button, and the method always
     * returns true.
     */
    public boolean isEditable(TextFieldItem textFieldItem) {
        sendProfileUpdate();
        int i = 1118;
        if (Config.isTogglable) {
            if (this.cellState == 1118) {
                textFieldItem.deactivate(false);
                i = 1034;
                this.cellState = i;
            } else {
                textFieldItem.activate();
                this.cellState = i;
            }
        }
        refreshLayout();
        return true;
    }

    /**
     * After a rotation, the active text field, if there is one, is reselected in the table.
     */
    @Override
    public void onOrientationChanged(int oldOrientation) {
        super.onOrientationChanged(oldOrientation);
        if (TextFieldItem.getInstance() != null) {
            selectCell(TextFieldItem.getInstance());
        }
    }

    private void selectCell(TextFieldItem textFieldItem) {
        TableView tableView;
        // A cell is selected only while nativePanelVisible is set, which nothing sets to true.
        if (this.nativePanelVisible && (tableView = (TableView) getHeaderPanel().findById(302)) != null && tableView.canSelect(textFieldItem)) {
            tableView.selectItem(textFieldItem);
        }
    }

    /**
     * Any state change of the field hides the native panel.
     */
    public void onStateChanged(TextFieldItem textFieldItem, int i) {
        setNativePanelVisible(false);
    }

    /**
     * Selecting row 1 resets cellState to 1118; outside lite mode, the buttons are then
     * recomputed.
     */
    public void onSelect(TableView tableView, int i, int i2) {
        if (i2 == 1) {
            this.cellState = 1118;
        }
        if (!Config.isLite) {
            refreshLayout();
        }
    }

    /**
     * Each change of the field's state sends the profile update, which goes out only if a value
     * differs.
     */
    public void onStateChanged(TextFieldItem textFieldItem, boolean z) {
        sendProfileUpdate();
    }

    public int getCallType() {
        return 2;
    }

    /**
     * Progress dialog 1154 stays up until event 53 or 54 arrives; both are subscribed here and
     * unsubscribed in handle, which also clears the dialog. The chosen path str is what gets sent.
     */
    public void onFileSelected(EntityCache entityCache, String str, String str2) {
        Messenger messenger = (Messenger) ObjectFactory.getBase(this.screenId);
        showDialog(1154);
        EventQueue.subscribe(this, 53, (Formatting) null);
        EventQueue.subscribe(this, 54, (Formatting) null);
        messenger.getClient().sendFileOperation(str, null);
    }

    public Widget getCellChild(TableView tableView, int i) {
        return null;
    }

    public Widget getChildAt(TableView tableView, int i, int i2, int i3) {
        return null;
    }

    /**
     * Static accessors through which the anonymous listeners in createCell and onDragStart read
     * and write this form's private state.
     */
    public static final void setShowPhoneNumber(AccountSettingsForm accountSettingsForm, boolean z) {
        accountSettingsForm.showPhoneNumber = z;
    }

    public static final void refreshPhone(AccountSettingsForm accountSettingsForm) {
        accountSettingsForm.syncPrivacy();
    }

    public static final void setPrivacy(AccountSettingsForm accountSettingsForm, int i) {
        accountSettingsForm.privacy = i;
    }

    public static final void sendBirthday(AccountSettingsForm accountSettingsForm) {
        accountSettingsForm.sendProfileUpdate();
    }

    public static final void setBirthday(AccountSettingsForm accountSettingsForm, Calendar calendar) {
        accountSettingsForm.birthday = calendar;
    }

    public static final Calendar getBirthday(AccountSettingsForm accountSettingsForm) {
        return accountSettingsForm.birthday;
    }

    public static final String formatBirthdayOf(AccountSettingsForm accountSettingsForm, Calendar calendar) {
        return accountSettingsForm.formatBirthday(calendar);
    }
}
