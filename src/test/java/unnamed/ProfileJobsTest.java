package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The profile tab's changes reach the server replacement and a buddy's view of the profile; its ranking list. */
public class ProfileJobsTest {

  @Test
  public void profileChangesReachABuddy() throws Exception {
    Phone.startServer();
    // Bob Jones, in the phone book of stubs/pim-sample.vcf
    PhoneApi bob = Phone.start("5550100003");
    bob.signIn();
    PhoneApi a = Phone.start("5550021");
    a.signIn();
    assertEquals("Bob Jones", a.buddyName("15550100003"));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
    bob.editProfile("Robert", "On holiday", 1990, 5, 17, 1, false, png.toByteArray());
    // the profile tab shows the new name, which the phone keeps
    String tab = bob.profileTab();
    assertTrue(tab, tab.indexOf("|Name|Robert|") > 0);
    a.signInAgain();
    assertArrayEquals(new String[] { "Robert", "On holiday", "05-17", "false", "true" },
        a.buddyProfile("15550100003", "Robert"));
    // the ranking list counts the messages
    assertEquals(0, a.ranking().length);
    assertTrue(a.send("15550100003", "Hi Bob"));
    assertArrayEquals(new String[] { "Bob Jones" }, a.ranking());
  }
}
