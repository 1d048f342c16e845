/*
 * Record store exception whose message is the given prefix followed by the rejected record id,
 * built with DataUtil.format.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class InvalidRecordIdException extends RecordStoreException {
    public InvalidRecordIdException(final String s, final int n) {
	super(DataUtil.format("%s Invalid record id: %s.", new String[] { s, String.valueOf(n) }));
    }
}
