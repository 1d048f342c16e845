package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes compact JSON text to a Writer: objects, arrays, keys and values, with the commas
 * between them. Strings are quoted and escaped; Boolean, Integer, Long and Double values are
 * written bare.
 */
public final class XmlWriter {
    private final Writer out;
    /** Set once something was written at the current level, so the next item needs a comma. */
    private boolean comma = false;

    public XmlWriter(Writer out) {
        this.out = out;
    }

    private void write(String text, boolean separate, boolean commaAfter) throws JsonException {
        try {
            // Opening brackets, keys and values get a leading comma when one is due; closing
            // brackets never do.
            if (separate && comma) {
                out.write(",");
            }
            out.write(text);
        } catch (IOException e) {
            // Only the message of the IOException is kept.
            throw new JsonException(e.getMessage());
        }
        // After a key or an opening bracket no comma is due; after a value or a closing bracket
        // one is. So beginObject, key a, value 1, key b, value 2, endObject gives {"a":1,"b":2}.
        comma = commaAfter;
    }

    public final void beginObject() throws JsonException {
        write("{", true, false);
    }

    public final void endObject() throws JsonException {
        write("}", false, true);
    }

    public final void startArray() throws JsonException {
        write("[", true, false);
    }

    public final void endArray() throws JsonException {
        write("]", false, true);
    }

    public final void key(String name) throws JsonException {
        StringBuffer sb = new StringBuffer();
        JsonObject.quote(sb, name);
        write(sb.append(':').toString(), true, false);
    }

    public final void value(Object value) throws JsonException {
        StringBuffer sb = new StringBuffer();
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String) {
            JsonObject.quote(sb, (String)value);
        } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Double || value instanceof JsonObject || value instanceof JsonArray) {
            sb.append(value.toString());
        } else {
            // Number types not listed above, such as Float, are written quoted, as strings.
            JsonObject.quote(sb, value.toString());
        }
        write(sb.toString(), true, true);
    }
}
