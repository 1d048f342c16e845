/*
 * Base for a chat sub-application that answers protocol, record and status callbacks by updating
 * its message, chat and contact stores and posting numbered AppEvents to EventQueue. Outgoing
 * messages start in dispatchMessage, which saves them with transit state 0 and keeps the client's
 * send operation on the message. handleTransfer, handleTransferEnd and handleTransferError later
 * save the message with state 1 or 3 and clear that operation. Received messages are stamped,
 * saved and announced while the App lock is held. Subclasses supply the three concrete stores
 * through the abstract getters, which getChatDatabase, getContactTable and getMessageDatabase
 * forward to; status, pendingText and notifyEnabled are shared between the callbacks and the
 * dialog handlers.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

public abstract class ChatApp
extends Formatting
implements ChatProtocolListener, RecordEventListener, StatusListener
{
    public MessageStore messageDb = null;
    public IndexedRecordTable contactDb;
    public ChatDatabase messageTable;
    public ContactStore groupDb = null;
    public AttachmentStore groupCache;
    /**
     * Own presence, starting at code -2 with empty text; reconnectIfNeeded and setNameAndAddress
     * move -2 to -1 once isReady holds, and handleState overwrites it when a different status
     * arrives.
     */
    public PresenceStatus status = new PresenceStatus(-2, "", false, 0);
	public ContactIconCache helper = null;
	/**
	 * Set by onFlag; while true, canSend also rejects members whose presence is missing, -2 or -1.
	 */
	private boolean notifyEnabled = true;
	/**
	 * Text kept by onResult and opened by onRecordAdded when the user picks option 1157;
	 * clearPendingText drops it.
	 */
	private String pendingText = null;
	/**
	 * When true, canSend skips the blocked-contact check entirely.
	 */
	public boolean strictMode = false;
	
	public ChatApp(String id, int subId)
	{
		super(id, subId);
		contactDb = null;
	}
	
	public void reconnectIfNeeded()
	{
		// Only code -2 is changed, and only once isReady finds a name plus an address or stored
		// login; any other code is left untouched.
		if (getStatusCode() == -2 
			&& isReady())
		{
			setStatusCode(-1);
		}
	}
	
	public boolean hasText(String text)
	{
		if (StringUtil.isEmpty(text))
		{
			return false;
		}
		return true;
	}
	
	// Sends the queued sub-messages again; those without a message or chat are marked inactive.
	private void processThreadMessages(long threadId)
	{
		MessageStore messageDb = getMessageDatabase();
		ChatDatabase chatDb = getChatDatabase();
		LongList subMessages;
		// A null list means nothing is resent.
		if ((subMessages = messageDb.listTypes(threadId)) != null)
		{
		    for (int i = 0; i < subMessages.size; i++)
		    {
		    	long subMessageId = subMessages.get(i);
		    	MessageDetails subMessage = messageDb.getMessage(subMessageId, 0);
		    	// state stays 0 only when both the sub-message and its chat load; either lookup
		    	// failing marks that sub-message inactive instead of sending it.
		    	int state = 0;
		    	if (subMessage != null)
		    	{
		    		ImChatData chat;
		    		if ((chat = chatDb.getById(subMessage.threadId)) != null)
		    		{
		    			dispatchMessage(chat, subMessage, null);
		    		}
		    		else
		    			state = 1;
		    	}
		    	else
		    		state = 1;
				if (state != 0)
					messageDb.setMessageActive(subMessageId, 0, false);
		    }
		}
	}
	
	public final void onStart()
    {
        // Everything below runs only while ServiceFlags has the flag for this id, and the queued
        // messages are resent before online is set to true.
        if (ServiceFlags.isFlag(id))
        {
            super.onStart();
            Messenger messenger = (Messenger)ObjectFactory.getBase(id);
            processThreadMessages(0L);
            messenger.online = true;
        }
    }
   
	public final void dispatchMessage(ImChatData chat, MessageDetails message, MessageDetails details)
	{
		// Each attendee name found in the contact table is applied to the message through
		// updateTo; names with no contact are skipped silently.
		int memberCount = chat.getAttendeeCount();
		AccountSettings account = null;
		for (int i = 0; i < memberCount; i++)
		{
			if ((account = getContactTable().findByName(chat.getAttendeeName(i))) != null)
			{
				message.updateTo(account);
			}
		}
		
		// The message is stored with state 0 before the send, and the returned request handle is
		// kept so that handleTransfer or handleTransferError can clear it later.
		message.setTransitState((byte)0);
		getMessageDatabase().save(message);
		Messenger messenger = (Messenger)ObjectFactory.getBase(id);
        SsmImClient client = messenger.getClient();
		message.sendOperation = client.createMessageOperation(chat, message, details);
		getMessageDatabase().cacheSendOperation(message);
	}
	
	/**
	 * Posts event 18 with the contact's fallback name and record id, and additionally event 26
	 * while the messenger is not online.
	 */
	public final void handleHeader(AccountSettings account)
	{
	    Hashtable args = new Hashtable();
	    args.put("NOTI_PROP_USER_NAME", account.fallbackName);
	    args.put("NOTI_PROP_CONTACT_ID", new Integer(account.recordId));
	    EventQueue.post(new AppEvent(18, this, args));
	    if (!((Messenger)ObjectFactory.getBase(id)).online)
	    {
	    	EventQueue.post(new AppEvent(26, this, null));
	    }
	}
	
	public final void handleEntry(ImChatData chat)
	{
		processThreadMessages(chat.threadId);
	    Hashtable args = new Hashtable();
	    args.put("NOTI_PROP_SUBAPP_ID", new Integer(id));
	    EventQueue.post(new AppEvent(16, null, args));
	}
	
	public final void handleTransfer(ImChatData chat, MessageDetails message, MessageDetails details)
	{
		if (!(message instanceof MessageDetails))
		{
			throw new IllegalArgumentException("Message was not the expected type of MessageDetails.");
		}
		// The lock is released in finally, so a failing save or event post cannot leave it held
		// for other threads.
		App.getLock().lock();
		try
		{
			// The chat's thread id is set before the save with state 1, and sendOperation is
			// cleared so the stored record no longer refers to the request handle.
			message.setThreadId(chat.threadId);
			message.setTransitState((byte)1);
			message.sendOperation = null;
			getMessageDatabase().save(message);
			int memberCount = chat.getAttendeeCount();
			// Every attendee with a contact record gets recordSent, is passed to discardRecord and
			// then to handleHeader, so one event 18 is posted per known attendee.
			for (int i = 0; i < memberCount; i++)
			{
				String member = chat.getAttendeeName(i);
				AccountSettings account;
				if ((account = getContactTable().findByName(member)) != null)
				{
					account.recordSent();
					getContactTable().discardRecord(account);
					handleHeader(account);
				}
			}
			// openThread posts event 17 with isIncoming false; event 55 follows only when the
			// message has attachments.
			openThread(message.threadId);
			ObjectFactory.getGroup(id).playMessageAlert();
			if (message.hasAttachments())
				EventQueue.post(new AppEvent(55, this, null));
		}
		finally
		{
			App.getLock().unlock();
		}
	}
	
	public final void handleMessage(ImChatData chat, AccountSettings sender, MessageDetails message, boolean silent)
	{
		if (!(message instanceof MessageDetails))
		{
			throw new IllegalArgumentException("Message was not the expected type of MessageDetails.");
		}
		App.getLock().lock();
		try
		{
			// The timestamp comes from ServiceLocator's clock at receipt, replacing whatever the
			// message carried.
			message.setTimestamp(ServiceLocator.getInstance().currentTime());
			if (message instanceof MessageDetails)
			{
				
				message.setLayoutHeight(3, 1, 0);
				message.setLayoutHeight(3, 0, 0);
			}
			getMessageDatabase().save(message);
			// Unlike handleTransfer, this uses the contactDb field directly rather than
			// getContactTable.
			sender.recordReceived();
			contactDb.discardRecord(sender);
			handleHeader(sender);
			notifyThreadEvent(message.threadId, true);
			// silent suppresses only the alert sound; when the midlet is not in the foreground,
			// onAlertEvent is still called with the sender and body text.
			if (!silent)
				ObjectFactory.getGroup(id).playAlert();
			if (!Config.midlet.isForeground())
				ObjectFactory.getGroup(id).onAlertEvent(id, sender.getDisplayName(), message.getBodyText(true), System.currentTimeMillis());
		}
		finally
		{
			App.getLock().unlock();
		}
	}
	
	public final void handleState(PresenceStatus newStatus)
	{
		// Only a status that differs by equals is copied field by field into the existing status
		// object and announced with event 24; an equal status posts nothing.
		if (!status.equals(newStatus))
		{
			setStatus(newStatus.presenceStatus, newStatus.customStatusMessage, newStatus.doNotDisturb, newStatus.deviceType, newStatus.isInvisibleTo);
			EventQueue.post(new AppEvent(24, this, null));
		}
	}
	
	public WordTrie getPolicy()
	{
		return null;
	}
    
	public final ProfileFieldBase getSettings()
	{
		return (ProfileFieldBase)getState();
	}
	
    public final int getStatusCode()
	{
		return status.presenceStatus;
	}
	
	public final String getStatusText()
	{
		return status.customStatusMessage;
	}
	
	public final String getStatusLabel()
	{
		return getSettings().getSubtitle();
	}
	
	/**
	 * Setting custom text also forces the presence code to 99.
	 */
	public final void setStatusText(String text)
	{
		status.setPresenceStatus(99);
		status.setCustomStatusMessage(text);
	}
	
	public final void setStatusCode(int code)
	{
		status.setPresenceStatus(code);
	}
	
	public final void setStatus(int code, String text, boolean doNotDisturb, int deviceType, boolean invisible)
	{
		status.setPresenceStatus(code);
		status.setCustomStatusMessage(text);
		status.setDoNotDisturb(doNotDisturb);
		status.setDeviceType(deviceType);
		status.setInvisibleTo(invisible);
	}
	
	public final boolean isConfigured()
	{
		return getSettings().isKeepLoggedIn();
	}
	
	public final ChatDatabase getMessageStore()
	{
		return getChatDatabase();
	}
	
	public final void setNameAndAddress(String name, String address)
	{
		// Old and new names and addresses that are null are treated as empty strings, so the
		// comparisons below never see null.
		String origName = getName();
		String origAddr = getAddress();
		boolean refresh = false;
		if (origName == null)
			origName = "";
		if (origAddr == null)
			origAddr = "";
		if (name == null)
			name = "";
		if (address == null)
			address = "";
		// A changed name closes the message store through closeMessageStore before setName, sets
		// the prompt flag, and carries the keep-logged-in value across the change.
		if (name.compareTo(origName) != 0)
		{
			//changed account
			refresh = true;
			boolean checkRefresh;
            ProfileFieldBase settings;

            settings = (ProfileFieldBase)getState();
			checkRefresh = settings.isKeepLoggedIn();
			closeMessageStore();
			setName(name);
			settings.setPromptFlag(true);
			settings.setKeepLoggedIn(checkRefresh);
		}
		// Any non-empty address counts as a change even if it equals the old one, so setting the
		// same address again still clears the verified flag.
		if (address.length() > 0 || address.compareTo(origAddr) != 0)
		{
			refresh = true;
		}
		setAddress(address);
		if (refresh)
			setVerified(false);

		// Same -2 to -1 move as reconnectIfNeeded, done after the new name and address are in
		// place; the state is saved last.
		if (getStatusCode() == -2
			&& isReady())
		{
			setStatusCode(-1);
		}
		getState().save();
	}

	/**
	 * The stores are reopened only when they were open before the close.
	 */
	public final void closeMessageStore()
	{
		// opened is read before closeDatabase, and an exception from the reopen call is logged and
		// not rethrown.
		boolean openBefore = opened;
		super.closeDatabase();
		try
		{
			if (openBefore)
			{
				isDatabaseOpen();
			}
		}
		catch (Exception ex)
		{
			Log.write("Message DB is not exists. Deleting failed.");
		}
	}

    public ChatDatabase getChatDatabase()
    {
        return getMessageTable();
    }

    public IndexedRecordTable getContactTable()
    {
        return getContactStore();
    }

    public MessageStore getMessageDatabase()
    {
        return getMessageDb();
    }

    public abstract ChatDatabase getMessageTable();

    public abstract IndexedRecordTable getContactStore();

    public abstract MessageStore getMessageDb();

	public final AttachmentStore getGroupStore()
	{
		// A non-null cache is opened on demand when closed; a null cache is returned as null.
		if (groupCache != null && !groupCache.isOpen())
			groupCache.open();
		return groupCache;
	}
	
	public final boolean isReady()
	{
		// Ready needs a non-empty name plus either a non-empty address or a stored login; for
		// example name "a", address "" and no stored login gives false.
		String name = getName();
		String address = getAddress();
		boolean v = hasStoredLogin();
		if (name != null
			&& name.length() > 0
			&& ((address != null
				&& !address.equals(""))
				|| v))
			return true;
		return false;
	}
	
	public final int getTypeCode()
	{
		// isSeven wins and gives 3; otherwise isEleven, isNineOrTen, or isPersistent together with
		// isFlagSet gives 6, and anything else stays 0.
		int typeCode = 0;
		if (!isSeven())
		{
			if (isEleven()
				|| isNineOrTen()
				|| (isPersistent() && isFlagSet()))
			{
				typeCode = 6;
			}
		}
		else
		{
			typeCode = 3;
		}
		
		return typeCode;
	}
	
	public final int countMessages()
	{
		int total = 0;
		// A positive cached count returns countStoredItems straight away; otherwise both stores
		// are opened, and an open failure is logged and yields 0.
		if (getMessageStore().getCachedCount() > 0)
			return getMessageStore().countStoredItems();
		ChatDatabase chatDb = getChatDatabase();
		MessageStore messageDb = getMessageDatabase();
		try
		{
			chatDb.open();
			messageDb.openAll();
		}
		catch (Exception ex)
		{
			Log.writeException(ex);
			return 0;
		}
		// Chats are read by reverse index; null entries and thread id 0 are skipped, and each
		// remaining thread adds its countMessages result with first argument 1.
		for (int i = 0; i < chatDb.size(); i++)
		{
			ImChatData chat = chatDb.getByReverseIndex(i);
			if (chat == null)
				continue;
			long threadId = chat.threadId;
			if (threadId == 0)
				continue;
			total += messageDb.countMessages((short)1, false, threadId, 0);
		}
		return total;
	}
	
	public final ChatDatabase getMessages()
	{
		return getMessageStore();
	}
	
	
	/**
	 * contactDb and groupDb are dereferenced directly and must be set before this runs; groupCache
	 * and helper are flushed only when non-null.
	 */
	public final void flushAll()
	{
		contactDb.saveInfo();
		getMessageDatabase().commitAll();
		groupDb.saveInfo();
		getChatDatabase().commit();
		getMessageStore().clearCache();
		getState().flush();
		if (groupCache != null)
			groupCache.release();
		if (helper != null)
			helper.flush();
	}
		
	/**
	 * Opens the message, contact and group stores in that order and sets the contact id counter to
	 * 1258 after the contact table opens; any IOException or RecordStoreException stops the
	 * sequence and propagates.
	 */
	public final void openStore()
        throws IOException, RecordStoreException
    {
        Log.write("Started IMBaseApp.openDB MessageDatabase");
        getMessageDatabase().openAll();
        Log.write("Started IMBaseApp.openDB ContactDatabase");
        getContactTable().openTable();
        getContactTable().setIdCounter(1258);
        Log.write("Started IMBaseApp.openDB GroupDatabase");
        groupDb.openTable();
        Log.write("Finished IMBaseApp.openDB");
    }
	
    /**
     * Failures closing the message and contact stores are logged and swallowed so the later closes
     * still run.
     */
    public final void closeStore()
    {
        super.closeStore();
        try
        {
            getMessageDatabase().closeAll();
        }
        catch(Exception ex)
        {
            Log.writeError("Message DB Close failed.", ex);
        }
        try
        {
            contactDb.releaseTable(true);
        }
        catch(Exception ex)
        {
            Log.writeError("Contact DB close failed.", ex);
        }
        getChatDatabase().close();
        groupDb.releaseTable(true);
        getState().close();
        groupCache.close();
		helper.close();
    }

	/**
	 * The chat thread is deleted only when no message with this thread id and tableId is found; a
	 * null message does nothing.
	 */
	public final void removeMessage(MessageDetails message, int tableId)
	{
		if (message == null)
			return;
		long threadId = message.threadId;
		if (getMessageDatabase().findMessageByKey(threadId, tableId) == null)
		{
			//remove the thread for this message
			getMessageStore().deleteById(threadId);
		}
	}

	/**
	 * Fills the record returned by findLast with string 1014 formatted with the contact's display
	 * name, flags it deleted, saves it to the chat's thread and posts event 17 via openThread.
	 */
	public final void handleProgress(ImChatData chat, AccountSettings account, long currentTimeMillis)
	{
		MessageDetails message = getMessageDatabase().findLast();
		String txt = StringUtil.format(StringTable.getString(1014), new String[] { account.getDisplayName() });
		message.setBody(txt);
		// A zero time leaves the legacy id as it was but is still written as the timestamp.
		if (currentTimeMillis != 0)
			message.setLegacyId(currentTimeMillis);
        message.setTimestamp(currentTimeMillis);
		message.setThreadId(chat.threadId);
		message.setDeleted(true);
		getMessageDatabase().save(message);
		openThread(message.threadId);
	}

	/**
	 * Same steps as handleProgress, using string 1015 instead.
	 */
	public final void handleComplete(ImChatData chat, AccountSettings account, long currentTimeMillis)
	{
		MessageDetails message = getMessageDatabase().findLast();
		String txt = StringUtil.format(StringTable.getString(1015), new String[] { account.getDisplayName() });
		message.setBody(txt);
        if (currentTimeMillis != 0)
        message.setLegacyId(currentTimeMillis);
        message.setTimestamp(currentTimeMillis);
		message.setThreadId(chat.threadId);
		message.setDeleted(true);
		getMessageDatabase().save(message);
		openThread(message.threadId);
	}
	
	private void openThread(long threadId)
	{
		notifyThreadEvent(threadId, false);
	}
    
    /**
     * Posts event 17 carrying thread id, sub-app id and direction; openThread is the outgoing form
     * with isIncoming false.
     */
    private void notifyThreadEvent(long threadId, boolean isIncoming)
	{
	    Hashtable args = new Hashtable();
	    args.put("NOTI_PROP_LONG_THREAD_ID", new Long(threadId));
	    args.put("NOTI_PROP_SUBAPP_ID", new Integer(id));
	    args.put("NOTI_PROP_BOOL_IS_INCOMING", new Boolean(isIncoming));
	    EventQueue.post(new AppEvent(17, this, args));
	}
	
	/**
	 * Writes one system message per member, using the contact's display name when known and the
	 * raw name otherwise, then posts a single event 17 for the chat.
	 */
	public final void handleMembers(ImChatData chat, String[] members)
	{
		IndexedRecordTable contactDb = getContactTable();
		AccountSettings account = null;
		String username = null;
		for (int i = 0; i < members.length; i++)
		{
			if ((account = contactDb.findByName(members[i])) != null)
				username = account.getDisplayName();
			else
				username = members[i];
			MessageDetails message = getMessageDatabase().findLast();
			String txt = StringUtil.formatOne(StringTable.getString(1251), username);
			message.setBody(txt);
			message.setThreadId(chat.threadId);
			message.setDeleted(true);
			getMessageDatabase().save(message);
		}
		openThread(chat.threadId);
	}
	
	/**
	 * Clears the flag, disables the state, clears any dialog on a GameScreen, shows strings 1235
	 * and 1236 joined by ". ", resets the base and posts event 23.
	 */
	public void onStatus(int connectionStatus)
	{
        Screen screen;

		ServiceFlags.clearFlag(id);
		getState().setEnabled(false);
		if ((screen = ObjectFactory.getSecondaryRecord(id)) instanceof GameScreen)
        {
            ((GameScreen)screen).clearDialog();
        }
		DataUtil.sendMessage((new StringBuffer(String.valueOf(StringTable.getString(1235)))).append(". ").append(StringTable.getString(1236)).toString());
		ObjectFactory.getBase(id).reset();
		EventQueue.post(new AppEvent(23, this, null));
	}

	public final void onOpen()
	{
		Log.write("IMBaseApp.onListsRefreshed");
	}
	
	public final void onBegin()
	{
		EventQueue.post(new AppEvent(19, this, null));
	}

	/**
	 * onClose clears both online and connecting before event 22, while onEnd and handleStatus
	 * clear only connecting and post event 25.
	 */
	public final void onClose()
	{
    	Messenger messenger;

        messenger = (Messenger)ObjectFactory.getBase(id);
		messenger.online = false;
		messenger.connecting = false;
		EventQueue.post(new AppEvent(22, this, null));
	}
	
	public final void onEnd()
	{
    	Messenger messenger;

        messenger = (Messenger)ObjectFactory.getBase(id);
		messenger.connecting = false;
		EventQueue.post(new AppEvent(25, this, null));
	}
	
	abstract public void handleAdded(ImChatData chat, String[] bodies);

	public final void handleReply(AccountSettings account)
	{
	    String statusBody;
	    Dialog messageDialog;
		
		statusBody = StringUtil.formatOne(StringTable.getString(1220), account.getDisplayName());
		messageDialog = new Dialog(null, statusBody, null, 1094);
		messageDialog.show();
	}
	
	public final void handleAck(AccountSettings account)
	{
	    String notificationBody;
	    
		notificationBody = StringUtil.formatOne(StringTable.getString(1189), account.getDisplayName());
		new Dialog(null, notificationBody, null, 1094).show();
	}
	
	public final void handleStatus(String message, int code, String imToken)
	{
		Messenger messenger;
		
		messenger = (Messenger)ObjectFactory.getBase(id);
		messenger.connecting = false;
		EventQueue.post(new AppEvent(25, this, null));
		
		// Codes 10, 3, 4 and 15 go to reportError with the token; any other code shows the generic
		// error from string 1024 under id 1000.
		if (code == 10
			|| code == 3
			|| code == 4
			|| code == 15)
		{
			reportError(code, imToken);
		}
		else
			showError(1000, StringTable.getString(1024));
	}

	public final void handleNotice(String message, int code, String imToken)
	{
		reportError(code, imToken);
	}

	public final void handleList(String[] names, AccountSettings account)
	{
		EventQueue.post(new AppEvent(61, this, null));
	}

	public final void handleListEntry(String[] names, String subject, int code, String imToken)
	{
		// Code 3 posts event 65, code 34 posts event 66, and any other code posts event 62.
		if (code == 3) {
			EventQueue.post(new AppEvent(65, this, null));
			return;
		}
		if (code == 34) {
			EventQueue.post(new AppEvent(66, this, null));
			return;
		}
		EventQueue.post(new AppEvent(62, this, null));
	}

	/**
	 * All three attachment callbacks save the message; handleEvent posts event 49,
	 * handleEventDetail event 50, and handleEventEnd posts nothing.
	 */
	public final void handleEvent(ImAttachment desc, String path, MessageDetails message)
	{
		getMessageDatabase().save(message);
		EventQueue.post(new AppEvent(49, this, null));
	}

	public final void handleEventDetail(ImAttachment desc, String path, MessageDetails message, int code, String imToken)
	{
		getMessageDatabase().save(message);
		EventQueue.post(new AppEvent(50, this, null));
	}

	public final void handleEventEnd(ImAttachment desc, String path, MessageDetails message)
	{
		getMessageDatabase().save(message);
	}

	abstract public void handleRemoved(ImChatData chat);

	abstract public void notifyAdded(String subject);
	
	abstract public void notifyRemoved(String subject);

	abstract public void notifyUpdated(String subject);

	abstract public void handleAddedDetail(ImChatData chat, String[] bodies, int keyId, String subject);
	
	public final void reportCode(final int code, String imToken)
	{
		reportError(code, imToken);
		EventQueue.post(new AppEvent(45, this, null));
	}
	
	public final void handleRequest(ImChatData chat, MessageDetails message)
	{
		App.getLock().lock();
		try
		{
			message.setTimestamp(ServiceLocator.getInstance().currentTime());
			if (message instanceof MessageDetails)
			{
				
				message.setLayoutHeight(3, 1, 0);
				message.setLayoutHeight(3, 0, 0);
			}
			getMessageDatabase().save(message);
			notifyThreadEvent(message.threadId, true);
		}
		finally
		{
			App.getLock().unlock();
		}
	}
	
	public final void handleTransferEnd(ImChatData chat, MessageDetails message, MessageDetails listener)
	{
		// Sets transit state 3 like handleTransferError, but reports no error and leaves the
		// thread id as it was.
		message.sendOperation = null;
		message.setTransitState((byte)3);
		getMessageDatabase().save(message);
		openThread(message.threadId);
	}
	
	public final void handleTransferError(ImChatData chat, MessageDetails message, MessageDetails listener, int code, String imToken)
	{
		// The error is reported first; event 56 is posted only for messages with attachments.
		reportError(code, imToken);
		if (message instanceof MessageDetails)
		{
			if (message.hasAttachments())
				EventQueue.post(new AppEvent(56, this, null));
			message.setThreadId(chat.threadId);
			message.setTransitState((byte)3);
			message.sendOperation = null;
			getMessageDatabase().save(message);
			openThread(message.threadId);
		}
	}
	
	public final void onResult(String title, String text, String ok, boolean ignorable)
	{
		pendingText = text;
		int options;

		// The dialog tag records which prompt was shown, 1238 for ignorable and 1237 otherwise, so
		// onRecordAdded can tell them apart later.
		options = (ignorable)
			? 1238
			: 1237;
        ProfileFieldBase settings;

        settings = (ProfileFieldBase)getState();
		settings.setTitle(title);
		Dialog messageDialog;
		
		messageDialog = new Dialog(null, StringTable.getString(options), this, Dialog.CONFIRM);
		messageDialog.tag = options;
		messageDialog.show();
	}
	
	/**
	 * The installed version is current, so there is nothing to offer.
	 */
	public final void onUpToDate()
	{
	}
	
	public final void onRecordSelected(Dialog dialog)
	{
	
	}
	
	public final void clearPendingText()
	{
		pendingText = null;
	}
	
	public final void onRecordAdded(Dialog dialog, int options)
	{
		// With option 1157, both prompts open pendingText when it is set; any other option turns
		// keep-logged-in off on the non-ignorable prompt and does nothing on the ignorable one.
		if (dialog.tag
			== 1238) //ignorable dialog
		{
			if (options == 1157 && pendingText != null)
			{
				App.getInstance().openUrl(pendingText);
				return;
			}
		}
		else if (dialog.tag
			== 1237) //non-ignorable dialog
		{
			if (options == 1157)
			{
				if (pendingText != null)
				{
					App.getInstance().openUrl(pendingText);
					return;
				}
			}
			else
			{
				getSettings().setKeepLoggedIn(false);
			}
		}
	}
	
	public final void onRecordRemoved(Dialog dlg)
	{
	
	}
	
	/**
	 * Runs only while isFlagSet is false; the flag is marked before signIn and cleared again when
	 * signIn returns true, which returns false, while a false signIn sets resumePending and
	 * returns true.
	 */
	public final boolean requestSession()
	{
		boolean connected = false;
		if (!isFlagSet())
		{
			ServiceFlags.markFlag(id);
			Messenger messenger;
        
            messenger = (Messenger)ObjectFactory.getBase(id);
            PresenceStatus status = new PresenceStatus(0);
            // When isConfigured holds, the new status is marked invisible before signing in.
            if (isConfigured())
            {
                status.setInvisibleTo(true);
            }
            messenger.getClient().setProfileName(getStatusLabel());
            if (messenger.getClient().signIn(status))
    			ServiceFlags.clearFlag(id);
            else
			{
				messenger.resumePending = true;
				connected = true;
			}
		}
		return connected;
	}
	
	public boolean getUnread()
	{
		return getState().getPromptFlag(true);
	}
	
	public final void onFlag(boolean flag)
	{
		notifyEnabled = flag;
	}
	
	/**
	 * The dialog 1106 appears only on entering edit mode with Config.promptEnabled and a set
	 * prompt flag; the flag is then cleared and saved, so it shows once.
	 */
	public final void onToggle(boolean isEditMode)
    {
        super.onToggle(isEditMode);
		if (Config.promptEnabled && isEditMode)
		{
			if (getUnread())
			{
				Dialog messageDialog;
				messageDialog = new Dialog(null, StringTable.getString(1106), this, 1094);
				messageDialog.show();
				getState().setPromptFlag(false);
				getState().save();
			}
        }
    }
	
	/**
	 * Fails on a null chat or an empty attendee list, then stops at the first member that has no
	 * contact, is blocked while strictMode is off, or, with notifyEnabled, has presence null, -2
	 * or -1.
	 */
	public final boolean canSend(ImChatData chat)
	{
		if (chat == null)
			return false;
		
		String[] members = chat.getAttendees();
		if (members == null)
			return false;
		
		int memberTotal = members.length;
		if (memberTotal == 0)
			return false;
			
		AccountSettings account = null;
		boolean canSend = true;
		for (int i = 0; i < memberTotal; i++)
		{
			account = getContactTable().findByName(members[i]);
			if (account == null)
				canSend = false;
			else if (this.strictMode == false && account.isBlocked() == true)
			{
				canSend = false;
				showBlockedContact(account.getDisplayName());
			}
			else if (notifyEnabled)
			{
				PresenceStatus status = account.options;
				if (status == null
					|| status.presenceStatus == -2
					|| status.presenceStatus == -1)
				{
					canSend = false;
					showBlocked();
				}
			}
			if (canSend == false)
				return false;
		}
		
		return true;
	}
    public final void showBlockedContact(String buddyName)
    {
    	DataUtil.sendMessage(null, StringTable.getString(1214), 1094);
    }
    
    public final void showBlocked()
    {
    	DataUtil.sendMessage(null, StringTable.getString(1214), 1094);
    }
    
    public final String getLanguage()
    {
        return getSettings().getLanguage();
    }
    
    /**
     * A birth year of 0 means no date and gives null; the stored month goes straight to
     * Calendar.MONTH, so it is kept zero-based as setDate read it.
     */
    public final Calendar getDate()
    {
        int year;
        Calendar date;
        
        year = getSettings().getBirthYear();
        if (year == 0)
        {
            return null;
        }

        date = Calendar.getInstance(DateFormatter.defaultTimeZone);
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, getSettings().getBirthMonth());
        date.set(Calendar.DAY_OF_MONTH, getSettings().getBirthDay());
        return date;
    }

    /**
     * Returns true when any of the three setters reports a change; null writes 0 to all three,
     * which getDate reads back as null.
     */
    public final boolean setDate(Calendar date)
    {
        if( date == null )
        {
            boolean changed = false;
            ProfileFieldBase enginePrefs = getSettings();
            changed |= enginePrefs.setBirthYear( 0 );
            changed |= enginePrefs.setBirthMonth( 0 );
            changed |= enginePrefs.setBirthDay( 0 );
            return changed;
        }
        
        boolean changed = false;
        ProfileFieldBase enginePrefs = getSettings();
        changed |= enginePrefs.setBirthYear( date.get(Calendar.YEAR) );
        changed |= enginePrefs.setBirthMonth( date.get(Calendar.MONTH) );
        changed |= enginePrefs.setBirthDay( date.get(Calendar.DAY_OF_MONTH) );
        return changed;
        
    }
	
	public final void flagContact(AccountSettings account)
	{
        // Null or already-favourite contacts return early, so event 26 is posted only on an actual
        // change; unflagContact mirrors this.
        if (account == null || account.isFavorite()) return;
		account.setFavorite(true);
		getContactTable().discardRecord(account);
		EventQueue.post(new AppEvent(26, this, null));
	}
	
	public final void unflagContact(AccountSettings account)
	{
        if (account == null || !account.isFavorite()) return;
		account.setFavorite(false);
		getContactTable().discardRecord(account);
		EventQueue.post(new AppEvent(26, this, null));
	}
}
