package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * A chat between two buddies: the message sent from the chat screen reaches the other phone, which is not on the
 * message socket, as an SMS push that raises the new-message alert; the message store keeps it encrypted (the JAD's
 * umx-encrypt-message-database).
 */
public class ChatJobsTest {

  @Test
  public void aMessageSentInAChatIsPushedToTheBuddyAndKeptEncrypted() throws Exception {
    Phone.startServer();
    String home = Files.createTempDirectory("phone").toString();
    // Anna Smith and Bob Jones, in the phone book of stubs/pim-sample.vcf
    PhoneApi anna = Phone.register("5550100001", "Anna", home);
    // Bob gets no folder; only Anna's files are searched and restarted later.
    PhoneApi bob = Phone.register("5550100003", "Bob");
    assertEquals("Anna Smith", bob.buddyName("15550100001"));
    // Anna registered first: she adds Bob with Options, Add buddy
    anna.choose(1005);
    anna.fill(new String[] { "+1", "5550100003" });
    assertEquals("SignInScreen: Buddy request sent.", anna.key(-6));
    anna.key(-5);
    assertEquals("Bob Jones", anna.buddyName("15550100003"));

    // Bob opens Anna's row in the contacts tab (below the search box, Groups, Other and her letter): Write, Send
    for (int i = 0; i < 4; i++) {
      bob.key(-2);
    }
    assertEquals("ConversationViewController", bob.key(-5));
    bob.key(-5);
    String text = "Hi Anna [^^]";
    for (int i = 0; i < 13; i++) {
      text += " more text";
    }
    // The text is 12 + 13 × 10 = 142 characters, and the chat shows the first 128 followed by
    // "...".
    String shortened = "|" + text.substring(0, 128) + "...";
    bob.type(text);
    bob.key(-5);
    // Anna is not on the message socket, so this alert comes from the SMS push.
    assertEquals("ContactSelectScreen: New message from Bob\nRead it now?", anna.await("New message"));
    assertEquals("ConversationViewController", anna.key(-5));
    assertTrue(anna.awaitText(shortened).startsWith("Bob Jones|"));

    // the files under the phone's folder hold no plain text, and a restart reads the message back
    anna.exit();
    Vector files = new Vector(Arrays.asList(new File(home).listFiles()));
    // Folders are appended to the same list, so the loop walks the whole tree.
    for (int i = 0; i < files.size(); i++) {
      File file = (File) files.get(i);
      if (file.isDirectory()) {
        files.addAll(Arrays.asList(file.listFiles()));
      } else {
        // ISO-8859-1 maps every byte to one char, so a plain copy of the text would show up here.
        assertFalse(file.getPath(), new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("Hi Anna"));
      }
    }
    // Restarting on the same folder must read the stored message back.
    anna = Phone.start("+15550100001", "001010123456789", home);
    assertEquals("BuddyCell", anna.click(120, 33));
    assertTrue(anna.text().endsWith("|Bob Jones" + shortened));
    anna.key(-2);
    assertEquals("ConversationViewController", anna.key(-5));
    assertTrue(anna.text().indexOf(shortened + "|") > 0);
    // a message over 128 characters shows shortened: Up focuses it, and Read more shows it whole
    anna.key(-1);
    assertEquals("TextEditor", anna.key(-5));
    assertEquals("Message|" + text, anna.text());
  }
}
