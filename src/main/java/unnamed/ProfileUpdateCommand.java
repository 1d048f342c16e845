package unnamed;

import java.util.Calendar;

import javax.microedition.io.HttpConnection;

/**
 * Sends the current profile fields to the server as an encrypted XML body and then updates local
 * settings.
 */
public final class ProfileUpdateCommand extends HttpJsonRequest {

	private RecordRef profileData = null;
	/**
	 * Alternating key/value pairs; the null values are filled in on each getRequestUrl call.
	 */
	private String[] paramKeys = new String[]{"uid", null, "param", null};

	public ProfileUpdateCommand(SsmImClient client, RecordRef accountData) {
		super(client);
		this.profileData = accountData;
		this.encryptPayload = true;
	}

	public final String getUrlPath() {
		return "SsmUpdateMyProfileCommand";
	}

	public final String getRequestUrl() throws AppException {
		UserProfile settings = client.account;
		paramKeys[1] = settings.getUid();
		// Only the imei string is encrypted; the uid is sent as given.
		paramKeys[3] = encryptParamString("imei=" + settings.getImei());
		return buildUrl("/profile", paramKeys, true);
	}

	public final void onResponse(HttpConnection conn) throws AppException {
		try {
			// Any failure while reading the reply is swallowed, so a bad response body does not
			// fail the update.
			readResponse(conn);
		} catch (Exception ioe) {
		}
	}

	/**
	 * Returns null if XML writing throws, since requestContent is only set after writer.end
	 * succeeds.
	 */
	public final String getRequestBody() {
		String requestContent = null;
		StringBufferWriter data = new StringBufferWriter();
		XmlWriter writer = null;
		String tmp = null;

		try {
			writer = new XmlWriter(data);
			writer.begin();

			tmp = profileData.getName();
			// Empty fields are left out of the body rather than sent as empty elements.
			if (StringUtil.isNotEmpty(tmp)) {
				writer.startElement("name");
				writer.writeText(tmp);
			}

			tmp = profileData.getStatus();
			if (StringUtil.isNotEmpty(tmp)) {
				writer.startElement("status");
				writer.writeText(tmp);
			}

			Calendar birthday = profileData.getBirthday();
			if (birthday != null) {
				writer.startElement("birthday");
				// Format 1 sends month and day only, format 2 the full date; any other format
				// sends the fixed text "0000-12-31".
				if (profileData.getBirthdayFormat() == 1) {
					writer.writeText(DateFormatter.format("%m-%d", birthday, LabelProvider.getInstance()));
				} else if (profileData.getBirthdayFormat() == 2) {
					writer.writeText(DateFormatter.format("%Y-%m-%d", birthday, LabelProvider.getInstance()));
				} else {
					writer.writeText("0000-12-31");
				}
			}

			tmp = profileData.getEmail();
			if (StringUtil.isNotEmpty(tmp)) {
				writer.startElement("email");
				writer.writeText(tmp);
			}

			tmp = profileData.getSamsungEmail();
			if (StringUtil.isNotEmpty(tmp)) {
				writer.startElement("samsungemail");
				writer.writeText(tmp);
			}

			writer.end();
			requestContent = data.toString();
		} catch (Exception io) {
		}

		return requestContent;
	}

	/**
	 * Always queues a ProfileUpdatedAction, with the error set if the request failed after
	 * retries.
	 */
	public final void waitUntilReady() throws InterruptedException {

		ClientAction updateResult = new ProfileUpdatedAction(client, profileData);

		try {
			this.executeWithRetries(true);
			// Runs only when the request succeeded, and stores the profile status through
			// setLocale.
			client.account.setLocale(profileData.getStatus());
			client.account.flushSettings();
		} catch (AppException e) {
			updateResult.setError(e.errorCode, e.getMessage());
		}

		client.addCommand(updateResult);
	}
}
