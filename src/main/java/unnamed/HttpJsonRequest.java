/*
 * Runs JSON-over-HTTP requests against the provisioned contact host. Subclasses supply
 * getRequestUrl, an optional getRequestBody and onResponse, and executeWithRetries drives each
 * exchange. Each pass ensures provisioning, then optionally registration and the notice command,
 * then opens a GET or POST connection with cookie, content-type and encoding headers and writes
 * the body. The status then picks the path: 2xx goes to onResponse, a single 301/302 is followed,
 * and anything else becomes an AppException. Responses are read through openResponseStream, which
 * can buffer for logging, decrypt and inflate, and request and response encryption share one key
 * and IV taken from account settings 301 and 302.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pki.CertificateException;

/**
 * Adds the JSON request lifecycle on top of HttpRequestTask, whose owner and closed flag are used
 * throughout.
 */
public abstract class HttpJsonRequest extends HttpRequestTask implements Readiness
{
    /**
     * When true, each pass of executeWithRetries first calls
     * owner.imCommand.executeIfNeeded(false).
     */
    public boolean useNoticeSync = true;
    /**
     * When true, each pass of executeWithRetries first calls
     * owner.registerCommand.ensureRegistered().
     */
    public boolean useMessageSync = true;
    /**
     * When true, request bodies are encrypted with createEncryptor, responses are wrapped in a
     * PaddedDecryptStream, and writeRequestBody logs only the body length.
     */
    public boolean encryptPayload = false;

    public HttpJsonRequest(SsmImClient controller)
    {
        super(controller);
    }

    /**
     * Acts as a withdrawal: markClosed is called before the queue is touched, and the result is
     * false on every path, so this request never reports itself ready.
     */
    public boolean isReady()
    {
        markClosed();
        boolean submitted = false;
        try
        {
            // onComplete runs only when this request was still queued and is now taken off the
            // command queue; an exception counts as not taken off. The method returns false in
            // both cases.
            submitted = owner.commandQueue.queue.remove(this);
        }
        catch (Exception e)
        {
        }
        if (submitted)
        {
            onComplete();
        }
        return false;
    }

    /**
     * Subclass hook, run by isReady only after a successful removal from the queue; it does
     * nothing by default.
     */
    public void onComplete()
    {
    }

    /**
     * With no network it throws ConnectionNotFoundException, which executeWithRetries treats as
     * retryable. The connection is opened read-write (mode 3) with timeouts enabled. It sends the
     * cookie stored in setting 34 (empty when unset) and Content-Type application/json;
     * charset=utf-8. Content-Length is left for writeRequestBody.
     */
    public final HttpConnection openPostConnection(String path) throws IOException
    {
        if (!ServiceLocator.getInstance().isNetworkAvailable())
        {
            throw new ConnectionNotFoundException("Device has no network available.");
        }

        HttpConnection connection = (HttpConnection)Connector.open(path, 3, true);
        connection.setRequestMethod("POST");
        HttpRequests.setUserAgent(connection);
        connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
        connection.setRequestProperty("Cache-Control", "no-transform");
        connection.setRequestProperty("Cookie", owner.account.getStringSetting(34, ""));
        StringBuffer contentTypeValue = new StringBuffer();
        contentTypeValue.append(getMainType());
        contentTypeValue.append("/");
        contentTypeValue.append(getSubType());
        contentTypeValue.append("; charset=utf-8");
        HttpRequests.setContentType(connection, contentTypeValue.toString());
        applyEncodingHeaders(connection);
        return connection;
    }

    /**
     * With deflate off, Accept-Encoding is sent empty and the request-encoding header says
     * identity. Subclasses enable deflate by overriding isDeflateEnabled.
     */
    public void applyEncodingHeaders(HttpConnection connection) throws IOException
    {
        if (isDeflateEnabled())
        {
            connection.setRequestProperty("Accept-Encoding", "deflate");
            connection.setRequestProperty("X-ChatON-Request-Encoding", "deflate");
        }
        else
        {
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestProperty("X-ChatON-Request-Encoding", "identity");
        }
    }

    /**
     * Sets the same headers as openPostConnection, plus an explicit zero Content-Length because a
     * GET carries no body.
     */
    public final HttpConnection openGetConnection(String path) throws IOException
    {
        if (!ServiceLocator.getInstance().isNetworkAvailable())
        {
            throw new ConnectionNotFoundException("Device has no network available.");
        }

        HttpConnection connection = (HttpConnection)Connector.open(path, 3, true);
        connection.setRequestMethod("GET");
        HttpRequests.setUserAgent(connection);
        connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
        connection.setRequestProperty("Cache-Control", "no-transform");
        connection.setRequestProperty("Cookie", owner.account.getStringSetting(34, ""));
        StringBuffer sb = new StringBuffer();
        sb.append(getMainType());
        sb.append("/");
        sb.append(getSubType());
        sb.append("; charset=utf-8");
        HttpRequests.setContentType(connection, sb.toString());
        HttpRequests.setContentLength(connection, 0L);
        applyEncodingHeaders(connection);
        return connection;
    }

    /**
     * Stores the response's cookie header in setting 34 and flushes settings at once, so the next
     * connection opened by this class sends it back as Cookie.
     */
    public final void storeCookies(HttpConnection httpConn) throws IOException
    {
        String setCookieHeader = httpConn.getHeaderField("Set-Cookies");
        owner.account.setStringSetting(34, setCookieHeader);
        owner.account.flushSettings();
    }

    /**
     * A null stream is ignored. A close failure is swallowed; when shouldLog is set, it is logged
     * with the class name and identity hash so individual stream instances can be told apart.
     */
    public final static void closeQuietly(OutputStream stream, boolean shouldLog)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
                return;
            }
            catch (Exception except)
            {
                if (shouldLog)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Failed to close ");
                    sb.append(stream.getClass().getName());
                    sb.append("@");
                    sb.append(System.identityHashCode(stream));
                    Log.writeError(sb.toString(), except);
                }
            }
        }
    }

    /**
     * InputStream counterpart of the OutputStream overload, with the same null and logging rules.
     */
    public final static void closeQuietly(InputStream stream, boolean shouldLog)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
                return;
            }
            catch (Exception except)
            {
                if (shouldLog)
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Failed to close ");
                    sb.append(stream.getClass().getName());
                    sb.append("@");
                    sb.append(System.identityHashCode(stream));
                    Log.writeError(sb.toString(), except);
                }
            }
        }
    }

    /**
     * Wraps the stream in layers: optional full buffering for the log, then decryption when
     * encryptPayload is set, then inflation when either deflate header is present. Because
     * inflation is the outer layer, the body is decrypted first and decompressed second.
     */
    public final InputStream openResponseStream(HttpConnection connection) throws IOException
    {
        InputStream responseStream = connection.openInputStream();
        ExposedByteArrayStream byteStream = null;
        if (Constants.trueText.equals(((MIDlet)Config.midlet).getAppProperty("umx-log-http-full")))
        {
            // buffer the whole response so it can be logged and then replayed
            int contentLength = (int)connection.getLength();
            // getLength gives -1 when no Content-Length is sent; 1024 is then only the starting
            // size, because the byte stream grows as it is written.
            if (contentLength < 0)
            {
                contentLength = 1024;
            }
            byte[] readBuffer = new byte[contentLength];
            byteStream = new ExposedByteArrayStream(contentLength);
            int readCount = 0;
            // Reading stops only when read returns -1; a positive count is appended, and the loop
            // then reads again.
            while (readCount >= 0)
            {
                readCount = responseStream.read(readBuffer);
                if (readCount > 0)
                {
                    byteStream.write(readBuffer, 0, readCount);
                }
            }
            StringBuffer sb = new StringBuffer(500);
            sb.append(connection.getURL());
            sb.append('\n');
            String headerKey = "";
            // Header keys are fetched by index until getHeaderFieldKey returns null past the last
            // one; empty keys are skipped.
            for (int i = 0; headerKey != null; i++)
            {
                headerKey = connection.getHeaderFieldKey(i);

                if (StringUtil.isNotEmpty(headerKey))
                {
                    sb.append(headerKey).append(": ").append(connection.getHeaderField(i)).append('\n');
                }
            }
            sb.append('\n');
            sb.append(StringUtil.toHex(byteStream.getBuffer(), 0, byteStream.getCount()));
            Log.write(sb.toString());
            responseStream.close();
            // The consumed network stream is closed and replaced by one over the buffered bytes,
            // so the decrypt and inflate layers still see the whole body.
            responseStream = new ByteInputStream(byteStream.getBuffer(), 0, byteStream.getCount());
        }
        if (encryptPayload)
        {
            Log.write("Decrypting received payload...");
            responseStream = new PaddedDecryptStream(responseStream, createDecryptor(), false);
        }
        String contentEncoding = connection.getHeaderField("Content-Encoding");
        String chatonEncoding = connection.getHeaderField("X-ChatON-Encoding");
        // A deflate value in either the standard Content-Encoding or the custom X- encoding header
        // switches on inflation.
        if ("deflate".equals(contentEncoding) || "deflate".equals(chatonEncoding))
        {
            Log.write("Received compressed JSON: " + connection.getLength());
            responseStream = new InflatingInputStream(responseStream, false);
        }

        return responseStream;
    }

    /**
     * Returns null without reading the body when the content type is missing or does not start
     * with application/json (compared in lower case, so a charset suffix is accepted);
     * throwOnError turns that null into AppException reason 22. The body is read char by char,
     * parsed, and reported with the status and the JSON indented by 2. Any read or parse failure
     * is reported with its message and rethrown as AppException 22.
     */
    public final JsonObject parseJsonResponse(HttpConnection connection, boolean throwOnError) throws AppException
    {
        JsonObject json = null;
        String contentType = connection.getType();
        if (StringUtil.isNotEmpty(contentType))
        {
            if (contentType.toLowerCase().startsWith("application/json"))
            {
                InputStream jsonStream = null;
                InputReader jsonReader = null;
                // report receives -1 and null if openResponseStream fails before the status is
                // read.
                int responseCode = -1;
                String message = null;

                try
                {
                    jsonStream = openResponseStream(connection);
                    jsonReader = new InputReader(jsonStream);
                    responseCode = connection.getResponseCode();
                    message = connection.getResponseMessage();
                    int chr;
                    StringBuffer jsonText = new StringBuffer();
                    while ((chr = jsonReader.read()) != -1)
                    {
                        jsonText.append((char)chr);
                    }
                    jsonReader.close();
                    jsonStream.close();
                    // Cleared so the finally block does not close it a second time; it stays set
                    // only on the failure path.
                    jsonStream = null;
                    String str = jsonText.toString();
                    json = new JsonObject(str);
                    StringBuffer toReport = new StringBuffer();
                    toReport.append("\n").append(json.toString(2));
                    report(responseCode, message, toReport.toString());
                }
                catch (Exception except)
                {
                    report(responseCode, message, except.getMessage());
                    throw new AppException(22, except);
                }
                finally
                {
                    if (jsonStream != null)
                    {
                        try
                        {
                            jsonStream.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }

        if (throwOnError && json == null)
        {
            throw new AppException(22, "Content-Type is not a valid JSON Object");
        }

        return json;
    }

    /**
     * True only for 443 with HTTPS or 80 with plain HTTP; buildUrl uses it to leave the default
     * port out of the URL.
     */
    public final static boolean isDefaultPort(boolean isHttps, int port)
    {
        if ((isHttps && port == 443) || (!isHttps && port == 80))
        {
            return true;
        }
        return false;
    }

    /**
     * Uses the provisioned contact port without the port-80 override.
     */
    public final String buildUrl(String path, String[] params)
    {
        return this.buildUrl(path, params, false);
    }

    public final String buildUrl(String path, String[] params, boolean overrideHttp)
    {
        StringBuffer buffer = new StringBuffer(100);
        int port = ProvisioningManager.getContactPort();
        // overrideHttp forces plain HTTP on port 80, whatever port is provisioned.
        if (overrideHttp)
        {
            port = 80;
        }
        if (port == 443)
        {
            buffer.append("https://");
        }
        else
        {
            buffer.append("http://");
        }
        buffer.append(ProvisioningManager.getContactHost());
        // Only ports other than 443 and 80 are written out, as in host:8080.
        if (!isDefaultPort(port == 443, port))
        {
            buffer.append(':');
            buffer.append(port);
        }
        buffer.append(path);
        buffer.append('?');
        boolean appendSep = true;

        if (params != null)
        {
            for (int i = 0; i < params.length; i += 2)
            {
                if (appendSep)
                {
                    appendSep = false;
                }
                else
                {
                    buffer.append('&');
                }
                buffer.append(UrlEncoder.encode(params[i]));
                buffer.append('=');
                buffer.append(UrlEncoder.encode(params[i + 1]));
            }
        }
        // appendSep is false only after at least one pair was written, so the '&' before r appears
        // only then; with no params the query starts directly with r=.
        if (!appendSep)
        {
            buffer.append('&');
        }
        buffer.append("r=");
        buffer.append(System.currentTimeMillis());
        buffer.append("&contenttype=");
        buffer.append(getSubType());
        return buffer.toString();
    }

    /**
     * String conversion gives the subclass's path, not the full URL with parameters.
     */
    public final String toString()
    {
        return getUrlPath();
    }

    public abstract String getUrlPath();

    /**
     * Encodes the body as UTF-8, encrypts it when encryptPayload is set, and sets Content-Length
     * to the final byte count (the ciphertext length when encrypted) before writing. A null body
     * only sets length 0 and opens no stream. The open stream is returned, and executeWithRetries
     * closes it in its finally block; on a write failure it is closed here and the IOException is
     * rethrown.
     */
    public OutputStream writeRequestBody(HttpConnection connection) throws IOException
    {
        OutputStream out = null;
        String requestBody = null;
        requestBody = getRequestBody();
        if (requestBody != null)
        {
            byte[] bytes = requestBody.getBytes("UTF-8");
            if (encryptPayload)
            {
                bytes = encryptBytes(bytes, 0, bytes.length);
            }
            try
            {
                HttpRequests.setContentLength(connection, bytes.length);
                out = connection.openOutputStream();
                out.write(bytes);
            }
            catch (IOException e)
            {
                closeQuietly(out, true);
                throw e;
            }
        }
        else
        {
            HttpRequests.setContentLength(connection, 0L);
        }
        // Calls a two-argument overload that logs the body, or only its length when it was sent
        // encrypted; the call happens whether or not the body is null.
        writeRequestBody(connection, encryptPayload && requestBody != null ? requestBody.length() + " chars" : requestBody);
        return out;
    }

    /**
     * Off by default; applyEncodingHeaders reads this to choose between the deflate and identity
     * headers.
     */
    public boolean isDeflateEnabled()
    {
        return false;
    }

    /**
     * Encrypts the given range with a fresh encryptor through a CipherOutputStream. The buffer is
     * presized to the input length plus the cipher's extra output. The bytes are read only after
     * close, so output the cipher holds back until close is included.
     */
    public final byte[] encryptBytes(byte[] bytes, int offset, int length) throws IOException
    {
        byte[] encrypted = null;
        CbcBlockCipher cipher = createEncryptor();
        ByteArrayOutputStream byteStream = new ExposedByteArrayStream(length + cipher.getOutputSize());
        CipherOutputStream cipherStream = new CipherOutputStream(byteStream, cipher, true);
        cipherStream.write(bytes, offset, length);
        cipherStream.close();
        encrypted = byteStream.toByteArray();
        return encrypted;
    }

    /**
     * Each call builds a new CBC cipher, so no chaining state carries over between messages. The
     * key comes from setting 301, the IV from setting 302, and true selects encryption.
     */
    public final CbcBlockCipher createEncryptor()
    {
        CbcBlockCipher cipher = new CbcBlockCipher(new BlockCipher());

        byte[] key = owner.account.getBytesSetting(301, (byte[])null);
        byte[] iv = owner.account.getBytesSetting(302, (byte[])null);
        cipher.init(true, new ByteChunk(new BytePayload(key), iv));

        return cipher;
    }

    /**
     * Mirror of createEncryptor with false for decryption; both read the same two settings, so
     * responses decode with the key used for requests.
     */
    public final CbcBlockCipher createDecryptor()
    {
        CbcBlockCipher cipher = new CbcBlockCipher(new BlockCipher());

        byte[] key = owner.account.getBytesSetting(301, (byte[])null);
        byte[] iv = owner.account.getBytesSetting(302, (byte[])null);
        cipher.init(false, new ByteChunk(new BytePayload(key), iv));

        return cipher;
    }

    /**
     * Loops only while a retry or redirect asks for another pass and the request is not closed. A
     * closed check follows each step; its continue re-tests the loop with repeat already false, so
     * the loop ends and finally closes whatever was opened. Certificate and no-connection failures
     * ask shouldRetry and end with AppException reason 1 once it says no. AppExceptions from the
     * steps pass through unchanged, and any other exception becomes reason 2.
     */
    public final void executeWithRetries(boolean isPost) throws AppException
    {
        boolean repeat = true;
        String redirectUrl = null;
        while (repeat && !closed)
        {
            // Reset on each pass, so only a redirect or a positive shouldRetry keeps the loop
            // going.
            repeat = false;
            HttpConnection connection = null;
            OutputStream out = null;
            try
            {
                if (closed)
                {
                    continue;
                }

                ProvisioningManager.ensureProvisioned();
                if (closed)
                {
                    continue;
                }

                if (useMessageSync)
                {
                    owner.registerCommand.ensureRegistered();
                }

                if (closed)
                {
                    continue;
                }

                if (useNoticeSync)
                {
                    owner.imCommand.executeIfNeeded(false);
                }

                if (closed)
                {
                    continue;
                }

                // After a redirect, the Location URL is used as given, without the parameters
                // getRequestUrl would add.
                String url = redirectUrl;
                if (redirectUrl == null)
                {
                    url = getRequestUrl();
                }

                if (closed)
                {
                    continue;
                }

                if (isPost)
                {
                    connection = openPostConnection(url);
                }
                else
                {
                    connection = openGetConnection(url);
                }

                if (closed)
                {
                    continue;
                }

                out = writeRequestBody(connection);
                if (closed)
                {
                    continue;
                }

                int responseCode = connection.getResponseCode();

                if (closed)
                {
                    continue;
                }

                // Integer division sends every 2xx here; for example 204 / 100 is 2.
                if (responseCode / 100 == 2)
                {
                    onResponse(connection);
                }
                else if (responseCode == 301 || responseCode == 302)
                {
                    repeat = true;
                    redirectUrl = handleRedirect(connection, redirectUrl);
                }
                else
                {
                    handleErrorResponse(connection, responseCode);
                }
            }
            catch (CertificateException e)
            {
                repeat = shouldRetry();

                if (!repeat)
                {
                    throw new AppException(1, e);
                }
            }
            catch (ConnectionNotFoundException e)
            {
                repeat = shouldRetry();
                if (!repeat)
                {
                    throw new AppException(1, e);
                }
            }
            catch (AppException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new AppException(2, e);
            }
            finally
            {
                // Both closes run on every exit, including the continues after a closed check and
                // thrown AppExceptions.
                closeQuietly(out, true);
                HttpRequests.closeQuietly(connection, true);
            }
        }
    }

    /**
     * Allows one redirect. With no earlier redirect, it reads Location, reports it and returns it
     * for the next pass; a second 301/302 ends the request with AppException reason 2. A null
     * Location makes the next pass fall back to getRequestUrl.
     */
    public String handleRedirect(HttpConnection connection, String redirectUrl) throws AppException
    {
        if (redirectUrl == null)
        {
            try
            {
                String message = connection.getResponseMessage();
                redirectUrl = connection.getHeaderField("Location");
                report(connection.getResponseCode(), message, redirectUrl);
                return redirectUrl;
            }
            catch (Exception e)
            {
                throw new AppException(2, "Error getting redirect info.");
            }
        }
        else
        {
            throw new AppException(2, "Consecutive redirects.");
        }
    }

    /**
     * Always ends by throwing. The body is read on a best-effort basis, and an IOException leaves
     * it empty. Bracketed server codes in the body pick the reason: 2 by default, 3 or 34 for two
     * codes. A 401 carrying a third code clears service flag 2, empties the command queue, queues
     * a new LoginTask and sets reason 28, which replaces the earlier choice.
     */
    public void handleErrorResponse(HttpConnection connection, int responseCode) throws AppException
    {
        String error = "";
        try
        {
            error = readResponse(connection);
        }
        catch (IOException e)
        {
        }

        int reason = 2;

        // When both codes appear, CCS-25005 wins, because it is tested first.
        if (error.indexOf("[CCS-25005]") >= 0)
        {
            reason = 3;
        }
        else if (error.indexOf("[CCS-25004]") >= 0)
        {
            reason = 34;
        }

        if (responseCode == 401 && error.indexOf("[CCS-00012]") >= 0)
        {
            ServiceFlags.clearFlag(2);
            try
            {
                owner.commandQueue.queue.clear();
            }
            catch (Exception e)
            {
            }
            owner.addCommand(new LoginTask(owner, false));
            reason = 28;
        }

        throw new AppException(reason, "Response Code: " + responseCode);
    }

    /**
     * Moves to the next contact fallback; the result decides whether executeWithRetries makes
     * another pass after a certificate or connection failure.
     */
    public boolean shouldRetry()
    {
        return ProvisioningManager.nextContactFallback();
    }

    public abstract String getRequestUrl() throws AppException;

    /**
     * No body by default, so writeRequestBody sends Content-Length 0.
     */
    public String getRequestBody()
    {
        return null;
    }

    public abstract void onResponse(HttpConnection httpconnection)
    throws AppException;

    /**
     * Main part of the content type sent by both connection openers.
     */
    public final String getMainType()
    {
        return "application";
    }

    /**
     * The same json value also fills the contenttype parameter in buildUrl and encryptParamString.
     */
    public final String getSubType()
    {
        return "json";
    }

    /**
     * Joins pairs as key=value with '&', skipping pairs whose key is null or empty, then encrypts
     * the whole string. Values are not URL-encoded. Null params give an empty string and no
     * encryption. Example: {a,1,b,2} becomes a=1&b=2 before encryption.
     */
    public final String buildFormBody(String[] params) throws AppException
    {
        String formBody = "";
        if (params != null)
        {
            StringBuffer plainBody = null;
            plainBody = new StringBuffer();
            for (int i = 0; i < params.length; i += 2)
            {
                if (StringUtil.isNotEmpty(params[i]))
                {
                    if (i > 0)
                    {
                        plainBody.append('&');
                    }
                    plainBody.append(params[i]);
                    plainBody.append('=');
                    plainBody.append(params[i + 1]);
                }
            }
            formBody = encryptParamString(plainBody.toString());
        }
        return formBody;
    }

    /**
     * Adds contenttype, encrypts the UTF-8 text and turns the ciphertext into a String through
     * StringUtil.toHex.
     */
    public final String encryptParamString(String plainParams) throws AppException
    {
        StringBuffer plainBody = null;
        String formBody = "";
        plainBody = new StringBuffer(plainParams);
        plainBody.append("&contenttype=");
        plainBody.append(getSubType());
        CbcBlockCipher encryptor = createEncryptor();
        // Presized to the character count plus the cipher overhead; the stream grows if UTF-8
        // needs more bytes.
        ExposedByteArrayStream cryptoOutBuf = new ExposedByteArrayStream(plainBody.length() + encryptor.getOutputSize());
        OutputStreamWriter cryptoStream = null;
        try
        {
            cryptoStream = new OutputStreamWriter(new CipherOutputStream(cryptoOutBuf, encryptor, true), "UTF-8");
            cryptoStream.write(plainBody.toString(), 0, plainBody.length());
            // Closing the writer flushes it and closes the cipher stream below it, so the buffer
            // is complete only after this line.
            cryptoStream.close();
            formBody = StringUtil.toHex(cryptoOutBuf.getBuffer(), 0, cryptoOutBuf.getCount());
        }
        catch (Exception e)
        {
            throw new AppException(22, e);
        }
        // Only the plaintext length is logged, never the parameters.
        Log.write("file server param length: " + plainBody.length());
        return formBody;
    }

}
