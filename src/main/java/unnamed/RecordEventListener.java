package unnamed;

/** An object that's interested in getting record added notifications. */
public interface RecordEventListener {
	/** Called when a new record is added. */
	void onRecordAdded(Dialog source, int count);
	
	/** Called when a record has been selected. */
	void onRecordSelected(Dialog source);
	
	/** Called when a record has been removed. */
	void onRecordRemoved(Dialog source);
}
