/*
 * Checks that a buddy reply streamed from bytes comes out as one object per element of its "buddy"
 * array through readNext, with null after the last, and that build then returns the remaining
 * top-level fields, here the timestamp.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class JsonReplyTest {

  @Test
  public void streamedBuddyReplyIsParsedIntoObjectsAndArrays() throws Exception {
    String reply = "{\"buddy\":[{\"id\":\"b1\",\"name\":\"Ann \\\"A\\\" \\u00e9\",\"deleted\":false,"
        + "\"imgstatus\":1,\"tags\":[\"x\",{\"n\":2}]},{\"id\":\"b2\",\"deleted\":\"true\",\"status\":\"}{\"}],"
        + "\"timestamp\":\"1350000000000\"}";
    JsonObjectReader reader = new JsonObjectReader(new InputReader(new ByteArrayInputStream(reply.getBytes("UTF-8"))));

    JsonObject first = new JsonObject(reader.readNext());
    assertEquals("b1", first.getString("id"));
    assertEquals("Ann \"A\" \u00e9", first.getString("name"));
    assertEquals(false, first.getBoolean("deleted", true));
    assertEquals(1, first.optInt("imgstatus", 4));
    JsonArray tags = first.getArray("tags");
    assertEquals(2, tags.size());
    // The first tag is a plain string, so asking for an object yields null.
    assertNull(tags.getObject(0));
    assertEquals(2, tags.get(1).getInt("n"));

    JsonObject second = new JsonObject(reader.readNext());
    // A quoted "true" still reads as true.
    assertEquals(true, second.getBoolean("deleted", false));
    // This object lacks imgstatus, so the default 4 returns.
    assertEquals(4, second.optInt("imgstatus", 4));
    assertEquals("}{", second.optString("status"));
    assertNull(reader.readNext());

    JsonObject trailer = reader.build();
    assertEquals("1350000000000", trailer.optString("timestamp"));
    // The quoted timestamp also parses as a long.
    assertEquals(1350000000000L, trailer.getLong("timestamp"));
  }
}
