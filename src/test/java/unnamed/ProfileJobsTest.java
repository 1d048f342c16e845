package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The profile tab's changes (name, status, birthday, picture) stay after a restart and reach a
 * buddy's view at its next sign-in; the ranking list counts the messages sent.
 */
public class ProfileJobsTest {
  /** What the screens paint of the chosen picture: its red left half, blue top right, green bottom right. */
  private static final String PICTURE = "ffff0000 ff0000ff ff00c800";

  @Test
  public void profileChangesStayAndReachABuddy() throws Exception {
    Phone.startServer();
    // Bob Jones, in the phone book of stubs/pim-sample.vcf
    String bobHome = Files.createTempDirectory("phone").toString();
    PhoneApi bob = Phone.register("5550100003", "Bob", bobHome);
    String annHome = Files.createTempDirectory("phone").toString();
    PhoneApi ann = Phone.register("5550021", "Ann", annHome);
    // The buddy list takes the name from Ann's phone book, not the "Bob" he registered with.
    assertEquals("Bob Jones", ann.buddyName("15550100003"));
    BufferedImage png = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < 48; y++) {
        // Left half (x < 32) red; right half blue above y 24 and green below, the three points in
        // PICTURE, each read with alpha ff.
        png.setRGB(x, y, x < 32 ? 0xff0000 : y < 24 ? 0x0000ff : 0x00c800);
      }
    }
    // The Images folder must already exist under Bob's file-system root, since ImageIO does not
    // create folders.
    ImageIO.write(png, "png", new File(bobHome, ".microemulator/filesystem/c/Images/me.png"));

    // Profile tab: Change, Name; the status row; the birthday row and who sees it
    assertEquals("AccountSettingsForm", bob.click(200, 33));
    assertEquals("MenuForm", bob.key(-5));
    bob.key(-2);
    bob.key(-5);
    bob.reply("Robert", 1118);
    bob.awaitText("|Robert|");
    bob.key(-2);
    bob.key(-5);
    bob.type("On holiday");
    bob.key(-2);
    bob.key(-2);
    assertEquals("DatePicker", bob.key(-5));
    for (char digit : "17051990".toCharArray()) {
      // A char widens to its code, '1' being 49, which MIDP uses as the key code of digit 1.
      bob.key(digit);
    }
    bob.key(-6);
    bob.key(-2);
    assertEquals("TabbedPage", bob.key(-5));
    bob.tap(1);
    bob.key(-6);
    // Change, Change picture, Phone memory, the file, Select
    for (int i = 0; i < 4; i++) {
      bob.key(-1);
    }
    bob.key(-5);
    bob.key(-5);
    assertEquals("EntityCache", bob.key(-5));
    assertEquals("EntityCache: me.png", bob.key(-6));
    assertEquals("AccountSettingsForm", bob.key(-5));
    assertEquals(PICTURE, picture(bob));
    String tab = bob.text();
    assertTrue(tab, tab.contains("|Name|Robert|") && tab.contains("|Birthday|17.05.1990|Show birthday|Day and month only|"));
    // and after a restart
    bob.exit();
    // The same folder, so the stores that exit() wrote are read back.
    bob = Phone.start("+15550100003", "001010123456789", bobHome);
    bob.account();
    bob.click(200, 33);
    assertEquals(tab, bob.text());
    assertEquals(PICTURE, bob.picture());

    // Ann writes to Bob through the chat's own Send
    for (int i = 0; i < 4; i++) {
      ann.key(-2);
    }
    assertEquals("ConversationViewController", ann.key(-5));
    ann.key(-5);
    ann.type("Hi Bob");
    ann.key(-5);
    assertTrue(ann.awaitText("|Hi Bob|").contains("|Hi Bob|"));
    // her next sign-in brings Bob's profile; the ranking list (Profile tab, Top contacts) counts her message
    ann.exit();
    // A new sign-in is needed because Bob's profile reaches Ann only then.
    ann = Phone.start("+15550021", "001010123456789", annHome);
    ann.account();
    ann.click(200, 33);
    for (int i = 0; i < 6; i++) {
      ann.key(-2);
    }
    assertEquals("RelationshipListScreen", ann.key(-5));
    assertEquals("Top contacts|Bob Jones|1|0|1", ann.text());
    ann.key(-7);
    ann.click(40, 33);
    for (int i = 0; i < 4; i++) {
      ann.key(-2);
    }
    // Options, Info
    assertEquals("ProfileScreen", ann.choose(1144));
    // Ann sees "17.05." without the year because Bob chose day and month only.
    assertEquals("Bob Jones|On holiday|Messenger ID|15550100003|Birthday|17.05.|Groups|Other|Rank: 1 / Total: 1"
        + "|Messages sent and received|Success rate|0|1", ann.awaitText("On holiday"));
    assertEquals(PICTURE, picture(ann));
    // and her chat with him
    assertEquals("ConversationViewController", ann.key(-5));
    assertEquals(PICTURE, ann.picture());
  }

  /** The picture the screen's first row paints, once it is the chosen one or after 30 s. */
  private static String picture(PhoneApi phone) throws Exception {
    // 300 tries of 100 ms make the 30 s; the last picture is returned even if it never matched, so
    // the assert shows it.
    for (int i = 0; i < 300 && !PICTURE.equals(phone.picture()); i++) {
      Thread.sleep(100);
    }
    return phone.picture();
  }
}
