package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a source and runs it through the zip stream, inflating, or deflating when wrapped is true,
 * using 1024-byte input and output buffers.
 */
public final class InflatingInputStream extends InputStream {
	/** Buffer used by the single-byte read. */
	private byte[] singleByte = new byte[1];
	
	/** The input stream being read from. */
	private InputStream source = null;
	
	/** The underlying zip stream being wrapped. */
	private ZStream zstream = null;
	
	private boolean initialized = false;
	private boolean inputEnded = false;
	private boolean finished = false;
	private int outputOffset = 0;

	/** Whether the source is deflated instead of inflated. */
	private boolean wrapped = false;

	/** Creates a new stream reading from the given source. */
	public InflatingInputStream(
		InputStream source, 
		boolean wrapped)
	{
		this.source = source;
		zstream = new ZStream();
		this.wrapped = wrapped;
	}
	
	/** Returns the next unsigned byte. */
	public int read() throws IOException {
		int result = read(singleByte, 0, 1);
		if (result > 0) {
			// Masks to 0..255 so a byte of 0xFF is not confused with the -1 end marker.
			result = singleByte[0] & 0xFF;
		} 
		return result;
	}
	
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	/** Reads a chunk of processed bytes from the stream. */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (!initialized) {
			initStream();
		}

		// If less than 256 bytes are available to be read from the output
      		// buffer, try to read more bytes into it.
		if ((zstream.nextOutIndex - outputOffset) < 256) {
			fillBuffer();
		}

		// If there are available output bytes, return them to the caller.
		int result = -1;
		if (zstream.nextOutIndex > outputOffset) {
			result = Math.min(length, zstream.nextOutIndex - outputOffset);
			System.arraycopy(zstream.nextOut, outputOffset, buffer, offset,
			result);
			outputOffset += result;
		}
		return result;
	}

	/** Initializes the zip stream, input and output. */
	private void initStream() throws IOException {
		// Initialize the input buffer.
		zstream.nextIn = new byte[1024];
		zstream.nextInIndex = 0;
		zstream.availIn = 0;

		// Initialize the output buffer.
		zstream.nextOut = new byte[1024];
		zstream.nextOutIndex = 0;
		zstream.availOut = 1024;

		// Initialize the zip stream.
		int error;
		if (wrapped) {
			error = zstream.deflateInit(9);
		} else {
			error = zstream.inflateInit();
		}
		if (error != 0) {
			throw new IOException(
				"Error initializing zip stream: " + zstream.msg);
		}
		initialized = true;
	}

	/** Tries to fill the output buffer with processed data. */
	private void fillBuffer() throws IOException {
		// Don't proceed further if we've already detected end-of-stream.
		if (finished) {
			return;
		}
		
		// If we've already read out 256 bytes, shift the contents to the
		// start of the buffer.
		if (outputOffset > 256) {
			if (zstream.nextOutIndex > outputOffset) {
				System.arraycopy(zstream.nextOut, outputOffset,
				zstream.nextOut, 0,
				zstream.nextOutIndex - outputOffset);
			}
			zstream.nextOutIndex -= outputOffset;
			zstream.availOut = 1024 - zstream.nextOutIndex;
			outputOffset = 0;
		}

		// Try to fill the input buffer with as much as 1024 bytes of data.
		int startIndex = 0;
		int startOut = zstream.nextOutIndex;
		// Loops until some output appears or the stream finishes, so a refill never returns empty
		// while input remains.
		do {
			if (zstream.availIn < 256) {
				if (zstream.availIn > 0 && zstream.nextInIndex > 0) {
					System.arraycopy(zstream.nextIn, zstream.nextInIndex,
					zstream.nextIn, 0, zstream.availIn);
				}
				zstream.nextInIndex = 0;
				
				if (!inputEnded) {
					// A read of -1 marks the source ended; reads go on until the input buffer
					// holds 1024 bytes.
					while (startIndex >= 0 && zstream.availIn < 1024) {
						startIndex = source.read(zstream.nextIn, zstream.availIn, 1024 - zstream.availIn);
						if (startIndex >= 0) {
							zstream.availIn += startIndex;
						} else {
							inputEnded = true;
						}
					}
				}
			}

			int error;
			if (wrapped) {
				error = zstream.deflate(
						inputEnded && zstream.availIn == 0 ? 4 : 0);
			} else {
				error = zstream.inflate(
						inputEnded && zstream.availIn == 0 ? 4 : 2);
				}
			if (error != 0) {
				finished = true;
				// Code 1 is the normal end of stream; any other non-zero code is an error.
				if (error != 1) {
				throw new IOException("Error decompressing: " + zstream.msg);
				}
	
				// Close the stream now that we're finished with it.
				if ((wrapped ? zstream.deflateEnd() : zstream.inflateEnd()) != 0)
				{
					throw new IOException("Error decompressing image (end)");
				}
				break;
			}
   	  	} while (zstream.nextOutIndex == startOut);
	}

	/** Closes the stream. */
	public void close() throws IOException {
		// Close the source stream.
		source.close();
		// The zip stream is dropped without inflateEnd(), so reading after close fails.
		zstream = null;
   }

}
