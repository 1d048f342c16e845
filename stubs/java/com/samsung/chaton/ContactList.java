// Stand-in for the vendor device's native address-book delta (com.samsung.chaton.ContactList), which
// MicroEmulator lacks. It reads the device phone book through the JSR 75 PIM (the PIM stand-in on the
// emulator) and gives every contact with a phone number as {"address":[{"name":..,"value":..},...]},
// one entry per number, the shape the client's own buddy search sends. The phone book keeps no change
// times, so the whole book counts as changed whatever the timestamp; the upload appends.
package com.samsung.chaton;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public class ContactList {
    private int count;
    private byte[] json;

    public ContactList(long sinceTimestamp) throws PIMException, IOException {
        StringBuffer sb = new StringBuffer("{\"address\":[");
        PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        try {
            for (Enumeration e = list.items(); e.hasMoreElements();) {
                Contact c = (Contact) e.nextElement();
                String name = c.countValues(Contact.FORMATTED_NAME) > 0 ? c.getString(Contact.FORMATTED_NAME, 0) : "";
                for (int i = 0; i < c.countValues(Contact.TEL); i++) {
                    sb.append(count++ > 0 ? ",{\"name\":" : "{\"name\":");
                    quote(sb, name).append(",\"value\":");
                    quote(sb, c.getString(Contact.TEL, i)).append('}');
                }
            }
        } finally {
            list.close();
        }
        json = sb.append("]}").toString().getBytes("UTF-8");
    }

    private static StringBuffer quote(StringBuffer sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                String hex = Integer.toHexString(c);
                sb.append("\\u00").append(hex.length() < 2 ? "0" : "").append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.append('"');
    }

    // The number of phone numbers in the JSON.
    public int getCount() {
        return count;
    }

    public byte[] getJSONItems() throws IOException {
        return json;
    }

    public void destroy() {
        json = null;
    }
}
