/*
 * Drives phone-number verification through a three-row table: a prefix field, a national-number
 * field and a footer. refresh fills the fields from the device number, or from saved SMS state
 * while a check is pending, then routeNextStep picks instructions, the SMS screen or sign-in. One
 * path sends a random code to the session and runs a one-second countdown until onCodeVerified,
 * onCodeMismatch or cancelVerification ends it. Another path texts a six-digit code to the user's
 * own number, and onText compares what the user types against it. Dialog tags 13, 14 and 15 link
 * each dialog to its follow-up in onRecordAdded.
 */
package unnamed;

import com.bridatix.common.CommonAppMidlet;

import java.security.SecureRandom;

public abstract class PhoneVerificationForm extends GameScreen implements SelectionHandler, GestureHandler, TableDataSource, ItemEventHandler, SmsCallback, PhoneEntryListener, SmsVerificationListener {

	//   Control constants
	private static final int ZERO			= 0;
	private static final int ID_TABLEVIEW				= 12;

	/**
	 * Holds the national number, up to 32 characters; row 1 of the table.
	 */
	private ListItem countryCodeCell = null;
	/**
	 * Holds the '+'-prefixed country code, up to 4 characters; row 0 of the table.
	 */
	private ListItem phoneNumberCell = null;
	/**
	 * Row 2; its height is measured from its text at the table's width.
	 */
	private Section footerCell;

	/**
	 * Counts key events of action 2; in debug mode the screen is synced once the count passes 10.
	 */
	private int idleTicks = 0;

	/**
	 * Phone number info read from the device.
	 */
	private PhoneNumber phoneInfo = null;

	/**
	 * Code sent by SMS, or submitted by the user, to be verified.
	 */
	private String verificationCode = null;

	/**
	 * True while no verification is pending.
	 */
	private boolean codeSendable = true;

	/**
	 * Task that ticks the countdown while the verification SMS is awaited.
	 */
	private Runnable countdownTask = null;

	/**
	 * Seconds to wait for the verification SMS.
	 */
	public static final long smsTimeout = AppSettings.getInstance().getInt("umx-self-sms-timeout", 60);

	/**
	 * Seconds left in the running countdown.
	 */
	private long remainingSeconds;	
	
	public PhoneVerificationForm() {
		setTitle(StringTable.getString(1149));
	}

	public final int[] getLeftButtonLabels() {
		return null;
	}

	public final boolean initComponents() {
		super.initComponents();
		Widget body = this.getHeaderPanel();
		TableView table;
		(table = new TableView(this, this)).tag = ID_TABLEVIEW;
		table.setDisplayMode(0);
		table.m_cellsFocusable = true;
		table.fillColor = -1185826;
		// The cells are built here but are handed to the table only through createCell.
		body.addChild(table);
		phoneNumberCell = new ListItem("CountryCodeTableViewCell", this);
		TextFieldItem prefixField;
		(prefixField = phoneNumberCell.content).constraints = 6;
		phoneNumberCell.setCaption(StringTable.getString(1150));
		prefixField.maxLength = 4;
		countryCodeCell = new ListItem("FormTextTableViewCellPhoneNumber", this);
		countryCodeCell.content.constraints = 7;
		countryCodeCell.content.maxLength = 32;
		countryCodeCell.setCaption(StringTable.getString(1099));
		footerCell = new Section("Footer");
		footerCell.fillColor = -1;
		String footerText = StringTable.getString(1240);
		footerCell.setText(footerText);
		footerCell.setPadding(10);
		footerCell.setTextStyle(4);
		footerCell.lineColor = 0;
		footerCell.compact = true;
		// Lets onChildAdded size the table before it is laid out.
		table.m_layoutDeferred = true;
		return true;
	}

	public final void onChildAdded(Widget panel) {
		TableView table;
		table = (TableView)panel.findById(ID_TABLEVIEW);
		// Sizing to the panel gives getCellHeight a real width when it measures the footer.
		table.setSize(panel.getSize());
		// The footer's height follows the table width, so the rows are measured again.
		table.relayout();
	}

	public final Widget getFocusedPanel() {
		if (!Config.touchMode) {
			// Without touch input, key focus goes straight to the table so the fields can be
			// reached by keys.
			return this.getHeaderPanel().findById(ID_TABLEVIEW);
		}
		return null;
	}

	public final void layoutBody() {
		// Later calls replace the right button, so the last matching rule wins: 1170 when retry is
		// enabled, else 1060 with no parent, else 1167. onRightPressed and onCancelKey branch on
		// this code.
		this.setLeftButton(1085);
		this.setRightButton(1167);
		if (this.parent == null) {
			this.setRightButton(1060);
		}
		if (Config.retryEnabled) {
			this.setRightButton(1170);
		}
	}


	public final void refresh() {
		// A dialog is kept while sign-in is busy, so its progress stays visible.
		if (!screenSession.busy) {
			this.clearDialog();
		}
		super.refresh();
		Widget panel;
		if ((panel = this.getFrame().findById(ID_TABLEVIEW)) != null) {
			((TableView)panel).relayout();
		}
		loadPhoneInfo();
		String prefix = this.getPhoneNumberDisplay();
		String number = "";

		if (phoneInfo != null) {
			number = phoneInfo.getNationalNumber();
		}
		SsmSettings smsState;
		// A pending SMS check overrides the device values, so a restarted screen shows the number
		// the code was sent to.
		if ((smsState = (SsmSettings)this.displayInfo.getState()).isPending()) {
			prefix = smsState.getCountryCode();
			number = smsState.getPhoneNumber();
		}
		phoneNumberCell.content.setText(prefix);
		countryCodeCell.content.setText(number);
		// Each refresh subscribes again; onClose removes the subscriptions for 20, 21, 23, 9, 11
		// and 46.
		EventQueue.subscribe(this, 36, null);
		EventQueue.subscribe(this, 35, null);
		EventQueue.subscribe(this, 20, this.displayInfo);
		EventQueue.subscribe(this, 21, this.displayInfo);
		EventQueue.subscribe(this, 23, this.displayInfo);
		EventQueue.subscribe(this, 9, null);
		EventQueue.subscribe(this, 11, null);
		EventQueue.subscribe(this, 46, null);
		// Runs last, because its branches may push another screen over the one just filled in.
		this.routeNextStep();
	}
	
	/**
	 * Continues to sign-in when the screen allows it, otherwise resumes a pending SMS verification.
	 */
	private void routeNextStep() {
		Settings config				= Formatting.findInstance(this.screenId).getState();
		boolean shortCircRegistration	= config.isVerified();

		// Before verification, a pending SMS check jumps straight to the code-entry screen;
		// otherwise the form stays open for input.
		if (!shortCircRegistration) {
			SsmSettings smsState;
			if ((smsState = (SsmSettings)this.displayInfo.getState()).isPending()) {
				this.showSupportScreen();
			}			
			return;
		}
		// A verified account with no saved subtitle goes to instructions first; onPhoneEntered
		// later stores the subtitle and takes the sign-in path itself.
		if (StringUtil.isEmpty(this.displayInfo.getSubtitle())) {
			this.push(new InstructionsForm(this, this.screenId));
			return;
		}
		doSignIn();
		this.resumePendingLogin();
	}

	public final void onHide() {
		super.onHide();
		this.setNativePanelVisible(false);
	}

	public final void onClose() {
		super.onClose();
		EventQueue.unsubscribe(this, 20, this.displayInfo);
		EventQueue.unsubscribe(this, 21, this.displayInfo);
		EventQueue.unsubscribe(this, 23, this.displayInfo);
		EventQueue.unsubscribe(this, 9, null);
		EventQueue.unsubscribe(this, 11, null);
		EventQueue.unsubscribe(this, 46, null);
	}

	private PhoneNumber loadPhoneInfo() {
		try {
			// The device lookup runs only until it succeeds; after an exception phoneInfo stays
			// null, so the next call tries again.
			if (this.phoneInfo == null) {
				this.phoneInfo = ServiceLocator.getInstance().getPhoneNumber();
			}
		}
		catch (Exception e) {
			Log.debug("Exception: reading phonenumber, imsi, mcc");
			this.phoneInfo = null;
		}
		return this.phoneInfo;
	}

	public final Section createCell(TableView table, int section, int row) {
		Section cell = null;
		// The row indexes match getRowCount's 3; any other row gets null.
		switch (row) {
		case 0: cell = this.phoneNumberCell; break;
		case 1: cell = this.countryCodeCell; break;
		case 2: cell = this.footerCell; break;
		}		
		return cell;
	}

	private String getPhoneNumberDisplay() {
		// Falls back to "+1" when the device gives no country code; a device code of "44" yields
		// "+44".
		String result = "+1"; 
		String countryCode;
		PhoneNumber pn;
		if ((pn = this.loadPhoneInfo()) != null && 
			 StringUtil.isNotEmpty(countryCode = pn.getCountryCode())) {
			result = new StringBuffer("+").append(countryCode).toString();
		} 
		return result;
	}

	public final boolean onDragStart(Section cell, TableView table, int section, int row) {
		return true;
	}	

	public final int getRowHeight(TableView table, int section) {
		return 0;
	}

	public final int getCellBackground(TableView table, int section, int row) {
		return -1;
	}

	public final int getSectionCount(TableView table) {
		return 1;
	}
	
	public final int getRowCount(TableView table, int section) {
			return 3;
	}

	public final int getCellHeight(TableView table, int section, int row) {
		// Only the footer has a variable height: the text is wrapped at the table's width first,
		// so its height changes with orientation. The input rows use a fixed 57.
		if ((section == ZERO) && (row == 2)) {
			this.footerCell.setWidth(table.getWidth());
			return this.footerCell.getHeight();
		} else {
			return 57;
		}
	}

	public final String getSectionTitle(TableView table, int section) {
		return null;
	}

	/**
	 * Asks the user to confirm sending the verification SMS to the entered number.
	 */
	public final void onLeftPressed() {
		if (!this.isPhoneNumberValid()) {
			return;
		}
		// getFullPhoneNumber drops the '+', so one is added back for display; "+44" and "7700"
		// show as "+447700".
		String message = StringUtil.formatOne(StringTable.getString(1140),
		    new StringBuffer("+").append(this.getFullPhoneNumber()).toString());
		Dialog dialog;
		(dialog = new Dialog(null, message, this, 
				new int[]{1167, 1011})).tag = 13;
		dialog.show();
	}

	/**
	 * Shows an alert and returns false when a number field is empty
	 * or contains '#', '*' or 'P'.
	 */
	private boolean isPhoneNumberValid() {		
		// The number row is checked first, so with both fields empty only the 1219 alert shows.
		if (StringUtil.isEmpty(this.countryCodeCell.getContent())) {
			this.showAlert(1219);
			return false;
		}
		// The prefix field may not hold the dial characters '#', '*' or 'P'; the number field is
		// not checked for them here.
		if (StringUtil.isEmpty(this.phoneNumberCell.getContent()) || 
				this.phoneNumberCell.getContent().indexOf('#') >= 0 || 
				this.phoneNumberCell.getContent().indexOf('*') >= 0 || 
				this.phoneNumberCell.getContent().indexOf('P') >= 0) {
			this.showAlert(1215);
			return false;
		}
		return true;
	}

	public final void onRightPressed() {
		// 1170 sends a code right away, with no confirmation dialog; 1167 leaves the form; any
		// other code asks to exit.
		if (getRightButtonCode() == 1170) {                    
			if (!this.isPhoneNumberValid()) {
				return;
			}
			this.requestVerificationCode(true);
			return;
		}
		if (getRightButtonCode() == 1167) {
			this.popChild();
			return;
		}
		this.showExitDialog(this);
	}

	public final void onCancelKey() {
		// Same dispatch as onRightPressed, except that 1060 asks to exit first. An unmatched code
		// falls through to sending a code while keeping the open dialog.
		if (getRightButtonCode() == 1060) {
			this.showExitDialog(this);
			return;
		}
		if (getRightButtonCode() == 1170) {
			if (!this.isPhoneNumberValid()) {
				return;
			}
			this.requestVerificationCode(true);
			return;
		}
		if (getRightButtonCode() == 1167) {
			this.popChild();
			return;
		}
		
		this.requestVerificationCode(false);
	}	

	public final boolean handleKeyEvent(int keyCode, int action) {
		boolean handledTouchEvent = false;
		switch(action) {
		// Actions 0, 1 and 4 go to the table first; whatever it does not handle goes on to the
		// superclass.
		case 0 :
		case 1 :
		case 4 :
			Widget tvCtrl;
			if ((tvCtrl = this.getHeaderPanel().findById(ID_TABLEVIEW)) != null) {
				handledTouchEvent = tvCtrl.handleKey(keyCode, action);
			}
			break;
		case 2 :
			idleTicks ++;
			if (Config.debugMode && idleTicks > 10) {
				idleTicks = 0;
				App.getInstance().syncScreen();
			}
			break;
		case 7 :
		case 8 :
		case 9 :
			this.showExitDialog(this);
			handledTouchEvent = true;
			break;
		// Any action not listed resets the idle count, so only an unbroken run of action-2 events
		// reaches the sync.
		default: idleTicks = 0;
		}
		if (!handledTouchEvent) {
			handledTouchEvent = super.handleKeyEvent(keyCode, action);
		}
		return handledTouchEvent;
	}	

	private void resumePendingLogin() {
		// Skipped while another screen is on top, so returning from a child does not open a chat
		// behind it.
		if (this.child == null) {
			PendingChatGate keep = (PendingChatGate)this.screenSession.store;
			boolean found = false;
			keep.close();
			// A non-zero id names an account whose conversation should open; an existing chat with
			// that contact is reused, or a new record is made with them as attendee.
			int iid = keep.takePendingValue(true);
			AccountSettings sender = null;
			if (iid != 0) {
				sender = ((ChatApp)this.displayInfo).getContactStore().getAccount(iid);
			}
			if (sender != null) {
				ImChatData chatSession;
				if ((chatSession = ((ChatApp)this.displayInfo).getMessageTable().findByContact(sender)) == null) {
					(chatSession = ((ChatApp)this.displayInfo).getMessageTable().newRecord()).addAttendee(sender);
				}
				this.clearDialog();
				this.setMediaSource(chatSession);
				found = true;
			} else if (keep.active) {
				ImChatData chat = ((ChatApp)this.displayInfo).getMessageTable().getById(keep.timestamp);
				// Clearing the flag and timestamp before the lookup makes the saved chat resume
				// only once, even when it is no longer found.
				keep.active = false;
				keep.timestamp = 0L;
				if (chat != null) {
					this.clearDialog();
					this.setMediaSource(chat);
					found = true;
				}
			}
			// With nothing to resume, the user lands on contact selection.
			if (!found) {
				this.push((Screen)(ContactSelectScreen)ObjectFactory.getContactSelectScreen(this.screenId));
				this.clearDialog();
			}
		}
	}

	public final void handle(final AppEvent evt) {
		if (evt != null) {
			boolean handled = true;
			switch (evt.type) {
			// Type 46 is subscribed in refresh and taken here without action, so the superclass
			// never sees it; every other type goes to the superclass.
			case 46: {
				break;
			}
			default:{
				handled = false;
			}
			}
			if (!handled) {
				super.handle(evt);
			}
		}
	}


	private void saveCredentials(String number, String code) {
		((ChatApp)this.displayInfo).setNameAndAddress(number, code);
		((ChatApp)this.displayInfo).setVerified(true);
		((ChatApp)this.displayInfo).getSettings().save();
	}

	private String getCountryCode() {
		return StringUtil.trimLeading(this.phoneNumberCell.getContent(), '+');
	}

	private String getFullPhoneNumber() {
		String number = null;
		// Returns null unless both fields have text; for example "+44" and "7700" give "447700"
		// once the leading '+' is trimmed.
		if (this.phoneNumberCell != null && StringUtil.isNotEmpty(this.phoneNumberCell.getContent())) {			
			if (this.countryCodeCell != null && StringUtil.isNotEmpty(this.countryCodeCell.getContent())) {
				number = new StringBuffer(String.valueOf(this.getCountryCode())).append(this.countryCodeCell.getContent()).toString();
			}
		}
		return number;
	}

	private void requestVerificationCode(boolean allowCancel) {		
		// Without a session there is nowhere to register the code, so nothing changes, not even
		// codeSendable.
		if (((CommonAppMidlet)Config.midlet).getSession() == null) {
			return;
		}
		String targetNumber;
		if (StringUtil.isNotEmpty(targetNumber = this.getFullPhoneNumber())) {			
			// nextInt may be negative, so the code can start with '-'. Setting codeSendable to
			// false makes the result callbacks act from here on.
			this.verificationCode = String.valueOf(new SecureRandom().nextInt());
			this.codeSendable = false;
		}
		if (StringUtil.isNotEmpty(targetNumber) && StringUtil.isNotEmpty(this.verificationCode)) {			
			if (allowCancel) {
				this.clearDialog();
			}
			// Cancels an earlier countdown so that two tasks never decrement the same counter.
			if (this.countdownTask != null) {
				Config.scheduler.cancel(this.countdownTask);
			}
			this.remainingSeconds = PhoneVerificationForm.smsTimeout;
			this.showMessageDialog(new StringBuffer(String.valueOf(StringTable.getString(1142))).append("\n").append(this.remainingSeconds).toString(), ImageResources.getInstance().resolve(0, this.screenId), 1033);
			// The task stops itself by way of onCodeVerified at zero. It calls the form's static
			// accessors, not its private fields.
			this.countdownTask = new Runnable() {
				public final void run() {
					PhoneVerificationForm.setRemainingSeconds(PhoneVerificationForm.this, PhoneVerificationForm.getRemainingSeconds(PhoneVerificationForm.this) - 1);
					if (PhoneVerificationForm.getRemainingSeconds(PhoneVerificationForm.this) <= 0) {
						// Timeout goes through the normal result path with an empty code. That
						// path cancels this task and, when the codes differ, shows the mismatch
						// dialog.
						onCodeVerified("");
					}
					setPendingText(new StringBuffer(String.valueOf(StringTable.getString(1142))).append("\n").append(formatRemaining(PhoneVerificationForm.this, PhoneVerificationForm.getRemainingSeconds(PhoneVerificationForm.this))).toString());
				}
			};
			// Zero delay means the first tick runs at once, so with the default 60 the display
			// shows 0:59 almost immediately.
			Config.scheduler.scheduleRepeating(this.countdownTask, 0L, 1000L);
			((CommonAppMidlet)Config.midlet).getSession().register(targetNumber, this.verificationCode, this);
		}
	}

	public final void cancelVerification(int status, int max) {
		// Resetting codeSendable makes any late onCodeVerified or onCodeMismatch return without a
		// dialog.
		Config.scheduler.cancel(this.countdownTask);
		this.clearDialog();
		this.codeSendable = true;
	}

	private void sendCodeIfValid(boolean allowCancel) {
		String targetNumber;
		if (StringUtil.isNotEmpty(targetNumber = this.getFullPhoneNumber())) {		
			this.requestVerificationCode(allowCancel);
		} else {
			this.showAlert(1219);
		}
	}

	public final void doSignIn() {
		Log.debug("entered SetCred.doSignIn");
		// Returns early while a sign-in is under way, so repeated calls from refresh and
		// onPhoneEntered do not start a second one.
		if (this.screenSession.busy) {
			return;
		}
		Log.debug("SetCred.doSignIn after isSigningIn check");
		if (ServiceLocator.getInstance().isOfflineMode()) {
			DataUtil.sendMessage(StringTable.getString(1010));
			return;
		}
		String username = this.displayInfo.getName();
		String password = this.displayInfo.getAddress();
		((CommonAppMidlet)Config.midlet).session.openConnection();
		Log.debug("SetCred.doSignIn before username/pw empty check");
		if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
			ChatApp appSession = (ChatApp)this.displayInfo;
			SsmImClient imClient;
			(imClient = ((Messenger)this.screenSession).getClient()).setPushEnabled(appSession.isConfigured() && ((CommonAppMidlet)Config.midlet).session.isConnected());
			if (appSession.requestSession()) {
				return;
			}
		} else {
			this.showAlert(1219);
		}
	}

	private void showAlert(int message) {
		Dialog dialog;
		(dialog = new Dialog(null, StringTable.getString(message), this, 1094)).show();
	}

	private void setPhoneFromDefault(String defaultPhoneNumber) {
		if (this.countryCodeCell != null) {
			// Only null falls back to the stored name; an empty string is passed through
			// digitsOnly unchanged.
			if (defaultPhoneNumber == null) {
				defaultPhoneNumber = this.displayInfo.getName();
			}
			this.countryCodeCell.setText(digitsOnly(defaultPhoneNumber));
		}
	}

	public final boolean isEditable(final TextFieldItem field) {
		return true;
	}

	/**
	 * Keeps the focused text field's cell visible after an orientation change.
	 */
	public final void onOrientationChanged(final int oldOrientation) {
		super.onOrientationChanged(oldOrientation);
		// Only a text field that exists is scrolled to; refreshCell also does nothing while the
		// native panel is hidden.
		if (TextFieldItem.getInstance() != null) {
			this.refreshCell(TextFieldItem.getInstance());
		}
	}

	private void refreshCell(TextFieldItem control) {
		if (!this.nativePanelVisible) {
			return;
		}
		Widget panel;
		if ((panel = this.getFrame().findById(ID_TABLEVIEW)) != null && 
				panel.isAncestorOf(control)) {
			final TableView list;
			(list = (TableView)panel).scrollToWidget(control);
		}
	}

	/**
	 * Normalizes the text of the number cell after an edit.
	 */
	public final void onStateChanged(TextFieldItem control, int state) {
		// Strips the number field to its digits after each edit and hides the native editing
		// panel.
		setPhoneFromDefault(this.countryCodeCell.getContent());
		this.setNativePanelVisible(false);
	}

	public final void onRecordAdded(final Dialog form, final int response) {
		super.onRecordAdded(form, response);
		// Tag 13 is the send confirmation, 14 the success notice that leads to instructions, and
		// 15 the mismatch dialog, where 1157 switches to self-sent SMS verification.
		if (form.tag == 13) {
			if (response == 1011) {
				this.sendCodeIfValid(false);
				return;
			}
		} else if (form.tag == 14) {
			this.push(new InstructionsForm(this, this.screenId));
		} else if (form.tag == 15) {
			if (response == 1157) {
				this.saveVerifiedAccount();
				this.showSupportScreen();
			}
		}
	}	
	
	private void saveVerifiedAccount() {
		String phoneNumber = this.countryCodeCell.getContent();
		String countryCode = this.getCountryCode();
		String smsCode;
		SsmSettings smsState;
		(smsState = (SsmSettings)this.displayInfo.getState()).setCode(smsCode = this.generateSmsCode(phoneNumber));
		SsmImClient controller;
		(controller = ((Messenger)this.screenSession).getClient()).sendSmsToSelf(countryCode, phoneNumber, smsCode);
		// Saving both fields and the pending flag lets refresh and routeNextStep restore this step
		// on a later visit.
		smsState.setCountryCode(this.phoneNumberCell.getContent());
		smsState.setPhoneNumber(this.countryCodeCell.getContent());
		smsState.setPending(true);
	}

	private void showSupportScreen() {
		SmsVerificationScreen supportScreen;
		(supportScreen = new SmsVerificationScreen()).setScreenId(this.screenId);
		// The SMS screen reports back through this form's SmsVerificationListener and
		// PhoneEntryListener methods.
		supportScreen.continueButton = this;
		this.push(supportScreen);
	}

	private String formatSeconds(long smsTimeout) {
		// Formats as minutes:seconds with two-digit seconds; 75 gives "1:15", 65 gives "1:05" and
		// 9 gives "0:09".
		long mins = smsTimeout / 60;
		long smsTimeO = smsTimeout % 60;
		return new StringBuffer(String.valueOf(mins)).append(":").append(smsTimeO < 10L ? "0" : "").append(smsTimeO).toString();
	}

	public void visit(MenuForm layoutView, int indexView) {
		super.visit(layoutView, indexView);
	}	

	public boolean onScroll(TableView view, int offsetY, int firstVisibleIndex) {
		return true;
	}

	/**
	 * Keeps only the digits of the edited field; phoneNumberCell's text also
	 * gets a leading '+', or the default prefix when no digits are left.
	 */
	public final void normalizeNumberField(TextFieldItem control, boolean stillFocused) {
		String prep;
		// The national-number field keeps only its digits. The prefix field also gets a '+', and
		// falls back to the device or default prefix when no digits are left; "+" alone becomes
		// "+1" when the device has no country code.
		if (!control.equals(this.phoneNumberCell.content)) {
			prep = digitsOnly(control.getText());
			control.setText(prep);
		} else {
			if (StringUtil.isEmpty(prep = digitsOnly(control.getText()))) {
				control.setText(this.getPhoneNumberDisplay());
				return;
			}
			control.setText(new StringBuffer("+").append(prep).toString());
		}
	}

	public final void onCodeVerified(String code) {
		Config.scheduler.cancel(this.countdownTask);
		this.clearDialog();
		// Returns without action once no check is pending, so a result that arrives after cancel
		// or timeout is ignored.
		if (this.codeSendable) {
			return;
		}
		if (StringUtil.equalsNullSafe(code, verificationCode)) {
			SsmSettings smsState;
			(smsState = (SsmSettings)this.displayInfo.getState()).setPending(false);
			String message = new StringBuffer(String.valueOf(StringTable.getString(1041))).append("\n").append(StringTable.getString(1141)).toString();
			Dialog dialog;
			(dialog = new Dialog(null, message, this, 1094, 55)).tag = 14;
			dialog.show();
			String number = this.getFullPhoneNumber();
			// Stores the trimmed prefix and the number in the client, then saves the number with
			// the code as name and address and marks the account verified.
			this.storeCredentials();
			this.saveCredentials(number, this.verificationCode);
			return;
		}
		this.onCodeMismatch();
	}

	public final void onCodeMismatch() {
		Config.scheduler.cancel(this.countdownTask);
		this.clearDialog();
		if (this.codeSendable) {
			return;
		}
		String message = new StringBuffer(String.valueOf(StringTable.getString(1139))).append(". ").append(StringTable.getString(1241)).toString();
		Dialog dialog;
		(dialog = new Dialog(null, message, this, new int[]{1086, 1157})).tag = 15;
		dialog.show();
	}

	public final void onPhoneEntered(String phoneNumber) {
		if (StringUtil.isEmpty(phoneNumber)) {
			// The dialog has no listener, so closing it leads nowhere and the child screen stays
			// open.
			new Dialog(null, StringTable.getString(1059), null, 1094).show();
			return;
		}
		// Saving the subtitle makes routeNextStep skip the instructions screen on later refreshes.
		this.displayInfo.setSubtitle(phoneNumber);
		displayInfo.getState().save();
		this.popChild();
		doSignIn();
		this.resumePendingLogin();
	}

	public final void onDone() {
		this.saveVerifiedAccount();
	}

	public final void onText(String code) {
		Log.debug("onVerificationCodeSubmitted");
		// Saved before the comparison, so on success saveCredentials stores the code the user
		// typed.
		this.verificationCode = code;
		SsmSettings smsState;
		String referenceCode;
		if (!(referenceCode = (smsState = (SsmSettings)this.displayInfo.getState()).getCode()).equals(code)) {
			String errorText = StringTable.getString(1139);
			Dialog dialog;
			(dialog = new Dialog(null, errorText, this, 1016)).show();
			return;
		}
		smsState.setPending(false);
		String message = new StringBuffer(String.valueOf(StringTable.getString(1041))).append("\n").append(StringTable.getString(1141)).toString();
		Dialog dialog;
		(dialog = new Dialog(null, message, this, 1094, 55)).tag = 14;
		dialog.show();
		String number = this.getFullPhoneNumber();
		this.storeCredentials();
		this.saveCredentials(number, this.verificationCode);
	}


	private void storeCredentials() {
		SsmImClient controller;
		(controller = ((Messenger)this.screenSession).getClient()).setCredentials(this.getCountryCode(), this.countryCodeCell.getContent());
	}

	/**
	 * Generates a six-digit SMS code.
	 */
	private String generateSmsCode(String sourceNumber) {
		// An empty number throws before any SMS is sent; saveVerifiedAccount passes the number
		// field as it stands.
		if (StringUtil.isEmpty(sourceNumber)) {
			throw new IllegalArgumentException(new StringBuffer("Phone number cannot be empty.").toString());
		}
		SecureRandom random = new SecureRandom();
		final StringBuffer hash = new StringBuffer();
		// Builds the code digit by digit, so leading zeros stay; for example "042917".
		for (int i = 0; i < 6; ++i) {
			hash.append(String.valueOf(random.nextInt(10)));
		}
		Log.debug(new StringBuffer("generateSmsAuthCode(").append(sourceNumber).append(")").toString());
		return hash.toString();
	}

	private String digitsOnly(final String value) {
		if (StringUtil.isEmpty(value)) {
			return value;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length(); ++i) {
			final char ch = value.charAt(i);
			// Keeps ASCII digits only; "+1 (555) 01" becomes "155501". Null or empty input is
			// returned as given.
			if ("1234567890".indexOf(ch) >= 0) {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}
	
	public abstract Widget getChildAt(TableView view, int offsetX, int offsetY, int flagsSet);
	public abstract void onSelect(final TableView table, final int index, final int buttonId);

	public abstract Widget getCellChild(TableView view, int section);

	/**
	 * These static accessors let the anonymous countdown task read and set the private counter and
	 * formatting.
	 */
	public static final long getRemainingSeconds(PhoneVerificationForm frm) {
		return frm.remainingSeconds;
	}

	public static final void setRemainingSeconds(PhoneVerificationForm frm, long seconds) {
		frm.remainingSeconds = seconds;
	}

	public static final String formatRemaining(PhoneVerificationForm frm, long seconds) {
		return frm.formatSeconds(seconds);
	}
}
