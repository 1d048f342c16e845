/*
 * Base for commands that send one SMS message to a phone number, with both sync options and
 * payload encryption switched off. The constructor rejects an empty country code, phone number or
 * message, and a country code containing '+'. ProvisioningManager.nextSmsFallback decides whether
 * to retry, any server redirect fails with an AppException, and completion passes the message text
 * to the UI handler.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public abstract class SmsMessageCommand extends HttpJsonRequest {
	public String countryCode = null;
	public String phoneNumber = null;
	public String message = null;

	public SmsMessageCommand(SsmImClient client, String countryCode, String phoneNumber, String message) {
		super(client);
		useNoticeSync = false;
		useMessageSync = false;
		encryptPayload = false;

		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
		this.message = message;

		if (StringUtil.isEmpty(countryCode)) {
			throw new IllegalArgumentException("Country code must not be empty.");
		}
		if (StringUtil.isEmpty(phoneNumber)) {
			throw new IllegalArgumentException("Phone number must not be empty.");
		}
		if (StringUtil.isEmpty(message)) {
			throw new IllegalArgumentException("Message must not be empty.");
		}

		if (countryCode.indexOf('+') >= 0) {
			throw new IllegalArgumentException("Country code should not contain a '+'.");
		}
	}

	public final boolean shouldRetry() {
		return ProvisioningManager.nextSmsFallback();
	}

	public final String handleRedirect(HttpConnection urlConnection, String status) throws AppException {
		// SMS doesn't handle redirect hosts
		throw new AppException(2, "Unsupported Server Redirect");
	}

	public final void onComplete() {
		owner.uiHandler.notifyUpdated(this.message);
	}
}
