/*
 * Builds the context menu for one account (item) and carries out the chosen entry. buildMenu
 * records the host screen and picks entry codes from item's notify, blocked, private and favorite
 * state. The menu reports the selection to visit, which acts at once or shows a confirm dialog
 * tagged 401, 402 or 403 with this as its listener. onRecordAdded then performs the confirmed
 * action when button 1157 was pressed. buildMenu must run first, because visit and onRecordAdded
 * both read host.
 */
package unnamed;

public final class MessageActionHandler implements ValueVisitor, RecordEventListener {
    /**
     * Read without a null check in buildMenu and by most visit cases, so it must be set before the
     * menu is built.
     */
    public AccountSettings item;
    /**
     * Optional. When it is null, entry 1073 is left out of the menu.
     */
    public ImChatData target;
    private GameScreen host;

    /**
     * Entries appear in append order. For example, with notify off, not blocked, not private and
     * no target, the menu is 1144, 1005, 1030, 1022.
     */
    public final void buildMenu(GameScreen screen, Widget anchor, int flags) {
        this.host = screen;
        IntVector flagList = new IntVector(5, 1, false);
        if (this.target != null) {
            flagList.append(1073);
        }
        flagList.append(1144);
        // 1005 is offered only when notify is off and the account is not blocked.
        if (!this.item.isNotifyEnabled() && !this.item.isBlocked()) {
            flagList.append(1005);
        }
        if (!this.item.isPrivate()) {
            flagList.append(1030);
        }
        // With notify on, exactly one of 1113 or 1009 is offered, chosen by isFavorite.
        if (this.item.isNotifyEnabled()) {
            if (this.item.isFavorite()) {
                flagList.append(1113);
            } else {
                flagList.append(1009);
            }
        }
        // Exactly one of 1163 or 1022 is offered, depending on the blocked state.
        if (this.item.isBlocked()) {
            flagList.append(1163);
        } else {
            flagList.append(1022);
        }
        MenuForm menu = new MenuForm(this.item.getDisplayName(), this, flagList.toArray(), null, 1);
        menu.show(anchor);
    }

    /**
     * Rejects every selection.
     */
    public final boolean accept(int selection) {
        return false;
    }

    /**
     * Dispatches by dialog tag, and only button 1157 acts: tag 401 completes the target message,
     * 402 adds item through the host, and 403 removes it.
     */
    public final void onRecordAdded(Dialog popup, int buttonId) {
        Messenger baseObj = (Messenger) ObjectFactory.getBase(this.host.screenId);
        SsmImClient messengerApp = baseObj.getClient();
        if (popup.tag == 401) {
            if (buttonId == 1157 && this.target != null) {
                messengerApp.completeMessage(this.target);
            }
        } else if (popup.tag == 402) {
            if (buttonId == 1157) {
                this.host.onAddItem(this.item);
            }
        } else if (popup.tag == 403 && buttonId == 1157 && this.item != null) {
            this.host.onRemoveItem(this.item);
        }
    }

    public final void onRecordSelected(Dialog popup) {
    }

    public final void onRecordRemoved(Dialog popup) {
    }

    /**
     * The client is looked up through the host's screenId each time, so host must already be set
     * by buildMenu.
     */
    public final void visit(MenuForm menu, int selection) {
        BuddyCellCallback cb;
        ActionHolder dialog;
        ProfileScreen infoPage;
        int caller = this.host.screenId;
        ChatApp latestRuntime = (ChatApp) this.host.displayInfo;
        SsmImClient sender = ((Messenger) ObjectFactory.getBase(caller)).getClient();
        switch (selection) {
            case 1005:
                // Copied into a final local so the anonymous callback can keep it.
                final SsmImClient smsClient = sender;
                cb = new BuddyCellCallback() {
                    private final SsmImClient client;

                    {
                        this.client = smsClient;
                    }

                    // Sends an empty SMS using the confirmed record's fallbackName and host, then
                    // shows a notice.
                    public final void onConfirm(Object selectedItem) {
                        AccountSettings record = (AccountSettings) selectedItem;
                        this.client.sendSms(record.fallbackName, record.host, "");
                        Dialog myNotice = new Dialog(null, StringTable.getString(1008), null, 1094);
                        myNotice.show();
                    }
                };
                dialog = new ActionHolder(StringUtil.formatOne(StringTable.getString(1006), this.item.getDisplayName()), this.item, cb);
                dialog.show();
                break;
            case 1009:
                ContactStore store = latestRuntime.groupDb;
                // The group is fetched, or created, under a name taken from the string table.
                ContactGroup folder = store.getOrCreateRootRecord(StringTable.getString(1151));
                // The group holds at most 50 members.
                if (folder.getMemberCount() < 50) {
                    latestRuntime.flagContact(this.item);
                    break;
                } else {
                    // The notice text has the limit value 50 filled into its format string.
                    Dialog limitNotice = new Dialog(null, StringUtil.formatOne(StringTable.getString(1227), String.valueOf(50)), this, 1094);
                    limitNotice.show();
                    break;
                }
            case 1022:
                // The block check is repeated because the state may have changed since the menu
                // was built.
                if (this.item != null && !this.item.isBlocked()) {
                    String Question = StringUtil.formatOne(StringTable.getString(1023), this.item.getDisplayName());
                    Dialog myDialog = new Dialog(null, Question, this, Dialog.CONFIRM);
                    myDialog.tag = 402;
                    myDialog.show();
                    break;
                }
                break;
            case 1030:
                sender.callNumber(this.item);
                break;
            case 1073:
                if (this.target != null) {
                    Dialog dialog2 = new Dialog(null, StringTable.getString(1040), this, Dialog.CONFIRM);
                    dialog2.tag = 401;
                    dialog2.show();
                    break;
                }
                break;
            case 1113:
                latestRuntime.unflagContact(this.item);
                break;
            case 1144:
                // A profile screen built by the factory for this screen id is given the account
                // and pushed onto the host.
                infoPage = (ProfileScreen) ObjectFactory.createTempCache(caller);
                infoPage.account = this.item;
                this.host.push(infoPage);
                break;
            case 1163:
                // Rechecks the blocked state, just as the 1022 case does, before asking for
                // confirmation.
                if (this.item != null && this.item.isBlocked()) {
                    String Question2 = StringUtil.formatOne(StringTable.getString(1211), this.item.getDisplayName());
                    Dialog myDialog2 = new Dialog(null, Question2, this, Dialog.CONFIRM);
                    myDialog2.tag = 403;
                    myDialog2.show();
                    break;
                }
                break;
        }
    }
}
