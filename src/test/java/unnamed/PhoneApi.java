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

  // ---- profile job ----

  /** What the chat's header icon, else the icon of the screen's first row, paints: the ARGB hex at three points of a 40x30 picture (left half, top right, bottom right). */
  String picture() throws Exception;

  /** Clicks the name of the tab (0 contacts, 1 chats, 2 profile) on a tab screen; returns screen(). */
  String tab(int index) throws Exception;

  /** Types the text into the newest dialog's text field, if it has one, and presses its button of that id; returns screen(). */
  String reply(String text, int button) throws Exception;

  /** Types the text into the device's text box that is open, and confirms it with its OK; returns screen(). */
  String type(String text) throws Exception;
}
