package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * In a chat, Options, Attach and the program's pickers send a file, a phone-book contact or a calendar event once
 * the question that follows is answered Yes; the other phone, whose new-message alert opens the chat, saves them.
 */
public class AttachmentJobsTest {

  /** Anna and Bob, on the phone folders given, each in the other's phone book; Bob opens the chat with Anna. */
  private static PhoneApi[] chat(String anna, String bob) throws Exception {
    Phone.startServer();
    PhoneApi receiver = Phone.register("5550100001", "Anna", anna);
    PhoneApi sender = Phone.register("5550100003", "Bob", bob);
    // The buddy is found by the registered number with a leading 1.
    assertEquals("Anna Smith", sender.buddyName("15550100001"));
    // down to Anna's row, the last of the contacts tab
    for (int i = 0; i < 4; i++) {
      sender.key(-2);
    }
    // -5 opens the focused row.
    assertEquals("ConversationViewController", sender.key(-5));
    return new PhoneApi[] { receiver, sender };
  }

  /** On the phone that got the messages: the alert's Yes opens the chat. */
  private static void read(PhoneApi phone) throws Exception {
    assertTrue(phone.await("Read it now?").endsWith("New message from 15550100003\nRead it now?"));
    assertEquals("ConversationViewController", phone.dialogButton(1157));
  }

  @Test
  public void pictureAndPlainFileAreSentAndThePictureSaved() throws Exception {
    String annaHome = Files.createTempDirectory("phone").toString();
    String bob = Files.createTempDirectory("phone").toString();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A real PNG is used, so the received bytes can be compared with the ones sent.
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
    new File(bob, ".microemulator/filesystem/c/Images").mkdirs();
    new File(bob, ".microemulator/filesystem/e").mkdirs();
    Files.write(new File(bob, ".microemulator/filesystem/c/Images/beach.png").toPath(), png.toByteArray());
    Files.write(new File(bob, ".microemulator/filesystem/e/notes.txt").toPath(), "Meet at noon\n".getBytes("UTF-8"));
    // The file is 1025 KB, just over the 1 MB limit, which is why the refusal shows 1025 KB.
    Files.write(new File(bob, ".microemulator/filesystem/e/big.bin").toPath(), new byte[1025 * 1024]);
    PhoneApi[] phones = chat(annaHome, bob);
    PhoneApi anna = phones[0], sender = phones[1];
    // Attach, File, Phone memory (the photos folder), then the file's row and Select
    assertEquals("EntityCache", sender.options(new int[] { 1070, 1069, 1177 }));
    assertEquals("EntityCache: beach.png", sender.tap(0));
    assertEquals("ConversationViewController: Send this attachment?", sender.dialogButton(1121));
    assertEquals("ConversationViewController", sender.dialogButton(1157));
    // Memory card, where a file over 1 MB is refused
    assertEquals("EntityCache", sender.options(new int[] { 1070, 1069, 1174 }));
    // The picker's order of big.bin and notes.txt is not fixed, so the row index is taken from the
    // screen text.
    int big = sender.text().startsWith("Attach|big.bin|") ? 0 : 1;
    assertEquals("EntityCache: big.bin (1025 KB)\nThe file is larger than 1 MB and cannot be attached.", sender.tap(big));
    // Dismissing the refusal leaves the picker open, so the other file can be chosen next.
    assertEquals("EntityCache", sender.dialogButton(1094));
    assertEquals("EntityCache: notes.txt", sender.tap(1 - big));
    sender.dialogButton(1121);
    sender.dialogButton(1157);

    read(anna);
    // the files keep the sender's names; a plain file cannot be opened, so only its arrival is seen
    assertTrue(anna.awaitText("Attachment").matches(".*\\|beach\\.png\\|.*\\|Attachment\\|.*"));
    assertEquals("beach.png image/png, notes.txt application/octet-stream", anna.attachments());
    // up to the picture's bubble, then its download screen's Save and Yes
    anna.key(-1);
    anna.key(-1);
    assertEquals("AttachmentDownloadScreen", anna.key(-5));
    assertTrue(anna.key(-6).startsWith("AttachmentDownloadScreen: Download this attachment?\nbeach.png\n"));
    anna.dialogButton(1157);
    assertEquals("AttachmentDownloadScreen: The image has been saved.", anna.await("saved"));
    // Anna's saved picture must match the sent one byte for byte, in her own phone folder.
    assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(annaHome, ".microemulator/filesystem/c/Images/beach.png").toPath()));
  }

  @Test
  public void contactAndEventAreSentAndSavedInTheOtherPhoneBookAndCalendar() throws Exception {
    PhoneApi[] phones = chat(Files.createTempDirectory("phone").toString(), Files.createTempDirectory("phone").toString());
    PhoneApi anna = phones[0], sender = phones[1];
    // Attach, Contact
    assertEquals("ContactListPicker", sender.options(new int[] { 1070, 1044 }));
    // Anna Smith is listed first, so Bob Jones is row 1.
    assertTrue(sender.awaitText("Bob Jones").startsWith("Attach|Anna Smith|+15550100001|Bob Jones|"));
    assertEquals("ConversationViewController: Send this attachment?", sender.tap(1));
    sender.dialogButton(1157);
    // Attach, Calendar event
    assertEquals("ItemScreen", sender.options(new int[] { 1070, 1029 }));
    assertTrue(sender.awaitText("Team meeting").startsWith("Attach|Team meeting|"));
    assertEquals("ConversationViewController: Send this attachment?", sender.tap(0));
    sender.dialogButton(1157);

    read(anna);
    anna.awaitText("Team meeting.vcs");
    assertEquals("Bob Jones.vcf text/x-vcard, Team meeting.vcs text/x-vcalendar", anna.attachments());
    // Moving up from the bottom reaches the last attachment, the event, first.
    anna.key(-1);
    assertEquals("ConversationViewController: Save this event to the calendar?", anna.key(-5));
    anna.dialogButton(1118);
    assertEquals("ConversationViewController: The event has been saved to the calendar.", anna.await("saved"));
    // pim(2) is read as the calendar entries and pim(1) as the phone book.
    assertEquals(2, count(anna.pim(2), "SUMMARY:Team meeting\r\n"));
    // Closes the saved notice before moving up to the contact.
    anna.dialogButton(1094);
    anna.key(-1);
    assertEquals("ConversationViewController: Save this contact to the phone book?", anna.key(-5));
    anna.dialogButton(1118);
    assertEquals("ConversationViewController: The contact has been saved to the phone book.", anna.await("saved"));
    // Bob Jones is already in the sample phone book, so the saved copy makes two.
    assertEquals(2, count(anna.pim(1), "FN:Bob Jones\r\n"));
  }

  private static int count(String[] items, String part) {
    int count = 0;
    for (int i = 0; i < items.length; i++) {
      count += items[i].contains(part) ? 1 : 0;
    }
    return count;
  }
}
