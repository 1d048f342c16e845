/*
 * Blocks or unblocks one buddy on the server with an encrypted request. getRequestUrl fills the
 * reusable parameter arrays from the account and nests the buddy parameters as a form body inside
 * the "param" slot. onResponse checks that the server echoed the same buddy id and then queues a
 * ToggleFlagAction. waitUntilReady runs the request with retries; if that fails, it queues a
 * ToggleFlagAction with a null id that carries the error.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class BuddyBlockCommand extends HttpJsonRequest {

	private String buddyId = null;
	private boolean unblock = false;
	/**
	 * Alternating name/value pairs; the null value slots are refilled on every getRequestUrl call.
	 */
	private String[] commonParams = new String[]{"uid", null, "param", null};
	private String[] buddyParams = new String[]{"buddyid", null, "imei", null};

	public BuddyBlockCommand(SsmImClient client, String buddyId, boolean unblock) {
		super(client);
		this.buddyId = buddyId;
		this.unblock = unblock;
		encryptPayload = true;
	}

	public final String getUrlPath() {
		return "SsmChangeBuddyBlockedCommand";
	}

	public final String getRequestUrl() throws AppException {
		UserProfile settings = owner.account;
		commonParams[1] = settings.getUid();
		buddyParams[1] = buddyId;
		buddyParams[3] = settings.getImei();
		commonParams[3] = buildFormBody(buddyParams);
		String path = "/block";
		if (unblock) {
			path = "/unblock";
		}
		return buildUrl(path, commonParams, true);
	}

	public final void onResponse(HttpConnection conn) throws AppException {
		JsonObject jobj = parseJsonResponse(conn, true);
		String jbid = jobj.getString("buddyid", null);
		// Falls back to the buddyuid key when the response has no buddyid.
		if (jbid == null) {
			jbid = jobj.getString("buddyuid", null);
		}
		if (!buddyId.equals(jbid)) {
			throw new AppException(2, "Buddyid does not match what I sent.");
		}

		owner.addResponse(new ToggleFlagAction(owner, buddyId, unblock));
	}

	public final void waitUntilReady() throws InterruptedException {
		try {
			// executeWithRetries receives true when blocking and false when unblocking.
			executeWithRetries(!unblock);
			return;
		} catch (AppException ae) {
			ToggleFlagAction errorCmd = new ToggleFlagAction(owner, null, unblock);
			errorCmd.setError(ae.errorCode, ae.getMessage());
			owner.addResponse(errorCmd);
			return;
		}
	}
}
