package unnamed;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES in CBC mode with PKCS#7 padding over whole byte arrays: a 24-byte key and an 8-byte
 * IV. The cipher work is handed to the platform's javax.crypto.
 */
public final class CipherHelper {
    private CipherHelper() {
    }

    private static byte[] run(int mode, byte[] data, int off, int len, byte[] key, byte[] iv) throws Exception {
        // In the Java name PKCS5Padding is the PKCS#7 padding for DESede's 8-byte blocks.
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // A new Cipher is made on every call, so calls share no cipher state.
        cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        return cipher.doFinal(data, off, len);
    }

    /** The last argument is unused. Returns null when the data cannot be encrypted. */
    public static final byte[] encrypt(byte[] data, byte[] key, byte[] iv, Object unused) {
        try {
            return run(Cipher.ENCRYPT_MODE, data, 0, data.length, key, iv);
        } catch (Exception e) {
            Log.writeError("Encryption failed", e);
            // The failure is only logged, so callers must check for null.
            return null;
        }
    }

    /** A len of -1 decrypts from off to the end of data. */
    public static final byte[] decrypt(byte[] data, int off, byte[] key, byte[] iv, int len) throws IOException {
        try {
            // Example: 40 bytes of data with off 8 and len -1 decrypt the last 32 bytes.
            return run(Cipher.DECRYPT_MODE, data, off, len < 0 ? data.length - off : len, key, iv);
        } catch (Exception e) {
            throw new IOException("Decryption failed: " + e.getMessage());
        }
    }
}
