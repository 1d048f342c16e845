package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The More menu of the contacts tab (Options, More): Help, Notifications, Phone book sync and Account. */
public class MoreMenuTest {

  @Test
  public void helpAboutAndFaq() throws Exception {
    Phone.startServer();
    // the client names the FAQ host; the JVM's proxy setting points it at this machine
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(Phone.httpPort));
    PhoneApi phone = Phone.register("5557401", "Carol");
    assertEquals("ContactMenuScreen", phone.choose(1126));
    assertEquals("More|Help|Account|Notifications|Phone book sync", phone.text());
    assertEquals("MainMenu", phone.tap(0));
    assertEquals("AboutScreen", phone.tap(0));
    assertEquals("About|Version: 1.0.0", phone.text());
    phone.key(-7);
    phone.tap(1);
    assertEquals("FAQ|What is this server?|How do I add a buddy?", phone.awaitText("How do"));
    assertEquals("TextEditor", phone.tap(0));
    assertTrue(phone.awaitText("[Stand-in").startsWith("FAQ|What is this server?|[Stand-in"));
  }

  @Test
  public void notificationsReachTheServer() throws Exception {
    Phone.startServer();
    // a phone with the push service the program registers with
    System.setProperty("SPP", "on");
    PhoneApi phone;
    try {
      phone = Phone.register("5557402", "Carol");
    } finally {
      System.clearProperty("SPP");
    }
    assertTrue(phone.pushId().length() > 0);
    phone.choose(1126);
    assertEquals("PushSettingsForm", phone.tap(2));
    assertEquals("Notifications|[x]|Push notifications", phone.text());
    phone.tap(0);
    assertEquals("ContactMenuScreen", phone.key(-6));
    // the server has taken the phone off push
    for (int i = 0; i < 100 && phone.pushId().length() > 0; i++) {
      Thread.sleep(100);
    }
    assertEquals("", phone.pushId());
    phone.tap(2);
    assertEquals("Notifications|[ ]|Push notifications", phone.text());
  }

  @Test
  public void phoneBookSync() throws Exception {
    Phone.startServer();
    PhoneApi phone = Phone.register("5557403", "Carol");
    // then a buddy registers whose number is in the phone book
    Phone.register("5550100003", "Bob");
    phone.choose(1126);
    assertEquals("SynchronizeForm", phone.tap(3));
    String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    assertTrue(phone.text().startsWith("Phone book sync|Synchronise now|" + today));
    assertTrue(phone.tap(0).startsWith("SynchronizeForm: Synchronise the phone book now?"));
    assertEquals("SynchronizeForm: Synchronisation started.", phone.key(-5));
    assertEquals("Bob Jones", phone.buddyName("15550100003"));
  }

  @Test
  public void deactivation() throws Exception {
    Phone.startServer();
    String files = Files.createTempDirectory("phone").toString();
    PhoneApi phone = Phone.register("5557404", "Carol", files);
    phone.choose(1126);
    assertEquals("SettingsMenuForm", phone.tap(1));
    assertEquals("SettingsMenuForm: Deactivate your account? All your data will be deleted.", phone.tap(1));
    // Yes; no paint until the outcome shows
    phone.reply(null, 1157);
    assertEquals("ContactMenuScreen: Your account has been removed. Restart the application to register again",
        phone.await("removed"));
    // the menu's first paint after the dialog showed leaves the key with the dialog
    phone.paint();
    assertEquals("ContactMenuScreen", phone.key(-5));
    phone.exit();
    // After deactivation, a restart on the same folder goes back to the first-run screen.
    assertEquals("DisclaimerScreen", Phone.start("+15557404", "001010123456789", files).screen());
  }
}
