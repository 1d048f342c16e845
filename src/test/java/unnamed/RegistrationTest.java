/*
 * Drives two emulated phones against a local server through the Phone and PhoneApi helpers. Keys
 * are sent as codes, forms are filled from an array of field values, and each key call returns the
 * screen name, followed by a message where one is shown. The first phone is started twice over the
 * same folder, so the second start must find the saved account. The second phone has no SIM and
 * falls back to a code that the test reads from the server's console output.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The first start after the disclaimer: the number, proved by the SMS the phone sends itself or by
 * the code the server sends, the user's name, then the sign-in; a later start signs in by itself.
 */
public class RegistrationTest {

  @Test
  public void firstStartRegistersTheNumberAndALaterStartSignsInByItself() throws Exception {
    // the server prints the code it would send by SMS
    final StringBuffer console = new StringBuffer();
    final PrintStream out = System.out;
    // System.out is replaced by a stream that copies every byte into console as well as to the
    // real output, one byte per char, so only ASCII text reads back correctly.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        console.append((char) b);
        out.write(b);
      }
    }, true));
    Phone.startServer(false);
    String files = Files.createTempDirectory("phone").toString();
    PhoneApi phone = Phone.start("+15557001", "001010123456789", files);
    assertEquals("DisclaimerScreen", phone.screen());
    assertEquals("KeyValueStore", phone.key(-6));
    phone.fill(new String[] { "+1", "" });
    // An empty local number and a country code with a non-digit are each refused with their own
    // message.
    assertEquals("KeyValueStore: Enter a valid phone number.", phone.key(-6));
    phone.key(-5);
    phone.fill(new String[] { "+1*", "5557001" });
    assertEquals("KeyValueStore: The country code is not valid.", phone.key(-6));
    phone.key(-5);
    phone.fill(new String[] { "+1", "5557001" });
    assertEquals("KeyValueStore: A verification SMS will be sent to +15557001. Continue?", phone.key(-6));
    phone.key(-5);
    assertTrue(phone.await("verified").endsWith("Your phone number has been verified.\nYou can now start chatting."));
    assertEquals("InstructionsForm", phone.key(-5));
    phone.fill(new String[] { "Alice" });
    assertEquals("ContactSelectScreen", phone.key(-6));
    String uid = phone.account()[1];
    // The stored number is the one entered, without its leading plus.
    assertEquals("15557001", phone.account()[0]);
    phone.exit();

    PhoneApi again = Phone.start("+15557001", "001010123456789", files);
    assertEquals("ContactSelectScreen", again.screen());
    assertEquals(uid, again.account()[1]);
    assertEquals("15557001", again.account()[0]);

    // no SIM: the SMS to itself cannot go, and the server sends a code instead
    PhoneApi other = Phone.start("+15557002", null, Files.createTempDirectory("phone").toString());
    other.key(-6);
    other.fill(new String[] { "+1", "5557002" });
    other.key(-6);
    assertEquals("KeyValueStore: The verification code was wrong or did not arrive. Verify the number with a code sent by SMS instead?", other.key(-5));
    assertEquals("SmsVerificationScreen", other.key(-5));
    // Polls the console up to 100 times, 100 ms apart, so it waits at most about ten seconds for
    // the server to print the code.
    for (int i = 0; i < 100 && console.indexOf("[sms] to +15557002: code ") < 0; i++) {
      Thread.sleep(100);
    }
    // 25 is the length of the searched prefix, so at points at the first of the six code
    // characters.
    int at = console.indexOf("[sms] to +15557002: code ") + 25;
    String code = console.substring(at, at + 6);
    // Adding a digit makes a seven-character code, which must be refused.
    other.fill(new String[] { code + "0" });
    assertEquals("SmsVerificationScreen: The verification code was wrong or did not arrive", other.key(-6));
    other.key(-5);
    other.fill(new String[] { code });
    assertTrue(other.key(-6).endsWith("Your phone number has been verified.\nYou can now start chatting."));
    assertEquals("InstructionsForm", other.key(-5));
    other.fill(new String[] { "Bob" });
    assertEquals("ContactSelectScreen", other.key(-6));
    assertEquals("15557002", other.account()[0]);
  }
}
