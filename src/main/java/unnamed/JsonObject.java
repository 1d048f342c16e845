package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A JSON object parsed from text. Values are String, Long, Double, Boolean, JsonObject or
 * JsonArray; a null value counts as missing. The getters never throw: a missing or unsuitable
 * value gives the default, and numbers and "true"/"false" are read from strings too.
 */
public final class JsonObject {
    private final Hashtable map = new Hashtable();

    /** The text must start with an object; a comma before '}' or ']' is accepted. */
    public JsonObject(String text) throws JsonException {
        this(new Cursor(text));
    }

    JsonObject(Cursor in) throws JsonException {
        if (in.nextClean() != '{') {
            throw in.error("A JSON object must begin with '{'");
        }
        while (true) {
            char ch = in.nextClean();
            if (ch == '}') {
                return;
            }
            if (ch != '"') {
                throw in.error("Expected a key");
            }
            String key = in.readString();
            if (in.nextClean() != ':') {
                throw in.error("Expected ':' after a key");
            }
            Object value = in.readValue();
            if (value != null) {
                map.put(key, value);
            }
            ch = in.nextClean();
            if (ch == '}') {
                return;
            }
            if (ch != ',') {
                throw in.error("Expected ',' or '}'");
            }
        }
    }

    public final boolean hasKey(String key) {
        return map.containsKey(key);
    }

    /** Returns null when the key is missing. */
    public final String getString(String key) {
        return getString(key, null);
    }

    public final String getString(String key, String defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public final String getStringValue(String key) {
        return getString(key, null);
    }

    public final String getOptionalString(String key) {
        return getString(key, null);
    }

    /** Returns "" when the key is missing. */
    public final String optString(String key) {
        return getString(key, "");
    }

    public final String optString(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public final long getLong(String key, long defaultValue) {
        Object value = map.get(key);
        if (value instanceof Long) {
            return ((Long)value).longValue();
        }
        if (value instanceof Double) {
            return (long)((Double)value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String)value).trim());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    public final long getLong(String key) {
        return getLong(key, 0L);
    }

    public final long optLong(String key, long defaultValue) {
        return getLong(key, defaultValue);
    }

    public final int getInt(String key, int defaultValue) {
        return (int)getLong(key, defaultValue);
    }

    public final int getInt(String key) {
        return (int)getLong(key, 0L);
    }

    public final int optInt(String key) {
        return (int)getLong(key, 0L);
    }

    public final int optInt(String key, int defaultValue) {
        return (int)getLong(key, defaultValue);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue();
        }
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /** Returns null when the value is missing or not an array. */
    public final JsonArray getArray(String key) {
        Object value = map.get(key);
        return value instanceof JsonArray ? (JsonArray)value : null;
    }

    /** Returns null when the value is missing or not an object. */
    public final JsonObject getObject(String key) {
        Object value = map.get(key);
        return value instanceof JsonObject ? (JsonObject)value : null;
    }

    public final String toString() {
        return toString(0);
    }

    /** With indent > 0 each member goes on its own line, indented by that many spaces a level. */
    public final String toString(int indent) {
        StringBuffer sb = new StringBuffer();
        append(sb, this, indent, 0);
        return sb.toString();
    }

    static void append(StringBuffer sb, Object value, int indent, int level) {
        if (value instanceof JsonObject) {
            Hashtable members = ((JsonObject)value).map;
            sb.append('{');
            for (Enumeration e = members.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                newLine(sb, indent, level + 1);
                quote(sb, key);
                sb.append(':');
                append(sb, members.get(key), indent, level + 1);
                if (e.hasMoreElements()) {
                    sb.append(',');
                }
            }
            if (!members.isEmpty()) {
                newLine(sb, indent, level);
            }
            sb.append('}');
        } else if (value instanceof JsonArray) {
            JsonArray array = (JsonArray)value;
            sb.append('[');
            for (int i = 0; i < array.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                newLine(sb, indent, level + 1);
                append(sb, array.opt(i), indent, level + 1);
            }
            if (array.size() > 0) {
                newLine(sb, indent, level);
            }
            sb.append(']');
        } else if (value instanceof String) {
            quote(sb, (String)value);
        } else {
            sb.append(value);
        }
    }

    private static void newLine(StringBuffer sb, int indent, int level) {
        if (indent > 0) {
            sb.append('\n');
            for (int i = indent * level; i > 0; i--) {
                sb.append(' ');
            }
        }
    }

    static void quote(StringBuffer sb, String text) {
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch == '\n') {
                sb.append("\\n");
            } else if (ch == '\r') {
                sb.append("\\r");
            } else if (ch == '\t') {
                sb.append("\\t");
            } else if (ch < ' ') {
                String hex = Integer.toHexString(ch);
                sb.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
            } else {
                sb.append(ch);
            }
        }
        sb.append('"');
    }

    /** Reads JSON text from a String. */
    static final class Cursor {
        private final String text;
        int pos;

        Cursor(String text) {
            this.text = text;
        }

        JsonException error(String message) {
            return new JsonException(message + " at character " + pos);
        }

        /** Skips white space; returns 0 past the end. */
        char nextClean() {
            while (pos < text.length()) {
                char ch = text.charAt(pos++);
                if (ch > ' ') {
                    return ch;
                }
            }
            pos++;
            return 0;
        }

        /** Reads the rest of a string whose opening quote has been read. */
        String readString() throws JsonException {
            StringBuffer sb = new StringBuffer();
            while (true) {
                if (pos >= text.length()) {
                    throw error("Unterminated string");
                }
                char ch = text.charAt(pos++);
                if (ch == '"') {
                    return sb.toString();
                }
                if (ch == '\\' && pos < text.length()) {
                    ch = text.charAt(pos++);
                    if (ch == 'n') {
                        ch = '\n';
                    } else if (ch == 'r') {
                        ch = '\r';
                    } else if (ch == 't') {
                        ch = '\t';
                    } else if (ch == 'b') {
                        ch = '\b';
                    } else if (ch == 'f') {
                        ch = '\f';
                    } else if (ch == 'u') {
                        try {
                            ch = (char)Integer.parseInt(text.substring(pos, pos + 4), 16);
                        } catch (RuntimeException e) {
                            throw error("Bad \\u escape");
                        }
                        pos += 4;
                    }
                }
                sb.append(ch);
            }
        }

        Object readValue() throws JsonException {
            char ch = nextClean();
            if (ch == '"') {
                return readString();
            }
            if (ch == '{' || ch == '[') {
                pos--;
                return ch == '{' ? (Object)new JsonObject(this) : new JsonArray(this);
            }
            int start = pos - 1;
            while (pos < text.length() && ",:]}[{\" \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = start < text.length() ? text.substring(start, pos) : "";
            if (word.equals("true")) {
                return Boolean.TRUE;
            }
            if (word.equals("false")) {
                return Boolean.FALSE;
            }
            if (word.equals("null")) {
                return null;
            }
            try {
                if (word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
                    return new Long(Long.parseLong(word));
                }
                return new Double(Double.parseDouble(word));
            } catch (NumberFormatException e) {
                throw error("Bad value '" + word + "'");
            }
        }
    }
}
