/*
 * Input stream that runs source bytes through a CbcBlockCipher one block at a time, padding the
 * final block when encrypt is true and checking and stripping the padding when it is false. Each
 * processed block waits in m_outBlock until the next block or the end of input arrives, so the
 * last block can still lose its padding before it is released. Released bytes sit in m_outBuffer
 * and drain hands them out across as many read calls as needed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PaddedDecryptStream extends InputStream {
    private boolean encrypt;
    private boolean m_closed;
    private boolean m_isEof;
    private CbcBlockCipher m_decryptor;
    private InputStream m_source;
    private int m_blockSize;
    private int m_inBlockLen;
    private int m_outBlockLen;
    private int m_outBufferLen;
    private byte[] m_inBlock;
    private byte[] m_outBlock;
    private byte[] m_outBuffer;
    private byte[] m_single;
    private boolean m_needPadding;

    public PaddedDecryptStream(final InputStream m_source, final CbcBlockCipher m_decryptor, final boolean encrypt) {
	this.m_closed = false;
	this.m_isEof = false;
	this.m_inBlockLen = 0;
	this.m_outBlockLen = 0;
	this.m_outBufferLen = 0;
	this.m_single = new byte[1];
	this.m_needPadding = false;
	this.m_source = m_source;
	this.m_decryptor = m_decryptor;
	this.m_blockSize = this.m_decryptor.getOutputSize();
	this.m_inBlock = new byte[this.m_blockSize];
	this.m_outBlock = new byte[this.m_blockSize];
	this.m_outBuffer = new byte[this.m_blockSize];
	this.encrypt = encrypt;
    }
    /**
     * Returns the byte as 0..255 so it cannot be confused with -1 for end of input.
     */
    public final int read() throws IOException {
	final int read;
	if ((read = this.read(this.m_single, 0, 1)) == 1) {
	    return this.m_single[0] & 0xFF;
	}
	return read;
    }

    public final int read(final byte[] array) throws IOException {
	return this.read(array, 0, array.length);
    }

    public final int read(final byte[] array, final int n, final int n2) throws IOException {
	if (this.m_closed) {
	    throw new IOException("Stream is closed.");
	}
	if (this.m_outBufferLen > 0) {
	    return this.drain(array, n, n2);
	}
	do {
	    int count = 0;
	    if (!this.m_isEof) {
		while (count >= 0 && this.m_inBlockLen < this.m_blockSize) {
		    if ((count = this.m_source.read(this.m_inBlock, this.m_inBlockLen, this.m_blockSize - this.m_inBlockLen)) > 0) {
			this.m_inBlockLen += count;
		    }
		}
		if (count < 0) {
		    // Decryption needs whole blocks, so a partial block at end of input is an error.
		    if (this.m_inBlockLen > 0 && !this.encrypt) {
                        throw new IOException("EOF in middle of processing block.");
                    }
		    this.m_isEof = true;
		    if (this.encrypt) {
			final int padLength;
			// With block size 16 and 5 leftover bytes, padLength is 11 and bytes 5..15 are set to
			// 11. With no leftover bytes, padLength equals 16 and a full block of 16s is added
			// further down.
			if ((padLength = this.m_blockSize - this.m_inBlockLen % this.m_blockSize) != this.m_blockSize) {
			    while (this.m_inBlockLen < this.m_blockSize) {
				this.m_inBlock[this.m_inBlockLen] = (byte)(padLength & 0xFF);
				++this.m_inBlockLen;
			    }
			} else {
			    this.m_needPadding = true;
			}
		    } else if (this.m_outBlockLen == this.m_blockSize) {
			final int padLength;
			// The last byte of the final block gives the pad length, which must lie in
			// 1..blockSize; for example, a trailing 4 leaves 12 of 16 bytes.
			if ((padLength = (this.m_outBlock[this.m_blockSize - 1] & 0xFF)) < 1 || padLength > this.m_blockSize) {
			    throw new IOException("Invalid padding during decryption.");
			}
			this.m_outBlockLen -= padLength;
			for (int m_outBlockLen = this.m_outBlockLen - 1; m_outBlockLen < this.m_blockSize; ++m_outBlockLen) {
			    if (padLength != (this.m_outBlock[this.m_outBlockLen] & 0xFF)) {
				throw new IOException("Invalid padding during decryption.");
			    }
			}
		    }
		    this.m_isEof = true;
		}
	    }
	    if (this.m_outBlockLen > 0) {
		System.arraycopy(this.m_outBlock, 0, this.m_outBuffer, 0, this.m_outBlockLen);
		this.m_outBufferLen = this.m_outBlockLen;
		this.m_outBlockLen = 0;
	    }
	    if (this.m_inBlockLen == 0 && this.m_needPadding) {
		while (this.m_inBlockLen < this.m_blockSize) {
		    this.m_inBlock[this.m_inBlockLen] = (byte)this.m_blockSize;
		    ++this.m_inBlockLen;
		}
		this.m_needPadding = false;
	    }
	    if (this.m_inBlockLen == this.m_blockSize) {
		this.m_decryptor.processBlock(this.m_inBlock, 0, this.m_outBlock, 0);
		this.m_inBlockLen = 0;
		this.m_outBlockLen = this.m_blockSize;
	    }
	    // On the first pass a block is produced but nothing has been released yet, so the loop
	    // reads one more block before delivering the first.
	    if (this.m_outBufferLen <= 0 && this.m_outBlockLen != 0) {
		continue;
	    }
	    break;
	} while (true);
	final int drain;
	// If nothing is left to copy after end of input, the result is -1; otherwise it is the count
	// copied, at most n2.
	if ((drain = this.drain(array, n, n2)) == 0 && this.m_isEof) {
	    return -1;
	}
	return drain;
    }

    /**
     * Copies up to n2 bytes and shifts any remainder to the front of m_outBuffer.
     */
    private int drain(final byte[] array, final int n, final int n2) {
	final int min;
	if ((min = Math.min(n2, this.m_outBufferLen)) > 0) {
	    System.arraycopy(this.m_outBuffer, 0, array, n, min);
	}
	this.m_outBufferLen -= min;
	if (this.m_outBufferLen > 0) {
	    System.arraycopy(this.m_outBuffer, min, this.m_outBuffer, 0, this.m_outBufferLen);
	}
	return min;
    }

    public final void close() throws IOException {
	if (!this.m_closed) {
	    this.m_closed = true;
	    this.m_source.close();
	}
    }
}
