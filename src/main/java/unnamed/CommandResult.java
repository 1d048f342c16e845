package unnamed;

/**
 * The outcome of a sign-in, run on the response queue: an error goes to the UI handler's
 * onResult, success to its onStart, which starts the session.
 */
public final class CommandResult extends ErrorReporter {
    public CommandResult(SsmImClient context) {
        super(context);
    }

    public final void update() {
        // A non-zero error code means the sign-in failed; zero starts the session.
        if (this.errorCode != 0) {
            this.context.uiHandler.onResult(this.errorCode, this.errorMessage);
        } else {
            this.context.uiHandler.onStart();
        }
    }
}
