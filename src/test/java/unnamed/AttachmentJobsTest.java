package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** A picture and a phone-book contact sent in a chat, through the file server of the server replacement. */
public class AttachmentJobsTest {

  @Test
  public void pictureAndContactReachTheOtherPhone() throws Exception {
    Phone.startServer();
    PhoneApi a = Phone.start("5550011");
    a.signIn();
    PhoneApi b = Phone.start("5550012");
    b.signIn();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
    // B is on the message server since its message
    assertTrue(b.send("15550011", "Hi A"));
    assertTrue(a.sendAttachment("15550012", "beach.png", png.toByteArray()));
    String pickers = a.pickers();
    assertTrue(pickers, pickers.matches("\\[.*beach\\.png.*\\] \\| \\[.*Bob Jones.*\\] \\| \\[.*Team meeting.*\\]"));
    assertEquals("thumbnail", b.attachmentFrom("15550011", "image/png")[1]);
    assertArrayEquals(png.toByteArray(), b.saveAttachment("15550011", "saved.png"));
    assertTrue(a.sendAttachment("15550012", "Bob Jones", null));
    assertTrue(b.attachmentFrom("15550011", "text/x-vcard")[1].contains("FN:Bob Jones"));
    assertEquals(2, b.saveContact("15550011", "Bob Jones"));
  }
}
