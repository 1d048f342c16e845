/*
 * Sends an SMS request to the provisioned SMS server, then tells the UI handler whether the
 * message should be removed or added. waitUntilReady runs the request through the base class
 * retries. onResponse is the only place that sets succeeded, and waitUntilReady reads that flag
 * after executeWithRetries returns.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class SendSmsCommand
    extends SmsMessageCommand
{
    private String authToken;
    private boolean succeeded = false;
    
    public SendSmsCommand(SsmImClient client, String authToken, String countryCode, String phoneNumber, String authCode)
    {
        super(client, countryCode, phoneNumber, authCode);
        
        // Rejected at construction, so no request is built without a value for the sms-token
        // header.
        if (StringUtil.isEmpty(authToken))
            throw new IllegalArgumentException("authToken must not be empty.");
        
        this.authToken = authToken;
    }
    
    public final String getUrlPath()
    {
        return "SsmSendSMSCommand";
    }
    
    public final void waitUntilReady()
    {
        try
        {
            executeWithRetries(false);
            // A completed response removes the message from the UI; no response leaves succeeded
            // false and adds it instead.
            if (succeeded)
            {
                owner.uiHandler.notifyRemoved(message);
            }
            else
            {
                owner.uiHandler.notifyAdded(message);
            }
        }
        catch (AppException err)
        {
            Log.writeException(err);
            // A failed request also adds the message, after logging the error.
            owner.uiHandler.notifyAdded(message);
        }
    }
    
    public final String getRequestUrl()
        throws AppException
    {
        String protocol = "http://";
        String host = ProvisioningManager.getSmsHost();
        int port = ProvisioningManager.getSmsPort();
        
        if (port == 443)
            protocol = "https://";
        
        StringBuffer buf = new StringBuffer();
        
        buf.append(protocol).append(host);
        
        if (port != 80 && port != 443)
            buf.append(':').append(port);
        
        buf.append('/').append("sms").append('/').append("send").append('?');
        buf.append("countrycallingcode=").append(this.countryCode);
        buf.append("&phonenumber=").append(this.phoneNumber);
        // The authnum parameter carries the message field of the base class.
        buf.append("&authnum=").append(this.message);
        buf.append("&r=").append(System.currentTimeMillis());
        buf.append("&contenttype=").append(getSubType());
        
        return buf.toString();
    }
    
    public final void onResponse(HttpConnection conn)
        throws AppException
    {
        try
        {
            // Read errors are ignored, so any response that reaches this method counts as success.
            readResponse(conn);
        }
        catch (Exception ignored)
        {
        }
        succeeded = true;
    }
    
    public final void applyEncodingHeaders(HttpConnection conn)
        throws IOException
    {
        // The token and client identification travel in headers rather than in the URL.
        conn.setRequestProperty("sms-token", authToken);
        conn.setRequestProperty("sms-platform", "feature");
        conn.setRequestProperty("sms-version", "0.6.7");
    }
}
