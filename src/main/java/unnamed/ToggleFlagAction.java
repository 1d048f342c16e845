package unnamed;

/**
 * On an error code, reports the failure as a notice when markFlag is set, otherwise as a status;
 * otherwise unblocks the account when markFlag is set and blocks it when it is not.
 */
public final class ToggleFlagAction extends ErrorReporter {
    private boolean markFlag;
    private String itemId;

    public ToggleFlagAction(SsmImClient client, String account, boolean silent) {
        super(client);
        this.markFlag = false;
        this.markFlag = silent;
        this.itemId = account;
    }

    public final void update() {
        if (this.errorCode != 0) {
            LoggingListener errorHandler = this.context.uiHandler;
            if (this.markFlag) {
                errorHandler.handleNotice(this.itemId, this.errorCode, null);
                return;
            } else {
                errorHandler.handleStatus(this.itemId, this.errorCode, null);
                return;
            }
        }
        AccountSettings record = this.context.settings.findByName(this.itemId);
        if (record != null) {
            // markFlag set means unblocked, so the menu offers the matching opposite action
            // next.
            record.setBlocked(!this.markFlag);
            this.context.settings.discardRecord(record);
            this.context.uiHandler.handleHeader(record);
            this.context.uiHandler.onEnd();
            this.context.uiHandler.onOpen();
            if (this.markFlag) {
                this.context.uiHandler.handleAck(record);
            } else {
                this.context.uiHandler.handleReply(record);
            }
        }
    }
}
