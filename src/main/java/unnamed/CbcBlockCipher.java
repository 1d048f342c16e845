/*
 * Applies cipher block chaining on top of an inner block transform. Each plaintext block is XORed
 * with the previous ciphertext block, or with the IV for the first block, before it is encrypted;
 * each decrypted block is XORed with the previous ciphertext afterwards. init sets the direction
 * and the IV, and reset returns the chaining state to the IV. processBlock takes whole blocks in
 * stream order, because every call updates the shared chaining state.
 */
package unnamed;

/** Wraps a cipher to run in CBC mode on full blocks. */
public final class CbcBlockCipher implements BlockTransform {
	
	// Fields
	
	private byte[] iv;
	/**
	 * Chaining value: a copy of the IV after reset, then the last ciphertext block processed.
	 */
	private byte[] cbcState;
	/**
	 * Scratch block for decryption, swapped with cbcState after each block so that no array is
	 * allocated per call.
	 */
	private byte[] cbcNext;
	private int blockSize;
	
	private BlockTransform cipher = null;
	private boolean encrypting;
	
	// Construction
	
	public CbcBlockCipher(BlockTransform cipher) {
		this.cipher = cipher;
		blockSize = cipher.getOutputSize();
		iv = new byte[blockSize];
		cbcState = new byte[blockSize];
		cbcNext = new byte[blockSize];
	}
	
	// BlockTransform implementation
	
	/* BlockTransform */
	public void init(boolean encrypting, CipherParams params)
	throws IllegalArgumentException {
		this.encrypting = encrypting;
		// A ByteChunk carries the IV in data and the inner cipher's parameters in next; any other
		// params keep the IV already stored.
		if (params instanceof ByteChunk) {
			ByteChunk chunk = (ByteChunk)params;
			byte[] in = chunk.data;
			if (in.length != blockSize) {
				throw new IllegalArgumentException(
					"initialisation vector must be the same length as block size");
			}
			System.arraycopy(in, 0, iv, 0, in.length);
			reset();
			cipher.init(encrypting, chunk.next);
		}
		else {
			reset();
			cipher.init(encrypting, params);
		}
	}
	
	/* BlockTransform */
	public int getOutputSize() {
		return cipher.getOutputSize();
	}
	
	/* BlockTransform */
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	throws TextPayload, IllegalStateException {
		if (encrypting) {
			return encryptBlock(in, inOff, out, outOff);
		}
		else {
			return decryptBlock(in, inOff, out, outOff);
		}
	}
	
	/* BlockTransform */
	public void reset() {
		System.arraycopy(iv, 0, cbcState, 0, iv.length);
		cipher.reset();
	}
	
	private int encryptBlock(byte[] in, int inOff, byte[] out, int outOff)
	throws TextPayload, IllegalStateException {
		if (inOff + blockSize > in.length) {
			throw new TextPayload("input buffer too short");
		}
		for (int i = 0; i < blockSize; i++) {
			// The plaintext is XORed into cbcState in place, and that combined block is what gets
			// encrypted.
			cbcState[i] ^= in[inOff + i];
		}
		int len = cipher.processBlock(cbcState, 0, out, outOff);
		System.arraycopy(out, outOff, cbcState, 0, cbcState.length);
		return len;
	}
	
	private int decryptBlock(byte[] in, int inOff, byte[] out, int outOff)
	throws TextPayload, IllegalStateException {
		if (inOff + blockSize > in.length) {
			throw new TextPayload("input buffer too short");
		}
		// Saves the ciphertext before decrypting, since out may be the same array as in and would
		// overwrite it.
		System.arraycopy(in, inOff, cbcNext, 0, blockSize);
		int len = cipher.processBlock(in, inOff, out, outOff);
		for (int i = 0; i < blockSize; i++) {
			out[outOff + i] ^= cbcState[i];
		}
		byte[] t = cbcState;
		cbcState = cbcNext;
		cbcNext = t;
		return len;
	}
}
