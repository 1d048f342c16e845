/*
 * Finishes a mute request: update() passes a non-zero errorCode and its message to the UI
 * handler's onInfo(), and otherwise applies setMuted() with the stored flag.
 */
package unnamed;

public final class ConfirmedAction extends ErrorReporter {
    private final boolean persist;

    /**
     * The persist flag is passed unchanged to setMuted().
     */
    public ConfirmedAction(SsmImClient context, boolean persist) {
        super(context);
        this.persist = persist;
    }

    public final void update() {
        if (this.errorCode != 0) {
            this.context.uiHandler.onInfo(this.errorCode, this.errorMessage);
        } else {
            this.context.uiHandler.setMuted(this.persist);
        }

    }
}
