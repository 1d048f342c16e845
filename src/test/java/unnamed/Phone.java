package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.cldc.file.FileSystem;

import com.bridatix.app.SSM;
import com.bridatix.publics.BaseMidlet;

/**
 * A phone for the tests that run the client against the server replacement (stubserver.Main) on
 * this machine. Each phone loads the MIDlet's classes in a class loader of its own, so that it has
 * its own statics as a separate device would, with its own file system and the JAD properties of
 * src/main/jad/SSM.jad pointed at the server. The test sees it through PhoneApi.
 */
public class Phone implements PhoneApi {
  /** Port of the server's HTTP side. */
  static int httpPort;
  /** Port of the server's SMS centre. */
  static int smsPort;

  /** Starts the server replacement on free ports of 127.0.0.1. */
  static void startServer() throws Exception {
    httpPort = freePort();
    stubserver.Main.main(new String[] { "--http-port", String.valueOf(httpPort),
        "--msg-port", String.valueOf(freePort()), "--sms-port", String.valueOf(smsPort = freePort()), "--quiet" });
  }

  static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  /** A phone whose user enters the number 1 (country) + national number, as the client sends them. */
  static PhoneApi start(String nationalNumber) throws Exception {
    return start(nationalNumber, Files.createTempDirectory("phone").toString());
  }

  /**
   * A phone on the file system in fsRoot; without a number it starts as the program does, with the
   * screens on a 240x320 canvas and the SMS session of the JAD's ports.
   */
  static PhoneApi start(String nationalNumber, String fsRoot) throws Exception {
    String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[path.length];
    for (int i = 0; i < path.length; i++) {
      urls[i] = new File(path[i]).toURI().toURL();
    }
    ClassLoader loader = new URLClassLoader(urls, Phone.class.getClassLoader()) {
      protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
          Class c = findLoadedClass(name);
          if (c == null && !name.startsWith("java.") && !name.equals(PhoneApi.class.getName())) {
            try {
              c = findClass(name);
            } catch (ClassNotFoundException e) {
              // from the JDK
            }
          }
          return c != null ? c : super.loadClass(name, resolve);
        }
      }
    };
    return (PhoneApi) loader.loadClass(Phone.class.getName()).getConstructor(String.class, String.class, String.class)
        .newInstance(nationalNumber, "127.0.0.1:" + httpPort, fsRoot);
  }

  // ---- the phone side, in the phone's own class loader ----

  private SsmImClient client;

  public Phone(String nationalNumber, String server, String fsPath) throws Exception {
    File fsRoot = new File(fsPath);
    new File(fsRoot, "c").mkdir();
    Map config = new HashMap();
    config.put("fsRoot", fsRoot.getPath());
    new FileSystem().registerImplementation(config);
    System.setProperty("fileconn.dir.private", "file:///c/");
    System.setProperty("pim.file", "stubs/pim-sample.vcf");
    final Properties jad = new Properties();
    FileInputStream in = new FileInputStream("src/main/jad/SSM.jad");
    jad.load(in);
    in.close();
    jad.setProperty("ssm-gld-server", server);
    jad.setProperty("ssm-gld-server2", server);
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { MicroEmulator.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getName().equals("getAppProperty") ? jad.getProperty((String) args[0]) : null;
          }
        }));
    Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    field.setAccessible(true);
    Object unsafe = field.get(null);
    Config.midlet = (BaseMidlet) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, SSM.class);
    Config.scheduler = new TimerThread();
    Display3.setInstance(new EmoticonResources());
    ObjectFactory.setInstance(new StoreComponentFactory());
    SsmIm.getInstance().activate();
    client = ((Messenger) ObjectFactory.getBase(10012)).getClient();
    if (nationalNumber != null) {
      // a device display and screen size, for pictures and attachments
      TableViewDialogTest.setUpDisplay();
      client.setCredentials("1", nationalNumber);
      return;
    }
    SSM midlet = (SSM) Config.midlet;
    midlet.storeIndex = 10012;
    midlet.session = new SmsPushListener(jad.getProperty("umx-sms-port"), jad.getProperty("umx-sms-registration-port"));
    TableViewDialogTest.setUpDisplay();
    RootContainer root = new RootContainer();
    root.setBounds(0, 0, 240, 320);
    root.removeFromScreen();
    midlet.openInitialScreen();
  }

  public void exit() throws Exception {
    Config.running = true;
    Config.midlet.destroyApp(true);
  }

  public String screen() throws Exception {
    Screen top = ((Widget) App.getInstance().rootLayer.children.lastElement()).host;
    String shown = top.getClass().getName().substring(8);
    Vector dialogs = App.getInstance().getMainLayer().children;
    for (int i = 0; i < dialogs.size(); i++) {
      Field text = BaseScreen2.class.getDeclaredField("text");
      text.setAccessible(true);
      shown += ": " + text.get(dialogs.elementAt(i));
    }
    return shown;
  }

  public String choose(int command) throws Exception {
    ((GameScreen) ((Widget) App.getInstance().rootLayer.children.lastElement()).host).visit(null, command);
    Thread.sleep(300);
    return screen();
  }

  public String tap(int row) throws Exception {
    BaseScreen top = (BaseScreen) ((Widget) App.getInstance().rootLayer.children.lastElement()).host;
    Section cell = top.createCell(top.getTableView(), 0, row);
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
    for (int i = 0; i < widgets.size(); i++) {
      Widget widget = (Widget) widgets.elementAt(i);
      String shown = widget instanceof MarqueeLabel ? ((MarqueeLabel) widget).text
          : widget instanceof ParsedTextItem ? ((ParsedTextItem) widget).text
          : widget instanceof ToggleField ? (((ToggleField) widget).isChecked() ? "[x]" : "[ ]") : null;
      if (shown != null && shown.length() > 0) {
        text.append(text.length() > 0 ? "|" : "").append(shown);
      }
      if (widget instanceof TableView) {
        TableDataSource source = (TableDataSource) frame.host;
        for (int row = 0; row < source.getRowCount((TableView) widget, 0); row++) {
          widgets.addElement(source.createCell((TableView) widget, 0, row));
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

  public String key(int action) throws Exception {
    App.getInstance().keyPressed(new int[] { 0, 0, 0, 0, -5, -6, -7 }[action], action);
    Thread.sleep(300);
    return screen();
  }

  public String paint() throws Exception {
    App.getInstance().paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    return screen();
  }

  public void fill(String[] texts) throws Exception {
    Widget frame = (Widget) App.getInstance().rootLayer.children.lastElement();
    Vector widgets = new Vector();
    widgets.addElement(frame);
    for (int i = 0, n = 0; i < widgets.size(); i++) {
      Widget widget = (Widget) widgets.elementAt(i);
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

  public String[] signIn() throws Exception {
    SsmIm.getInstance().requestSession();
    return account();
  }

  public String[] account() throws Exception {
    for (int i = 0; i < 300 && !client.isRunning(); i++) {
      Thread.sleep(100);
    }
    UserProfile account = client.account;
    return new String[] { client.isRunning() ? account.getCarrier() : "not signed in", account.getUid(),
        StringUtil.toHex(account.getBytesSetting(301, null), 0, 16) + StringUtil.toHex(account.getBytesSetting(302, null), 0, 16) };
  }

  public void signInAgain() {
    client.requestSync();
  }

  public void push(String sms) {
    SSM midlet = (SSM) Config.midlet;
    // the push handler as the MIDlet's constructor sets it up
    (midlet.messenger = new PushHandler()).handler = new IncomingMessageHandler();
    midlet.sendMessage(sms, false);
  }

  public String buddyName(String number) throws Exception {
    for (int i = 0; i < 300; i++) {
      AccountSettings buddy = client.settings.findByName(number);
      if (buddy != null && buddy.isNotifyEnabled()) {
        return buddy.alias;
      }
      Thread.sleep(100);
    }
    return null;
  }

  public boolean send(String number, String text) throws Exception {
    return send(number, text, null);
  }

  private boolean send(String number, String text, ImAttachment attachment) throws Exception {
    AccountSettings contact = ChatUtil.getContact(client, number, null);
    ImChatData chat = client.store.findByContact(contact);
    if (chat == null) {
      chat = client.store.newRecord();
      chat.addAttendee(contact);
      client.store.saveOrUpdate(chat);
    }
    MessageDetails message = client.messageDao.findLast();
    message.setThreadId(chat.threadId);
    message.setBody(text);
    if (attachment != null) {
      message.addAttachment(attachment.attachmentId);
    }
    SsmIm.getInstance().dispatchMessage(chat, message, attachment == null ? null : message);
    for (int i = 0; i < 300; i++) {
      if (((MessageStore) client.messageDao).getMessage(message.messageId).transitState == 1) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

  public String lastMessageFrom(String number) throws Exception {
    for (int i = 0; i < 300; i++) {
      AccountSettings contact = client.settings.findByName(number);
      ImChatData chat = contact == null ? null : client.store.findByContact(contact);
      MessageDetails last = chat == null ? null : ((MessageStore) client.messageDao).findMessage(chat.threadId);
      if (last != null && number.equals(last.sender)) {
        return last.getBodyText(false);
      }
      Thread.sleep(100);
    }
    return null;
  }

  private static void writeFile(String url, byte[] data) throws Exception {
    FileConnection file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
    file.create();
    OutputStream out = file.openOutputStream();
    out.write(data);
    out.close();
    file.close();
  }

  /** As the chat screen's saveAttachment does with a file chosen in EntityCache or a contact in ContactListPicker. */
  public boolean sendAttachment(String number, String name, byte[] data) throws Exception {
    String url = "file:///c/" + name;
    if (data != null) {
      writeFile(url, data);
    } else {
      Enumeration items = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY).items();
      Contact contact = (Contact) items.nextElement();
      while (!PimSerializer.contactName(contact).equals(name)) {
        contact = (Contact) items.nextElement();
      }
      url = PimSerializer.exportVcard(contact);
      name += ".vcf";
    }
    ImAttachment attachment = client.attachmentStore.createAttachment();
    attachment.setName(name);
    attachment.setMimeType(data != null ? MimeTypes.getMimeType(name) : "text/x-vcard");
    attachment.setUrl(url);
    client.attachmentStore.saveAttachment(attachment);
    return send(number, name, attachment);
  }

  /** The attachment of that MIME type in a message from the number, once it is fetched. */
  private ImAttachment attachment(String number, String mimeType) throws Exception {
    for (int i = 0; i < 300; i++) {
      AccountSettings contact = client.settings.findByName(number);
      ImChatData chat = contact == null ? null : client.store.findByContact(contact);
      Vector ids = chat == null ? new Vector() : ((MessageStore) client.messageDao).listIds(chat.threadId);
      for (int j = 0; j < ids.size(); j++) {
        MessageDetails message = ((MessageStore) client.messageDao).getMessage(((Long) ids.elementAt(j)).longValue());
        ImAttachment attachment = message.getAttachmentCount() == 0 || !number.equals(message.sender) ? null
            : client.attachmentStore.loadAttachment(message.getAttachmentAt(0));
        if (attachment != null && attachment.mimeType.equals(mimeType) && (attachment.hasPreview() || attachment.hasUrl())) {
          return attachment;
        }
      }
      Thread.sleep(100);
    }
    return null;
  }

  public String[] attachmentFrom(String number, String mimeType) throws Exception {
    ImAttachment attachment = attachment(number, mimeType);
    return new String[] { attachment.name, attachment.hasPreview() ? "thumbnail" : attachment.url };
  }

  /** As AttachmentDownloadScreen's download does. */
  public byte[] saveAttachment(String number, String fileName) throws Exception {
    ImAttachment attachment = attachment(number, MimeTypes.getMimeType(fileName));
    String url = "file:///c/" + fileName;
    client.downloadAttachment(attachment, url, null);
    for (int i = 0; i < 300 && !url.equals(client.attachmentStore.loadAttachment(attachment.attachmentId).url); i++) {
      Thread.sleep(100);
    }
    FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
    byte[] data = new byte[(int) file.fileSize()];
    DataInputStream in = file.openDataInputStream();
    in.readFully(data);
    in.close();
    file.close();
    return data;
  }

  /** As the chat screen's "save" of a received vCard does. */
  public int saveContact(String number, String name) throws Exception {
    PimSerializer.importVcard(attachment(number, "text/x-vcard").url);
    Enumeration items = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY).items();
    int count = 0;
    while (items.hasMoreElements()) {
      count += PimSerializer.contactName((Contact) items.nextElement()).equals(name) ? 1 : 0;
    }
    return count;
  }

  /** As the chat's Attach menu shows them: the file browser (EntityCache), ContactListPicker and ItemScreen. */
  public String pickers() throws Exception {
    screens();
    EntityCache files = (EntityCache) ObjectFactory.getMainCache();
    files.start("", "file:///c/", null, null);
    ListScreen[] lists = { files, new ContactListPicker(), new ItemScreen() };
    String shown = "";
    for (int i = 0; i < lists.length; i++) {
      Screen.enterScreen(lists[i]);
      for (int j = 0; j < 50 && lists[i].getItems().size() == 0; j++) {
        Thread.sleep(100);
      }
      shown += (i > 0 ? " | " : "") + lists[i].getItems();
      lists[i].getFrame().removeFromParent();
    }
    return shown;
  }

  // ---- contacts and groups ----

  /** Once: a 240x320 root for the screens, and the own number as PhoneVerificationForm stores it. */
  private void screens() {
    if (SsmIm.getInstance().isEmpty()) {
      SsmIm.getInstance().setName(client.account.getCarrier());
      RootContainer root = new RootContainer();
      root.setBounds(0, 0, 240, 320);
      root.removeFromScreen();
    }
  }

  /** On SignInScreen, as a user adds a buddy: the number's fields, then Add; returns the dialog shown at the end. */
  public String addBuddy(String country, String number) throws Exception {
    screens();
    SignInScreen screen = new SignInScreen(10012);
    Screen.enterScreen(screen);
    fill(new String[] { country, number });
    screen.onLeftPressed();
    for (int i = 0; i < 300 && notices(false).endsWith(StringTable.getString(1138)); i++) {
      Thread.sleep(100);
    }
    String shown = notices(true);
    screen.getFrame().removeFromParent();
    return shown.substring(shown.lastIndexOf(':') + 2);
  }

  /**
   * Blocks the contact from its ProfileScreen's menu, or unblocks it by tapping its row in the blocked list
   * (ChatMemberListScreen), and answers Yes; returns the blocked list's rows, then the notices, once they show
   * the outcome.
   */
  public String block(String number, boolean block) throws Exception {
    screens();
    ChatMemberListScreen blocked = new ChatMemberListScreen(10012);
    Screen.enterScreen(blocked);
    ProfileScreen profile = (ProfileScreen) ObjectFactory.createTempCache(10012);
    profile.account = client.settings.findByName(number);
    if (block) {
      Screen.enterScreen(profile);
      profile.visit(null, 1022);
    } else {
      blocked.onDragStart(null, blocked.getTableView(), 0, 0);
    }
    App.getInstance().keyPressed(-5, 4);
    String rows = "";
    String notices = "";
    // until the list shows the change and only the outcome's notice is left
    for (int i = 0; i < 300 && (i == 0 || (rows.indexOf(number) >= 0) != block || notices.indexOf(number) < 0
        || notices.indexOf(StringTable.getString(1109)) >= 0); i++) {
      Thread.sleep(100);
      rows = "";
      for (int j = 0; j < blocked.getRowCount(blocked.getTableView(), 0); j++) {
        rows += (j > 0 ? ", " : "") + blocked.createCell(blocked.getTableView(), 0, j).body.text;
      }
      notices = notices(false);
    }
    notices(true);
    profile.getFrame().removeFromParent();
    blocked.getFrame().removeFromParent();
    return rows + notices;
  }


  /** The contacts tab, ContactSelectScreen's sections "title: rows", with the search field holding the text given. */
  public String contactsTab(String search) {
    screens();
    ContactSelectScreen screen = (ContactSelectScreen) ObjectFactory.getContactSelectScreen(10012);
    Screen.enterScreen(screen);
    TextFieldItem field = ((DividedPanel) screen.getHeaderPanel().findById(305)).content;
    field.setText(search);
    screen.onStateChanged(field, false);
    TableView table = (TableView) screen.getHeaderPanel().findById(302);
    String tab = "";
    for (int i = 0; i < screen.getSectionCount(table); i++) {
      tab += (i > 0 ? " | " : "") + screen.getSectionTitle(table, i) + ":";
      for (int j = 0; j < screen.getRowCount(table, i); j++) {
        Section cell = screen.createCell(table, i, j);
        if (cell instanceof ChatSessionCell) {
          tab += " " + ((ChatSessionCell) cell).sess.getDisplayName();
          continue;
        }
        // a group's row, with the members that tapping it shows (ContactListScreen)
        ContactGroup group = ((BuddyListCell) cell).buddy;
        screen.onGroupCellClick(table, (BuddyListCell) cell);
        ContactListScreen members = (ContactListScreen) screen.child;
        TableView list = (TableView) members.getHeaderPanel().findById(302);
        tab += " " + group.getName() + " (" + group.getMemberCount() + ") [";
        for (int k = 0; k < members.getRowCount(list, 0); k++) {
          tab += (k > 0 ? ", " : "") + ((ChatSessionCell) members.createCell(list, 0, k)).sess.getDisplayName();
        }
        tab += "]";
        screen.popChild();
      }
    }
    screen.getFrame().removeFromParent();
    return tab;
  }

  /** On the contact's ProfileScreen: favourite on or off from its menu; returns the menu's entries then. */
  public String favourite(String number, boolean on) {
    screens();
    ProfileScreen profile = (ProfileScreen) ObjectFactory.createTempCache(10012);
    profile.account = client.settings.findByName(number);
    Screen.enterScreen(profile);
    profile.visit(null, on ? 1009 : 1113);
    int[] menu = profile.getLeftButtonLabels();
    profile.getFrame().removeFromParent();
    String entries = "";
    for (int i = 0; i < menu.length; i++) {
      entries += (i > 0 ? ", " : "") + StringTable.getString(menu[i]);
    }
    return entries;
  }

  /** The screens, with the device sides the chat bubbles are measured by. */
  private void display() {
    screens();
    Config.screenManager.getSize();
  }

  /**
   * As the user does: taps the contact in the contacts tab, which opens the chat screen, and writes
   * the text there (see write).
   */
  public String chat(String number, String text) throws Exception {
    display();
    ContactSelectScreen contacts = (ContactSelectScreen) ObjectFactory.getContactSelectScreen(10012);
    contacts.onDragStart(cell(contacts, number), null, 0, 0);
    return write(text);
  }

  /** The screen's list with its rows, laid out as the screen's first paint does. */
  private TableView laidOut(GameScreen screen, int list) {
    screen.getFrame().update();
    TableView table = (TableView) screen.getHeaderPanel().findById(list);
    table.relayout();
    return table;
  }

  /** Whether the chat's people are known: their details are fetched (ChatUtil asks for them). */
  private boolean known(ImChatData chat) {
    for (int i = 0; i < chat.getAttendeeCount(); i++) {
      AccountSettings contact = client.settings.findByName(chat.getAttendeeName(i));
      if (contact == null || "0".equals(contact.zone)) {
        return false;
      }
    }
    return true;
  }

  private ChatSessionCell cell(ItemListener screen, String number) {
    ChatSessionCell cell = new ChatSessionCell("buddyCell", screen);
    cell.bind(client.settings.findByName(number), SsmIm.getInstance(), (Messenger) ObjectFactory.getBase(10012));
    return cell;
  }

  /**
   * In the open chat screen: puts the text in the composer as the text box does and presses
   * select; returns the message as its bubble shows it once it went out: "(receivers it has not
   * reached yet) text".
   */
  public String write(String text) throws Exception {
    TextFieldItem composer = (TextFieldItem) ConversationViewControllerHolder.get().getHeaderPanel().findById(4);
    composer.setText(text);
    App.getInstance().keyPressed(-5, 10);
    return lastSent(null, false);
  }

  /** The newest message sent in the chat with the number (or the open chat), once it went out (and, if asked, reached all): "(not reached) text". */
  public String lastSent(String number, boolean reached) throws Exception {
    for (int i = 0; i < 300; i++) {
      ImChatData chat = number == null ? ((Messenger) ObjectFactory.getBase(10012)).conversation
          : client.store.findByContact(client.settings.findByName(number));
      MessageDetails last = chat == null ? null : ((MessageStore) client.messageDao).findMessage(chat.threadId);
      if (last != null && last.transitState == 1 && (!reached || last.getOverflowCount() == 0)) {
        return "(" + last.getOverflowCount() + ") " + last.getBodyText(false);
      }
      Thread.sleep(100);
    }
    return null;
  }

  /**
   * From the chats tab, as the user starts a group chat (or a broadcast): checks the contacts in
   * the list it opens, presses done and writes the text in the chat screen that opens.
   */
  public String startChat(boolean group, String[] numbers, String text) throws Exception {
    display();
    BuddyCell tab = (BuddyCell) ObjectFactory.getGroupCache(10012);
    if (group) {
      tab.onLeftPressed();
    } else {
      Config.directChatEnabled = true;
      tab.onRightPressed();
    }
    ContactSelectScreen contacts = (ContactSelectScreen) tab.child;
    TableView list = laidOut(contacts, 302);
    for (int i = 0; i < numbers.length; i++) {
      contacts.onDragStart(cell(contacts, numbers[i]), list, 0, 0);
    }
    contacts.onLeftPressed();
    return write(text);
  }

  /**
   * In the open chat screen, as the user adds a participant: the menu's add command, the contact
   * checked in the list it opens, done; returns the participants once the server took the new one.
   */
  public String addToChat(String number) throws Exception {
    ConversationViewController chat = ConversationViewControllerHolder.get();
    chat.visit(null, 1072);
    ContactSelectScreen picker = (ContactSelectScreen) chat.child;
    picker.onDragStart(cell(picker, number), laidOut(picker, 302), 0, 0);
    picker.onLeftPressed();
    ImChatData conversation = ((Messenger) ObjectFactory.getBase(10012)).conversation;
    for (int i = 0; i < 300 && !conversation.containsAttendee(client.settings.findByName(number)); i++) {
      Thread.sleep(100);
    }
    return participants(chat);
  }

  /**
   * Taps the chats tab's row of the chat whose newest message is the text and, in the chat screen
   * that opens, the participants command, then the first participant there: "names > the profile
   * that opens".
   */
  public String participants(String newest) throws Exception {
    display();
    for (int i = 0; i < 300; i++) {
      for (int row = 0; row < client.store.size(); row++) {
        ImChatData chat = client.store.getByReverseIndex(row);
        MessageDetails last = ((MessageStore) client.messageDao).findMessage(chat.threadId);
        if (last != null && newest.equals(last.getBodyText(false)) && known(chat)) {
          ((BuddyCell) ObjectFactory.getGroupCache(10012)).onDragStart(null, null, 0, row);
          return participants(ConversationViewControllerHolder.get());
        }
      }
      Thread.sleep(100);
    }
    return null;
  }

  private String participants(ConversationViewController chat) throws Exception {
    chat.visit(null, 1144);
    AttachmentRow list = (AttachmentRow) chat.child;
    TableView table = list.getTableView();
    String names = "";
    for (int i = 0; i < list.getRowCount(table, 0); i++) {
      names += (i > 0 ? ", " : "") + list.createCell(table, 0, i).body.text;
    }
    list.onDragStart(null, table, 0, 0);
    String profile = ((ProfileScreen) list.child).account.getDisplayName();
    chat.popChild();
    return names + " > " + profile;
  }

  /** The chats tab's row of the chat with the number, as BuddyCell shows it: "name (unread) | newest message". */
  public String chatsTabRow(String number) throws Exception {
    display();
    for (int i = 0; i < 300; i++) {
      AccountSettings contact = client.settings.findByName(number);
      ImChatData chat = contact == null ? null : client.store.findByContact(contact);
      if (chat != null && ((MessageStore) client.messageDao).findMessage(chat.threadId) != null && known(chat)) {
        BuddyCell tab = (BuddyCell) ObjectFactory.getGroupCache(10012);
        Screen.enterScreen(tab);
        TableView list = (TableView) tab.getHeaderPanel().findById(1);
        list.relayout();
        for (int j = 0; j < tab.getRowCount(list, 0); j++) {
          ConversationItem row = (ConversationItem) tab.createCell(list, 0, j);
          if (row.conversation == chat) {
            tab.getFrame().removeFromParent();
            Vector labels = row.body.children;
            return ((MarqueeLabel) labels.elementAt(1)).text + " | " + ((MarqueeLabel) labels.elementAt(2)).text;
          }
        }
      }
      Thread.sleep(100);
    }
    return null;
  }

  /** As AccountSettingsForm does on its rows. */
  public void editProfile(String name, String status, int year, int month, int day, int birthdayPrivacy,
      boolean showNumber, byte[] picture) throws Exception {
    SsmIm im = SsmIm.getInstance();
    client.setOnline(showNumber);
    Calendar birthday = Calendar.getInstance();
    birthday.set(year, month - 1, day);
    client.handleRequest(new ProfileRecord(null, birthdayPrivacy, birthday, status, name, im));
    String url = "file:///c/me.png";
    writeFile(url, picture);
    client.sendFileOperation(url, null);
    for (int i = 0; i < 300 && (!status.equals(im.getStatus()) || im.getSettings().getIconRecordId() == 0); i++) {
      Thread.sleep(100);
    }
  }

  public String[] buddyProfile(String number, String name) throws Exception {
    for (int i = 0; i < 300; i++) {
      AccountSettings buddy = client.settings.findByName(number);
      if (buddy != null && name.equals(buddy.host) && !buddy.isAutoLogin()) {
        return new String[] { buddy.host, buddy.options.customStatusMessage, buddy.user,
            String.valueOf(!buddy.isPrivate()), String.valueOf(buddy.retries != 0) };
      }
      Thread.sleep(100);
    }
    return null;
  }

  /** As RelationshipListScreen lists them. */
  public String[] ranking() {
    IntVector top = client.settings.topKeys(10);
    String[] names = new String[top.size];
    for (int i = 0; i < names.length; i++) {
      names[i] = client.settings.getRecord2(top.get(i)).getDisplayName();
    }
    return names;
  }

  public String profileTab() throws Exception {
    screens();
    Screen.enterScreen(ObjectFactory.getAccountSettingsForm(10012));
    return text();
  }

  /** The texts of the dialogs shown, each after ": "; the dialogs closed then if close. */
  private String notices(boolean close) throws Exception {
    Field text = BaseScreen2.class.getDeclaredField("text");
    text.setAccessible(true);
    Vector dialogs = App.getInstance().getMainLayer().children;
    String shown = "";
    for (int i = 0; i < dialogs.size(); i++) {
      shown += ": " + text.get(dialogs.elementAt(i));
    }
    while (close && dialogs.size() > 0) {
      ((BaseScreen2) dialogs.lastElement()).hide();
    }
    return shown;
  }

  /** Types the text into the newest dialog's field, if it has one, and taps its button of that id. */
  private void answer(String text, int button) {
    BaseScreen2 dialog = (BaseScreen2) App.getInstance().getMainLayer().children.lastElement();
    if (dialog instanceof MenuScreen) {
      ((MenuScreen) dialog).contentItem.setText(text);
    }
    dialog.onItemAdded(dialog.findById(button));
  }

  private static String rows(BaseScreen screen) {
    String rows = "";
    for (int i = 0; i < screen.getRowCount(screen.getTableView(), 0); i++) {
      rows += (i > 0 ? ", " : "") + screen.createCell(screen.getTableView(), 0, i).body.text;
    }
    return rows;
  }

  /**
   * On the group list (GroupListScreen) with the row selected, the menu command (1045 new group, 1114 rename,
   * 1047 delete, 1050 delete several), the name typed into its dialog and Save, or Yes, or on the screen of
   * several all selected and Delete; returns the list's rows and the notices shown.
   */
  public String groupList(int command, int row, String name) throws Exception {
    screens();
    GroupListScreen list = ObjectFactory.createGroupListScreen(10012);
    Screen.enterScreen(list);
    // a frame painted, as the display does, lays the screen out
    App.getInstance().paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    list.getTableView().selectCell(0, row);
    list.visit(null, command);
    if (command == 1050) {
      // on the delete screen (SelectableListScreen): its "select all" row, then Delete
      SelectableListScreen delete = (SelectableListScreen) list.child;
      delete.onDragStart(delete.createCell(delete.getTableView(), 0, 0), delete.getTableView(), 0, 0);
      delete.onLeftPressed();
    } else {
      answer(name, command == 1047 ? 1157 : 1118);
    }
    String shown = rows(list) + notices(true);
    list.getFrame().removeFromParent();
    return shown;
  }

  /**
   * On the members screen (EditGroupMembersController) of the group list's row: the contact added from the
   * contact picker, or taken out of the group on the contact's groups screen (ContactSelector) with the
   * group's box cleared and Save; returns the members and the notices shown.
   */
  public String groupMembers(int row, String number, boolean add) throws Exception {
    Thread.sleep(500); // the last change reaches the group store through the event queue
    screens();
    GroupListScreen list = ObjectFactory.createGroupListScreen(10012);
    Screen.enterScreen(list);
    list.onDragStart(null, list.getTableView(), 0, row);
    EditGroupMembersController members = (EditGroupMembersController) list.child;
    AccountSettings contact = client.settings.findByName(number);
    if (add) {
      // Add: the contact picker (ContactSelectScreen), the contact's row selected, then its left key
      members.onLeftPressed();
      ContactSelectScreen picker = (ContactSelectScreen) members.child;
      App.getInstance().paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
      TableView table = (TableView) picker.getHeaderPanel().findById(302);
      for (int i = 0; i < picker.getSectionCount(table); i++) {
        for (int j = 0; j < picker.getRowCount(table, i); j++) {
          if (((ChatSessionCell) picker.createCell(table, i, j)).sess.recordId == contact.recordId) {
            table.selectCell(i, j);
          }
        }
      }
      picker.onLeftPressed();
    } else {
      ContactSelector groups = new ContactSelector(10012);
      groups.selectContact(contact);
      members.push(groups);
      App.getInstance().paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
      Section[] boxes = groups.getTableView().getCells();
      for (int i = 1; i < boxes.length; i++) {
        ToggleField box = ((InputBox) boxes[i]).input;
        if (box.inputField.text.startsWith(members.getGroup().getName() + " (")) {
          box.handleKey(0, 4);
        }
      }
      groups.onLeftPressed();
    }
    String shown = rows(members) + notices(true);
    list.popChild();
    list.getFrame().removeFromParent();
    return shown;
  }
}
