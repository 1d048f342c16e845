package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's own commands against the server replacement on this machine: sign-in, the buddy
 * list after the address-book upload, and a chat between two phones.
 */
public class ServerJobsTest {

  @BeforeClass
  public static void startServer() throws Exception {
    Phone.startServer();
  }

  private static String get(String pathAndQuery) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Phone.httpPort + pathAndQuery).openConnection();
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
    return connection.getResponseCode() + (scanner.hasNext() ? " " + scanner.next() : "");
  }

  @Test
  public void signInProvisionsRegistersAndFetchesTheKey() throws Exception {
    String[] account = Phone.start("5550001").signIn();
    assertEquals("15550001", account[0]);
    // the server knows the uid (an unknown one gets 401) and hands out the key the phone holds
    assertTrue(get("/v2/buddies?uid=" + account[1]).startsWith("20"));
    assertTrue(get("/version").contains("\"key\":\"" + account[2] + "\""));
  }

  @Test
  public void buddyListFollowsTheAddressBookUpload() throws Exception {
    // Anna Smith, in the phone book of stubs/pim-sample.vcf
    Phone.start("5550100001").signIn();
    PhoneApi phone = Phone.start("5550002");
    phone.signIn();
    assertEquals("Anna Smith", phone.buddyName("15550100001"));
  }

  @Test
  public void chatMessagesReachTheOtherPhone() throws Exception {
    PhoneApi a = Phone.start("5550003");
    a.signIn();
    PhoneApi b = Phone.start("5550004");
    b.signIn();
    assertTrue(b.send("15550003", "Hi A"));
    // A is not on the message server: the message waits in its inbox for the next sign-in
    a.signInAgain();
    assertEquals("Hi A", a.lastMessageFrom("15550004"));
    // B is, since its message: the answer in the same session goes straight to it
    assertTrue(a.send("15550004", "Hi B"));
    assertEquals("Hi B", b.lastMessageFrom("15550003"));
  }
}
