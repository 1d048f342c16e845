package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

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
    anna.signInAgain();
    assertEquals("Bob Jones", anna.buddyName("15550100003"));
    // the chat's first message, with an emoticon, goes out; Anna, not on the message server, gets
    // it pushed to her SMS port through the SMS centre
    assertEquals("(1) Hi Anna [^^]", bob.chat("15550100001", "Hi Anna [^^]"));
    Socket centre = new Socket("127.0.0.1", Phone.smsPort);
    centre.setSoTimeout(30000);
    centre.getOutputStream().write("15550100001\n".getBytes("UTF-8"));
    String sms = new BufferedReader(new InputStreamReader(centre.getInputStream(), "UTF-8")).readLine();
    centre.close();
    assertTrue(sms, sms.startsWith("16000 "));
    anna.push(sms.substring(6));
    assertEquals("Bob Jones (1) | Hi Anna [^^]", anna.chatsTabRow("15550100003"));
    // her next sign-in reads the inbox, and Bob learns that it reached her
    anna.signInAgain();
    assertEquals("(0) Hi Anna [^^]", bob.lastSent("15550100001", true));
  }
}
