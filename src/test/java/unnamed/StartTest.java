package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;

import com.bridatix.publics.BaseMidlet;

/**
 * The program as README.md starts it, on MicroEmulator without a display: on a first run the first
 * screen is the disclaimer, laid out with its texts; a terms page opened from it.
 */
public class StartTest {

  @Test(timeout = 60000)
  public void firstRunOpensTheDisclaimer() throws Exception {
    File home = Files.createTempDirectory("phone").toFile();
    new File(home, ".microemulator/filesystem/c/private").mkdirs();
    System.setProperty("user.home", home.getPath());
    System.setProperty("fileconn.dir.private", "file:///c/private/");
    // in this class loader, so that the test sees the MIDlet's statics
    Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
        "--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/SSM.jad", "com.bridatix.app.SSM" });
    for (int i = 0; i < 200 && (Config.midlet == null || ((BaseMidlet) Config.midlet).homeScreen == null); i++) {
      Thread.sleep(100);
    }
    assertTrue(Config.screenManager.currentScreen instanceof CanvasEventRouter);
    Screen first = App.getInstance().rootLayer.findHost();
    assertTrue(String.valueOf(first), first instanceof DisclaimerScreen);

    // the first paint lays the screen out
    App.getInstance().paint(Image.createImage(240, 320).getGraphics());
    Section[] rows = ((DisclaimerScreen) first).getTableView().getCells();
    assertEquals(3, rows.length);
    assertEquals(StringTable.getString(1038) + "\n \n " + StringTable.getString(1128), rows[0].body.text);
    assertEquals("Terms of use", rows[1].body.text);
    assertEquals("Privacy policy", rows[2].body.text);
    // the rows lie on a content area as wide as the screen
    assertEquals(240, rows[0].parent.getWidth());

    // a terms page whose text arrives before its first layout, as from the download thread: the
    // wait dialog goes, and the first paint lays the text out over the screen's width
    TextEditor page = new TextEditor(((DisclaimerScreen) first).screenId, (DisclaimerScreen) first);
    page.createFrame();
    page.showMessageDialog("Please wait...", 0, 1033);
    page.setContent("Terms of use", null, "Terms of use of the local test server.");
    page.clearDialog();
    assertEquals(0, App.getInstance().getMainLayer().children.size());
    first.push(page);
    App.getInstance().paint(Image.createImage(240, 320).getGraphics());
    assertEquals(240, page.getHeaderPanel().getWidth());
  }
}
