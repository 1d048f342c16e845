/*
 * Sends the user's phone-number privacy setting as an encrypted HTTP request. The URL carries the
 * uid and an encrypted imei parameter, both filled in when the URL is built. The body holds the
 * privacy name and the true or false value. waitUntilReady runs the request with retries and then
 * hands a ConfirmedAction to the owner, carrying the error code and message when it failed.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class SetUserPrivacyCommand extends HttpJsonRequest
{
	private final boolean privacyValue;
	private String[] params;

	public SetUserPrivacyCommand(SsmImClient client, boolean isOn)
	{
		super(client);
		// Slots 1 and 3 hold the values; getRequestUrl fills them on each call.
		this.params = new String[] {"uid", null, "param", null};
		privacyValue = isOn;
		this.encryptPayload = true;
	}

	public final String getUrlPath()
	{
		return "SsmSetUserPrivacyCommand";
	}

	public final String getRequestUrl() throws AppException
	{
        UserProfile p;
        params[1] = (p = owner.account).getUid();
        params[3] = encryptParamString((new StringBuffer()).append("imei=").append(p.getImei()).toString());
        return buildUrl("/privacy", params, true);
	}

	public final void onResponse(HttpConnection connection)
		throws AppException
	{
	    try{ readResponse(connection);} catch (Exception e){}
	}

	public final String getRequestBody()
	{
		String s = null;
		StringBufferWriter sbw = new StringBufferWriter();
		XmlWriter xmlwriter;
		try {
		    (xmlwriter = new XmlWriter(sbw)).beginObject();
		    xmlwriter.key("privacy");
		    xmlwriter.value("phonenumber");
		    xmlwriter.key("value");
		    xmlwriter.value(String.valueOf(privacyValue));
		    xmlwriter.endObject();
		    s = sbw.toString();
		} catch (Exception e) {}
		// Null when writing the body threw.
		return s;
	}

	public final void waitUntilReady() throws InterruptedException
	{
        ErrorReporter action = new ConfirmedAction(owner, privacyValue);
        try
        {
            executeWithRetries(true);
        }
        catch(AppException ex)
        {
            action.setError(ex.errorCode, ex.getMessage());
        }
        owner.addResponse(action);
	}
}
