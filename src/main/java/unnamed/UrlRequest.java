/*
 * Base for JSON requests that never retry and that build their URLs with the current time and the
 * subclass's content type appended.
 */
package unnamed;

public abstract class UrlRequest
        extends HttpJsonRequest {

    public UrlRequest(SsmImClient client) {
        super(client);
    }

    public boolean shouldRetry() {
        return false;
    }

    /**
     * Port 443 selects https. params holds name and value pairs at even and odd indexes, so its
     * length must be even, and each part is URL-encoded. Params {"x","1"} give
     * "?x=1&r=<millis>&contenttype=<subtype>"; with no params the query starts directly with r=.
     */
    public final String buildUrl(String host, int port, String path, String[] params) {
        StringBuffer buffer = new StringBuffer(100);
        if (port == 443) {
            buffer.append("https://");
        } else {
            buffer.append("http://");
        }
        buffer.append(host);

        boolean flag = port == 443;
        // The port is written only when it is not the default for the chosen scheme.
        if (!HttpJsonRequest.isDefaultPort(flag, port)) {
            buffer.append(':');
            buffer.append(port);
        }
        buffer.append(path);
        buffer.append('?');
        int first = 1;

        if (params != null) {
            for (int idx = 0; idx < params.length; idx += 2) {
                if (first != 0) {
                    first = 0;
                } else {
                    buffer.append('&');
                }

                buffer.append(UrlEncoder.encode(params[idx]));
                buffer.append('=');
                buffer.append(UrlEncoder.encode(params[idx + 1]));
            }
        }

        if (first == 0) {
            buffer.append('&');
        }
        buffer.append("r=");
        buffer.append(System.currentTimeMillis());
        buffer.append("&contenttype=").append(getSubType());
        return buffer.toString();
    }
}
