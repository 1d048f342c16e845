/*
 * Client that turns chat actions into command objects on a priority command queue, with a second
 * queue for responses and a reader thread for the messaging connection. start() creates the
 * account profile, both queue threads, the reader and the push handler, and most other methods
 * dereference these, so it needs to run first. setChatListener supplies the stores that
 * storeMessage, completeMessage and onIncomingMessage write to, and setListener supplies
 * uiHandler, which receives the results. Queued download commands are also kept in a pending list
 * under attachmentLock, so a second request for the same attachment can find and reuse the one
 * already queued. currentMessageId tracks the thread most recently opened, and pushHandler hears
 * of opens and closes only while regId is non-empty.
 */
package unnamed;

import com.bridatix.common.im.MessageDAO;

import java.util.Calendar;
import java.util.Vector;

public final class SsmImClient {
    public ChatDatabase store;
    public ContactIconCache userStore;
    public AttachmentStore messageStore;
    public AttachmentStore attachmentStore;
    public MessageDAO messageDao;
    public IndexedRecordTable settings;
    public ContactStore notificationHandler;
    public QueueProcessorThread commandQueue;
    private ResponseProcessor responseQueue;
    /**
     * Size table for the four-level command queue built in start(), one entry per level 0 to 3;
     * addCommand uses level 1 by default and level 3 for thumbnails and uploads.
     */
    private static final int[] commandQueueSizes = { 0, 0, 20, 20 };
    private static final int[] responseQueueSizes = { 0, 0 };
    public UserProfile account = null;
    public LoggingListener uiHandler;
    /**
     * Push registration id, kept non-null by setRegId; while empty, onMessageReceived and
     * onMessageSent skip pushHandler. SsmRegisterCommand sends it as "regid".
     */
    public String regId = "";
    public boolean pushEnabled = true;
    public SsmRegisterCommand registerCommand = null;
    public SsmVersionCommand imCommand = null;
    public PushState pushHandler = null;
    public MessagingConnection messagingReader = null;
    /**
     * Thread id set by onMessageReceived and cleared to 0 by onMessageSent for that same thread; 0
     * means no thread is current.
     */
    public long currentMessageId;
    /**
     * Download commands registered by addCommand or addAttachmentOp; read and changed only while
     * attachmentLock is held.
     */
    private Vector pending = new Vector(5);
    private Lock attachmentLock = new Lock("attachOps");
    public String profileName = "";
    public StatusListener notifier = null;

    /**
     * Needs all three worker objects, so it only works after start(); the scheduled task in
     * start() calls it every 30 seconds.
     */
    public final void logStatus() {
        Log.write(new StringBuffer("Command Q: ").append(commandQueue.describeState()).append("\n").append("Response Q: ").append(responseQueue.describeState()).append("\n").append("Messaging READ: ").append(messagingReader.describeState()).toString());
    }

    /**
     * Each component is created only while its field is null, so a repeated call leaves running
     * threads in place.
     */
    public final void start() {
        ProvisioningManager.init(this);
        ViewHolder.setView(this);
        ServiceFlags.setService(2);
        if (account == null)  {
            account = new UserProfile(new GeneralProperties("SsmIMClient", 1, true));
            if (account.hasFailed()) {
                Config.profileOpened = true;
            }
        }
        if(commandQueue == null) {
            commandQueue = new QueueProcessorThread();
            commandQueue.queue = new BoundedPriorityQueue(4, commandQueueSizes);
            commandQueue.start();
        }
        if(responseQueue == null) {
            responseQueue = new ResponseProcessor();
            responseQueue.queue = new BoundedPriorityQueue(2, responseQueueSizes);
            responseQueue.start();
            // Both commands are created together with the response queue, so registerCommand and
            // imCommand stay null until the first start().
            registerCommand = new SsmRegisterCommand(this);
            imCommand = new SsmVersionCommand(this);
        }
        if (messagingReader == null) {
            messagingReader = new MessagingConnection(this);
            messagingReader.start();
        }
        if (pushHandler == null) {
            pushHandler = new PushState(this);
        }
        Runnable task = new Runnable() {
            public final SsmImClient outer;

            {
                outer = SsmImClient.this;
            }

            public final void run() {
                outer.logStatus();
            }
        };

        // log the queue states every 30 seconds
        Config.scheduler.scheduleRepeating(task, 30000L, 30000L);
    }

    /**
     * Account key and session token are joined with no separator; after sendSmsToSelf("82",
     * "1012345678") they hold the country code and number, giving "821012345678".
     */
    public final String getClientId() {
        return new StringBuffer(
                String.valueOf(account.getAccountKey()))
                .append(account.getSessionToken()).toString();
    }

    /**
     * The real country code and number are stored as credentials, while the command gets the
     * values of the umx-override-sms-* settings, which default to those same arguments.
     */
    public final void sendSmsToSelf(String countryCode, String phoneNumber, String smsCode) {
        Log.write(new StringBuffer(">>> sendServerBasedSMSToSelf(,").append(countryCode)
                .append(",").append(phoneNumber).append(",").append(smsCode).append(")")
                .toString());
        setCredentials(countryCode, phoneNumber);
        String countryCodeOverride = AppSettings.getInstance()
                .getPropertyOrDefault("umx-override-sms-countrycode", countryCode);
        String phoneNumberOverride = AppSettings.getInstance()
                .getPropertyOrDefault("umx-override-sms-phonenumber", phoneNumber);
        addCommand(new GetSmsAuthTokenCommand(this, countryCodeOverride,
                phoneNumberOverride, smsCode));
    }

    /**
     * Shows presence 99 with the account locale as its message, sets service flag 2 and queues the
     * sign-in; it always returns false, because the outcome arrives later through the command.
     */
    public final boolean signIn(PresenceStatus presence) {
        Log.write(new StringBuffer(">>> signIn(").append(presence).append(")")
                .toString());
        PresenceStatus status;
        (status = new PresenceStatus(99))
                .setCustomStatusMessage(account.getLocale());
        uiHandler.handleState(status);
        ServiceFlags.markFlag(2);
        addCommand(new SsmSignInCommand(this));
        return false;
    }

    /**
     * Messages carrying attachments go through SendOperation and the rest through
     * SendMessageCommand; the cast needs both to be Readiness, and the queued object itself is
     * returned so the caller can track it.
     */
    public final Readiness createMessageOperation(ImChatData messageToHub, MessageDetails fromMessageStore, MessageDetails toMessageStore) {
        // send
        HttpRequestTask task = null;

        if (fromMessageStore.getAttachmentCount() > 0) {
            task = new SendOperation(this, messageToHub, fromMessageStore, toMessageStore);
        } else {
            task = new SendMessageCommand(this, messageToHub, fromMessageStore, toMessageStore);
        }

        addCommand(task);
        Readiness operation = (Readiness) task;

        return operation;
    }

    /**
     * Calendar field 1 is the year; error 25 is shown only when the clock is not trusted and the
     * year is before 2011.
     */
    public final void checkClockValid() {
        Calendar calendar;

        (calendar =
                Calendar.getInstance(DateFormatter.defaultTimeZone))
                .setTime(ServiceLocator.getInstance().getNow());
        int year = calendar.get(1);
        if (!ServiceLocator.getInstance().isClockTrusted() && year < 2011)
            uiHandler.onError(25, null);
    }

    public final boolean isRunning() {
        return ServiceFlags.isSevenFlag(2);
    }

    /**
     * Contacts are uploaded when the device id or OS version is "0" or the OS version differs from
     * what AddressBookUploadCommand saved; otherwise the buddy list is fetched. The OS version is
     * dereferenced, so it must be non-null.
     */
    public final void startSession(boolean reconnect) {
        String osVersion = this.account.getOsVersion();
        HttpJsonRequest request;

        if ("0".equals(this.account.getDeviceId()) || "0".equals(osVersion)
                || !osVersion.equals(AddressBookUploadCommand.readTimestamp())) {
            request = new ContactListUploadCommand(this, reconnect);
        } else {
            request = new SsmGetAllBuddiesCommand(this, reconnect);
        }

        addCommand(request);
    }

    public final String normalize(String value) {
        return value;
    }

    /**
     * Builds one InvalidUserRequest for the thread, adding every attendee name in attendee order.
     */
    public final void sendMessage(ImChatData chatData) {
        InvalidUserRequest request = new InvalidUserRequest(chatData.threadId);
        int count = chatData.getAttendeeCount();
        int i = 0;
        while (i < count) {
            request.addUser(chatData.getAttendeeName(i));
            i++;
        }
        addCommand(request);
    }

    public final void storeMessage(ImChatData chatData) {
        // The current time is stamped before saving, so the stored record carries the time of this
        // update.
        chatData.timestamp = System.currentTimeMillis();
        store.saveOrUpdate(chatData);
        uiHandler.handleEntry(chatData);
    }

    public final void resendMessage(ImChatData chatData) {
        addCommand(new InboxMessagesCommand(this, chatData));
    }

    public final void sendTextMessage(String body) {
        String normalized;
        normalized = normalize(body);
        addCommand(new BuddyBlockCommand(this, normalized, false));
    }

    public final void sendSms(String countryCode, String phoneNumber, String message) {
        sendInvite(null, countryCode, null, null);
    }

    public final void sendInvite(String buddyName, String buddyAddress,
            String[] tags, String note) {
        AddBuddyCommand command = new AddBuddyCommand(this, buddyName,
                buddyAddress, tags);
        addCommand(command);
    }

    public final void sendAlertText(String text) {
        addCommand(new BuddyBlockCommand(this, text, true));
    }

    /**
     * Shortcut for priority 1 with no uniqueness check.
     */
    public final void addCommand(Waiter item) {
        addCommand(item, 1, false);
    }

    public final void addCommand(Waiter item, int priority) {
        addCommand(item, priority, false);
    }

    /**
     * With checkUniqueness, an item the queue already holds at that priority is skipped and only
     * logged. A failing put is logged and swallowed, so the caller gets no error. Download
     * commands are also entered into pending, so findAttachmentOp can find them.
     */
    public final void addCommand(Waiter item, int priority,
            boolean checkUniqueness) {
        try {
            if (checkUniqueness && commandQueue.queue.contains(item, priority)) {
                Log
                        .write(">>> Did not add item to command queue due to uniqueness constraint.");
            } else {
                commandQueue.queue.put(item, priority);
            }
        } catch (Exception e) {
            Log
                    .write(new StringBuffer(
                            ">>>Failed to put command into command queue. Command [")
                            .append(item).append("]").toString());
            Log.writeError(e.getMessage(), e);
        }
        if (item instanceof DownloadFileCommand) {
            addAttachmentOp((DownloadFileCommand) item);
        }
    }

    /**
     * Responses go in at priority 0; only InterruptedException is caught, so other failures from
     * put reach the caller.
     */
    public final void addResponse(Updatable notification) {
        addResponseQueued(notification, 0);
    }

    public final void addResponseQueued(Updatable notification, int priority) {
        try {
            responseQueue.queue.put(notification, priority);
        } catch (InterruptedException e) {
            Log
                    .write(new StringBuffer(
                            ">>>Failed to put command into response queue. Notification [")
                            .append(notification).append("]").toString());
            Log.writeError(e.getMessage(), e);
        }
    }

    /**
     * The LoggingListener is created once and only its delegate is replaced, so later calls
     * reroute events without a new handler; listener must be non-null because onFlag(false) is
     * sent to it at once.
     */
    public final void setListener(ChatEventListener listener) {
        if (uiHandler == null) {
            uiHandler = new LoggingListener(this);
        }
        uiHandler.delegate = listener;
        listener.onFlag(false);
    }

    /**
     * A listener that is both a ChatApp and a ChatEventListener supplies the stores and also
     * becomes the UI delegate.
     */
    public final void setChatListener(SessionListener listener) {
        if (listener instanceof ChatApp) {
            // The client works on the app's own stores.
            ChatApp app = (ChatApp) listener;
            store = app.getChatDatabase();
            settings = app.getContactTable();
            messageDao = app.getMessageDatabase();
            notificationHandler = app.groupDb;
            attachmentStore = app.getGroupStore();
            userStore = app.helper;
        }
        if (listener instanceof ChatEventListener) {
            setListener((ChatEventListener) listener);
        }
    }

    /**
     * Also records the IMSI as the region and flushes the profile, so account must already exist.
     */
    public final void setCredentials(String accountKey, String sessionToken) {
        account.setAccountKey(accountKey);
        account.setSessionToken(sessionToken);
        account.setRegion(ServiceLocator.getInstance().getImsi());
        account.flushSettings();
    }

    public final void setProfileName(String name) {
        if (name == null) {
            name = "";
        }
        this.profileName = name;
    }

    public final void requestSync() {
        addCommand(new LoginTask(this, true));
    }

    /**
     * The flag is always kept, but the server is told only while isRunning() reports true.
     */
    public final void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
        if (isRunning()) {
            addCommand(new ChangeNotificationsCommand(this, pushEnabled));
        }
    }

    /**
     * Null becomes "", so the isNotEmpty checks and the registration JSON never see null.
     */
    public final void setRegId(String regId) {
        if (regId == null) {
            regId = "";
        }
        this.regId = regId;
    }

    public final void sendReadReceipt(ImChatData chatData) {
        // Nothing is sent for a null chat or one with no chat id, even when onMessageReceived
        // called this because of a proxy.
        if (chatData != null) {
            if (StringUtil.isNotEmpty(chatData.chatId)) {
                SetMessagingServerCommand command = new SetMessagingServerCommand(this, chatData.threadId);
                addCommand(command);
            }
        }
    }

    public final void onMessageReceived(ImChatData presenceData) {
        // Marks this thread as current before the read receipt and the push notice, so a later
        // onMessageSent for it can close it.
        currentMessageId = presenceData.threadId;
        if (StringUtil.isNotEmpty(presenceData.chatId)
                || presenceData.hasProxy()) {
            sendReadReceipt(presenceData);
        }
        if (StringUtil.isNotEmpty(regId)) {
            pushHandler.onThreadOpened(presenceData.threadId);
        }
    }

    public final void onMessageSent(ImChatData presenceData) {
        // Only the current thread is closed; a thread that is not current leaves currentMessageId
        // unchanged.
        if (presenceData.threadId == currentMessageId) {
            if(StringUtil.isNotEmpty(regId)) {
                pushHandler.onThreadClosed(presenceData.threadId);
            }
            currentMessageId = 0;
        }
    }

    public final void handleRequest(RecordRef record) {
        addCommand(new ProfileUpdateCommand(this, record));
    }

    /**
     * Deactivates the account on the server; the answer comes back as onDisconnected or onWarning.
     */
    public final void resetAccount() {
        addCommand(new ResetAccountCommand(this));
    }

    public final void setOnline(boolean online) {
        addCommand(new SetUserPrivacyCommand(this, online));
    }

    /**
     * Queued at priority 3, the same level as thumbnail downloads; the command is returned as the
     * caller's progress handle.
     */
    public final Readiness sendFileOperation(String fileName, MessageDetails details) {
        UploadMyImageCommand uploadCommand = new UploadMyImageCommand(this,
                fileName, details);
        addCommand(uploadCommand, 3);
        return uploadCommand;
    }

    public final void completeMessage(ImChatData chatData) {
        // The end-chat request, addressed to every attendee, is sent only while a chat id exists;
        // the local reset, save and removal notice below run in every case.
        if (StringUtil.isNotEmpty(chatData.chatId)) {
            EndChatRequest request = new EndChatRequest(
                    chatData.threadId);
            request.chatType.setFromConversation(chatData);
            request.sessionId = chatData.chatId;
            request.uid = account.getUid();
            request.sender = account.getCarrier();
            for (int i = 0; i < chatData.getAttendeeCount(); i++) {
                request.addReceiver(chatData.getAttendeeName(i));
            }
            addCommand(request);
        }
        chatData.clearChatId();
        chatData.setServer(null, 0);
        chatData.pinned = false;
        chatData.timestamp = System.currentTimeMillis();
        store.saveOrUpdate(chatData);
        uiHandler.handleRemoved(chatData);
    }

    public final void sendToRecipients(ImChatData presenceData,
            AccountSettings[] invitees) {
        // Nothing is sent without an active chat id. Receivers are the current attendees and
        // inviting members are each invitee's fallbackName, so invitees must be non-null.
        if (StringUtil.isNotEmpty(presenceData.chatId)) {
            InviteChatRequest request;
            request = new InviteChatRequest(
                    presenceData.threadId);
            request.sender = this.account.getCarrier();
            request.sessionId = presenceData.chatId;
            request.imei = this.account.getImei();
            request.uid = this.account.getUid();
            int i = 0;
            while (i < presenceData.getAttendeeCount()) {
                request.addReceiver(presenceData.getAttendeeName(i));
                i++;
            }
            i = 0;
            while (i < invitees.length) {
                request
                        .addInvitingMember(invitees[i].fallbackName);
                i++;
            }
            addCommand(request);
        }
    }

    /**
     * A thumbnail is queued only when no thumbnail download is already pending and the
     * image has no preview.
     */
    public final void sendAttachment(ImAttachment attachment) {
        // Passing createOutput as true means a thumbnail op that is already pending also gets
        // enableDelivery called on it.
        if (findAttachmentOp(attachment, true, true) == null) {
            if (attachment != null) {
                if (MimeTypes.isImage(attachment.mimeType)) {
                    if (!attachment.hasPreview()) {
                        addCommand(new DownloadThumbnailCommand(this,
                                attachment), 3);
                    }
                }
            }
        }
    }

    public final Readiness downloadAttachment(ImAttachment attachment,
                                              String outputFile, MessageDetails details) {
        Log
                .write(new StringBuffer(
                        "SsmImClient::downloadAttachment to: ").append(
                        outputFile).toString());
        // A pending full download for the same attachment is reused with delivery turned on; the
        // outputFile and details passed here are then not applied to it.
        DownloadFileCommand command = findAttachmentOp(attachment, false, true);
        if (command == null) {
            command = new DownloadFileCommand(this, attachment,
                    outputFile, details, true);
            addCommand(command);
        }
        return command;
    }

    /**
     * Numbers already starting with "+" get "tel:", others "tel:+"; for example "821012345678"
     * opens "tel:+821012345678". Empty names open nothing.
     */
    public final void callNumber(AccountSettings contact) {
        if (StringUtil.isEmpty(contact.fallbackName)) {
            return;
        }
        String prefix;
        if (contact.fallbackName != null
                && contact.fallbackName.startsWith("+")) {
            prefix = "tel:";
        } else {
            prefix = "tel:+";
        }
        String uri = new StringBuffer(String.valueOf(prefix)).append(contact.fallbackName).toString();
        App.getInstance().openUrl(uri);
    }

    /**
     * Returns the first pending op whose id equals the attachment id and whose kind matches
     * isPreview (thumbnail or full file), or null. When createOutput is set, enableDelivery runs
     * while the lock is still held.
     */
    public final DownloadFileCommand findAttachmentOp(
            ImAttachment attachment, boolean isPreview, boolean createOutput) {
        DownloadFileCommand result = null;
        attachmentLock.lock();
        try {
            int size = pending.size();
            int index = 0;
            DownloadFileCommand op;
            while (index < size) {
                boolean isThumbnail = (op = (DownloadFileCommand) pending
                        .elementAt(index)) instanceof DownloadThumbnailCommand;
                if (op.getId() == attachment.attachmentId
                        && isPreview == isThumbnail) {
                    result = op;
                    if (createOutput) {
                        op.enableDelivery();
                    }
                    break;
                }
                index++;
            }
        } finally {
            attachmentLock.unlock();
        }
        return result;
    }

    /**
     * Shares attachmentLock with findAttachmentOp, so its size-then-elementAt scan never sees a
     * list that is changing.
     */
    public final void addAttachmentOp(DownloadFileCommand fileOperation) {
        attachmentLock.lock();
        try {
            pending.addElement(fileOperation);
        } finally {
            attachmentLock.unlock();
        }
    }

    public final void removeAttachmentOp(DownloadFileCommand fileOperation) {
        attachmentLock.lock();
        try {
            pending.removeElement(fileOperation);
        } finally {
            attachmentLock.unlock();
        }
    }

    /**
     * The lookup key is the contact's fallbackName, a dash and the threadId argument, e.g.
     * "alice-42", looked up within presenceData's thread. With no match, the record from findLast
     * is filled in as a new message and the UI receives handleMessage; an existing message gets
     * handleRequest instead.
     */
    public final void onIncomingMessage(ImChatData presenceData, int arg,
            String content, AccountSettings contact, long threadId, long timestamp) {
        ImAttachment attachment = null;
        int isNew = 0;
        String key = new StringBuffer(String.valueOf(contact.fallbackName)).append('-').append(threadId).toString();
        MessageDetails message;
        message = this.messageDao.findByKey(key, presenceData.threadId);
        if (message == null) {
            message = this.messageDao.findLast();
            message.setSender(contact.fallbackName);
            message.setThreadId(presenceData.threadId);
            message.setSubject(key);
            isNew = 1;
        }
        message.setTruncated(false);
        if (arg == 1) {
            AttachmentStore storage = attachmentStore;
            int count;
            // For attachment messages (arg 1), the last attachment is loaded and detached, then
            // reused or replaced, and its id is added again, so repeated updates keep it as the
            // last entry.
            if ((count = message.getAttachmentCount()) > 0) {
                attachment = this.attachmentStore.loadAttachment(message
                        .getAttachmentAt(count - 1));
                message.removeAttachment(count - 1);
            }
            if (attachment == null) {
                attachment = storage.createAttachment();
            }
            FileShareUtil.setMimeFromFileInfo(attachment, content);
            storage.saveAttachment(attachment);
            message.addAttachment(attachment.attachmentId);
            message.setBody(attachment.name);
        } else {
            message.setBody(content);
        }
        message.setTimestamp(timestamp);
        this.messageDao.save(message);
        if (attachment != null) {
            String mimeType;
            // Images without a preview get one thumbnail download at priority 3, unless one is
            // already pending.
            if (MimeTypes.isImage(mimeType = attachment.mimeType) && !attachment.hasPreview()) {
                if (findAttachmentOp(attachment, true, false) == null) {
                    addCommand(new DownloadThumbnailCommand(this, attachment), 3);
                }
            }
            // Attachments other than vCalendar and vCard get a size query queued with the
            // uniqueness check; vCalendar and vCard attachments without a URL are downloaded in
            // full, with no output file and delivery off, unless a download is pending.
            if (!MimeTypes.isVCalendar(mimeType) && !MimeTypes.isVCard(mimeType)) {
                addCommand(new FileSizeCommand(this, attachment), 1, true);
            } else {
                if (!attachment.hasUrl()) {
                    if (findAttachmentOp(attachment, false, false) == null) {
                        addCommand(new DownloadFileCommand(this, attachment, null, null, false));
                    }
                }
            }
        }

        if (isNew != 0) {
            uiHandler.handleMessage(presenceData, contact, message, false);
        } else {
            uiHandler.handleRequest(presenceData, message);
        }
    }
}
