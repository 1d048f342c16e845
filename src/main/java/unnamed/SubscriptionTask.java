/*
 * Reports the outcome of an attachment operation to the client's UI listener. It uses the
 * attachment loaded by the stored id and passes the key and message details along.
 */
package unnamed;

public final class SubscriptionTask extends ErrorReporter {
    private String key;
    private int length;
    private MessageDetails args;

    public SubscriptionTask(SsmImClient handler, int length, String key, MessageDetails args) {
        super(handler);
        this.length = length;
        this.key = key;
        this.args = args;
    }

    public final void update() {
        ImAttachment attachment = this.context.attachmentStore.loadAttachment(this.length);
        LoggingListener listener = this.context.uiHandler;
        // Cancellation takes precedence over an error code, so a cancelled task that also failed
        // reports only the end.
        if(this.cancelled) {
            listener.handleEventEnd(attachment, this.key, this.args);
        } else if(this.errorCode != 0) {
            listener.handleEventDetail(attachment, this.key, this.args, this.errorCode, this.errorMessage);
        } else {
            listener.handleEvent(attachment, this.key, this.args);
        }

    }
}
