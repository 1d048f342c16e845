/*
 * Record-store error whose message names the store that is not open.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class RecordStoreNotOpenException extends RecordStoreException
{
	public RecordStoreNotOpenException(String name)
	{
		super(StringUtil.formatOne("RecordStore %s is not open.", name));
	}
}
