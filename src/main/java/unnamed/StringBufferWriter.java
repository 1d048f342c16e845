/*
 * Writer that appends every written character to an in-memory StringBuffer, and toString returns
 * the collected text. flush and close do nothing, so the buffer can still be written and read
 * after close.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;

public final class StringBufferWriter extends Writer {

    private final StringBuffer buffer;

    public StringBufferWriter() {
        buffer = new StringBuffer();
    }

    public StringBufferWriter(int initialSize) {
        buffer = new StringBuffer(initialSize);
    }

    public final void write(char[] cbuf, int off, int len) throws IOException {
        buffer.append(cbuf, off, len);
    }

    public final void write(String str) throws IOException {
        buffer.append(str);
    }

    public final void write(String str, int off, int len) throws IOException {
        // Copies the chars from off to off + len; a span out of range throws
        // StringIndexOutOfBoundsException.
        buffer.append(str.substring(off, off + len));
    }

    public final void flush() throws IOException {}

    public final void close() throws IOException {}

    public final String toString() {
        return buffer.toString();
    }
}
