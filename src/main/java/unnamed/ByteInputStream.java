/*
 * Byte array input stream whose two constructors read either a whole buffer or a start-and-count
 * slice of it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class ByteInputStream extends ByteArrayInputStream {
    public ByteInputStream(byte[] buffer) {
        super(buffer);
    }

    public ByteInputStream(byte[] buffer, int start, int count) {
        super(buffer, start, count);
    }
}
