package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ContactMenuScreenTest {

  @Test
  public void shownMenuReadsItsRowsFromTheBundledLanguageFile() throws Exception {
    TableViewDialogTest.setUpCanvas();
    Display3.setInstance(new EmoticonResources());
    RootContainer root = new RootContainer();
    root.setBounds(0, 0, 240, 320);
    root.removeFromScreen();

    ContactMenuScreen screen = new ContactMenuScreen();
    Screen.enterScreen(screen);
    Section[] rows = screen.getTableView().getCells();

    assertEquals(4, rows.length);
    assertEquals(StringTable.getString(1062), rows[0].body.text);
    assertEquals("Help", rows[0].body.text);
    assertEquals("Phone book sync", rows[3].body.text);
    // the title bar image of every screen comes from the bundled PNG files
    assertNotNull(Display3.getInstance().getImage(107));
  }
}
