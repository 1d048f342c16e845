package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The contacts tab and the groups of contacts, on phones signed in to the server replacement. */
public class ContactJobsTest {

  @BeforeClass
  public static void startServer() throws Exception {
    Phone.startServer();
  }

  @Test
  public void buddyAddedByNumberIsFoundFavouredBlockedAndUnblocked() throws Exception {
    Phone.start("5550301").signIn();
    PhoneApi phone = Phone.start("5550302");
    phone.signIn();
    assertEquals("Enter a valid phone number.", phone.addBuddy("+1", ""));
    assertEquals("You cannot add your own number.", phone.addBuddy("+1", "5550302"));
    // no account has the number
    assertEquals("The buddy request could not be sent.", phone.addBuddy("+1", "5550399"));
    assertEquals("Buddy request sent.", phone.addBuddy("+1", "5550301"));
    assertEquals("This contact is already in your list.", phone.addBuddy("+1", "5550301"));
    // typing in the search field, then the sections: favourites, groups, index letters
    assertEquals("null: 15550301", phone.contactsTab("1555"));
    assertEquals("Call, Remove from favourites, Block", phone.favourite("15550301", true));
    String tab = "Favourites (1): 15550301 | Groups: Other (1) [15550301] | # (1): 15550301";
    assertEquals(tab, phone.contactsTab(""));
    assertEquals("15550301: 15550301 is blocked.", phone.block("15550301", true));
    assertEquals("Favourites (0): | Groups: Other (0) [] / null:", phone.contactsTab("") + " / " + phone.contactsTab("1555"));
    assertEquals(": 15550301 is unblocked.", phone.block("15550301", false));
    assertEquals(tab, phone.contactsTab(""));
    assertEquals("Call, Add to favourites, Block", phone.favourite("15550301", false));
    assertEquals("Favourites (0): | Groups: Other (1) [15550301] | # (1): 15550301", phone.contactsTab(""));
  }

  @Test
  public void groupsAreMadeFilledRenamedAndDeleted() throws Exception {
    Phone.start("5550304").signIn();
    PhoneApi phone = Phone.start("5550303");
    phone.signIn();
    assertEquals("Buddy request sent.", phone.addBuddy("+1", "5550304"));
    assertEquals("Work (0), Other (1)", phone.groupList(1045, 0, "Work"));
    // the name dialog refuses a name in use or none, and stays open
    assertEquals("Work (0), Other (1): null: A group with this name already exists.", phone.groupList(1045, 0, "Work"));
    assertEquals("Work (0), Other (1): null: Enter a group name.", phone.groupList(1045, 0, " "));
    assertEquals("Home (0), Work (0), Other (1)", phone.groupList(1045, 0, "Home"));
    assertEquals("15550304", phone.groupMembers(1, "15550304", true));
    assertEquals("15550304: This contact is already in your list.", phone.groupMembers(1, "15550304", true));
    assertEquals("15550304", phone.groupMembers(0, "15550304", true));
    assertEquals("Favourites (0): | Groups: Home (1) [15550304] Work (1) [15550304] Other (0) [] | # (1): 15550304",
        phone.contactsTab(""));
    // out of Home on the contact's groups screen, still in Work
    assertEquals("", phone.groupMembers(0, "15550304", false));
    assertEquals("Home (0), Office (1), Other (0)", phone.groupList(1114, 1, "Office"));
    assertEquals("Home (0), Office (1), Other (0): null: A group with this name already exists.",
        phone.groupList(1114, 0, "Office"));
    assertEquals("Office (1), Other (0): Groups deleted.", phone.groupList(1047, 0, null));
    assertEquals("Other (1): Groups deleted.", phone.groupList(1050, 0, null));
    assertEquals("Favourites (0): | Groups: Other (1) [15550304] | # (1): 15550304", phone.contactsTab(""));
  }

  @Test
  public void contactsAndGroupsOutlastARestart() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
    PhoneApi anna = Phone.start("5550306");
    anna.signIn();
    anna.editProfile("Anna Smith", "", 2000, 1, 2, 0, true, png.toByteArray());
    PhoneApi bob = Phone.start("5550307");
    bob.signIn();
    bob.editProfile("Bob Jones", "Out fishing", 2000, 1, 2, 2, true, png.toByteArray());
    String dir = Files.createTempDirectory("phone").toString();
    PhoneApi phone = Phone.start("5550305", dir);
    phone.signIn();
    assertEquals("Buddy request sent.", phone.addBuddy("+1", "5550306"));
    assertEquals("Buddy request sent.", phone.addBuddy("+1", "5550307"));
    assertEquals("Team (0), Other (2)", phone.groupList(1045, 0, "Team"));
    assertEquals("Bob Jones", phone.groupMembers(0, "15550307", true));
    String tab = phone.contactsTab("");
    assertEquals("Favourites (0): | Groups: Team (1) [Bob Jones] Other (1) [Anna Smith] | A (1): Anna Smith | B (1): Bob Jones", tab);
    // the stores written on exit are read back whole on the next start
    phone.exit();
    assertEquals(tab, Phone.start("5550305", dir).contactsTab(""));
  }
}
