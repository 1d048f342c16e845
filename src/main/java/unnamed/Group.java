package unnamed;

// ------------------------------------ GROUP ---------------------------------------
/**
 * POJO representing a set of properties. Used internally to track property
 * belongancy to arbitrarily named or identified groups.
 * 
 * @see GeneralProperties
 * @see Property
 */
public final class Group {
	// instance data
	public int groupId;
	/**
	 * Record store id of this group's record, or 0 when none has been written yet.
	 */
	public int recordId;
	/**
	 * True when the group's record must be rewritten, or deleted if it has become empty, on the
	 * next save.
	 */
	public boolean dirty;

	// ---------------------------------------------------------------------------
	private Group( GeneralProperties owner ) {
		// NOOP.
	}

	public Group( GeneralProperties owner, Group unused ) {
		this( owner );
	}
}
