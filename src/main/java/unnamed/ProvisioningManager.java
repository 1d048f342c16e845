/*
 * Chooses the host and port for the contact, message, file and SMS services and keeps that choice
 * current by querying a GLD provisioning server. init must run first, since every lookup reads
 * settings through the stored client. Each service has its own bit set: the getters read
 * FLAG_SECONDARY to pick the primary or secondary setting, the next*Fallback methods move it along
 * through adjustFlags after a failure, and ensureProvisioned calls queryGldServer when saved data
 * has expired, the phone number or country code changed, or a service asked for a requery. With
 * the hard-coded app property set, fixed hosts and port 80 replace the settings.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pki.CertificateException;

/**
    Maintains provisioning data about how to connect to the servers.
**/
public final class ProvisioningManager
{
    /**
     * Null until init; every settings lookup goes through its account.
     */
    private static SsmImClient client = null;
    private static DateFormatSettings deviceInfo = null;
    
    /**
     * Per-service fallback state built from the FLAG_ bits below; 0 means primary server with no
     * failures yet.
     */
    private static int contactFlags = 0;
    private static int messageFlags = 0;
    private static int fileFlags = 0;
    private static int smsFlags = 0;
    
    private static boolean msgCryptoEnabled = true;

    private static final int CHECK_THRESHOLD_MS = 0;
    private static final int FLAG_SECONDARY = 0x1;
    private static final int FLAG_REQUERY = 0x2;
    private static final int FLAG_QUERIED = 0x4;
    /**
     * Covers REQUERY and QUERIED together, so a masked value equal to FLAG_REQUERY means a requery
     * was asked for but has not run yet.
     */
    private static final int FLAG_REQUERY_MASK = 0x6;
    private static final int FLAG_SERVERS_CHANGED = 0x8;
    private static final int FLAG_EXHAUSTED = 0x10;
    private static final int FLAG_RETRIED = 0x20;
    
    private static final String[] contactHosts = {"host-a1.example", "host-a2.example"};
    private static final String[] messageHosts = {"host-b1.example", "host-b2.example"};
    private static final String[] fileHosts = {"host-c1.example", "host-c2.example"};
    
    /**
     * When true, isRequeryNeeded returns false at once, and the host and port getters return fixed
     * values instead of settings.
     */
    private static boolean useHardCodedServers = false;
    /**
     * Set when the GLD answers 301 or 302, and reset at the start of every query.
     */
    private static boolean gldRedirected = false;
    
    private ProvisioningManager()
    {
    }
    /**
        Initializes the provisioning request channels.
    **/
    public static final void init(SsmImClient client)
    {
        ProvisioningManager.client = client;
        ProvisioningManager.deviceInfo = ServiceLocator.getInstance();
        
        // Each flag depends on the property text equalling Constants.trueText, so a missing
        // property leaves hard-coded servers off and message crypto on.
        ProvisioningManager.useHardCodedServers = Constants.trueText.equals(((MIDlet)Config.midlet).getAppProperty("ssm-use-hard-coded-svrs"));
        ProvisioningManager.msgCryptoEnabled = ! Constants.trueText.equals(((MIDlet)Config.midlet).getAppProperty("ssm-disable-msg-crypto"));
    }

    public static final String getContactHost()
    {
        if (useHardCodedServers)
        {
            // Index 1 once the contact fallback has moved to the secondary server, else 0.
            int index = (contactFlags & FLAG_SECONDARY) != 0 ? 1 : 0;
            return contactHosts[index];
        }
        
        // Settings 127 and 128 are the primary and secondary contact host slots that
        // applyServerList writes; "" is passed as the default.
        int setting = (contactFlags & FLAG_SECONDARY) != 0 ? 128 : 127;
        return client.account.getStringSetting(setting, "");
    }

    public static final int getContactPort()
    {
        if (useHardCodedServers)
            return 80;
 
        int setting = (contactFlags & FLAG_SECONDARY) != 0 ? 135 : 134;
        // Port slots 134 and 135 are written from the server list; 80 is passed as the default.
        return client.account.getIntSetting(setting, 80);
    }

    public static final String getSmsHost()
    {
   
        if (useHardCodedServers)
            return "host-d.example";
        
        int setting = (smsFlags & FLAG_SECONDARY) != 0 ? 150 : 149;
        return client.account.getStringSetting(setting, "");
    }
    
    public static final int getSmsPort()
    {
        if (useHardCodedServers)
            return 80;

        int setting = (smsFlags & FLAG_SECONDARY) != 0 ? 152 : 151;
        return client.account.getIntSetting(setting, 80);
    }
    
    public static final String getContactRegion()
    {
        // Reads the region slot in both modes; the hard-coded switch is not checked here.
        int setting = (contactFlags & FLAG_SECONDARY) != 0 ? 142 : 141;
        return client.account.getStringSetting(setting, "");
    }

    public static final String getFileHost()
    {
        if (useHardCodedServers)
        {
            int index = (fileFlags & FLAG_SECONDARY) != 0 ? 1 : 0;
            return fileHosts[index];
        }
        
        int setting = (fileFlags & FLAG_SECONDARY) != 0 ? 130 : 129;
        return client.account.getStringSetting(setting, "");
    }

    public static final int getFilePort()
    {
        if (useHardCodedServers)
            return 80;
        
        int setting = (fileFlags & FLAG_SECONDARY) != 0 ? 137 : 136;
        return client.account.getIntSetting(setting, 80);
    }

    public static final String getMessageHost()
    {
        if (useHardCodedServers)
        {
            int index = (messageFlags & FLAG_SECONDARY) != 0 ? 1 : 0;
            return messageHosts[index];
        }
        
        int setting = (messageFlags & FLAG_SECONDARY) != 0 ? 132 : 131;
        return client.account.getStringSetting(setting, "");
    }

    public static final int getMessagePort()
    {
        if (useHardCodedServers)
            return 80;
        
        int setting = (messageFlags & FLAG_SECONDARY) != 0 ? 139 : 138;
        return client.account.getIntSetting(setting, 80);
    }
    
    public static final boolean isMsgCryptoEnabled()
    {
        return msgCryptoEnabled;
    }
    
    /**
     * Moves one service's flags one step along the failure path: retry the same server, switch to
     * the secondary, ask for a GLD requery, then give up. From 0: 0x20 (retried), 0x21
     * (secondary), 0x22 (requery, back to primary). After queryGldServer adds QUERIED (0x26), the
     * next failure gives 0x36 (exhausted) if no server changed; with SERVERS_CHANGED it goes 0x2E,
     * 0x2F, 0x3F. RETRIED stays set, so after the first step every failure switches.
     */
    private static int adjustFlags(int flags)
    {
        // Exhausted is final: further failures leave the flags as they are.
        if ((flags & FLAG_EXHAUSTED) != 0)
            return flags;
        
        // First failure only marks the current server as retried.
        if ((flags & FLAG_RETRIED) == 0)
            return flags | FLAG_RETRIED;
        
        if ((flags & FLAG_SECONDARY) == 0)
        {
            // Already queried without new server data: nothing left to fall back to.
            if ((flags & FLAG_QUERIED) != 0 && (flags & FLAG_SERVERS_CHANGED) == 0)
                return flags | FLAG_EXHAUSTED;
            
            return flags | FLAG_SECONDARY;
        }
        
        // Secondary failed as well: ask the GLD again unless already done.
        if ((flags & FLAG_QUERIED) == 0)
            return (flags | FLAG_REQUERY) & ~FLAG_SECONDARY;
        
        return flags | FLAG_EXHAUSTED;
    }
    
    /**
        Requeries the GLD server when the provisioning data is stale and
        throws if it is still stale afterwards.
    **/
    public static final void ensureProvisioned() throws AppException
    {
        if (isRequeryNeeded())
        {
            logState("Needs to requery GLD");
            
            // A redirect is reported apart from a failed query, with code 13 rather than 1.
            queryGldServer();
            
            if (gldRedirected)
            {
                logState("GLD unexpected redirect.");
                throw new AppException(13);
            }
            
            // The query marks pending requeries as QUERIED even when it fails, so this recheck
            // mostly fails on an expiry that has passed or on a phone number or country code that
            // still differs from the stored one.
            if (isRequeryNeeded())
            {
                logState("GLD requery failed.");
                throw new AppException(1);
            }
        }
    }
    
    /**
     * Writes to the log the inputs of isRequeryNeeded, stored against current values, and each
     * service's pending requery bit.
     */
    private static void logState(String where)
    {
        StringBuffer buf = new StringBuffer();
        UserProfile profile = client.account;
        
        buf.append(where).append(':');
        
        buf.append("expireTime:").append(profile.getLongSetting(133, -1L)).append(" threshold:").append(System.currentTimeMillis() + CHECK_THRESHOLD_MS);
        buf.append("\nprovMDN:").append(profile.getStringSetting(140, "")).append(" user entered MDN:").append(profile.getSessionToken());
        buf.append("\nprovCC:").append(profile.getStringSetting(147, "")).append(" user entered CC:").append(profile.getAccountKey());
        buf.append("\nrequeryContact:").append((contactFlags & FLAG_REQUERY_MASK) == FLAG_REQUERY);
        buf.append("\nrequeryFile:").append((fileFlags & FLAG_REQUERY_MASK) == FLAG_REQUERY);
        buf.append("\nrequeryMessage:").append((messageFlags & FLAG_REQUERY_MASK) == FLAG_REQUERY);
        buf.append("\nrequerySms:").append((smsFlags & FLAG_REQUERY_MASK) == FLAG_REQUERY);
        
        Log.write(buf.toString());
    }
    
    private static boolean isRequeryNeeded()
    {
        if (useHardCodedServers)
            return false;
        
        long expDate = client.account.getLongSetting(133, -1L);
        String mdn = client.account.getStringSetting(140, "");
        String cc = client.account.getStringSetting(147, "");
        
        // Stale when the stored expiry (setting 133, written from expdate) is positive and
        // reached, when the phone number or country code saved after the last successful query
        // (140, 147) differs from the current one, or when any service has a requery pending. An
        // expiry of -1 or 0 never expires.
        return (
            (expDate > 0 && (System.currentTimeMillis() + CHECK_THRESHOLD_MS) >= expDate) ||
            ! mdn.equals(client.account.getSessionToken()) ||
            ! cc.equals(client.account.getAccountKey()) ||
            (contactFlags & FLAG_REQUERY_MASK) == FLAG_REQUERY ||
            (fileFlags & FLAG_REQUERY_MASK) == FLAG_REQUERY ||
            (messageFlags & FLAG_REQUERY_MASK) == FLAG_REQUERY ||
            (smsFlags & FLAG_REQUERY_MASK) == FLAG_REQUERY
        );
    }
    
    /**
     * Calls the GLD over HTTP and stores the returned expiry, numbers and server lists. The loop
     * runs at most twice: a certificate or missing-connection error on the first slot retries with
     * ssm-gld-server2 when that property exists, and any other outcome ends it.
     */
    private static boolean queryGldServer()
        throws AppException
    {
        UserProfile profile = client.account;
        boolean done = false;
        
        String slot = "ssm-gld-server";
        gldRedirected = false;
        
        while (! done)
        {
            done = true;
            
            StringBuffer buf = new StringBuffer();

            String host = ((MIDlet)Config.midlet).getAppProperty(slot);
            
            // The property may leave out the scheme; plain http is assumed then.
            if (! host.startsWith("http"))
                buf.append("http://");
            
            buf.append(host).append("/prov3");
            buf.append("?imei=").append(UrlEncoder.encode(deviceInfo.getImei()));
            buf.append("&phonenumber=").append(UrlEncoder.encode(profile.getSessionToken()));
            buf.append("&countrycallingcode=").append(UrlEncoder.encode(profile.getAccountKey()));
            buf.append("&imsi=").append(UrlEncoder.encode(profile.getRegion()));
            buf.append("&model=").append(UrlEncoder.encode(deviceInfo.getModel()));
            buf.append("&clientversion=").append(UrlEncoder.encode(((MIDlet)Config.midlet).getAppProperty("MIDlet-Version")));
            // The current time makes every request URL different.
            buf.append("&r=").append(System.currentTimeMillis());
            buf.append("&contenttype=json");
            
            HttpConnection conn = null;
            
            try
            {
                // Fails through the same catch as an unreachable host, so the second slot is tried
                // here too.
                if (! ServiceLocator.getInstance().isNetworkAvailable())
                    throw new ConnectionNotFoundException("Device has no network available.");
                
                conn = (HttpConnection)Connector.open(buf.toString(), Connector.READ_WRITE, true);
                
                HttpRequests.setUserAgent(conn);
                
                conn.setRequestProperty("X-Wap-Proxy-Cookie", "none");
                conn.setRequestProperty("Cache-Control", "no-transform");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Content-Length", "0");
                conn.setRequestProperty("Accept-Encoding", "");
                conn.setRequestProperty("X-ChatON-Request-Encoding", "");

                HttpResponses.logRequest(conn, "");
                
                int rc = conn.getResponseCode();
                
                if (rc == HttpConnection.HTTP_OK)
                {
                    JsonObject response = JsonResponseReader.readJson(conn);
                    
                    // Only a 200 response updates settings; this stores the expiry that
                    // isRequeryNeeded checks.
                    profile.setLongSetting(133, response.getLong("expdate"));
                    profile.setStringSetting(148, response.getStringValue("msisdn"));
                    profile.setStringSetting(155, response.getOptionalString("selfsmspn"));
                    
                    JsonArray primary = response.getArray("primary");
                    JsonArray secondary = response.getArray("secondary");
                    
                    boolean changed = false;
                    
                    changed |= applyServerList(primary, false);
                    changed |= applyServerList(secondary, true);
                    
                    // A changed server list is marked on all four services, which lets adjustFlags
                    // try the secondary again after a requery instead of giving up.
                    if (changed)
                    {
                        contactFlags |= FLAG_SERVERS_CHANGED;
                        fileFlags |= FLAG_SERVERS_CHANGED;
                        messageFlags |= FLAG_SERVERS_CHANGED;
                        smsFlags |= FLAG_SERVERS_CHANGED;
                    }
                    
                    // Records the phone number and country code this data was fetched for;
                    // isRequeryNeeded compares them with the current ones.
                    profile.setStringSetting(140, profile.getSessionToken());
                    profile.setStringSetting(147, profile.getAccountKey());
                    profile.flushSettings();
                }
                else if (rc == HttpConnection.HTTP_MOVED_PERM || rc == HttpConnection.HTTP_MOVED_TEMP)
                {
                    // ensureProvisioned throws when it sees this flag.
                    gldRedirected = true;
                    
                    HttpResponses.readResponse(conn);
                }
                else
                {
                    // Other status codes leave the settings unchanged; the body is still read.
                    HttpResponses.readResponse(conn);
                }
            }
            catch (CertificateException err)
            {
                Log.writeError("GLD cert exception.", err);
                
                if ("ssm-gld-server".equals(slot))
                {
                    slot = "ssm-gld-server2";
                    
                    if (((MIDlet)Config.midlet).getAppProperty(slot) != null)
                        done = false;
                }
            }
            catch (ConnectionNotFoundException err)
            {
                if ("ssm-gld-server".equals(slot))
                {
                    slot = "ssm-gld-server2";
                    
                    if (((MIDlet)Config.midlet).getAppProperty(slot) != null)
                        done = false;
                }
            }
            catch (Exception err)
            {
                // Any other failure is logged and ends the loop without trying the second slot.
                Log.writeError("Exception in queryGldServer", err);
            }
            finally
            {
                // Runs on every path, so the connection is closed before a retry opens a new one.
                HttpRequests.closeQuietly(conn, true);
            }
        }
        
        // Each service that asked for a requery is marked QUERIED whether or not the query
        // succeeded, which clears its pending state in isRequeryNeeded and makes its next fallback
        // step final unless servers changed.
        if ((contactFlags & FLAG_REQUERY) != 0)
            contactFlags |= FLAG_QUERIED;
        if ((fileFlags & FLAG_REQUERY) != 0)
            fileFlags |= FLAG_QUERIED;
        if ((messageFlags & FLAG_REQUERY) != 0)
            messageFlags |= FLAG_QUERIED;
        if ((smsFlags & FLAG_REQUERY) != 0)
            smsFlags |= FLAG_QUERIED;
        
        return false;
    }

    /**
     * Writes each valid server entry into the host, port and region slots for its type and tier,
     * and reports whether any setter returned true. Entries that are null, lack a name or address,
     * have a port of 0 or less, or name an unknown type are skipped, and a null list returns
     * false. Names match without regard to case, so "Contact" in the primary list selects slots
     * 127, 134 and 141.
     */
    private static boolean applyServerList(JsonArray servers, boolean isSecondary)
    {
        boolean changed = false;
        
        if (servers == null)
            return changed;
        
        JsonObject server = null;
        
        for (int i = 0; i < servers.size(); i++)
        {
            server = servers.getObject(i);
            
            if (server == null)
                continue;
            
            String type = server.getOptionalString("name");
            String host = server.getOptionalString("address");
            int port = server.getInt("port");
            String region = server.getOptionalString("region");
            
            if (type == null || host == null || port <= 0)
                continue;
            
            int hostId, portId, regionId;
            
            if (type.equalsIgnoreCase("contact"))
            {
                if (isSecondary)
                {
                    hostId = 128;
                    portId = 135;
                    regionId = 142;
                }
                else
                {
                    hostId = 127;
                    portId = 134;
                    regionId = 141;
                }
            }
            else if (type.equalsIgnoreCase("message"))
            {
                if (isSecondary)
                {
                    hostId = 132;
                    portId = 139;
                    regionId = 144;
                }
                else
                {
                    hostId = 131;
                    portId = 138;
                    regionId = 143;
                }
            }
            else if (type.equalsIgnoreCase("file"))
            {
                if (isSecondary)
                {
                    hostId = 130;
                    portId = 137;
                    regionId = 146;
                }
                else
                {
                    hostId = 129;
                    portId = 136;
                    regionId = 145;
                }
            }
            else if (type.equalsIgnoreCase("sms"))
            {
                if (isSecondary)
                {
                    hostId = 150;
                    portId = 152;
                    regionId = 154;
                }
                else
                {
                    hostId = 149;
                    portId = 151;
                    regionId = 153;
                }
            }
            else
                continue;
            
            // The results are ORed, so one true setter is enough; region comes from an optional
            // field.
            changed |= client.account.setStringSetting(hostId, host);
            changed |= client.account.setIntSetting(portId, port);
            changed |= client.account.setStringSetting(regionId, region);
        }
        
        return changed;
    }
    
    /**
        Advances the contact server fallback after a failure.
        Returns true while another attempt may be made.
    **/
    public static final boolean nextContactFallback()
    {
        // Callers retry while this is true; the contact getters then follow the new FLAG_SECONDARY
        // bit.
        contactFlags = adjustFlags(contactFlags);
        return (contactFlags & FLAG_EXHAUSTED) == 0;
    }
    
    /**
        Advances the SMS server fallback after a failure.
        Returns true while another attempt may be made.
    **/
    public static final boolean nextSmsFallback()
    {
        smsFlags = adjustFlags(smsFlags);
        return (smsFlags & FLAG_EXHAUSTED) == 0;
    }
    
    /**
        Advances the file server fallback after a failure.
        Returns true while another attempt may be made.
    **/
    public static final boolean nextFileFallback()
    {
        fileFlags = adjustFlags(fileFlags);
        return (fileFlags & FLAG_EXHAUSTED) == 0;
    }
    
    
    /**
        Advances the message server fallback after a failure.
        Returns true while another attempt may be made.
    **/
    public static final boolean nextMessageFallback()
    {
        messageFlags = adjustFlags(messageFlags);
        return (messageFlags & FLAG_EXHAUSTED) == 0;
    }
    
    public static final DateFormatSettings getDeviceInfo()
    {
        return deviceInfo;
    }
}
