/*
 * Base for HTTP tasks owned by an SsmImClient. It keeps a closed flag and passes request logging,
 * response logging and response reading on to HttpResponses. Subclasses supply the blocking
 * waitUntilReady.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public abstract class HttpRequestTask implements Waiter {
    public SsmImClient owner;
    /**
     * Set only by markClosed; nothing here clears it again.
     */
    public boolean closed;

    public HttpRequestTask(SsmImClient app) {
        closed = false;
        owner = app;
    }

    public final void markClosed() {
        closed = true;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final void writeRequestBody(HttpConnection conn, String body) throws IOException {
        HttpResponses.logRequest(conn, body);
    }

    public final void report(int returnValue, String result, String redirect) {
        HttpResponses.logResponse(returnValue, result, redirect);
    }

    public final String readResponse(HttpConnection conn) throws IOException {
        return HttpResponses.readResponse(conn);
    }

    public abstract void waitUntilReady() throws InterruptedException;
}
