package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class TableViewDialogTest implements TableDataSource, GestureHandler, RecordEventListener, ValueVisitor {
  private String selected = null;
  private int picked = -1;
  private String tapped = null;
  private int answer = -1;

  /**
   * MicroEmulator's headless device for fonts, and a 240x320 canvas that is never put on a
   * display.
   */
  static void setUpCanvas() throws Exception {
    RecordStoreTest.setUpDevice();
    setUpDisplay();
  }

  /** The device and canvas part of setUpCanvas, on a file system and JAD set up already. */
  static void setUpDisplay() throws Exception {
    DeviceFactory.setDevice(DeviceImpl.create(new EmulatorContext() {
      private final DisplayComponent component = new NoUiDisplayComponent();
      private final InputMethod input = new J2SEInputMethod();
      private final DeviceDisplay display = new J2SEDeviceDisplay(this);
      private final FontManager fonts = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return component;
      }

      public InputMethod getDeviceInputMethod() {
        return input;
      }

      public DeviceDisplay getDeviceDisplay() {
        return display;
      }

      public FontManager getDeviceFontManager() {
        return fonts;
      }

      public InputStream getResourceAsStream(String name) {
        return TableViewDialogTest.class.getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
        return false;
      }
    }, TableViewDialogTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    TextRenderer.setRenderer(new TextLayout2());
    Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    Object unsafe = unsafeField.get(null);
    ScreenManager canvas = (ScreenManager)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, ScreenManager.class);
    setInt(canvas, "width", 240);
    setInt(canvas, "height", 320);
    Config.screenManager = canvas;
    App.setDevice(canvas);
    Config.unlocked = true;
  }

  private static void setInt(Object target, String name, int value) throws Exception {
    Field field = Displayable.class.getDeclaredField(name);
    field.setAccessible(true);
    field.setInt(target, value);
  }

  @Test
  public void keysGoToTheDialogButtonThenToTheFocusedCell() throws Exception {
    setUpCanvas();
    RootContainer root = new RootContainer();
    root.setBounds(0, 0, 240, 320);
    root.removeFromScreen();
    Widget frame = new Widget();
    frame.setBounds(0, 0, 240, 320);
    root.addChild(frame);
    TableView table = new TableView(this, this);
    frame.addChild(table);
    table.setBounds(0, 0, 240, 320);
    table.relayout();
    table.activate();
    // two sections of two rows: header, row, row, header, row, row
    assertEquals(4, table.getCells().length);
    assertEquals("0,0", selected);

    App.getInstance().keyPressed(-2, 0);
    assertEquals("0,1", selected);
    // rows reloaded, as a screen does when it is shown or its data changes: the row keeps the key focus
    table.relayout();
    assertEquals(1, table.getFocusedCell().offsetY);

    BaseScreen2 dialog = new BaseScreen2(null, "Continue?", this, new int[]{3, 4});
    dialog.show();
    assertTrue(dialog.shown);
    App.getInstance().keyPressed(-5, 4);
    assertEquals(4, answer);
    assertFalse(dialog.shown);
    assertEquals(null, tapped);

    App.getInstance().keyPressed(-5, 4);
    assertEquals("0,1", tapped);

    // a popup menu: down, then its Select soft key picks the second entry
    new MenuForm(null, this, new int[]{1016, 1033}, null, 1).show(frame);
    App.getInstance().keyPressed(-2, 0);
    App.getInstance().keyPressed(-6, 5);
    assertEquals(1033, picked);
  }

  public void visit(MenuForm menu, int value) {
    picked = value;
  }

  public boolean accept(int value) {
    return false;
  }

  public int getSectionCount(TableView list) {
    return 2;
  }

  public int getRowCount(TableView list, int section) {
    return 2;
  }

  public int getCellBackground(TableView tableView, int section, int row) {
    return -1;
  }

  public Section createCell(TableView list, int section, int row) {
    Section cell = list.findReusableCell("row");
    if (cell == null) {
      cell = new Section("row");
    }
    cell.setText("row " + row);
    return cell;
  }

  public int getCellHeight(TableView tableView, int section, int row) {
    return 40;
  }

  public String getTitle(TableView tableView, int section) {
    return "section " + section;
  }

  public boolean hasHeaders() {
    return false;
  }

  public String getSectionTitle(TableView tableView, int section) {
    return null;
  }

  public Widget getCellChild(TableView tableView, int section) {
    return null;
  }

  public Widget getChildAt(TableView tableView, int section, int row, int childIndex) {
    return null;
  }

  public boolean onDragStart(Section item, TableView list, int section, int row) {
    tapped = section + "," + row;
    return true;
  }

  public boolean onScroll(TableView list, int section, int row) {
    return true;
  }

  public int getRowHeight(TableView list, int section) {
    return 20;
  }

  public void onSelect(TableView list, int section, int row) {
    selected = section + "," + row;
  }

  public void onItemAdded(Widget source) {
  }

  public void onRecordAdded(BaseScreen2 source, int button) {
    answer = button;
  }

  public void onRecordSelected(BaseScreen2 source) {
  }

  public void onRecordRemoved(BaseScreen2 source) {
  }
}
