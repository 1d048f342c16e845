package unnamed;

import java.util.zip.Deflater;

/**
 * The deflate engine behind ZStream. The compression is handed to java.util.zip; this class moves
 * bytes between ZStream's buffers and the engine. Output goes through pendingBuffer, which
 * ZStream.flushPending drains into nextOut.
 */
public final class DeflateState {
    public byte[] pendingBuffer = new byte[1024];
    public int pendingOffset;
    public int pendingCount;
    /** 0 when the zlib header and Adler-32 trailer are written. */
    public int noHeader;
    private Deflater engine;
    private long consumed;

    /** A negative bits asks for raw deflate data with no header or trailer. */
    public final int init(ZStream z, int level, int bits) {
        noHeader = bits < 0 ? 1 : 0;
        engine = new Deflater(level, bits < 0);
        return 0;
    }

    /**
     * flush 2 puts out all output so far, flush 4 finishes the stream. Returns 1 once all output of
     * a finished stream is out.
     */
    public final int deflate(ZStream z, int flush) {
        while (true) {
            z.flushPending();
            if (pendingCount > 0) {
                return 0;
            }
            if (engine.finished()) {
                return 1;
            }
            engine.setInput(z.nextIn, z.nextInIndex, z.availIn);
            if (flush == 4) {
                engine.finish();
            }
            pendingOffset = 0;
            pendingCount = engine.deflate(pendingBuffer, 0, pendingBuffer.length, flush == 2 ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH);
            int used = (int)(engine.getBytesRead() - consumed);
            consumed += used;
            z.nextInIndex += used;
            z.availIn -= used;
            z.totalIn += used;
            if (pendingCount == 0 && engine.needsInput() && flush != 4) {
                return 0;
            }
        }
    }

    public final int end() {
        engine.end();
        return 0;
    }
}
