package unnamed;

import javax.microedition.rms.RecordStoreException;

/** Exception thrown when a record manager is not found. */
public final class RecordManagerNotFoundException extends RecordStoreException {
	/** Creates a new exception for the named record manager. */
	public RecordManagerNotFoundException(String name) {
		// The name is quoted in the message.
		super(DataUtil.format("RecordManager \"%s\" does not exist.", name));
	}
}
