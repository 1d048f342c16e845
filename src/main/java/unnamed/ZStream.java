/*
 * Stream record shared by the inflate and deflate engines: input buffer, index and count; output
 * buffer, index and free space; running totals, a message and the Adler-32 value. The init methods
 * create a fresh state object, and the run and end methods forward to it, returning -2 when none
 * exists; the end methods drop the state, so another init is needed before reuse. flushPending and
 * read serve the deflate state, moving pending compressed bytes out and pulling input while
 * updating the checksum.
 */
package unnamed;

public final class ZStream {
    public byte[] nextIn;
    public int nextInIndex;
    public int availIn;
    public long totalIn;
    public byte[] nextOut;
    public int nextOutIndex;
    public int availOut;
    public long totalOut;
    public String msg;
    public DeflateState deflateState;
    public InflateState inflateState;
    public long adler;
    public Adler32Checksum checksum = new Adler32Checksum();

    public final int inflateInit() {
        return inflateInitBits(15);
    }

    public final int inflateInitBits(int bits) {
        return inflateInitWithNowrap(bits, false);
    }

    public final int inflateInitWithNowrap(int bits, boolean nowrap) {
        inflateState = new InflateState();
        // The nowrap flag travels as the sign of the bits value, e.g. 15 becomes -15.
        return inflateState.init(this, nowrap ? -bits : bits);
    }

    public final int inflate(int flush) {
        if (inflateState == null) {
            return -2;
        }
        return inflateState.inflate(this, flush);
    }

    public final int inflateEnd() {
        if (inflateState == null) {
            return -2;
        }
        int ret = inflateState.end(this);
        inflateState = null;
        return ret;
    }

    public final int deflateInit(int level) {
        return deflateInitLevel(level, 15);
    }

    public final int deflateInitLevel(int level, int bits) {
        return deflateInitWithNowrap(level, bits, false);
    }

    public final int deflateInitWithNowrap(int level, int bits, boolean nowrap) {
        deflateState = new DeflateState();
        return deflateState.init(this, level, nowrap ? -bits : bits);
    }

    public final int deflate(int flush) {
        if (deflateState == null) {
            return -2;
        }
        return deflateState.deflate(this, flush);
    }

    public final int deflateEnd() {
        if (this.deflateState == null) {
            return -2;
        }
        int ret = this.deflateState.end();
        this.deflateState = null;
        return ret;
    }

    /**
     * Copies as many pending bytes as fit: 100 pending with 40 free copies 40 and leaves 60 at an
     * advanced offset. Offset returns to 0 once the pending count reaches zero.
     */
    public final void flushPending() {
        int len;
        if ((len = deflateState.pendingCount) > availOut) {
            len = availOut;
        }
        if (len == 0) {
            return;
        }
        // Prints lengths, offsets and free space when the copy range runs past either array.
        if (deflateState.pendingBuffer.length <= deflateState.pendingOffset
                || nextOut.length <= this.nextOutIndex
                || deflateState.pendingBuffer.length < deflateState.pendingOffset + len
                || nextOut.length < this.nextOutIndex + len) {
            System.out.println(
                    new StringBuffer(String.valueOf(deflateState.pendingBuffer.length))
                            .append(", ").append(deflateState.pendingOffset).append(", ")
                            .append(nextOut.length).append(", ")
                            .append(this.nextOutIndex).append(", ").append(len)
                            .toString());
            System.out
                    .println(new StringBuffer("avail_out=").append(availOut)
                            .toString());
        }
        System.arraycopy(deflateState.pendingBuffer, deflateState.pendingOffset, nextOut,
                this.nextOutIndex, len);
        this.nextOutIndex += len;
        deflateState.pendingOffset += len;
        totalOut += len;
        availOut -= len;
        deflateState.pendingCount -= len;
        if (deflateState.pendingCount == 0) {
            deflateState.pendingOffset = 0;
        }
    }

    /**
     * Copies up to length bytes of available input into buffer, advancing the input index and
     * totals; the Adler value is updated only when the deflate state's noHeader is 0, and
     * deflateState must exist.
     */
    public final int read(byte[] buffer, int offset, int length) {
        int count;
        if ((count = this.availIn) > length) {
            count = length;
        }
        if (count == 0) {
            return 0;
        }
        this.availIn -= count;
        if (deflateState.noHeader == 0) {
            adler = checksum.update(adler, nextIn, nextInIndex, count);
        }
        System.arraycopy(nextIn, nextInIndex, buffer, offset, count);
        nextInIndex += count;
        totalIn += count;
        return count;
    }
}
