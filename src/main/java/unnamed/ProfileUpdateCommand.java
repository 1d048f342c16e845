/*
 * Sends the user's profile fields to the /profile endpoint and reports the outcome. getRequestUrl
 * puts the uid and an encrypted imei string into the URL, and getRequestBody writes only the
 * profile fields that are present. waitUntilReady runs the request with retries and saves the
 * account settings only when it succeeds. onResponse reads the response and ignores any exception
 * raised while doing so.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.io.HttpConnection;

/**
 * Sends the current profile fields to the server as an encrypted JSON body and then updates local
 * settings.
 */
public final class ProfileUpdateCommand extends HttpJsonRequest {

	private RecordRef profileData = null;
	/**
	 * Name/value pairs for uid and param; the values are refilled on every getRequestUrl call.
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
		UserProfile settings = owner.account;
		paramKeys[1] = settings.getUid();
		paramKeys[3] = encryptParamString("imei=" + settings.getImei());
		return buildUrl("/profile", paramKeys, true);
	}

	public final void onResponse(HttpConnection conn) throws AppException {
		try {
			// Any exception while reading, including an AppException, is swallowed here instead of
			// reaching the caller.
			readResponse(conn);
		} catch (Exception ioe) {
		}
	}

	/**
	 * Returns null if writing the JSON throws, since requestContent is only set after
	 * writer.endObject succeeds.
	 */
	public final String getRequestBody() {
		String requestContent = null;
		StringBufferWriter data = new StringBufferWriter();
		XmlWriter writer = null;
		String tmp = null;

		try {
			writer = new XmlWriter(data);
			writer.beginObject();

			tmp = profileData.getPhoneNumber();
			if (StringUtil.isNotEmpty(tmp)) {
				writer.key("name");
				writer.value(tmp);
			}

			tmp = profileData.getStatus();
			if (StringUtil.isNotEmpty(tmp)) {
				writer.key("status");
				writer.value(tmp);
			}

			Calendar birthday = profileData.getBirthday();
			if (birthday != null) {
				writer.key("birthday");
				// The birthday value depends on getPrivacy: 1 sends month and day only, 2 sends
				// the full date, and any other value sends the fixed string 0000-12-31 instead of
				// the real date.
				if (profileData.getPrivacy() == 1) {
					writer.value(DateFormatter.format("%m-%d", birthday, LabelProvider.getInstance()));
				} else if (profileData.getPrivacy() == 2) {
					writer.value(DateFormatter.format("%Y-%m-%d", birthday, LabelProvider.getInstance()));
				} else {
					writer.value("0000-12-31");
				}
			}

			tmp = profileData.getSourceStatus();
			if (StringUtil.isNotEmpty(tmp)) {
				writer.key("email");
				writer.value(tmp);
			}

			tmp = profileData.getSourceNumber();
			if (StringUtil.isNotEmpty(tmp)) {
				writer.key("samsungemail");
				writer.value(tmp);
			}

			writer.endObject();
			requestContent = data.toString();
		} catch (Exception io) {
		}

		return requestContent;
	}

	/**
	 * Always queues an ItemUpdateCommand, with the error set if the request failed after
	 * retries.
	 */
	public final void waitUntilReady() throws InterruptedException {

		// Created before the request so the same object is queued whether the request succeeds or
		// fails.
		ErrorReporter updateResult = new ItemUpdateCommand(owner, profileData);

		try {
			this.executeWithRetries(true);
			// Reached only when executeWithRetries did not throw; a failure skips both the
			// settings change and the flush.
			owner.account.setLocale(profileData.getStatus());
			owner.account.flushSettings();
		} catch (AppException e) {
			updateResult.setError(e.errorCode, e.getMessage());
		}

		owner.addResponse(updateResult);
	}
}
