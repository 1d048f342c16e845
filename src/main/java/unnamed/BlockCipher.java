/*
 * Performs single-block AES for the chaining code: init builds an unpadded ECB javax.crypto cipher
 * for the chosen direction from the key bytes, and each processBlock call then passes exactly one
 * 16-byte block through it.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES block engine under CbcBlockCipher, keyed by a BytePayload. The block work is handed to
 * the platform's javax.crypto; chaining stays in CbcBlockCipher.
 */
public final class BlockCipher implements BlockTransform {
    private Cipher engine;

    /**
     * Any failure here, such as params that are not a BytePayload or a key length AES rejects,
     * becomes an IllegalArgumentException.
     */
    public void init(boolean forEncryption, CipherParams params) throws IllegalArgumentException {
        try {
            engine = Cipher.getInstance("AES/ECB/NoPadding");
            engine.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(((BytePayload)params).bytes, "AES"));
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public int getOutputSize() {
        return 16;
    }

    public int processBlock(byte[] input, int offIn, byte[] output, int offOut) throws TextPayload, IllegalStateException {
        if (engine == null) {
            throw new IllegalStateException("AES engine not initialised");
        }
        try {
            // With no padding and exactly one whole block, update returns all 16 output bytes at
            // once.
            return engine.update(input, offIn, 16, output, offOut);
        } catch (Exception e) {
            throw new TextPayload(e.toString());
        }
    }

    public void reset() {
    }
}
