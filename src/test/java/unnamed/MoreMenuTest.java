package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * The More menu of the contacts tab: the FAQ from the server, the saved push flag, the phone book
 * synchronised now, and the account deactivated.
 */
public class MoreMenuTest {

  @Test
  public void faqPushSyncAndDeactivation() throws Exception {
    Phone.startServer();
    // the client names the FAQ host; the JVM's proxy setting points it at this machine
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(Phone.httpPort));
    System.setProperty("MSISDN", "+15557010");
    System.setProperty("IMSI", "001010123456789");
    System.setProperty("IMEI", "350000000000001");
    String files = Files.createTempDirectory("phone").toString();
    PhoneApi phone = Phone.start(null, files);
    phone.key(5);
    phone.fill(new String[] { "+1", "5557010" });
    phone.key(5);
    phone.key(4);
    phone.await("verified");
    phone.key(4);
    phone.fill(new String[] { "Carol" });
    phone.key(5);
    phone.account();

    assertEquals("ContactMenuScreen", phone.choose(1126));
    assertEquals("MainMenu", phone.tap(0));
    assertEquals("AboutScreen", phone.tap(0));
    assertEquals("About|Version: 1.0.0", phone.text());
    phone.key(6);
    phone.tap(1);
    assertEquals("FAQ|What is this server?|How do I add a buddy?", phone.awaitText("How do"));
    assertEquals("TextEditor", phone.tap(0).substring(0, 10));
    assertTrue(phone.awaitText("[Stand-in").startsWith("FAQ|What is this server?|[Stand-in"));
    phone.key(6);
    phone.key(6);
    phone.key(6);
    assertEquals("PushSettingsForm", phone.tap(2));
    assertEquals("Notifications|[x]|Push notifications", phone.text());
    phone.tap(0);
    assertEquals("ContactMenuScreen", phone.key(5));
    phone.tap(2);
    assertEquals("Notifications|[ ]|Push notifications", phone.text());
    phone.key(6);

    // a buddy registers whose number is in the phone book
    Phone.start("5550100003").signIn();
    assertEquals("SynchronizeForm", phone.tap(3));
    String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    assertTrue(phone.text().startsWith("Phone book sync|Synchronise now|" + today));
    assertTrue(phone.tap(0).startsWith("SynchronizeForm: Synchronise the phone book now?"));
    assertEquals("SynchronizeForm: Synchronisation started.", phone.key(4));
    assertEquals("Bob Jones", phone.buddyName("15550100003"));
    phone.key(4);
    phone.key(6);
    assertEquals("ContactSelectScreen", phone.key(6));
    phone.choose(1126);

    phone.tap(1);
    assertEquals("SettingsMenuForm: Deactivate your account? All your data will be deleted.", phone.tap(1));
    phone.key(4);
    assertEquals("ContactMenuScreen: Your account has been removed. Restart the application to register again",
        phone.await("removed"));
    // the menu's first paint after the dialog showed leaves the key with the dialog
    phone.paint();
    assertEquals("ContactMenuScreen", phone.key(4));
    phone.exit();
    assertEquals("DisclaimerScreen", Phone.start(null, files).screen());
  }
}
