package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The debug screen, opened by typing "rock" and four digits of the IMEI on the More menu: its
 * log lines written to a file on the memory card, and its view kept on the last line.
 */
public class DebugScreenTest {

  /** Goes to the More menu of the profile tab and types the unlock sequence there, as on a phone keypad. */
  private static String unlock(PhoneApi phone) throws Exception {
    // the contacts tab, Right to the chats tab and to the profile tab, whose left soft key is More
    phone.key(-4);
    phone.key(-4);
    // On the profile tab, the left soft key opens the More menu.
    assertEquals("ContactMenuScreen", phone.key(-6));
    // r o c k on the keys 7 6 2 5, then the digits that the IMEI 350000000000001 gives
    String keys = "76257147";
    String screen = null;
    for (int i = 0; i < keys.length(); i++) {
      screen = phone.key(keys.charAt(i));
    }
    return screen;
  }

  @Test
  public void flushToFileWritesTheLinesShown() throws Exception {
    Phone.startServer();
    String home = Files.createTempDirectory("phone").toString();
    PhoneApi phone = Phone.register("5557221", "Dee", home);
    assertEquals("SharedScreen", unlock(phone));
    // Dump Properties, then Flush to File
    phone.choose(18);
    phone.choose(7);
    File[] logs = new File(home, ".microemulator/filesystem/e/mfl_logs").listFiles();
    assertEquals(1, logs.length);
    // CRLF is turned into LF so that the check below holds whichever line ending the log uses.
    String file = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").replace("\r\n", "\n");
    assertTrue(file, file.contains("\nfileconn.dir.memorycard=file:///e/\n"));
    // the title, then the lines; a later line may follow
    assertTrue(phone.text().startsWith("v. 1.0|" + file));
  }

  @Test
  public void theViewFollowsTheLastLineUnlessLocked() throws Exception {
    Phone.startServer();
    PhoneApi phone = Phone.register("5557222", "Eve");
    unlock(phone);
    // more lines of Dump Properties than the view holds
    for (int i = 0; i < 3; i++) {
      phone.choose(18);
    }
    int[] view = phone.scroll();
    assertTrue(view[0] > 0);
    // The view is at the bottom when offset = content height − view height. For example, content
    // 900 and view 300 give offset 600.
    assertEquals(view[1] - view[2], view[0]);
    // Scroll Lock, Scroll to top; a new line leaves the view there; Scroll to bottom
    phone.choose(14);
    phone.choose(12);
    phone.choose(18);
    // With Scroll Lock on, a new line leaves the view at the top.
    assertEquals(0, phone.scroll()[0]);
    phone.choose(13);
    view = phone.scroll();
    assertEquals(view[1] - view[2], view[0]);
  }
}
