package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Group chat and broadcast, started with their entries in the chats tab's Options. */
public class GroupChatJobsTest {

  @Test
  public void aGroupChatAndABroadcastReachTheMembersPicked() throws Exception {
    Phone.startServer();
    // Anna Smith, Carla Lee and Bob Jones, in the phone book of stubs/pim-sample.vcf; Bob, registered last, has both
    PhoneApi anna = Phone.register("5550100001", "Anna");
    PhoneApi carla = Phone.register("5550100004", "Carla");
    PhoneApi bob = Phone.register("5550100003", "Bob");
    assertEquals("Anna Smith", bob.buddyName("15550100001"));
    assertEquals("Carla Lee", bob.buddyName("15550100004"));
    // The tab names are at y 33, and x 120 is the middle of the 240-pixel-wide display, which is
    // where the Chats tab sits.
    assertEquals("BuddyCell", bob.click(120, 33));

    // Options, New group chat: Bob picks both, then the left soft key opens the chat
    assertEquals("ContactSelectScreen", bob.choose(1064));
    pickBoth(bob);
    assertEquals("Anna Smith, Carla Lee|(2)", bob.text());
    // its Options list the members picked
    assertEquals("AttachmentRow", bob.choose(1144));
    assertEquals("Info|Anna Smith|Carla Lee", bob.text());
    assertEquals("ConversationViewController", bob.key(-7));
    bob.key(-5);
    bob.type("Hi both");
    bob.key(-5);
    // each member, off the message socket, gets it pushed, and Yes opens the group's chat
    PhoneApi[] members = { anna, carla };
    for (int i = 0; i < members.length; i++) {
      // The notice names the sender by number, with its country code and without the plus.
      assertEquals("ContactSelectScreen: New message from 15550100003\nRead it now?", members[i].await("New message"));
      assertEquals("ConversationViewController", members[i].key(-5));
      assertTrue(members[i].awaitText("|Hi both|").indexOf("|Hi both|") > 0);
    }

    // Options, Broadcast message: each receiver gets it in a chat of its own with Bob, beside the group's
    assertEquals("BuddyCell", bob.key(-7));
    assertEquals("ContactSelectScreen", bob.choose(1026));
    pickBoth(bob);
    bob.key(-5);
    bob.type("News for both");
    bob.key(-5);
    String[] others = { "Carla Lee", "Anna Smith" };
    for (int i = 0; i < members.length; i++) {
      assertEquals("BuddyCell", members[i].key(-7));
      // The newest chat comes first. Each receiver sees the group chat titled with Bob and the
      // other member, not with itself.
      String rows = "Bob Jones (1)|News for both|Bob Jones, " + others[i] + "|Hi both";
      assertEquals("Contacts|Chats|Profile|" + rows, members[i].awaitText(rows));
    }
  }

  /** In the list of buddies the entry opens: down to Anna's row and tick, down past C to Carla's and tick, done. */
  private static void pickBoth(PhoneApi bob) throws Exception {
    int[] keys = { -2, -2, -5, -2, -2, -5 };
    for (int i = 0; i < keys.length; i++) {
      bob.key(keys[i]);
    }
    assertEquals("ConversationViewController", bob.key(-6));
  }
}
