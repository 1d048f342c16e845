/*
 * Keeps one 24-byte key and one 8-byte IV in a private record store, creating them with
 * SecureRandom when the store is empty. Both are loaded once, when the class is initialized, and
 * encrypt and decrypt pass them to CipherHelper.
 */
package unnamed;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
    Holds crypto-related keys and methods.
**/
public final class CryptoKeys
{
    /**
     * Set once by the static initializer; stays null if the record store could not be opened, read
     * or written.
     */
    private static final byte[] encryptionKey;
    private static final byte[] encryptionIv;
    
    static
    {
        byte[] theEncryptionKey = (byte[])null;
        byte[] theEncryptionIv = (byte[])null;
        RecordStore rs = null;
        
        try
        {
            rs = RecordStore.openRecordStore("com.bridatix.util", true, RecordStore.AUTHMODE_PRIVATE, false);
    
            // An empty store means no keys exist yet. Otherwise record ids 1 and 2 are read back,
            // matching the key-then-IV order in which addRecord stored them.
            if (rs.getNumRecords() == 0)
            {
                Random rand = new SecureRandom();
                
                theEncryptionKey = new byte[24];
                // The byte cast keeps only the low 8 bits of each random int.
                for (int i = 0; i < theEncryptionKey.length; i++)
                    theEncryptionKey[i] = (byte)rand.nextInt();
                
                theEncryptionIv = new byte[8];
                for (int i = 0; i < theEncryptionIv.length; i++)
                    theEncryptionIv[i] = (byte)rand.nextInt();
                    
                rs.addRecord(theEncryptionKey, 0, theEncryptionKey.length);
                rs.addRecord(theEncryptionIv, 0, theEncryptionIv.length);
            }
            else
            {
                theEncryptionKey = rs.getRecord(1);
                theEncryptionIv = rs.getRecord(2);
            }
        }
        catch (Exception err)
        {
            Log.writeError("Trouble accessing encryption record store", err);
        }
        finally
        {
            if (rs != null)
                try { rs.closeRecordStore(); } catch (Exception err) { }
                
            // Assigning in finally sets both final fields even after a failure, possibly to null.
            encryptionKey = theEncryptionKey;
            encryptionIv = theEncryptionIv;
        }
    }
    
    /**
     * The first call to either method triggers the record store access above.
     */
    public static final byte[] encrypt(byte[] indata)
    {
        return CipherHelper.encrypt(indata, encryptionKey, encryptionIv, null);
    }
    
    public static final byte[] decrypt(byte[] encrypted) throws IOException
    {
        return CipherHelper.decrypt(encrypted, 0, encryptionKey, encryptionIv, -1);
    }
}
