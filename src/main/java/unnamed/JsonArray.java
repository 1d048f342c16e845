/*
 * Reads a JSON array through the shared JsonObject cursor, keeping the values in order in a
 * Vector; toString formats through JsonObject.append.
 */
package unnamed;

import java.util.Vector;

/**
 * A JSON array, read as part of a JsonObject.
 */
public final class JsonArray {
    private final Vector items = new Vector();

    JsonArray(JsonObject.Cursor in) throws JsonException {
        if (in.nextClean() != '[') {
            throw in.error("A JSON array must begin with '['");
        }
        while (true) {
            char ch = in.nextClean();
            if (ch == ']') {
                return;
            }
            // Steps back one character because readValue begins with its own nextClean.
            in.pos--;
            // A JSON null is stored as a null element here, while JsonObject drops null members.
            items.addElement(in.readValue());
            ch = in.nextClean();
            // A ']' right after ',' ends the array at the loop's first check, so "[1,]" has one
            // element.
            if (ch == ']') {
                return;
            }
            if (ch != ',') {
                throw in.error("Expected ',' or ']'");
            }
        }
    }

    public final int size() {
        return items.size();
    }

    final Object opt(int index) {
        return items.elementAt(index);
    }

    /** Returns null when the element is not an object. */
    public final JsonObject getObject(int index) {
        Object value = items.elementAt(index);
        return value instanceof JsonObject ? (JsonObject)value : null;
    }

    /** Throws when the element is not an object. */
    public final JsonObject get(int index) throws JsonException {
        JsonObject value = getObject(index);
        if (value == null) {
            throw new JsonException("JsonArray[" + index + "] is not a JsonObject");
        }
        return value;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        JsonObject.append(sb, this, 0, 0);
        return sb.toString();
    }
}
