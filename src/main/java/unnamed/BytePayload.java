/*
 * Holds cipher parameter bytes in its own array, copying the given array or range so later changes
 * to the source do not affect it.
 */
package unnamed;

public final class BytePayload implements CipherParams {
    public byte[] bytes;

    public BytePayload(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public BytePayload(byte[] bytes, int offset, int length) {
        this.bytes = new byte[length];
        System.arraycopy(bytes, offset, this.bytes, 0, length);
    }
}
