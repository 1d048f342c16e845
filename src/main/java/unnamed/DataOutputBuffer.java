/*
 * Implements java.io.DataOutput on top of ProtoOutputStream, so values go through its writeVarint
 * instead of the fixed-width big-endian layout of DataOutputStream. Ints, longs and shorts pass
 * through WireReader's zigzag helpers first. Chars, floats and doubles go in as raw bits, with 16,
 * 32 or 64 given alongside each value.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;

public final class DataOutputBuffer extends ProtoOutputStream implements DataOutput {
    public DataOutputBuffer(int i) {
        super(i);
    }

    public void writeBoolean(boolean z) throws IOException {
        write(z ? 1 : 0);
    }

    /**
     * Keeps the low 8 bits, so -1 writes 255.
     */
    public void writeByte(int i) throws IOException {
        write(i & 255);
    }

    public void writeChar(int i) throws IOException {
        writeVarint(i, 16);
    }

    /**
     * One writeChar per UTF-16 unit, with no length prefix, so the reader must know the count.
     */
    public void writeChars(String str) throws IOException {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            writeChar(str.charAt(i));
        }
    }

    /**
     * The raw IEEE bits of the double, not zigzag encoded.
     */
    public void writeDouble(double d) throws IOException {
        writeVarint(Double.doubleToLongBits(d), 64);
    }

    public void writeFloat(float f) throws IOException {
        writeVarint(Float.floatToIntBits(f), 32);
    }

    public void writeInt(int i) throws IOException {
        writeVarint(WireReader.encodeZigZag32(i), 32);
    }

    public void writeLong(long j) throws IOException {
        writeVarint(WireReader.encodeZigZag64(j), 64);
    }

    /**
     * Out-of-range values throw IllegalArgumentException rather than being truncated. In range
     * they share writeInt's encoding, so a short and an int of equal value write the same bytes.
     */
    public void writeShort(int i) throws IOException {
        if (i > 32767 || i < -32768) {
            throw new IllegalArgumentException();
        }
        writeInt(i);
    }

    /**
     * Writes the byte count of the standard UTF-8 encoding as a varint, then the bytes, unlike the
     * two-byte length and modified UTF-8 of DataOutputStream.
     */
    public void writeUTF(String str) throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        writeVarint(bytes.length, 32);
        write(bytes);
    }

    /**
     * Writes the low byte of each character.
     */
    public void writeBytes(String str) throws IOException {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            // Characters above 255 lose their high bits; for example, 0x141 writes 0x41.
            write(str.charAt(i) & 255);
        }
    }
}
