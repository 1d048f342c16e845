/*
 * Fetches inbox messages page by page, five at a time. waitUntilReady repeats the request until
 * onResponse sees a short page. Before each attempt, getRequestUrl fills the uid, IMEI, start
 * index and optional session id into two arrays of alternating names and values. Each response
 * goes to the owner as a ReceivedMessageCommand, and receivedCount moves startidx forward by the
 * number of messages received.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class InboxMessagesCommand extends HttpJsonRequest {
    private ImChatData session;
    private boolean finished = false;
    private int receivedCount = 0;
    /**
     * Name/value pairs for the URL: uid, then param, whose value is the form-encoded body of
     * queryParams.
     */
    private String[] headerParams = null;
    /**
     * Name/value pairs: imei, startidx, count fixed at 5, and a last pair that gets its sessionid
     * name only when a usable session is given.
     */
    private String[] queryParams = null;

    public InboxMessagesCommand(SsmImClient ssmImClient, ImChatData mailBox) {
        super(ssmImClient);
        this.session = mailBox;
        this.headerParams = new String[4];
        this.headerParams[0] = "uid";
        this.headerParams[2] = "param";
        this.queryParams = new String[8];
        this.queryParams[0] = "imei";
        this.queryParams[2] = "startidx";
        this.queryParams[4] = "count";
        this.queryParams[5] = String.valueOf(5);
        this.queryParams[7] = "";
        this.encryptPayload = true;
    }

    @Override
    public String getUrlPath() {
        return "SsmGetAllInboxMessagesCommand";
    }

    @Override
    public String getRequestUrl() throws AppException {
        UserProfile userProfile = this.owner.account;
        this.headerParams[1] = userProfile.getUid();
        this.queryParams[1] = userProfile.getImei();
        this.queryParams[3] = String.valueOf(this.receivedCount);
        // The session id is added only for a session without a proxy and with a non-empty chatId;
        // once set, these slots stay set for later pages.
        if (this.session != null && !this.session.hasProxy() && StringUtil.isNotEmpty(this.session.chatId)) {
            this.queryParams[6] = "sessionid";
            this.queryParams[7] = this.session.chatId;
        }
        this.headerParams[3] = buildFormBody(this.queryParams);
        return buildUrl("/inboxes", this.headerParams, true);
    }

    @Override
    public void onResponse(HttpConnection httpConnection) throws AppException {
        // "msg" may be an array, a single object or absent, and counts as its size, 1 or 0
        // respectively.
        JsonObject parseJsonResponse = parseJsonResponse(httpConnection, true);
        JsonArray array = parseJsonResponse.getArray("msg");
        int size = 0;
        if (array != null) {
            size = array.size();
            this.receivedCount += size;
        } else if (parseJsonResponse.getObject("msg") != null) {
            size = 1;
            this.receivedCount++;
        }
        // Forwarded even when empty, so the owner gets every page.
        this.owner.addResponse(new ReceivedMessageCommand(this.owner, parseJsonResponse));
        // A page shorter than the page size ends the loop. With 12 messages, pages of 5, 5 and 2
        // are requested at startidx 0, 5 and 10, and the 2 stops it; with exactly 10, a third,
        // empty page ends it.
        if (size < 5) {
            this.finished = true;
        }
    }

    @Override
    public void waitUntilReady() throws InterruptedException {
        // An AppException is reported through an ErrorReporter, and the method returns with
        // finished still false.
        while (!this.finished) {
            try {
                executeWithRetries(false);
            } catch (AppException e) {
                ErrorReporter errorReporter = new ErrorReporter(this.owner);
                errorReporter.setError(e.errorCode, e.getMessage());
                return;
            }
        }
    }

    /**
     * Equal when both target the same ImChatData instance by reference; two commands without a
     * session are also equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof InboxMessagesCommand)) {
            return false;
        }
        return ((InboxMessagesCommand) obj).session == this.session;
    }
}
