/*
 * Static helpers that read HTTP response bodies as text and log request and response bodies,
 * capping each logged body at 1536 characters. readResponse decides from the headers whether to
 * read the body, and reads it with readAll, which decodes the stream through InputReader and
 * returns every character as one string.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class HttpResponses {
    private HttpResponses() {
    }

    public static final String readAll(final InputStream inputStream) throws IOException {
        Reader reader = new InputReader(inputStream);
        try {
            final StringBuffer sb = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
            // Closing here and then nulling the reference lets a close failure propagate while
            // keeping the finally block from closing a second time.
            reader.close();
            reader = null;
            return sb.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static final void logRequest(final HttpConnection conn, String body) throws IOException {
        if (body == null) {
            body = "";
        }
        // A null body logs as empty; a longer body keeps only its first 1536 characters and is
        // marked truncated.
        if (body.length() > 1536) {
            Log.write(new StringBuffer().append(conn.getURL()).append("\n(truncated)==>").append(body.substring(0, 1536)).toString());
        } else {
            Log.write(new StringBuffer().append(conn.getURL()).append(": ").append("\n==>").append(body).toString());
        }
    }

    public static final void logResponse(final int responseCode, final String responseMessage, String body) {
        Log.write(new StringBuffer().append(responseCode).append(": ").append(responseMessage).toString());
        if (body == null) {
            body = "";
        }
        if (body.length() > 1536) {
            Log.write(new StringBuffer().append("(truncated)<== ").append(body.substring(0, 1536)).toString());
        } else {
            Log.write(new StringBuffer().append("<== ").append(body).toString());
        }
    }

    public static final String readResponse(final HttpConnection conn) throws IOException {
        String contentType = conn.getHeaderField("content-type");
        // A missing content-length header counts as 0.
        final int contentLength = conn.getHeaderFieldInt("content-length", 0);
        String body = "";
        Log.write(new StringBuffer().append(conn.getResponseCode()).append(": ").append(conn.getResponseMessage()).toString());
        if (contentType != null) {
            contentType = contentType.toLowerCase();
        }
        // The body is read when the content type is missing or empty but content-length is
        // positive, or when the lowercased type is JSON or any text type; e.g. image/png is
        // skipped, only its headers are logged, and an empty string is returned.
        if ((StringUtil.isEmpty(contentType) && contentLength > 0)
                || (contentType != null && (contentType.startsWith("application/json") || contentType.startsWith("text/")))) {
            InputStream input = null;
            try {
                body = readAll(input = ((InputConnection) conn).openInputStream());
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        } else {
            Log.write(new StringBuffer().append("content-type: ").append(contentType).append(" content-length:").append(contentLength).toString());
        }
        return body;
    }
}
