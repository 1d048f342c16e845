/*
 * Base for stored records: a record id, a dirty flag to mark unsaved changes, and subclass-defined
 * binary serialization through DataInput and DataOutput.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class Record
{
	public int recordId = 0;
	private boolean dirty = false;

	public boolean isDirty()
	{
		return dirty;
	}

	public final void markDirty()
	{
		dirty = true;
	}

	public void clearDirty()
	{
		dirty = false;
	}

	public final int getLimit()
	{
		return 100;
	}

	public abstract void readFrom(DataInput is) throws IOException;
	public abstract void writeTo(DataOutput os) throws IOException;
}
