/*
 * Makes sure the account holds a server uid tied to the current number setting and the device
 * IMEI. ensureRegistered checks this, posts a JSON registration to "/reg" when it fails, checks
 * again and throws AppException(1) if still unregistered. registerWithServer moves to the next
 * contact server after certificate or connection-not-found errors, while other errors end with
 * AppException(2). A successful reply stores the uid, the IMEI, setting 148 as carrier and regId
 * as setting 236; these are the values the next check compares against. waitUntilReady runs the
 * same steps but drops any error.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.pki.CertificateException;

public final class SsmRegisterCommand extends HttpJsonRequest {
    public SsmRegisterCommand(SsmImClient client) {
        super(client);
    }

    public final void ensureRegistered() throws AppException {
        if (needsRegistration()) {
            registerWithServer();
            if (needsRegistration()) {
                throw new AppException(1);
            }
        }
    }

    public final String getUrlPath() {
        return "SsmRegisterCommand";
    }

    /**
     * Registration stands only when the uid is non-empty, setting 148 equals the stored carrier
     * and the stored IMEI matches the device; changing the number in setting 148, for example,
     * forces registration again.
     */
    private boolean needsRegistration() {
        String imUid = owner.account.getUid();
        DateFormatSettings deviceInfo = ProvisioningManager.getDeviceInfo();
        UserProfile profile = owner.account;
        if (!StringUtil.isEmpty(imUid) &&
                matchesSetting(148, profile.getCarrier()) &&
                StringUtil.equalsNullSafe(profile.getImei(), deviceInfo.getImei())) {
            return false;
        }
        return true;
    }

    private boolean matchesSetting(int i, String s) {
        return owner.account.getStringSetting(i, "").equals(s);
    }

    /**
     * Every exception is dropped, so callers learn the outcome only from the profile's state.
     */
    public final void waitUntilReady() {
        try {
            ensureRegistered();
        } catch (Exception e) {
        }
    }

    private void registerWithServer() throws AppException {
        boolean retry = true;
        UserProfile profile = owner.account;
        while (retry) {
            // Runs on each pass before the URL is built, so a retry after a fallback switch builds
            // its URL after provisioning again.
            ProvisioningManager.ensureProvisioned();
            String url = buildUrl("/reg", null);
            HttpConnection connection = null;
            OutputStream stream = null;
            try {
                String body = buildRegisterJson();
                byte[] bytes = body.getBytes("UTF-8");
                connection = openPostConnection(url);
                HttpRequests.setContentLength(connection, bytes.length);
                connection.setRequestProperty("Accept-Encoding", "");
                connection.setRequestProperty("X-ChatON-Request-Encoding", "");
                stream = ((OutputConnection) connection).openOutputStream();
                stream.write(bytes);
                // Clearing retry ends the loop after this pass; only the certificate and
                // connection-not-found handlers can turn it back on, through the fallback.
                retry = false;
                writeRequestBody(connection, body);
                int responseCode;
                if ((responseCode = connection.getResponseCode()) != 200) {
                    readResponse(connection);
                    throw new AppException(2, new StringBuffer("Response code: ").append(responseCode).toString());
                }
                storeCookies(connection);
                JsonObject json = parseJsonResponse(connection, true);
                String uid;
                // An empty uid stores nothing, so ensureRegistered's second check still fails and
                // throws AppException(1).
                if (StringUtil.isNotEmpty(uid = json.getString("uid"))) {
                    profile.setUid(uid);
                    profile.setImei(ProvisioningManager.getDeviceInfo().getImei());
                    String number = profile.getStringSetting(148, "");
                    profile.setCarrier(number);
                    profile.setStringSetting(236, owner.regId);
                    profile.flushSettings();
                }
            } catch (CertificateException e) {
                Log.write("CertificateException, nextContactServer");
                retry = ProvisioningManager.nextContactFallback();
                if (!retry) {
                    throw new AppException(1, e);
                }
            } catch (ConnectionNotFoundException e2) {
                Log.write("ConnectionNotFoundException, nextContactServer");
                retry = ProvisioningManager.nextContactFallback();
                if (!retry) {
                    throw new AppException(1, e2);
                }
            } catch (Exception e3) {
                Log.writeError("Exception caught in SsmRegisterCommand.executeCommand", e3);
                throw new AppException(2, e3);
            } finally {
                // Stream and connection are closed on every pass, including passes that retry.
                closeQuietly(stream, true);
                HttpRequests.closeQuietly(connection, true);
            }
        }
    }

    /**
     * msisdn (setting 148), imei, regid, pushtype "SPP" and name are always written, with name ""
     * when unset; imsi, model and osversion appear only when non-empty. A JsonException becomes an
     * IOException, which the generic handler in registerWithServer turns into AppException(2).
     */
    private String buildRegisterJson() throws IOException {
        StringBufferWriter writer = new StringBufferWriter();
        DateFormatSettings deviceInfo = ProvisioningManager.getDeviceInfo();
        UserProfile profile = owner.account;
        try {
            XmlWriter json = new XmlWriter(writer);
            json.beginObject();
            json.key("msisdn");
            json.value(profile.getStringSetting(148, ""));
            json.key("imei");
            json.value(deviceInfo.getImei());
            String regId = owner.regId;
            json.key("regid");
            json.value(regId);
            json.key("pushtype");
            json.value("SPP");
            String imsi = profile.getRegion();
            if (StringUtil.isNotEmpty(imsi)) {
                json.key("imsi");
                json.value(imsi);
            }
            String modelName = deviceInfo.getModel();
            if (StringUtil.isNotEmpty(modelName)) {
                json.key("model");
                json.value(modelName);
            }
            String osVersion = deviceInfo.getFirmwareVersion();
            if (StringUtil.isNotEmpty(osVersion)) {
                json.key("osversion");
                json.value(osVersion);
            }
            String name = owner.profileName;
            if (name == null) {
                name = "";
            }
            json.key("name");
            json.value(name);
            json.endObject();
        } catch (JsonException e) {
            throw new IOException(new StringBuffer("Exception writing SsmRegister JSON: ").append(e.getMessage()).toString());
        }
        return writer.toString();
    }

    public final String getRequestUrl() {
        return null;
    }

    public final void onResponse(HttpConnection connection) throws AppException {
    }
}
