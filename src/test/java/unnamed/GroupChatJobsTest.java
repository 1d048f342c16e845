package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Group chats and broadcasts between accounts on the server replacement, as the chats tab and the chat screen start them. */
public class GroupChatJobsTest {

  @BeforeClass
  public static void startServer() throws Exception {
    Phone.startServer();
  }

  @Test
  public void groupChatAndBroadcastFromTheChatsTab() throws Exception {
    // Anna Smith, Bob Jones and Carla Lee, in the phone book of stubs/pim-sample.vcf
    PhoneApi anna = Phone.start("5550100001");
    anna.signIn();
    Phone.start("5550100004").signIn();
    PhoneApi bob = Phone.start("5550100003");
    bob.signIn();
    assertEquals("Anna Smith", bob.buddyName("15550100001"));
    assertEquals("Carla Lee", bob.buddyName("15550100004"));
    assertEquals("(1) Hi Anna", bob.startChat(true, new String[] { "15550100001" }, "Hi Anna"));
    // the invitation goes over the message server, which announces Carla to the chat's members
    assertEquals("Anna Smith, Carla Lee > Anna Smith", bob.addToChat("15550100004"));
    assertEquals("(2) Welcome Carla", bob.write("Welcome Carla"));
    anna.signInAgain();
    assertEquals("Bob Jones, Carla Lee > Bob Jones", anna.participants("Welcome Carla"));
    // a broadcast reaches each receiver in its own chat with the sender
    assertEquals("(2) News for both", bob.startChat(false, new String[] { "15550100001", "15550100004" }, "News for both"));
    anna.signInAgain();
    assertEquals("Bob Jones (1) | News for both", anna.chatsTabRow("15550100003"));
  }
}
