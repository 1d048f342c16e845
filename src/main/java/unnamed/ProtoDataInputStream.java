/*
 * Implements DataInput on top of a varint-encoded stream. Numbers are read from varints: ints and
 * longs go through the zigzag decoders in WireReader, while floats and doubles reinterpret the raw
 * bits. Strings are a varint length followed by UTF-8 bytes, and single bytes are read raw.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ProtoDataInputStream extends ProtoBufInputStream implements DataInput {

    public ProtoDataInputStream(InputStream in, int limit) {
    	super(in, limit);
    }

    public final boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    public final byte readByte() throws IOException {
    	int b;
        if ((b = read()) < 0) {
            throw new EOFException();
        }
        return (byte) (b & 255);
    }

    public final char readChar() throws IOException {
        // The low 16 bits of the varint are used directly, without zigzag decoding.
        return (char) (int) (readVarInt() & 65535L);
    }

    public final double readDouble() throws IOException {
    	long raw;
    	double value;
        raw = readVarInt();
        value = Double.longBitsToDouble(raw);
        return value;
    }

    public final float readFloat() throws IOException {
    	int raw;
    	float value;
        // The low 32 bits of the varint are taken as the IEEE float bit pattern.
        raw = (int) (readVarInt() & 4294967295L);
        value = Float.intBitsToFloat(raw);
        return value;
    }

    public final void readFully(byte buf[]) throws IOException {
        readFully(buf, 0, buf.length);
    }

    public final void readFully(byte buf[], int offset, int length) throws IOException {
        int nread = 0;
        // read may return fewer bytes than asked, so it loops until all are in; end of stream
        // throws EOFException.
        while (length > 0) {
            nread = read(buf, offset, length);
            if (nread < 0) {
                throw new EOFException();
            }
            length -= nread;
            offset += nread;
        }
    }

    public final int readInt() throws IOException {
    	int raw;
    	int value;
        raw = (int) (readVarInt() & 4294967295L);
        value = WireReader.decodeZigZag32(raw);
        return value;
    }

    public final long readLong() throws IOException {
    	long raw;
    	long value;
        raw = readVarInt();
        value = WireReader.decodeZigZag64(raw);
        return value;
    }

    public final short readShort() throws IOException {
        // A varint is decoded as an int and then cut to its low 16 bits; readUnsignedShort does
        // the same without sign extension.
        return (short) (readInt() & 65535);
    }

    public final String readUTF() throws IOException {
        long length = readVarInt();
        // Rejects lengths that are negative or do not fit in an int before any buffer is
        // allocated.
        if (length < 0L || length > Integer.MAX_VALUE) {
            throw new IOException(new StringBuffer("Invalid string length: ").append(length).toString());
        }
        int remaining = (int) length;
        // The chunk is at most 1024 bytes, so a large declared length is read in pieces; for
        // example, 2500 bytes are read as 1024, 1024 and 452. A length of 0 gives an empty string.
        byte chunk[] = new byte[remaining < 1024 ? remaining : 1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        while (remaining > 0) {
            int count = remaining < chunk.length ? remaining : chunk.length;
            readFully(chunk, 0, count);
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    public final int readUnsignedByte() throws IOException {
    	int b;
        if ((b = read()) < 0) {
            throw new EOFException();
        }
        return b;
    }

    public final int readUnsignedShort() throws IOException {
        return readInt() & 65535;
    }

    public final int skipBytes(int n) throws IOException {
    	long skipped;
        // A negative skip result is reported as 0 bytes skipped.
        if ((skipped = skip(n)) < 0L) {
            return 0;
        }
        return (int) skipped;
    }

    /**
     * Reads bytes up to a line feed, dropping a carriage return; null at end of stream.
     */
    public final String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int b;
        // Each byte becomes one char, so multi-byte UTF-8 sequences are not combined.
        while ((b = read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        // An empty line before more data gives "", and text cut off by the end of the stream is
        // still returned.
        return b < 0 && line.length() == 0 ? null : line.toString();
    }
}
