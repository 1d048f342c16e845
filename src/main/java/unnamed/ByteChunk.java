/*
 * A CipherParams link that owns its own copy of length bytes of data starting at offset, chained
 * to next.
 */
package unnamed;

public final class ByteChunk implements CipherParams {
	public byte[] data;
	public CipherParams next;

	public ByteChunk(CipherParams next, byte[] data) {
		this(next, data, 0, data.length);
	}

	public ByteChunk(CipherParams next, byte[] data, int offset, int length) {
		this.data = new byte[length];
		this.next = next;
		System.arraycopy(data, offset, this.data, 0, length);
	}
}
