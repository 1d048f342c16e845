package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class ContactMenuScreenTest {

  @Test
  public void shownMenuReadsItsRowsFromTheBundledLanguageFile() throws Exception {
    TableViewDialogTest.setUpCanvas();
    // MicroEmulator loads the resources of Image.createImage through the current MIDlet's class
    MIDletBridge.setThreadMIDletContext(new MIDletContext() {
      public MIDlet getMIDlet() {
        return Config.midlet;
      }
    });
    Display3.setInstance(new EmoticonResources());
    RootContainer root = new RootContainer();
    root.setBounds(0, 0, 240, 320);
    root.removeFromScreen();

    ContactMenuScreen screen = new ContactMenuScreen();
    Screen.enterScreen(screen);
    // the first paint lays the frame and its table out, as on the device
    root.paint(Image.createImage(240, 320).getGraphics());
    Section[] rows = screen.getTableView().getCells();

    assertEquals(4, rows.length);
    assertEquals(StringTable.getString(1062), rows[0].body.text);
    assertEquals("Help", rows[0].body.text);
    assertEquals("Phone book sync", rows[3].body.text);
    // the title bar image of every screen comes from the bundled PNG files
    assertNotNull(Display3.getInstance().getImage(107));
  }
}
