package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

/** The contacts tab's buddies and groups, on phones registered with the server replacement. */
public class ContactJobsTest {

  /**
   * Each test starts its own server on fresh ports and rewrites the JAD copy, so no test depends
   * on what an earlier one registered.
   */
  @Test
  public void buddiesComeFromThePhoneBookAndByNumber() throws Exception {
    Phone.startServer();
    // Bob Jones's number is in the phone book (stubs/pim-sample.vcf), Erin's is not
    Phone.register("5550100003", "Bob");
    Phone.register("5557202", "Erin");
    PhoneApi phone = Phone.register("5557201", "Dana");
    // Numbers are looked up as the country code 1 plus the national number, without the plus. The
    // call polls for up to 30 s until the phone book match has arrived.
    assertEquals("Bob Jones", phone.buddyName("15550100003"));
    // Options, Add buddy
    assertEquals("SignInScreen", phone.choose(1005));
    phone.fill(new String[] { "+1", "" });
    // -6 is the left soft key and -5 is Select. A refused number leaves the form open, so the next
    // fill goes into the same two fields.
    assertEquals("SignInScreen: Enter a valid phone number.", phone.key(-6));
    phone.key(-5);
    phone.fill(new String[] { "+1", "5557201" });
    assertEquals("SignInScreen: You cannot add your own number.", phone.key(-6));
    phone.key(-5);
    phone.fill(new String[] { "+1", "5550100003" });
    assertEquals("SignInScreen: This contact is already in your list.", phone.key(-6));
    phone.key(-5);
    // no account has the number
    phone.fill(new String[] { "+1", "5557299" });
    // The server answers this request later, so the notice is polled with await instead of being
    // read from the key's return.
    phone.key(-6);
    assertEquals("SignInScreen: The buddy request could not be sent.", phone.await("not be sent"));
    phone.key(-5);
    phone.fill(new String[] { "+1", "5557202" });
    phone.key(-6);
    assertEquals("SignInScreen: Buddy request sent.", phone.await("sent."));
    assertEquals("ContactSelectScreen", phone.key(-5));
    // Erin is listed under Other once she is requested, and the group row now counts both Bob and
    // Erin.
    assertEquals("Contacts|Chats|Profile|2 members|Other|Bob Jones|Erin", phone.awaitText("Erin"));
  }

  @Test
  public void buddyIsFavouredBlockedAndUnblocked() throws Exception {
    Phone.startServer();
    Phone.register("5550100003", "Bob");
    PhoneApi phone = Phone.register("5557221", "Dana");
    // Waits until the phone book match for Bob has reached the list; otherwise the Down presses
    // below would land on other rows.
    phone.awaitText("Bob Jones");
    // down past the group row and the header to the contact; Options, Add to favourites
    for (int i = 0; i < 4; i++) {
      phone.key(-2);
    }
    phone.choose(1009);
    // Adding a favourite adds a row named after the contact, with 1 member, above Other.
    assertEquals("Contacts|Chats|Profile|Bob Jones|1 member|Other|Bob Jones", phone.text());
    phone.key(-2);
    assertEquals("ContactSelectScreen: Block Bob Jones?", phone.choose(1022));
    phone.key(-5);
    assertEquals("ContactSelectScreen: Bob Jones is blocked.", phone.await("blocked."));
    phone.key(-5);
    // A blocked contact leaves both the favourite row and Other.
    assertEquals("No contacts.|Contacts|Chats|Profile|No contacts.|Other", phone.text());
    // More, Account, Blocked contacts: Select unblocks
    phone.choose(1126);
    phone.tap(1);
    assertEquals("ChatMemberListScreen", phone.tap(0));
    assertEquals("Blocked contacts|Bob Jones", phone.text());
    assertEquals("ChatMemberListScreen: Unblock Bob Jones?", phone.tap(0));
    phone.key(-5);
    assertEquals("ChatMemberListScreen: Bob Jones is unblocked.", phone.await("unblocked."));
    phone.key(-5);
    assertEquals("Blocked contacts|No contacts.", phone.text());
    // Three right soft keys back out of Blocked contacts, Account and More to the tab, and the
    // unblocked contact returns to both rows.
    phone.key(-7);
    phone.key(-7);
    assertEquals("ContactSelectScreen", phone.key(-7));
    assertEquals("Contacts|Chats|Profile|Bob Jones|1 member|Other|Bob Jones", phone.text());
  }

  @Test
  public void groupsAreMadeFilledRenamedAndDeleted() throws Exception {
    Phone.startServer();
    Phone.register("5550100003", "Bob");
    // The folder is kept so that the restart further down reads the same stores.
    String home = Files.createTempDirectory("phone").toString();
    PhoneApi phone = Phone.register("5557211", "Dana", home);
    phone.awaitText("Bob Jones");
    // Options, Groups; New group
    assertEquals("GroupListScreen", phone.choose(1055));
    phone.choose(1045);
    assertEquals("GroupListScreen", phone.reply("Work", 1118));
    // the name dialog refuses a name in use or none, and stays open
    phone.choose(1045);
    // The name dialog stays open beneath the notice. Its own text is null, which gives the "null:"
    // before the notice's text.
    assertEquals("GroupListScreen: null: A group with this name already exists.", phone.reply("Work", 1118));
    phone.key(-5);
    assertEquals("GroupListScreen: null: Enter a group name.", phone.reply(" ", 1118));
    phone.key(-5);
    phone.reply("Home", 1118);
    // Groups made by the user come before Other, and Other counts the contacts that are in no
    // group.
    assertEquals("Home (0), Work (0), Other (1)", phone.rows());
    phone.key(-2);
    phone.choose(1114);
    phone.reply("Office", 1118);
    assertEquals("Home (0), Office (0), Other (1)", phone.rows());
    // the list under the closed dialog keeps the key focus: Select opens the renamed group's members
    assertEquals("EditGroupMembersController", phone.key(-5));
    assertEquals("Office|No contacts.", phone.text());
    phone.key(-7);
    // Home's members; Add: the contact picker, its first contact
    phone.key(-1);
    phone.key(-5);
    assertEquals("Home|No contacts.", phone.text());
    assertEquals("ContactSelectScreen", phone.choose(1005));
    phone.key(-2);
    assertEquals("EditGroupMembersController", phone.key(-5));
    assertEquals("Bob Jones", phone.rows());
    phone.key(-7);
    // Once Bob is in Home, Other drops to 0.
    assertEquals("Home (1), Office (0), Other (0)", phone.rows());
    // the contacts tab's first group row shows Home's members
    phone.key(-7);
    phone.key(-2);
    assertEquals("ContactListScreen", phone.key(-5));
    assertEquals("[ ]|Bob Jones|Select all", phone.text());
    // Options, Rename group
    phone.choose(1115);
    assertEquals("ContactListScreen", phone.reply("Family", 1118));
    // The renamed title shows only after a repaint.
    phone.paint();
    assertEquals("Family|[ ]|Bob Jones|Select all", phone.text());
    phone.key(-7);
    // the stores written on exit are read back on the next start
    phone.exit();
    // The restart uses the same number, SIM and folder, so the groups saved on exit are read back
    // in.
    phone = Phone.start("+15557211", "001010123456789", home);
    phone.account();
    phone.choose(1055);
    assertEquals("Family (1), Office (0), Other (0)", phone.rows());
    // Delete on the focused group, then Delete groups with all of them ticked
    phone.choose(1047);
    assertEquals("GroupListScreen: Delete the group Family?", phone.screen());
    assertEquals("GroupListScreen: Groups deleted.", phone.reply(null, 1157));
    phone.key(-5);
    assertEquals("Office (0), Other (1)", phone.rows());
    assertEquals("SelectableListScreen", phone.choose(1050));
    phone.tap(0);
    assertEquals("GroupListScreen: Groups deleted.", phone.key(-6));
    assertEquals("Other (1)", phone.rows());
  }
}
