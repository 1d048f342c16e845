package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncryptedBodyTest {
  private static final byte[] KEY = "0123456789abcdef".getBytes();
  private static final byte[] IV = "fedcba9876543210".getBytes();

  /** Set up as HttpJsonRequest.createEncryptor/createDecryptor do. */
  private static CbcBlockCipher cipher(boolean encrypt) {
    CbcBlockCipher cipher = new CbcBlockCipher(new BlockCipher());
    cipher.init(encrypt, new ByteChunk(new BytePayload(KEY), IV));
    return cipher;
  }

  @Test
  public void deflatedThenEncryptedBodyIsZlibUnderAesCbcAndReadsBack() throws Exception {
    StringBuffer json = new StringBuffer("{\"buddy\":[");
    Random random = new Random(7);
    for (int i = 0; i < 700; i++) {
      json.append("{\"id\":\"").append(random.nextInt()).append("\",\"name\":\"n").append(i).append("\"},");
    }
    byte[] body = json.append("{}]}").toString().getBytes("UTF-8");

    // The request path of AddressBookUploadCommand2: the deflate stream writes into the cipher stream.
    ExposedByteArrayStream wire = new ExposedByteArrayStream(body.length / 4);
    DeflateOutputStream out = new DeflateOutputStream(new CipherOutputStream(wire, cipher(true), true), true);
    out.write(body);
    out.close();

    // On the wire: AES-128-CBC with PKCS#7 padding around a zlib stream (header and Adler-32).
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
    Inflater inflater = new Inflater();
    inflater.setInput(aes.doFinal(wire.getBuffer(), 0, wire.getCount()));
    byte[] inflated = new byte[body.length];
    int length = inflater.inflate(inflated);
    assertTrue(inflater.finished());
    assertArrayEquals(body, java.util.Arrays.copyOf(inflated, length));

    // The response path of HttpJsonRequest.openResponseStream: decrypt, then inflate.
    InputStream in = new InflatingInputStream(new PaddedDecryptStream(
        new ByteInputStream(wire.getBuffer(), 0, wire.getCount()), cipher(false), false), false);
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    byte[] chunk = new byte[300];
    int count;
    while ((count = in.read(chunk, 0, chunk.length)) > 0) {
      read.write(chunk, 0, count);
    }
    assertArrayEquals(body, read.toByteArray());
  }
}
