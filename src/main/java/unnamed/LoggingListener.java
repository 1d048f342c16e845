/*
 * Wraps another ChatEventListener and forwards every callback to it, writing a "<---" log line
 * first for many of them. Most callbacks that carry an error description log it, if they log at
 * all, and then pass null in its place, so the delegate sees only the code; onInfo and onError
 * pass their strings through. Three callbacks also act on the shared session before or after
 * forwarding: onStart starts work for a new session, while onResult and onStatus clear service
 * flag 2 and, for onStatus, cancel pending work.
 */
package unnamed;

public final class LoggingListener implements ChatEventListener {
	/**
	 * Every method dereferences this without a null check, so it has to be assigned before the
	 * first callback arrives or that callback throws a NullPointerException.
	 */
	public ChatEventListener delegate; // parent listener
	/**
	 * Used only by onResult, onStart and onStatus, which trigger session-level work in addition to
	 * forwarding.
	 */
	private SsmImClient session;
	
	public LoggingListener(SsmImClient session) {
		this.session = session;
	}
	
	public final void handleReply(AccountSettings name) {
		this.delegate.handleReply(name);
	}

	public final void handleStatus(String text, int errorCode, String desc) {
		// The text and error code pass through unchanged, but desc is replaced with null;
		// handleNotice, reportCode and the other failure callbacks follow the same pattern.
		this.delegate.handleStatus(text, errorCode, null);
	}
	
	public final void onClose() {
		this.delegate.onClose();
	}
	
	public final void handleProgress(ImChatData imChatData, AccountSettings name, long progressCurrent) {
		this.delegate.handleProgress(imChatData, name, progressCurrent);
	}

	public final void handleComplete(ImChatData imChatData, AccountSettings name, long progressMax) {
		this.delegate.handleComplete(imChatData, name, progressMax);
	}

	public final void handleEntry(ImChatData imChatData) {
		this.delegate.handleEntry(imChatData);
	}

	public final void handleState(PresenceStatus status) {
		this.delegate.handleState(status);
	}

	public final void handleHeader(AccountSettings header) {
		this.delegate.handleHeader(header);
	}

	public final void handleList(String[] users, AccountSettings header) {
		Log.write("<--- onCreateContactInExistingGroupSuccess " + users + ',' + header);
		this.delegate.handleList(users, header);
	}

	public final void handleListEntry(String[] strings, String text, int errorCode, String desc) {
		Log.write("<--- onCreateContactInExistingGroupFailed " + strings + ',' + text + ',' + errorCode + ',' + desc);
		// The full description appears in the log line, yet the delegate receives null for it, so
		// the log is the only place that text is kept.
		this.delegate.handleListEntry(strings, text, errorCode, null);
	}

	public final void onEnd() {
		this.delegate.onEnd();
	}

	public final void onOpen() {
		Log.write("<--- onListsRefreshed");
		this.delegate.onOpen();
	}

	public final void reportCode(int errorCode, String desc) {
		Log.write("<--- onListsRefreshedFailed errorType:" + errorCode + ": " + desc);
		this.delegate.reportCode(errorCode, null);
	}

	public final void handleMessage(ImChatData imChatData, AccountSettings name, MessageDetails payload, boolean reply) {
		this.delegate.handleMessage(imChatData, name, payload, reply);
	}
	
	public final void handleRequest(ImChatData textChat, MessageDetails request) {
		this.delegate.handleRequest(textChat, request);
	}
	
	public final void handleTransfer(ImChatData textChat, MessageDetails message, MessageDetails result) {
		Log.write("<--- onMessageSentToChat");
		this.delegate.handleTransfer(textChat, message, result);
	}
	
	public final void handleTransferError(ImChatData textChat, MessageDetails message, MessageDetails result, int errorType, String errorString) {
		Log.write("<--- onMessageSentToChatFailed " + errorType +',' + errorString);
		this.delegate.handleTransferError(textChat, message, result, errorType, null);
	}

	public final void handleTransferEnd(ImChatData textChat, MessageDetails message, MessageDetails result) {
		Log.write("<--- onMessageSendToChatCancelled");
		this.delegate.handleTransferEnd(textChat, message, result);
	}

	public final void onBegin() {
		this.delegate.onBegin();
	}
	
	public final void onFlag(boolean alertMessages) {
		this.delegate.onFlag(alertMessages);
	}
	
	public final void handleAck(AccountSettings name) {
		this.delegate.handleAck(name);
	}
	
	public final void handleNotice(String text, int errorCode, String desc) {
		this.delegate.handleNotice(text, errorCode, null);
	}

	/**
	 * Both arguments are forwarded unchanged, unlike the callbacks that drop their description.
	 */
	public final void onError(int ts, String nc) {
		this.delegate.onError(ts, nc);
	}
	
	public final void onResult(int errorCode, String desc) {
		// The clock check and the clearing of flag 2 both happen before the delegate is told, so
		// the delegate already sees the flag cleared when it handles the result.
		Log.write("<--- onSignInError " + errorCode + ": " + desc);
		session.checkClockValid();
		ServiceFlags.clearFlag(2);
		this.delegate.onResult(errorCode, null);
	}

	public final void onStart() {
		// Flag 2 is set here and cleared again in onResult and onStatus.
		ServiceFlags.markSeven(2);
		// Only one of the two branches runs: a connected delegate leads to
		// session.startSession(true), otherwise the delegate's onOpen is called in its place.
		// onStart and resendMessage(null) are then called in both cases, in that order.
		if (this.delegate.isConnected()) {
			session.startSession(true);
		} else {
			this.delegate.onOpen();
		}
		this.delegate.onStart();
		session.resendMessage(null);
		
		// With no registration id stored on the session, the push handler is scheduled with a
		// delay of 0.
		if (StringUtil.isEmpty(session.regId)) {
			session.pushHandler.schedule(0L);
		}
		
		// request the own image when an image key is stored
		String myImageKey = session.account.getDeviceModel();
		// The account's stored key decides whether the image request is queued; an empty or
		// missing key skips it, and the command is added with the arguments 3 and true.
		if (StringUtil.isNotEmpty(myImageKey)) {
			session.addCommand(new BuddyImageCommand(session, null), 3, true);
		}
	}
	
	public final void onToggle(boolean isLoggedIn) {
		this.delegate.onToggle(isLoggedIn);
	}

	public final void onDone() {
		this.delegate.onDone();
	}

	public final void onStateChanged(RecordRef changeInfo) {
		Log.write("<--- onSetMyInfoSuccess");
		this.delegate.onStateChanged(changeInfo);
	}

	public final void onChatMessageWithId(String name, MessageDetails payload, int errorCode, String desc) {
		Log.write("<--- onSetMyImageFailed error: " + errorCode + "str: \"" + desc + '"');
		this.delegate.onChatMessageWithId(name, payload, errorCode, null);
	}
	
	public final void onChatMessage(String name, MessageDetails payload) {
		Log.write("<--- onSetMyImageSuccess");
		this.delegate.onChatMessage(name, payload);
	}
	
	public final void onChatNotice(String name, MessageDetails payload) {
		Log.write("<--- onSetMyImageSuccess");
		this.delegate.onChatNotice(name, payload);
	}
	
	public final void onStateChangeFailed(int errorCode, String desc) {
		Log.write("<--- onSetMyInfoFailed error: " + errorCode + "str: \"" + desc + '"');
		this.delegate.onStateChangeFailed(errorCode, null);
	}
	
	public final void onStatus(int ts) {
		// The flag is cleared, pending push work is cancelled and the command queue is emptied
		// before the delegate is notified, so no queued command from the ended session runs after
		// the delegate handles onStatus.
		ServiceFlags.clearFlag(2);
		session.pushHandler.cancel();
		try {
			// Failures while clearing the command queue are ignored so the delegate always
			// receives onStatus.
			session.commandQueue.queue.clear();
		} catch (Exception ignored) {
		}
		this.delegate.onStatus(ts);
	}
	
	public final void handleRemoved(ImChatData textChat) {
		this.delegate.handleRemoved(textChat);
	}
	
	public final void handleAddedDetail(ImChatData textChat, String[] addList, int errorCode, String desc) {
		Log.write("<--- onInviteToChatFailed chat id: " + textChat.threadId + " error: " + errorCode + " reason: " + desc);
		this.delegate.handleAddedDetail(textChat, addList, errorCode, null);		
	}
	
	public final void handleAdded(ImChatData textChat, String[] addList) {
		Log.write("<--- onInviteToChatSuccess chat id: " + textChat.threadId);
		this.delegate.handleAdded(textChat, addList);
	}
	
	public final void handleMembers(ImChatData textChat, String[] invalidRecipients) {
		Log.write("<--- onAttendeeInvalidInChat chat id: " + textChat.threadId);
		this.delegate.handleMembers(textChat, invalidRecipients);
	}
	
	public final void handleEventDetail(ImAttachment attachment, String entry, MessageDetails attachMessage, int errorCode, String desc) {
		Log.write("<--- onDownloadAttachmentFailed: attach id: " + attachment.attachmentId + " path: " + entry + " error: " + errorCode + " reason: " + desc);
		this.delegate.handleEventDetail(attachment, entry, attachMessage, errorCode, null);
	}

	public final void handleEvent(ImAttachment attachment, String entry, MessageDetails attachMessage) {
		Log.write("<--- onDownloadAttachmentSuccess: " + attachment.attachmentId + " path: " + entry);
		this.delegate.handleEvent(attachment, entry, attachMessage);
	}

	public final void handleEventEnd(ImAttachment attachment, String entry, MessageDetails attachMessage) {
		Log.write("<--- onDownloadAttachmentCancelled: " + attachment.attachmentId + " path: " + entry);
		this.delegate.handleEventEnd(attachment, entry, attachMessage);
	}

	/**
	 * onStart asks this same question of the delegate to choose between starting the session and
	 * calling onOpen.
	 */
	public final boolean isConnected() {
		return this.delegate.isConnected();
	}

	public final void onConnected() {
		Log.write("<--- onTimerSyncFinished");
		this.delegate.onConnected();
	}



	public final void onWarning(int errorCode, String desc) {
		Log.write("<--- onResetFailed: error:" + errorCode + ": " + desc);
		this.delegate.onWarning(errorCode, null);
	}


	public final void onDisconnected() {
		Log.write("<--- onResetSuccess");
		this.delegate.onDisconnected();
	}
	
	public final void notifyAdded(String data) {
		this.delegate.notifyAdded(data);
	}
	
	public final void notifyRemoved(String data) {
		this.delegate.notifyRemoved(data);
	}
	
	public final void notifyUpdated(String data) {
		this.delegate.notifyUpdated(data);
	}
	
	public final void onInfo(int errorCode, String desc) {
		Log.write("<--- onSetShowPhoneNumberFailed error: " + errorCode + "str: \"" + desc + '"');
		// Unlike the other failure callbacks, this one forwards desc unchanged instead of
		// replacing it with null.
		this.delegate.onInfo(errorCode, desc);
	}
	
	public final void setMuted(boolean isVisible) {
		Log.write("<--- onSetShowPhoneNumberSuccess");
		this.delegate.setMuted(isVisible);
	}

}
