package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts what is written to it one block at a time and passes the blocks on to another stream.
 * With pad set, finish adds PKCS#7 padding: n bytes of value n, a whole block when the data ends
 * on a block boundary. The mirror of PaddedDecryptStream.
 */
public final class CipherOutputStream extends OutputStream {
    private OutputStream out;
    private CbcBlockCipher cipher;
    private boolean pad;
    private byte[] block;
    private byte[] outBlock;
    private int blockLen = 0;
    private byte[] single = new byte[1];
    private boolean finished = false;

    public CipherOutputStream(OutputStream out, CbcBlockCipher cipher, boolean pad) {
        this.out = out;
        this.cipher = cipher;
        this.pad = pad;
        // block must match the cipher's block size, because processBlock always takes a whole
        // block.
        block = new byte[cipher.getOutputSize()];
        outBlock = new byte[block.length];
    }

    public final void write(int b) throws IOException {
        single[0] = (byte)b;
        write(single, 0, 1);
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // Fills the current block up to its size. Each full block is encrypted and written at
            // once, so at most one partial block is ever held.
            int n = Math.min(len, block.length - blockLen);
            System.arraycopy(b, off, block, blockLen, n);
            blockLen += n;
            off += n;
            len -= n;
            if (blockLen == block.length) {
                writeBlock();
            }
        }
    }

    private void writeBlock() throws IOException {
        cipher.processBlock(block, 0, outBlock, 0);
        out.write(outBlock, 0, outBlock.length);
        blockLen = 0;
    }

    public final void flush() throws IOException {
        out.flush();
    }

    /** Pads and writes the last block; the underlying stream stays open. */
    public final void finish() throws IOException {
        // finish runs only once, so close after finish adds no second padding block.
        if (finished) {
            return;
        }
        finished = true;
        // Without pad only whole blocks are ever written.
        if (pad) {
            // Example: with 16-byte blocks and 5 bytes held, 11 bytes of value 11 are added; with
            // none held, a whole block of 16 bytes of value 16.
            int n = block.length - blockLen;
            while (blockLen < block.length) {
                block[blockLen++] = (byte)n;
            }
            writeBlock();
        }
        out.flush();
    }

    public final void close() throws IOException {
        finish();
        out.close();
    }
}
