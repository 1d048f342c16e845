package unnamed;

/** Command that reports the result of an item update. */
public final class ItemUpdateCommand extends ErrorReporter {
	
	/* The item being updated. */
	private final RecordRef target;
	
	/** Creates a new ItemUpdateCommand. */
	public ItemUpdateCommand(SsmImClient client, RecordRef target) {
		super(client);
		this.target = target;
	}

	/** Passes the error, or the updated item, to the UI handler. */
	public void update() {
		// A non-zero error code means failure; only success reports the target.
		if (errorCode != 0) {
			context.uiHandler.onStateChangeFailed(errorCode, errorMessage);
		} else {
			context.uiHandler.onStateChanged(target);
		}
	}
}
