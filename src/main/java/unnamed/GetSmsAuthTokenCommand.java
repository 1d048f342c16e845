/*
 * Requests an SMS auth token over HTTP and, once it arrives, queues a SendSmsCommand that carries
 * the token with the same country code, phone number and message. waitUntilReady drives the
 * request, and onResponse stores the token in authToken before waitUntilReady reads it. Once the
 * follow-up send exists, isReady answers from it, so this command reports ready only when that
 * send does.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class GetSmsAuthTokenCommand extends SmsMessageCommand
{
	private String authToken;
	/**
	 * Null until the follow-up send is queued; from then on isReady answers from it.
	 */
	private Readiness tokenRequest = null;
	
	public GetSmsAuthTokenCommand(SsmImClient serviceClient,
			String countryCode, String phoneNumber, String message)
	{
		super(serviceClient, countryCode, phoneNumber, message);
	}
	
	public final String getUrlPath()
	{
		return "SsmGetSMSAuthTokenCommand";
	}
	
	public final void waitUntilReady()
	{
		try
		{
			executeWithRetries(false);
			// A closed command skips the send and tells the UI the message was updated instead.
			if (this.closed)
			{
				this.owner.uiHandler.notifyUpdated(this.message);
				return;
			}
			SendSmsCommand smsRequest = new SendSmsCommand(this.owner,
					this.authToken, this.countryCode, this.phoneNumber,
					this.message);
			this.tokenRequest = smsRequest;
			this.owner.addCommand(smsRequest);
		} catch (AppException e)
		{
			Log.writeException(e);
			this.owner.uiHandler.notifyAdded(this.message);
		}
	}
	
	public final String getRequestUrl() throws AppException
	{
		String prefix = "http://";
		String host = ProvisioningManager.getSmsHost();
		int port = ProvisioningManager.getSmsPort();
		if (port == 443)
		{
			prefix = "https://";
		}
		StringBuffer buf = new StringBuffer();
		buf.append(prefix);
		buf.append(host);
		if ((port != 80) && (port != 443))
		{
			buf.append(':').append(port);
		}
		buf.append("/sms/authtoken?");
		buf.append("countrycallingcode=").append(this.countryCode);
		buf.append("&phonenumber=").append(this.phoneNumber);
		// The current time makes each request URL differ.
		buf.append("&r=").append(System.currentTimeMillis());
		buf.append("&contenttype=").append(getSubType());
		return buf.toString();
	}
	
	public final void onResponse(HttpConnection response)
			throws AppException
	{
		JsonObject responseMap = parseJsonResponse(response, true);
		this.authToken = responseMap.getString("token");
		// Only *** or an empty string is logged in place of the token.
		Log.write(new StringBuffer().append(
				"SsmGetSMSAuthTokenCommand.processResponse() authToken=")
				.append(StringUtil.isEmpty(this.authToken) ? "" : "***")
				.toString());
		// An empty or missing token fails the command with error 22.
		if (StringUtil.isEmpty(this.authToken))
		{
			throw new AppException(22, "Empty authToken");
		}
	}
	
	public final void applyEncodingHeaders(HttpConnection request)
			throws IOException
	{
		String key = "SMS_ENCRYPTED_KEY_PLACEHOLDER";
		request.setRequestProperty("sms-encryptedkey", key);
		request.setRequestProperty("sms-platform", "feature");
		request.setRequestProperty("sms-version", "0.6.7");
	}
	
	public final boolean isReady()
	{
		if (this.tokenRequest == null)
		{
			return super.isReady();
		}
		return this.tokenRequest.isReady();
	}
}
