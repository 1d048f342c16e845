package unnamed;

/**
 * Implemented by screens that take a typed phone number, such as PhoneVerificationForm.
 */
public interface PhoneEntryListener {

	/**
	 * Called with the phone number the user entered.
	 * 
	 * @param phoneNumber User supplied phone number.
	 */
	public void onPhoneEntered(String phoneNumber);		
	
}
