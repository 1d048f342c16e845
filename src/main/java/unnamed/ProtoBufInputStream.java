/*
 * Wraps a stream so that at most limit bytes are read from it, and decodes base-128 varints inside
 * that window. read, skip, isLimitReached and remaining all use the same count, so they report the
 * same position.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads at most a fixed number of bytes from the
 * underlying stream.
 */
public class ProtoBufInputStream extends InputStream
{
    private InputStream source;
    private boolean closed = false;
    private int count = 0;
    private int limit;

    public ProtoBufInputStream(InputStream source, int limit)
    {
        this.source = source;
        this.limit = limit;
    }

    public final int read()
        throws IOException
    {
        // Throws after close. Once limit bytes are counted it returns -1 without touching the
        // source, and an end-of-stream -1 from the source is not counted.
        if(closed)
        {
            throw new IOException("ProtoBufInputStream is closed.");
        }
        if(count >= limit)
            return -1;
        int data = source.read();
        if(data >= 0)
            count++;
        return data;
    }

    public final void close()
        throws IOException
    {
        closed = true;
        source.close();
    }

    public final long skip(long l)
        throws IOException
    {
        // Skips at most the bytes left in the window. It returns -1 when none are left or l is not
        // positive, and the source's result otherwise; only a positive result advances the count.
        long toSkip = Math.min(l, limit - count);
        long skipped = -1L;
        if(toSkip > 0L)
            skipped = source.skip(toSkip);
        if(skipped > 0L)
            count += (int)skipped;
        return skipped;
    }

    public final boolean isLimitReached()
    {
        return count >= limit;
    }

    public final int remaining()
    {
        return limit - count;
    }

    public final long readVarInt()
        throws IOException, MessagingIOException
    {
        long data = 0L;
        int done = 0;
        int b = 0;
        // Little-endian base-128: each byte adds its low 7 bits at the next shift, and a clear top
        // bit ends the value. Bytes 0xAC 0x02 give 44 plus 2 shifted left by 7, that is 44 + 256 =
        // 300. An 11th byte throws, and so does the end of the window or the stream.
        for(int shift = 0; done == 0; shift += 7)
        {
            if(shift > 63)
                throw new MessagingIOException("Variable sized integer failed to terminate properly");
            if((b = read()) == -1)
                throw new MessagingIOException("Premature EOF reading variable sized integer");
            if((b & 0x80) == 0)
                done = 1;
            data |= (long)(b & 0x7f) << shift;
        }

        return data;
    }
}
