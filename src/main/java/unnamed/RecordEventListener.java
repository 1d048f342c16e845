package unnamed;

/** An object that's interested in getting record added notifications. */
public interface RecordEventListener {
	/** Called when a new record is added. */
	void onRecordAdded(BaseScreen2 source, int count);
	
	/** Called when a record has been selected. */
	void onRecordSelected(BaseScreen2 source);
	
	/** Called when a record has been removed. */
	void onRecordRemoved(BaseScreen2 source);
}
