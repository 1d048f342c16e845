/*
 * A ByteArrayOutputStream that hands out its internal buffer without copying it; only the first
 * getCount bytes of that buffer hold written data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayStream extends ByteArrayOutputStream {

	public ExposedByteArrayStream() {
		super();
	}

	public ExposedByteArrayStream(int size) {
		super(size);
	}

	public final byte[] getBuffer() {
		return buf;
	}

	public final int getCount() {
		return count;
	}

	public final int getLength() {
		return count;
	}
}
