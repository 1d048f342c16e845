package unnamed;

/** What a test asks of a Phone; only JDK types cross between the test's and the phone's class loaders. */
public interface PhoneApi {
  /** Signs in as the program does and returns {own number, uid, hex key and IV}. */
  String[] signIn() throws Exception;

  /** Signs in again through LoginTask, which fetches the inbox too. */
  void signInAgain();

  /** The name the buddy list holds for a buddy, once it holds the number as a buddy. */
  String buddyName(String number) throws Exception;

  /** Sends a text in the chat with the number, and tells whether it went out. */
  boolean send(String number, String text) throws Exception;

  /** The newest message from the number, once its chat holds one. */
  String lastMessageFrom(String number) throws Exception;
}
