package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Asks the server to deactivate the account. The result is reported as onDisconnected on success
 * and as onWarning with the error otherwise.
 */
public final class ResetAccountCommand extends HttpJsonRequest
{
	/**
	 * Slots 1 and 3 are filled per request with the uid and the encrypted param.
	 */
	private String[] params = new String[] {"uid", null, "param", null};

	public ResetAccountCommand(SsmImClient client)
	{
		super(client);
		this.encryptPayload = true;
	}

	public final String getUrlPath()
	{
		return "SsmResetCommand";
	}

	public final String getRequestUrl() throws AppException
	{
		UserProfile p;
		params[1] = (p = owner.account).getUid();
		params[3] = encryptParamString((new StringBuffer()).append("imei=").append(p.getImei()).toString());
		return buildUrl("/deactivate", params, true);
	}

	public final void onResponse(HttpConnection connection) throws AppException
	{
		// A failure while reading the reply is dropped here and not reported as an error.
		try { readResponse(connection); } catch (Exception e) {}
	}

	/**
	 * The result is queued whether the request succeeded or failed.
	 */
	public final void waitUntilReady() throws InterruptedException
	{
		ErrorReporter result = new ErrorReporter(owner) {
			public final void update() {
				if (this.errorCode != 0) {
					this.context.uiHandler.onWarning(this.errorCode, this.errorMessage);
				} else {
					this.context.uiHandler.onDisconnected();
				}
			}
		};
		try
		{
			executeWithRetries(false);
		}
		catch (AppException ex)
		{
			// Sets the error code, so update reports a warning instead of onDisconnected.
			result.setError(ex.errorCode, ex.getMessage());
		}
		// Added after the request ends either way, so the UI gets exactly one result.
		owner.addResponse(result);
	}
}
