package unnamed;

import com.samsung.chaton.Contact;

/**
 * Writes the muted contacts of the flagged set to the native phone book
 * through the ChatON contact API.
 */
public final class PhoneBookSyncThread extends PausableWorkerThread {

	/**
	 * The basic chat backend.
	 */
	private SsmImClient chatSession;
	
	/**
	 * Used for waiting between the updates.
	 */
	private Signal throttler = new Signal("SetChatOnUserNativeThrottler");

	// cleared for good once the contact API class turns out to be missing
	private static boolean contactApiAvailable = true;

	public PhoneBookSyncThread(SsmImClient chatSession) {
		super("SetChatOnUserNativeThrottler");
		this.chatSession=chatSession;
		this.setPriority(Thread.MIN_PRIORITY);
	}

	
	public final void onPause() {
		throttler.notifyWaiters();
	}
	
	/**
	 * Writes each muted contact of the flagged set to the phone book,
	 * and discards it from the table once written.
	 */
	public final void execute() {
		IndexedRecordTable chatOnList = chatSession.settings;
		IntVector dirty = chatOnList.getFlaggedSet();
		int i=0;
		
		// The flagged set is read once; records flagged later wait for the next execute.
		while(!isFinished() && i < dirty.size && contactApiAvailable){
			// Index i only advances after a resume, so a paused thread does not skip records.
			if(awaitResume()){
				AccountSettings u = chatOnList.getAccount(dirty.get(i++));
				
				if(u != null && u.isMuted() && trySetUserToPhoneBook(true, u)){
					u.setOffline(true);
					chatOnList.discardRecord(u);
				}
				// Waits 250 ms between records; onPause wakes this wait early.
				throttler.waitMillis(250L);
			}
		}
	}
	
	public static final boolean trySetUserToPhoneBook(boolean value, AccountSettings us){
		boolean res = false;
		if(!contactApiAvailable){
			// disabled
			return res;
		}
		
		try {
			String contact = "com.samsung.chaton.Contact";
			// Checks that the class exists before the first use of Contact, so a missing API is
			// caught here as ClassNotFoundException.
			Class.forName(contact);
		
			Log.write("OEM setUserToPhoneBook: " + us.fallbackName
					+ ", " + us.title
					+ ", " + value);
			
			Contact.getInstance().setUserToPhoneBook(us.fallbackName, us.title, value);

			res = true;
		} catch (Throwable e) {
			Log.writeError("Error setting chaton user via com.samsung.chaton.contact...", e);
			if(e instanceof ClassNotFoundException){
				// Only a missing class disables the API for the whole process; other errors leave
				// it on for later records.
				contactApiAvailable = false;
			}
		}
		return res;
	}
}
