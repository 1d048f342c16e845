package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.bridatix.app.SSM;

/**
 * A phone for the tests that run the client against the server replacement (stubserver.Main) on
 * this machine: the MIDlet started in MicroEmulator's host as start.sh starts it, with the JAD of
 * src/main/jad pointed at the server, in a class loader of its own, so that it has its own statics
 * as a separate device would. The test sees it through PhoneApi.
 */
public class Phone implements PhoneApi {
  /** Port of the server's HTTP side. */
  static int httpPort;
  /** Port of the server's SMS centre. */
  static int smsPort;
  /** src/main/jad/SSM.jad with the server's address and port. */
  static String jad;

  /** Starts the server replacement on free ports of 127.0.0.1, and points a copy of the JAD at it. */
  static void startServer() throws Exception {
    startServer(true);
  }

  /** The same; the server prints each request and each code it would send by SMS unless quiet. */
  static void startServer(boolean quiet) throws Exception {
    // Only the SMS port is kept, because the phone's sms.center points at it. The message port is
    // not needed afterwards.
    httpPort = freePort();
    String[] args = { "--http-port", String.valueOf(httpPort), "--msg-port", String.valueOf(freePort()),
        "--sms-port", String.valueOf(smsPort = freePort()), "--quiet" };
    // Copying the first 6 arguments keeps the three port options and drops "--quiet".
    stubserver.Main.main(quiet ? args : Arrays.copyOf(args, 6));
    File copy = File.createTempFile("SSM", ".jad");
    String text = new String(Files.readAllBytes(new File("src/main/jad/SSM.jad").toPath()), "UTF-8");
    Files.write(copy.toPath(), text.replaceAll("(ssm-gld-server2?): 127.0.0.1", "$1: 127.0.0.1:" + httpPort).getBytes("UTF-8"));
    jad = copy.getPath();
  }

  static int freePort() throws Exception {
    // Port 0 asks the system for a free port, which is then closed so the server can bind it.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  /** A new phone with the number (+1 and the national number) registered through its first screens as the name. */
  static PhoneApi register(String nationalNumber, String name) throws Exception {
    return register(nationalNumber, name, Files.createTempDirectory("phone").toString());
  }

  /** The same, on the phone's folder given. */
  static PhoneApi register(String nationalNumber, String name, String home) throws Exception {
    // Every phone gets the same IMSI, and its number is "+1" followed by the national number.
    PhoneApi phone = start("+1" + nationalNumber, "001010123456789", home);
    phone.key(-6);
    phone.fill(new String[] { "+1", nationalNumber });
    phone.key(-6);
    phone.key(-5);
    // The SMS code goes through the server's SMS centre, so this waits until the notice contains
    // "verified".
    phone.await("verified");
    phone.key(-5);
    phone.await("InstructionsForm");
    phone.fill(new String[] { name });
    phone.key(-6);
    phone.account();
    return phone;
  }

  /**
   * Starts the program as start.sh does, on the phone with its number (MSISDN), SIM (IMSI, null for none) and
   * folder (user.home), in a class loader of its own, so that it has its own statics as a separate device would.
   */
  static PhoneApi start(String msisdn, String imsi, String home) throws Exception {
    String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[path.length];
    for (int i = 0; i < path.length; i++) {
      urls[i] = new File(path[i]).toURI().toURL();
    }
    ClassLoader loader = new URLClassLoader(urls, Phone.class.getClassLoader()) {
      protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
          Class c = findLoadedClass(name);
          // Loading is child first: every class except java.* and PhoneApi is defined anew here,
          // which gives each phone its own statics. PhoneApi stays shared so that the cast in
          // start works across loaders.
          if (c == null && !name.startsWith("java.") && !name.equals(PhoneApi.class.getName())) {
            try {
              c = findClass(name);
            } catch (ClassNotFoundException e) {
              // from the JDK
            }
          }
          // Classes this loader cannot find, such as those of the JDK, fall back to normal parent
          // delegation.
          return c != null ? c : super.loadClass(name, resolve);
        }
      }
    };
    // These properties are JVM-wide, so they are set just before the phone's constructor reads
    // them, and the next start overwrites them.
    String[] properties = { "user.home", home, "MSISDN", msisdn, "IMSI", imsi, "IMEI", "350000000000001",
        "pim.file", "stubs/pim-sample.vcf", "sms.center", "127.0.0.1:" + smsPort, "fileconn.dir.private", "file:///c/private/",
        "fileconn.dir.photos", "file:///c/Images/", "fileconn.dir.memorycard", "file:///e/" };
    for (int i = 0; i < properties.length; i += 2) {
      // System.setProperty throws on a null value, so a null IMSI clears the property instead.
      if (properties[i + 1] == null) {
        System.clearProperty(properties[i]);
      } else {
        System.setProperty(properties[i], properties[i + 1]);
      }
    }
    String[] folders = { "c/private", "c/Images", "e" };
    for (int i = 0; i < folders.length; i++) {
      new File(home, ".microemulator/filesystem/" + folders[i]).mkdirs();
    }
    // Phone is loaded again through the new loader, so the constructor and everything it touches
    // run there.
    return (PhoneApi) loader.loadClass(Phone.class.getName()).getConstructor(String.class).newInstance(jad);
  }

  // ---- the phone side, in the phone's own class loader ----

  private SsmImClient client;

  /** Runs MicroEmulator's host with the MIDlet and the JAD, as start.sh does, and waits for its first screen. */
  public Phone(String jad) throws Exception {
    // MicroEmulator takes the folder of the record stores from user.home when a store is first opened
    org.microemu.app.Config.getConfigPath();
    Headless.main(new String[] { "--usesystemclassloader", "--impl", PhoneFileSystem.class.getName(), "--rms", "file",
        "--resizableDevice", "240", "320", "--propertiesjad", jad, SSM.class.getName() });
    // Waits for up to 30 s for the home screen and the messenger object before using them.
    for (int i = 0; i < 300 && (Config.midlet.homeScreen == null || ObjectFactory.getBase(10012) == null); i++) {
      Thread.sleep(100);
    }
    client = ((Messenger) ObjectFactory.getBase(10012)).getClient();
    paint();
  }

  /** Leaves the program as MicroEmulator does when the phone is closed: its stores are written. */
  public void exit() throws Exception {
    MIDletBridge.getMIDletAccess().destroyApp(true);
  }

  public String screen() throws Exception {
    Widget top = (Widget) App.getInstance().rootLayer.children.lastElement();
    // substring(8) removes the "unnamed." package prefix, which is 8 characters long. A dialog's
    // host screen is named instead of the dialog itself.
    return (top.host != null ? top.host : top).getClass().getName().substring(8) + notices(false);
  }

  public String choose(int command) throws Exception {
    ((GameScreen) ((Widget) App.getInstance().rootLayer.children.lastElement()).host).visit(null, command);
    Thread.sleep(300);
    return screen();
  }

  public String tap(int row) throws Exception {
    BaseScreen top = (BaseScreen) ((Widget) App.getInstance().rootLayer.children.lastElement()).host;
    Section cell = top.createCell(top.getTableView(), 0, row);
    // Input cells react to a Select key press. Other rows are tapped by starting a drag.
    if (cell instanceof InputBox) {
      cell.handleKey(-5, 4);
    } else {
      top.onDragStart(cell, top.getTableView(), 0, row);
    }
    Thread.sleep(300);
    return screen();
  }

  public String text() throws Exception {
    Widget frame = (Widget) App.getInstance().rootLayer.children.lastElement();
    StringBuffer text = new StringBuffer();
    Vector widgets = new Vector();
    widgets.addElement(frame);
    // The walk is breadth first. A table view's rows come from the frame's data source, because
    // the cells shown are not among its children.
    for (int i = 0; i < widgets.size(); i++) {
      Widget widget = (Widget) widgets.elementAt(i);
      String shown = widget instanceof MarqueeLabel ? ((MarqueeLabel) widget).text
          : widget instanceof ParsedTextItem ? ((ParsedTextItem) widget).text
          : widget instanceof ToggleField ? (((ToggleField) widget).isChecked() ? "[x]" : "[ ]") : null;
      // Empty texts are skipped, so they add no separator.
      if (shown != null && shown.length() > 0) {
        text.append(text.length() > 0 ? "|" : "").append(shown);
      }
      if (widget instanceof TableView) {
        TableDataSource source = (TableDataSource) frame.host;
        for (int section = 0; section < source.getSectionCount((TableView) widget); section++) {
          for (int row = 0; row < source.getRowCount((TableView) widget, section); row++) {
            widgets.addElement(source.createCell((TableView) widget, section, row));
          }
        }
      } else {
        for (int j = 0; j < widget.children.size(); j++) {
          widgets.addElement(widget.children.elementAt(j));
        }
      }
    }
    return text.toString();
  }

  public String awaitText(String part) throws Exception {
    // Polls for up to 30 s. The last text is returned even without a match, so the assertion shows
    // what was there.
    for (int i = 0; i < 300 && text().indexOf(part) < 0; i++) {
      Thread.sleep(100);
    }
    return text();
  }

  public String await(String part) throws Exception {
    for (int i = 0; i < 300 && screen().indexOf(part) < 0; i++) {
      Thread.sleep(100);
    }
    return screen();
  }

  public String key(int code) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(code);
    display.keyReleased(code);
    // Pressing and releasing are followed by a paint, so the returned screen reflects the key.
    Thread.sleep(300);
    return paint();
  }

  public String paint() throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    return screen();
  }

  public void fill(String[] texts) throws Exception {
    Widget frame = (Widget) App.getInstance().rootLayer.children.lastElement();
    Vector widgets = new Vector();
    widgets.addElement(frame);
    for (int i = 0, n = 0; i < widgets.size(); i++) {
      Widget widget = (Widget) widgets.elementAt(i);
      // Only the first 3 rows of section 0 are filled. Each ListItem takes the next text, so texts
      // needs one entry for each of them.
      for (int row = 0; widget instanceof TableView && row < 3; row++) {
        Section cell = ((TableDataSource) frame.host).createCell((TableView) widget, 0, row);
        if (cell instanceof ListItem) {
          ((ListItem) cell).content.setText(texts[n++]);
        }
      }
      for (int j = 0; j < widget.children.size(); j++) {
        widgets.addElement(widget.children.elementAt(j));
      }
    }
  }

  public String[] account() throws Exception {
    for (int i = 0; i < 300 && !client.isRunning(); i++) {
      Thread.sleep(100);
    }
    UserProfile account = client.account;
    return new String[] { client.isRunning() ? account.getCarrier() : "not signed in", account.getUid(),
        StringUtil.toHex(account.getBytesSetting(301, null), 0, 16) + StringUtil.toHex(account.getBytesSetting(302, null), 0, 16) };
  }

  public String buddyName(String number) throws Exception {
    for (int i = 0; i < 300; i++) {
      AccountSettings buddy = client.settings.findByName(number);
      // A match counts only once notify is enabled on it. Null after 30 s.
      if (buddy != null && buddy.isNotifyEnabled()) {
        return buddy.alias;
      }
      Thread.sleep(100);
    }
    return null;
  }

  /** The texts of the dialogs shown, each after ": "; the dialogs closed then if close. */
  private String notices(boolean close) throws Exception {
    // Dialog's text field is private, so it is read through reflection.
    Field text = Dialog.class.getDeclaredField("text");
    text.setAccessible(true);
    Vector dialogs = App.getInstance().getMainLayer().children;
    String shown = "";
    for (int i = 0; i < dialogs.size(); i++) {
      shown += ": " + text.get(dialogs.elementAt(i));
    }
    while (close && dialogs.size() > 0) {
      ((Dialog) dialogs.lastElement()).hide();
    }
    return shown;
  }

  /** Types the text into the newest dialog's field, if it has one, and taps its button of that id. */
  private void answer(String text, int button) {
    Dialog dialog = (Dialog) App.getInstance().getMainLayer().children.lastElement();
    if (dialog instanceof MenuScreen) {
      ((MenuScreen) dialog).contentItem.setText(text);
    }
    // Passing the button to onItemAdded acts as a tap on it.
    dialog.onItemAdded(dialog.findById(button));
  }

  private static String rows(BaseScreen screen) {
    String rows = "";
    for (int i = 0; i < screen.getRowCount(screen.getTableView(), 0); i++) {
      rows += (i > 0 ? ", " : "") + screen.createCell(screen.getTableView(), 0, i).body.text;
    }
    return rows;
  }

  // ---- debug screen ----

  /** The screen's first scrolled view: {its scroll offset, its content's height, its own height}. */
  public int[] scroll() throws Exception {
    ScrollView view = (ScrollView) find(ScrollView.class);
    return new int[] { view.getScrollY(), view.getContentHeight(), view.getHeight() };
  }

  /** The first widget of the type on the top screen, its nearest first. */
  private static Widget find(Class type) {
    Vector widgets = new Vector();
    widgets.addElement(App.getInstance().rootLayer.children.lastElement());
    for (int i = 0; i < widgets.size(); i++) {
      Widget widget = (Widget) widgets.elementAt(i);
      if (type.isInstance(widget)) {
        return widget;
      }
      for (int j = 0; j < widget.children.size(); j++) {
        widgets.addElement(widget.children.elementAt(j));
      }
    }
    return null;
  }

  // ---- attachments ----

  /** Taps the button of that id on the newest dialog; returns screen(). */
  public String dialogButton(int button) throws Exception {
    reply(null, button);
    return paint();
  }

  /**
   * Picks the entry of that command id from the top screen's options menu (as choose does), then the entries of the
   * menus it opens in turn, as their rows are tapped; returns screen().
   */
  public String options(int[] entries) throws Exception {
    choose(entries[0]);
    for (int i = 1; i < entries.length; i++) {
      MenuForm menu = (MenuForm) App.getInstance().rootLayer.children.lastElement();
      TableView list = (TableView) menu.children.elementAt(0);
      for (int row = 0; row < menu.getItemCount(); row++) {
        Section cell = menu.createCell(list, 0, row);
        if (cell.tag == entries[i]) {
          menu.onDragStart(cell, list, 0, row);
          break;
        }
      }
      Thread.sleep(300);
    }
    return paint();
  }

  /** The attachments of the open chat's messages as the program stores them, "name type" each, joined by ", ". */
  public String attachments() throws Exception {
    MessageStore messages = (MessageStore) client.messageDao;
    Vector ids = messages.listIds(((Messenger) ObjectFactory.getBase(10012)).conversation.threadId);
    String shown = "";
    for (int i = 0; i < ids.size(); i++) {
      MessageDetails message = messages.getMessage(((Long) ids.elementAt(i)).longValue());
      if (message.getAttachmentCount() > 0) {
        ImAttachment attachment = client.attachmentStore.loadAttachment(message.getAttachmentAt(0));
        shown += (shown.length() > 0 ? ", " : "") + attachment.name + " " + attachment.mimeType;
      }
    }
    return shown;
  }

  /** The phone book (PIM.CONTACT_LIST) or calendar (PIM.EVENT_LIST) of the device, one vCard or vCalendar an item. */
  public String[] pim(int list) throws Exception {
    Vector items = new Vector();
    for (Enumeration e = PIM.getInstance().openPIMList(list, PIM.READ_ONLY).items(); e.hasMoreElements();) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PIM.getInstance().toSerialFormat((PIMItem) e.nextElement(), out, "UTF-8", null);
      items.addElement(out.toString("UTF-8"));
    }
    String[] texts = new String[items.size()];
    items.copyInto(texts);
    return texts;
  }

  // ---- chat jobs ----

  /** As the user types the text into MicroEmulator's text box that the screen opened, and confirms it with OK. */
  public String type(String text) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    // Waits for up to 5 s for the text box that the screen opens, then fires each OK command on
    // it.
    for (int i = 0; i < 50 && !(display.getCurrent() instanceof javax.microedition.lcdui.TextBox); i++) {
      Thread.sleep(100);
    }
    javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display.getCurrent();
    box.setString(text);
    // getCommands is not public, so it is reached through reflection.
    java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    Vector all = (Vector) commands.invoke(box);
    for (int i = 0; i < all.size(); i++) {
      javax.microedition.lcdui.Command command = (javax.microedition.lcdui.Command) all.elementAt(i);
      if (command.getCommandType() == javax.microedition.lcdui.Command.OK) {
        display.commandAction(command, box);
      }
    }
    Thread.sleep(300);
    return paint();
  }

  /** A tap of the pointer on the display at x, y (the tab names are at y 33); paints; returns screen(). */
  public String click(int x, int y) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.pointerPressed(x, y);
    display.pointerReleased(x, y);
    Thread.sleep(300);
    return paint();
  }

  // ---- contacts, groups and the More menu ----

  public String reply(String text, int button) throws Exception {
    answer(text, button);
    Thread.sleep(300);
    return screen();
  }

  public String rows() throws Exception {
    return rows((BaseScreen) ((Widget) App.getInstance().rootLayer.children.lastElement()).host);
  }

  public String pushId() throws Exception {
    // Setting 236 holds the push id, and an empty string means none is set.
    return client.account.getStringSetting(236, "");
  }

  // ---- profile job ----

  public String picture() throws Exception {
    Widget frame = (Widget) App.getInstance().rootLayer.children.lastElement();
    Widget icon = frame;
    if (frame.host instanceof ConversationViewController) {
      icon = frame.findById(6);
    } else {
      Field slot = DetailedCell.class.getDeclaredField("iconSlot");
      slot.setAccessible(true);
      icon = (Widget) slot.get(((TableDataSource) frame.host).createCell((TableView) find(TableView.class), 0, 0));
    }
    javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(40, 40);
    javax.microedition.lcdui.Graphics g = shot.getGraphics();
    // The clip keeps drawing inside the icon's size, so pixels outside it stay as the new image
    // left them.
    g.clipRect(0, 0, icon.getWidth(), icon.getHeight());
    icon.paintBackground(g, new Rect(0, 0, 40, 40));
    int[] rgb = new int[3];
    // Three single pixels, at (10,15), (30,7) and (30,22), are read into rgb[0..2] and returned as
    // hex.
    shot.getRGB(rgb, 0, 1, 10, 15, 1, 1);
    shot.getRGB(rgb, 1, 1, 30, 7, 1, 1);
    shot.getRGB(rgb, 2, 1, 30, 22, 1, 1);
    return Integer.toHexString(rgb[0]) + " " + Integer.toHexString(rgb[1]) + " " + Integer.toHexString(rgb[2]);
  }
}
