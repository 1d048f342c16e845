package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes data written to it through a zlib stream, compressing or
 * decompressing it, into another OutputStream.
 */
public final class DeflateOutputStream extends OutputStream {
	private byte[] singleByte;
	private OutputStream out;
	private ZStream zstream;
	private boolean initialized;
	private boolean finished;
	private boolean closed;
	private boolean flushing;
	private boolean noWrap;
	
	public DeflateOutputStream(OutputStream out, boolean noWrap) {
		singleByte = new byte[1];
		// Fields are set to defaults first, then given the constructor arguments.
		this.out = null;
		zstream = null;
		initialized = false;
		finished = false;
		closed = false;
		this.noWrap = false;
		this.out = out;
		this.zstream = new ZStream();
		this.noWrap = noWrap;
	}
	
	public final void write(int value)
	throws IOException {
		singleByte[0] = (byte)(value & 0xff);
		write(singleByte, 0, singleByte.length);
	}
	
	public final void write(byte[] src)
	throws IOException {
		write(src, 0, src.length);
	}
	
	public final void write(byte[] src, int pos, int n)
	throws IOException {
		if (!initialized) {
			init();
		}
		// Byte positions.
		int start = pos;
		int end = start + n;
		// Total number of bytes to process.
		int count = n;
		while (pos < end) {
			// Write bytes to the zstream.
			final int partSize = 1024;
			// Fills the 1024-byte input buffer only up to its free space; remaining bytes go in
			// later loop passes.
			int bytesToTransfer = Math.min(count, partSize - zstream.availIn);
			// Copy bytes to its nextIn buffer.
			if (bytesToTransfer > 0) {
				System.arraycopy(src, pos, zstream.nextIn,
					zstream.availIn, bytesToTransfer);
				zstream.availIn += bytesToTransfer;
			}
			// When full, drain as much of the zstream as possible.
			if (zstream.availIn == partSize) {
				drain();
				// Move remaining data to beginning of input buffer.
				if (zstream.nextInIndex > 0 && zstream.availIn > 0) {
					System.arraycopy(zstream.nextIn, zstream.nextInIndex,
						zstream.nextIn, 0, zstream.availIn);
				}
				zstream.nextInIndex = 0;
			}
			// Next iteration.
			pos += bytesToTransfer;
			count -= bytesToTransfer;
		}
	}
	
	private void init()
	throws IOException {
		zstream.nextIn = new byte[1024];
		zstream.availIn = 0;
		zstream.nextInIndex = 0;
		zstream.nextOut = new byte[1024];
		zstream.nextOutIndex = 0;
		zstream.availOut = 1024;
		int error;
		// noWrap selects compression at level 9; otherwise written data is inflated.
		if (noWrap) {
			error = zstream.deflateInit(9);
		}
		else {
			error = zstream.inflateInit();
		}
		if (error != 0) {
			throw new IOException("Error initializing zip stream: " + zstream.msg);
		}
		initialized = true;
	}

	/**
	 * Runs the buffered input through the zstream and writes the output.
	 * Ends the zstream once it reports the end of the stream.
	 */
	private void drain()
	throws IOException {
		int err = 0;
		boolean more = false;
		do {
			if (err != 0) {
				// Result 1 marks the end of the stream; anything else nonzero is an error.
				if (err != 1) {
					throw new IOException("Error after processing loop: " + zstream.msg);
				}
				int endErr;
				if (noWrap) {
					endErr = zstream.deflateEnd();
				}
				else {
					endErr = zstream.inflateEnd();
				}
				if (endErr != 0) {
					throw new IOException("Error ending zip stream: " + zstream.msg);
				}
				if (zstream.nextOutIndex > 0) {
					out.write(zstream.nextOut, 0, zstream.nextOutIndex);
				}
				return;
			}
			if (noWrap) {
				// Ask for the end of the stream once all input is consumed, or for all output so far
				// when flushing.
				err = zstream.deflate(finished && zstream.availIn == 0 ? 4 : flushing ? 2 : 0);
			}
			else {
				err = zstream.inflate(0);
			}
			if (err == -5 && zstream.availIn == 0 && !finished) {
				// No buffered input, so there is nothing to process yet.
				err = 0;
			}
			if (err != 0 && err != 1) {
				throw new IOException("Error processing zip stream: " + zstream.msg);
			}
			// A full output buffer may leave more output waiting.
			more = flushing && zstream.availOut == 0;
			// If the output buffer is full enough, or on a flush, write the data to its final
			// destination.
			if (zstream.availOut < 256 || err == 4 || flushing) {
				// Write all of the output.
				out.write(zstream.nextOut, 0, zstream.nextOutIndex);
				// Reset the output buffer.
				zstream.nextOutIndex = 0;
				zstream.availOut = 1024;
			}
		}
		while (err != 0 || zstream.availIn != 0 || finished || more);
	}
	
	public final long finish()
	throws IOException {
		if (!finished) {
			// The flag is set first so drain() asks for the end of the stream; repeat calls only
			// return the total.
			if (!initialized) {
				init();
			}
			finished = true;
			drain();
		}
		return zstream.totalOut;
	}
	
	public final void close()
	throws IOException {
		finish();
		out.close();
		closed = true;
	}
	
	public final void flush()
	throws IOException {
		// After close, flush does nothing, since the stream has already ended.
		if (!closed) {
			if (initialized && !finished) {
				flushing = true;
				drain();
				flushing = false;
				// All input is taken, so the next write starts at the front of the input buffer.
				zstream.nextInIndex = 0;
			}
			out.flush();
		}
	}
}
