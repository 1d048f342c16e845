package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Chats between accounts on the server replacement, as the chat screen and the chats tab do them. */
public class ChatJobsTest {

  @BeforeClass
  public static void startServer() throws Exception {
    Phone.startServer();
  }

  @Test
  public void aChatOpenedFromAContactReachesTheOtherChatsTabUnread() throws Exception {
    // Anna Smith and Bob Jones, in the phone book of stubs/pim-sample.vcf
    PhoneApi anna = Phone.start("5550100001");
    anna.signIn();
    PhoneApi bob = Phone.start("5550100003");
    bob.signIn();
    assertEquals("Anna Smith", bob.buddyName("15550100001"));
    // the chat's first message, with an emoticon, goes out; Anna, not on the message server, has
    // not got it yet
    assertEquals("(1) Hi Anna [^^]", bob.chat("15550100001", "Hi Anna [^^]"));
    anna.signInAgain();
    assertEquals("Bob Jones (1) | Hi Anna [^^]", anna.chatsTabRow("15550100003"));
    assertEquals("(0) Hi Anna [^^]", bob.lastSent("15550100001", true));
  }
}
