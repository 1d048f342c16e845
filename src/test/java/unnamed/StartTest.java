package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * The program as README.md starts it: on a first run the first screen is the disclaimer, laid out with
 * its texts, and its rows open the terms of use and the privacy policy from the server.
 */
public class StartTest {

  @Test
  public void firstRunOpensTheDisclaimerAndItsPages() throws Exception {
    Phone.startServer();
    // the client names the pages' host; the JVM's proxy setting points it at this machine
    System.setProperty("http.proxyHost", "127.0.0.1");
    // These system properties hold for the rest of the JVM, so later tests in it are proxied as
    // well.
    System.setProperty("http.proxyPort", String.valueOf(Phone.httpPort));
    PhoneApi phone = Phone.start("+15557101", "001010123456789", Files.createTempDirectory("phone").toString());
    assertEquals("DisclaimerScreen", phone.screen());
    assertEquals("Terms and privacy|This application sends and receives messages over the network. Your phone number is used"
        + " to identify you to your contacts.\n \n By accepting you agree to the terms of use and the privacy policy.|Terms of use"
        + "|Privacy policy", phone.text());
    // the first row that takes the focus is the terms'
    assertEquals("TextEditor", phone.key(-5));
    // awaitText waits for the page fetched from the server; its title row comes first.
    assertTrue(phone.awaitText("Terms of use of the local").startsWith("Terms of use|"));
    assertEquals("DisclaimerScreen", phone.key(-7));
    // The right soft key returned to the disclaimer; down moves the focus to the privacy row.
    phone.key(-2);
    assertEquals("TextEditor", phone.key(-5));
    assertTrue(phone.awaitText("Privacy notice of the local").startsWith("Privacy policy|"));
  }
}
