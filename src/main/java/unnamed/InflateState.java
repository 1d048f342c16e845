package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The inflate engine behind ZStream. The decompression is handed to java.util.zip; this class
 * moves bytes between ZStream's buffers and the engine.
 */
public final class InflateState {
    private Inflater engine;

    /** A negative bits means raw deflate data with no header or trailer. */
    public final int init(ZStream z, int bits) {
        // A negative bits asks the engine for raw deflate data, with no zlib header or trailer
        // expected.
        engine = new Inflater(bits < 0);
        return 0;
    }

    /**
     * Returns 1 at the end of the stream, -3 on corrupt data, -5 when no progress was possible and
     * 0 otherwise.
     */
    public final int inflate(ZStream z, int flush) {
        if (engine.finished()) {
            return 1;
        }
        // Handing over the whole window again each call is correct because the previous call
        // already moved nextInIndex past the bytes it consumed.
        engine.setInput(z.nextIn, z.nextInIndex, z.availIn);
        int produced;
        try {
            produced = engine.inflate(z.nextOut, z.nextOutIndex, z.availOut);
        } catch (DataFormatException e) {
            z.msg = e.getMessage();
            return -3;
        }
        // getRemaining counts unread bytes of what was handed over, so this is what the call
        // consumed; e.g. availIn 100 with 30 remaining gives 70.
        int used = z.availIn - engine.getRemaining();
        z.nextInIndex += used;
        z.availIn -= used;
        z.totalIn += used;
        z.nextOutIndex += produced;
        z.availOut -= produced;
        z.totalOut += produced;
        if (engine.finished()) {
            return 1;
        }
        return used + produced == 0 ? -5 : 0;
    }

    public final int end(ZStream z) {
        engine.end();
        return 0;
    }
}
