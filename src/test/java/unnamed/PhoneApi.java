package unnamed;

/** What a test asks of a Phone; only JDK types cross between the test's and the phone's class loaders. */
public interface PhoneApi {
  /** Signs in as the program does and returns {own number, uid, hex key and IV}. */
  String[] signIn() throws Exception;

  /** Waits for a sign-in the program started, and returns what signIn returns. */
  String[] account() throws Exception;

  /** Signs in again through LoginTask, which fetches the inbox too. */
  void signInAgain();

  /** Hands the text of an SMS on the push port to the program, as its SMS listener does. */
  void push(String sms);

  /** The name the buddy list holds for a buddy, once it holds the number as a buddy. */
  String buddyName(String number) throws Exception;

  /** Sends a text in the chat with the number, and tells whether it went out. */
  boolean send(String number, String text) throws Exception;

  /** The newest message from the number, once its chat holds one. */
  String lastMessageFrom(String number) throws Exception;

  /** Leaves the program as the phone does: its stores are written. */
  void exit() throws Exception;

  /** The class of the screen on top, then the text of each dialog shown, after ": ". */
  String screen() throws Exception;

  /** screen(), once it holds the text or after 30 s. */
  String await(String part) throws Exception;

  /** Presses the key of the action: 4 fire, 5 left soft key, 6 right soft key; returns screen(). */
  String key(int action) throws Exception;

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

  /** Sends a file, written to the phone's memory first, or with no data the phone-book contact of that name as a vCard. */
  boolean sendAttachment(String number, String name, byte[] data) throws Exception;

  /** The attachment of that MIME type from the number, once it is fetched: {name, "thumbnail" or the vCard}. */
  String[] attachmentFrom(String number, String mimeType) throws Exception;

  /** Downloads the attachment from the number of the file's type to the file of that name and returns its bytes. */
  byte[] saveAttachment(String number, String fileName) throws Exception;

  /** Saves the vCard from the number into the phone book and counts its entries of that name then. */
  int saveContact(String number, String name) throws Exception;

  /** The chat's Attach pickers once loaded: "files in file:///c/ | phone-book names | calendar events". */
  String pickers() throws Exception;

  /** Adds a buddy on SignInScreen as a user does and returns the text of the dialog it ends with. */
  String addBuddy(String country, String number) throws Exception;

  /** Blocks the contact on its profile, or unblocks the first one in the blocked list; returns the blocked list and notices then. */
  String block(String number, boolean block) throws Exception;

  /** The contacts tab: "favourites | letter: names | ...", or with a search text the names it finds. */
  String contactsTab(String search);

  /** Turns the contact's favourite mark on or off on its profile and returns the profile's menu then. */
  String favourite(String number, boolean on);

  /** Opens the chat with the number from the contacts tab, writes the text and presses select: "(not reached) text" once sent. */
  String chat(String number, String text) throws Exception;

  /** Writes the text in the open chat and presses select: "(not reached) text" once sent. */
  String write(String text) throws Exception;

  /** The newest message sent in the chat with the number (null: the open chat) once sent (and, if asked, reached): "(not reached) text". */
  String lastSent(String number, boolean reached) throws Exception;

  /** From the chats tab: a group chat (or a broadcast) with the numbers checked, and the text written in it. */
  String startChat(boolean group, String[] numbers, String text) throws Exception;

  /** Adds the number to the open chat; returns its participants then: "names > first one's profile". */
  String addToChat(String number) throws Exception;

  /** Opens the chat whose newest message is the text from the chats tab, and its participants: "names > first one's profile". */
  String participants(String newest) throws Exception;

  /** The chats tab's row of the chat with the number: "name (unread) | newest message". */
  String chatsTabRow(String number) throws Exception;

  /** As the profile tab does: the number shown or not, name, status, birthday and who sees it, then a new picture. */
  void editProfile(String name, String status, int year, int month, int day, int birthdayPrivacy, boolean showNumber,
      byte[] picture) throws Exception;

  /** The buddy's profile once it carries the name: {name, status, birthday, number shown, has a picture}. */
  String[] buddyProfile(String number, String name) throws Exception;

  /** The names of the profile tab's ranking list, top first. */
  String[] ranking();

  /** The profile tab (AccountSettingsForm) as it opens: its text(). */
  String profileTab() throws Exception;

  /** On the group list, a menu command on a row, answered with the name and Save or with Yes; its rows and notices then. */
  String groupList(int command, int row, String name) throws Exception;

  /** On the members screen of the group list's row, adds the contact or takes it out of the group; its members and notices. */
  String groupMembers(int row, String number, boolean add) throws Exception;
}
