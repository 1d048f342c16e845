package unnamed;

/** What a test asks of a Phone; only JDK types cross between the test's and the phone's class loaders. */
public interface PhoneApi {
  /** Waits for the program's sign-in, and returns {own number, uid, hex key and IV}. */
  String[] account() throws Exception;

  /** The name the buddy list holds for a buddy, once it holds the number as a buddy. */
  String buddyName(String number) throws Exception;

  /** Leaves the program as MicroEmulator does when the phone is closed: its stores are written. */
  void exit() throws Exception;

  /** The class of the screen on top, then the text of each dialog shown, after ": ". */
  String screen() throws Exception;

  /** screen(), once it holds the text or after 30 s. */
  String await(String part) throws Exception;

  /** Presses and releases the key of the code on the device (-5 select, -6 left soft key, -7 right soft key, -1 to -4 up, down, left, right); paints; returns screen(). */
  String key(int code) throws Exception;

  /** Paints the display once, as the device does between key presses; returns screen(). */
  String paint() throws Exception;

  /** Picks the command from the options menu of the screen; returns screen(). */
  String choose(int command) throws Exception;

  /** Selects the row of the screen's list, or ticks its check box; returns screen(). */
  String tap(int row) throws Exception;

  /** The texts the screen shows, its list rows included ("[x]" a ticked check box), joined by "|". */
  String text() throws Exception;

  /** text(), once it holds the part or after 30 s. */
  String awaitText(String part) throws Exception;

  /** Types the texts into the text fields of the screen, in their order. */
  void fill(String[] texts) throws Exception;

  // ---- debug screen ----

  /** The screen's first scrolled view: {its scroll offset, its content's height, its own height}. */
  int[] scroll() throws Exception;

  // ---- attachments ----

  /** Taps the button of that id on the newest dialog; returns screen(). */
  String dialogButton(int button) throws Exception;

  /** Picks the command from the options menu of the screen, then the entries of the menus it opens in turn; returns screen(). */
  String options(int[] entries) throws Exception;

  /** The attachments of the open chat's messages as the program stores them, "name type" each, joined by ", ". */
  String attachments() throws Exception;

  /** The device's phone book (list 1) or calendar (list 2), one vCard or vCalendar an item. */
  String[] pim(int list) throws Exception;

  // ---- chat jobs ----

  /** Types the text into the text box the screen opened (the chat's Write) and confirms it with OK; returns screen(). */
  String type(String text) throws Exception;

  /** Taps the display at x, y (a tab's name: Contacts at 40, Chats at 120, Profile at 200, y 33); returns screen(). */
  String click(int x, int y) throws Exception;

  // ---- contacts, groups and the More menu ----

  /** Types the text into the newest dialog's field, if it has one, and presses its button of the id; returns screen() (unpainted). */
  String reply(String text, int button) throws Exception;

  /** The rows of the top screen's list, each as its cell shows it, joined by ", ". */
  String rows() throws Exception;

  /** The push registration id the program saved once the server took it ("" for none). */
  String pushId() throws Exception;

  // ---- profile job ----

  /** What the chat's header icon, else the icon of the screen's first row, paints: the ARGB hex at three points of a 40x30 picture (left half, top right, bottom right). */
  String picture() throws Exception;
}
