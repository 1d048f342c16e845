/*
 * Decodes a byte stream as UTF-8, one character per read, and accepts one-, two- and three-byte
 * sequences. mark, reset, ready and close pass straight to the stream. Once the end of the stream
 * has been seen, the eof flag makes every later read return -1 without touching the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class InputReader extends Reader {
  private InputStream source;
  private boolean eof = false;

  public InputReader(InputStream source) {
    this.source = source;
  }

  public final int read() throws IOException {
    if (eof) {
      return -1;
    }
    int lower = this.source.read();
    int result = 0;
    if (lower == -1) {
      eof = true;
      return -1;
    }
    int bytesToRead = 0;
    // A lead byte 110xxxxx keeps 5 bits and needs one continuation byte; 1110xxxx keeps 4 bits and
    // needs two. Any other byte with the top bit set, four-byte leads included, is rejected.
    if ((lower & 0xE0) == 192) {
      bytesToRead = 1;
      result = lower & 0x1F;
    } else if ((lower & 0xF0) == 224) {
      bytesToRead = 2;
      result = lower & 0xF;
    } else if ((lower & 0x80) != 0) {
      throw new IOException("Invalid UTF-8 -> Unicode-16 encoding.");
    } else {
      result = lower & 0x7F;
    }

    while (bytesToRead > 0) {
      int bitsRead;
      // An end of stream inside a sequence reads as -1, whose top two bits are not 10, so it also
      // throws. Example: 0xC3 0xA9 gives 0x03, then (0x03 << 6) | 0x29 = 0xE9.
      if (((bitsRead = this.source.read()) & 0xC0) != 128) {
        throw new IOException("Invalid UTF-8 -> Unicode-16 encoding.");
      }
      bytesToRead--;

      // each continuation byte carries six payload bits
      result <<= 6;

      result |= bitsRead & 0x3F;
    }

    return result;
  }

  public final boolean markSupported() {
    return this.source.markSupported();
  }

  public final void mark(int limit) throws IOException {
    this.source.mark(limit);
  }

  public final void reset() throws IOException {
    this.source.reset();
  }

  public final boolean ready() throws IOException {
    if (this.source.available() > 0) {
      return true;
    }

    return false;
  }

  public final void close() throws IOException {
    this.source.close();
  }

  public final int read(char[] data) throws IOException {
    return read(data, 0, data.length);
  }

  public final int read(char[] data, int offset, int count) throws IOException {
    int bytesRead = 0;
    int n = 0;
    // count is clipped to the room left after offset. -1 is returned only when the stream ends
    // before any character is stored.
    count = Math.min(count, data.length - offset);

    while ((bytesRead < count) &&
        (n != -1)) {
      if ((n = read()) != -1) {
        data[offset] = (char) n;
        bytesRead++;
        offset++;
      } else if (bytesRead == 0) {
        bytesRead = -1;
      }
    }

    return bytesRead;
  }

  public final long skip(long bytes) throws IOException {
    long n = 0L;
    long skipped = 0L;

    while ((n != -1L) &&
        (skipped < bytes)) {
      n = read();
      skipped += 1L;
    }

    return skipped;
  }
}
