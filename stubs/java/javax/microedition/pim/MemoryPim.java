// Stand-in for the device's JSR 75 PIM, which MicroEmulator 2.0.4 lacks: one phone book and one
// calendar held in memory, seeded at first use from the vCard / vCalendar file that the system
// property "pim.file" names, with a vCard 2.1 / vCalendar 1.0 reader and writer.
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Unlike a device PIM, this one keeps only FN (or a name built from N), TEL and EMAIL for
 * contacts, and SUMMARY, DTSTART, DTEND, LOCATION and DESCRIPTION for events; every other vCard or
 * vCalendar property is dropped on reading and never written.
 */
final class MemoryPim extends PIM {
    private static final String CONTACTS = "Contacts";
    private static final String CALENDAR = "Calendar";
    // Property names and the fields they map to, in the order they are written.
    private static final String[] CONTACT_PROPERTIES = {"FN", "TEL", "EMAIL"};
    private static final int[] CONTACT_FIELDS = {Contact.FORMATTED_NAME, Contact.TEL, Contact.EMAIL};
    private static final String[] EVENT_PROPERTIES = {"SUMMARY", "DTSTART", "DTEND", "LOCATION", "DESCRIPTION"};
    private static final int[] EVENT_FIELDS = {Event.SUMMARY, Event.START, Event.END, Event.LOCATION, Event.NOTE};

    private final Vector contacts = new Vector();
    private final Vector events = new Vector();

    /**
     * Loading the phone book and calendar from a file at construction has no counterpart in JSR
     * 75; a missing property leaves both empty, and a file that cannot be read or parsed is
     * reported on standard error and also leaves them empty.
     */
    MemoryPim() {
        String file = System.getProperty("pim.file");
        if (file == null) {
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                PIMItem[] items = fromSerialFormat(in, "UTF-8");
                for (int i = 0; i < items.length; i++) {
                    MemoryItem item = (MemoryItem) items[i];
                    item.store = item instanceof Contact ? contacts : events;
                    item.store.addElement(item);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            System.err.println("PIM: cannot load " + file + ": " + e);
        }
    }

    /**
     * A type other than contact or event list gives an empty array here, where JSR 75 throws
     * IllegalArgumentException for a value that is not a list type.
     */
    public String[] listPIMLists(int pimListType) {
        if (pimListType == CONTACT_LIST) {
            return new String[] {CONTACTS};
        }
        if (pimListType == EVENT_LIST) {
            return new String[] {CALENDAR};
        }
        return new String[0];
    }

    /**
     * The mode is ignored, so a list opened READ_ONLY still lets items be imported and committed,
     * where JSR 75 enforces the mode; each call returns a new list over the same shared store.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType == CONTACT_LIST) {
            return new MemoryContactList(CONTACTS, contacts);
        }
        if (pimListType == EVENT_LIST) {
            return new MemoryEventList(CALENDAR, events);
        }
        throw new PIMException("List type " + pimListType + " is not supported");
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        PIMList list = openPIMList(pimListType, mode);
        if (!list.getName().equals(name)) {
            throw new PIMException("No list named " + name);
        }
        return list;
    }

    public String[] supportedSerialFormats(int pimListType) {
        if (pimListType == CONTACT_LIST) {
            return new String[] {"VCARD/2.1"};
        }
        if (pimListType == EVENT_LIST) {
            return new String[] {"VCALENDAR/1.0"};
        }
        return new String[0];
    }

    public PIMItem[] fromSerialFormat(InputStream is, String enc)
            throws PIMException, UnsupportedEncodingException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        try {
            int n;
            while ((n = is.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        Vector items = parse(new String(data.toByteArray(), enc == null ? "UTF-8" : enc));
        if (items.size() == 0) {
            throw new PIMException("No vCard or vCalendar event found");
        }
        PIMItem[] result = new PIMItem[items.size()];
        items.copyInto(result);
        return result;
    }

    /**
     * dataFormat is ignored, where JSR 75 throws IllegalArgumentException for a format that is not
     * supported; a null enc also fails in getBytes here, while JSR 75 takes null as UTF-8.
     */
    public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat)
            throws PIMException, UnsupportedEncodingException {
        MemoryItem m = (MemoryItem) item;
        StringBuffer sb = new StringBuffer();
        if (item instanceof Contact) {
            sb.append("BEGIN:VCARD\r\nVERSION:2.1\r\n");
            // vCard 2.1 requires N; the formatted name stands in for it.
            if (m.countValues(Contact.FORMATTED_NAME) > 0) {
                sb.append("N:").append(escape(m.getString(Contact.FORMATTED_NAME, 0))).append("\r\n");
            }
            write(sb, m, CONTACT_PROPERTIES, CONTACT_FIELDS, enc);
            sb.append("END:VCARD\r\n");
        } else {
            sb.append("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n");
            write(sb, m, EVENT_PROPERTIES, EVENT_FIELDS, enc);
            sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
        }
        byte[] bytes = sb.toString().getBytes(enc);
        try {
            os.write(bytes);
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    private static void write(StringBuffer sb, MemoryItem item, String[] properties, int[] fields, String enc) {
        for (int k = 0; k < fields.length; k++) {
            for (int i = 0; i < item.countValues(fields[k]); i++) {
                sb.append(properties[k]);
                if ((item.getAttributes(fields[k], i) & Contact.ATTR_PREFERRED) != 0) {
                    sb.append(";PREF");
                }
                if (properties[k].startsWith("DT")) {
                    sb.append(':').append(formatDate(item.getDate(fields[k], i)));
                } else {
                    String value = item.getString(fields[k], i);
                    for (int c = 0; c < value.length(); c++) {
                        if (value.charAt(c) > 127) {
                            sb.append(";CHARSET=").append(enc);
                            break;
                        }
                    }
                    sb.append(':').append(escape(value));
                }
                sb.append("\r\n");
            }
        }
    }

    private static Vector parse(String text) throws PIMException, UnsupportedEncodingException {
        Vector items = new Vector();
        Vector lines = unfold(text);
        MemoryItem item = null;
        String name = null;
        int nested = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            Vector params = split(line.substring(0, colon), ';');
            String property = ((String) params.elementAt(0)).trim().toUpperCase();
            // "item1.TEL" is TEL in group item1
            property = property.substring(property.lastIndexOf('.') + 1);
            String value = line.substring(colon + 1);
            boolean quotedPrintable = false;
            String charset = null;
            int attrs = 0;
            for (int p = 1; p < params.size(); p++) {
                String param = ((String) params.elementAt(p)).trim().toUpperCase();
                if (param.endsWith("QUOTED-PRINTABLE")) {
                    quotedPrintable = true;
                } else if (param.startsWith("CHARSET=")) {
                    charset = param.substring(8);
                } else if (param.equals("PREF")
                        || param.startsWith("TYPE=") && ("," + param.substring(5) + ",").indexOf(",PREF,") >= 0) {
                    attrs = Contact.ATTR_PREFERRED;
                }
            }
            if (quotedPrintable) {
                // a '=' at the end of the line is a soft line break
                while (value.endsWith("=") && i + 1 < lines.size()) {
                    value = value.substring(0, value.length() - 1) + lines.elementAt(++i);
                }
                value = decodeQuotedPrintable(value, charset);
            }
            if (property.equals("BEGIN") || property.equals("END")) {
                value = value.trim().toUpperCase();
                if (!value.equals("VCARD") && !value.equals("VEVENT")) {
                    // a component inside the item, such as VALARM, is skipped
                    nested += item == null ? 0 : property.equals("BEGIN") ? 1 : -1;
                } else if (property.equals("BEGIN")) {
                    item = value.equals("VCARD") ? (MemoryItem) new MemoryContact() : new MemoryEvent();
                    name = null;
                    nested = 0;
                } else if (item != null) {
                    // with no FN, the name is built from N
                    if (item instanceof Contact && item.countValues(Contact.FORMATTED_NAME) == 0 && name != null) {
                        item.addValue(Contact.FORMATTED_NAME, 0, name);
                    }
                    items.addElement(item);
                    item = null;
                }
            } else if (nested > 0) {
                continue;
            } else if (item instanceof Contact) {
                if (property.equals("N")) {
                    name = fullName(value);
                } else {
                    put(item, CONTACT_PROPERTIES, CONTACT_FIELDS, property, attrs, value);
                }
            } else if (item != null) {
                put(item, EVENT_PROPERTIES, EVENT_FIELDS, property, 0, value);
            }
        }
        return items;
    }

    private static void put(MemoryItem item, String[] properties, int[] fields, String property, int attrs,
            String value) throws PIMException {
        for (int k = 0; k < properties.length; k++) {
            if (properties[k].equals(property)) {
                if (property.startsWith("DT")) {
                    item.addValue(fields[k], attrs, new Long(parseDate(value.trim())));
                } else if (value.trim().length() > 0) {
                    item.addValue(fields[k], attrs, unescape(value));
                }
                return;
            }
        }
    }

    // N is family;given;middle;prefix;suffix
    private static String fullName(String value) {
        Vector parts = split(value, ';');
        int[] order = {3, 1, 2, 0, 4};
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < order.length; k++) {
            if (order[k] < parts.size()) {
                String part = unescape((String) parts.elementAt(order[k])).trim();
                if (part.length() > 0) {
                    sb.append(sb.length() > 0 ? " " : "").append(part);
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    // Lines starting with a space or a tab continue the line before.
    private static Vector unfold(String text) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\r' && text.charAt(end) != '\n') {
                end++;
            }
            String line = text.substring(start, end);
            if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && lines.size() > 0) {
                lines.setElementAt(lines.lastElement() + line.substring(1), lines.size() - 1);
            } else if (line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        return lines;
    }

    private static Vector split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, index));
            start = index + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n' || c == 'N') {
                    c = '\n';
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == ';' || c == ',') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c != '\r') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String decodeQuotedPrintable(String s, String charset) throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            out.write(c);
        }
        return new String(out.toByteArray(), charset == null ? "UTF-8" : charset);
    }

    // yyyyMMdd, yyyyMMddTHHmm[ss], with or without '-' and ':'; a trailing Z means UTC, else local time.
    private static long parseDate(String s) throws PIMException {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                digits.append(s.charAt(i));
            }
        }
        String d = digits.toString();
        if (d.length() != 8 && d.length() != 12 && d.length() != 14) {
            throw new PIMException("Bad date: " + s);
        }
        Calendar c = Calendar.getInstance(s.toUpperCase().endsWith("Z")
                ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        c.set(Calendar.YEAR, Integer.parseInt(d.substring(0, 4)));
        c.set(Calendar.MONTH, Integer.parseInt(d.substring(4, 6)) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d.substring(6, 8)));
        c.set(Calendar.HOUR_OF_DAY, d.length() > 8 ? Integer.parseInt(d.substring(8, 10)) : 0);
        c.set(Calendar.MINUTE, d.length() > 8 ? Integer.parseInt(d.substring(10, 12)) : 0);
        c.set(Calendar.SECOND, d.length() > 12 ? Integer.parseInt(d.substring(12, 14)) : 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime().getTime();
    }

    private static String formatDate(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(millis));
        int[] parts = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i == 3) {
                sb.append('T');
            }
            if (parts[i] < 10) {
                sb.append('0');
            }
            sb.append(parts[i]);
        }
        return sb.append('Z').toString();
    }
}
