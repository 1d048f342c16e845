/*
 * Bridges JSR 75 PIM items and text. It imports a vCard string into the device contact list, and
 * serializes contacts and events using the first supported vCard or vCalendar format. It also
 * derives display strings for contacts and events. All methods are static; they share only the
 * read-only priorityFields table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class PimSerializer {
  // Event fields preferred when picking a display value, highest priority first
  private static final int [] priorityFields = new int[] {
    Event.START,
    Event.NOTE,
    Event.LOCATION
  };
  
  /**
   * Decodes the string as UTF-8 and imports only the first parsed item, cast to Contact; if
   * nothing parses, items[0] throws ArrayIndexOutOfBoundsException before any list is opened.
   */
  public static final Contact importVcard(String vcard) throws PIMException, IOException {
    Log.write(new StringBuffer()
      .append("ConversationViewController.saveVcardToPim() - Save VCARD: ")
      .append(vcard).toString());
    ByteArrayInputStream net = new ByteArrayInputStream(vcard.getBytes("UTF-8"));
    PIM pim = PIM.getInstance();
    PIMItem[] items = pim.fromSerialFormat(net, "UTF-8");
    Log.write("Parsed " + items.length + " contacts");
    Contact cnt = (Contact)items[0];
    // Opened read-write because importContact adds to this list; the finally block closes it on
    // every path, including the null return.
    ContactList cl = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
    try {
      cnt = cl.importContact(cnt);
      // A null from importContact is returned as is, with nothing committed.
      if (cnt == null) {
          Log.write("ERROR: failed to save contact");
          return cnt;
      }
      // Commit persists the imported copy, not the parsed item.
      cnt.commit();
      return cnt;
    } finally {
      cl.close();
    }
  }
  
  /**
   * Returns null when no supported contact format name starts with "VCARD". Encoding and PIM
   * failures are rethrown as IllegalStateException carrying only the message.
   */
  public static final String exportVcard(Contact contact) {
    String vcard = null;
    String vcardFormat = null;
    String[] formats = PIM.getInstance().supportedSerialFormats(PIM.CONTACT_LIST);
    for (String format : formats) {
        if (format.startsWith("VCARD")) {
            vcardFormat = format;
            break;
        }
    }
    
    try {
        if (StringUtil.isNotEmpty(vcardFormat)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PIM.getInstance().toSerialFormat(contact, baos, "UTF-8", vcardFormat);
            vcard = new String(baos.toByteArray(), "UTF-8");
            Log.write("VCARD DATA: " + vcard);
        }
        return vcard;
    } catch (UnsupportedEncodingException use) {
        throw new IllegalStateException(use.getMessage());
    } catch (PIMException pe) {
        throw new IllegalStateException(pe.getMessage());
    }
  }
  
  /**
   * Falls back from formatted name to phone number to "???", so the result is never null when the
   * contact has values.
   */
  public static final String contactName(Contact c) {
    String name = null;
    if (c.countValues(Contact.FORMATTED_NAME) > 0) {
      name = c.getString(Contact.FORMATTED_NAME, 0);
    }
    else if (c.countValues(Contact.TEL) > 0) {
      // A negative preferred index means no number is marked preferred, so the first number is
      // used instead.
      if (c.getPreferredIndex(Contact.TEL) >= 0) {
        name = c.getString(Contact.TEL, c.getPreferredIndex(Contact.TEL));
      } else {
        name = c.getString(Contact.TEL, 0);
      }
    }
    else {
      name = "???";
    }
    return name;
  }
  
  /**
   * Prefers a phone number over an email, within each the preferred value or else the first;
   * returns "" when the contact has neither.
   */
  public static final String contactLabel(Contact c) {
    String label = "";
    if (c.countValues(Contact.TEL) > 0) {
      if (c.getPreferredIndex(Contact.TEL) >= 0) {
        label = c.getString(Contact.TEL, c.getPreferredIndex(Contact.TEL));
      }
      else {
        label = c.getString(Contact.TEL, 0);
      }
    }
    else if (c.countValues(Contact.EMAIL) > 0) {
      if (c.getPreferredIndex(Contact.EMAIL) >= 0) {
        label = c.getString(Contact.EMAIL, c.getPreferredIndex(Contact.EMAIL));
      }
      else {
        label = c.getString(Contact.EMAIL, 0);
      }
    }
    return label;
  }
  
  /**
   * Uses the first SUMMARY value if the event has that field, otherwise or when it is empty, the
   * event list's name.
   */
  public static final String eventSummary(EventList evl, Event evt) {
    String name = null;
    
    int[] fields = evt.getFields();
    for(int i = 0; i < fields.length; i++) {
      if(fields[i] == Event.SUMMARY) {
        name = evt.getString(fields[i], 0);
        Log.write("summary: " + name);
        break;
      }
    }
    if(StringUtil.isEmpty(name)) {
      name = evl.getName();
      Log.write("name: " + name);
    }
    return name;
  }
  
  /**
   * Returns the highest-priority non-empty field value as a string, or null if none. Priority is
   * the field's index in priorityFields; all other fields share priority 3. Ties keep the earlier
   * field in getFields order. For example, with fields LOCATION then START, LOCATION is chosen
   * first (p=2) and START then replaces it (p=0).
   */
  public static final String pickEventField(EventList evl,
                                     Event evt,
                                     String format,
                                     LabelProvider lp) {
    String highestKey = null;
    
    int[] fields = evt.getFields();
    // Starts above every possible priority so the first non-empty field always wins.
    int ps = Integer.MAX_VALUE;
    for(int i = 0; i < fields.length; i++) {
      // Fields without values are skipped, since reading index 0 from them would fail.
      if(evt.countValues(fields[i]) != 0) {
        
        final int fieldType = evl.getFieldDataType(fields[i]);
        int p = 0;
        // Linear search; p ends equal to priorityFields.length when the field is not listed.
        while(p < priorityFields.length) {
          if(priorityFields[p] == fields[i]) {
            break;
          }
          p++;
        }
        // Strictly greater, so a later field of equal priority never replaces the current choice.
        if(ps > p) {
          String fstr = null;
          // Only the first value is read; data types not listed here leave fstr null and the field
          // is ignored.
          switch(fieldType) {
            case PIMItem.BINARY:
              fstr = StringUtil.toHex(evt.getBinary(fields[i], 0));
              break;
            case PIMItem.BOOLEAN:
              fstr = String.valueOf(evt.getBoolean(fields[i], 0));
              break;
            case PIMItem.DATE:
              // Dates are rendered with the caller's format pattern and label provider.
              fstr = DateFormatter.format(format, evt.getDate(fields[i], 0), lp);
              break;
            case PIMItem.INT:
              fstr = String.valueOf(evt.getInt(fields[i], 0));
              break;
            case PIMItem.STRING:
              fstr = evt.getString(fields[i], 0);
              break;
          }
          // An empty value does not lower ps, so a lower-priority field can still be chosen
          // afterwards.
          if(StringUtil.isNotEmpty(fstr)) {
            highestKey = fstr;
            ps = p;
            Log.write("chose field: " + fields[i] + " value: " + highestKey);
          }
        }
      }
    }
    return highestKey;
  }
  
  /**
   * Same as exportVcard but for events, matching formats that start with "VCAL", and without
   * logging the result.
   */
  public static final String exportVcal(Event event) {
    String vcal = null;
    String vcardFormat = null;
    String[] formats = PIM.getInstance().supportedSerialFormats(PIM.EVENT_LIST);
    for (String format : formats) {
        if (format.startsWith("VCAL")) {
            vcardFormat = format;
            break;
        }
    }
    
    try {
        if (StringUtil.isNotEmpty(vcardFormat)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PIM.getInstance().toSerialFormat(event, baos, "UTF-8", vcardFormat);
            vcal = new String(baos.toByteArray(), "UTF-8");
        }
        return vcal;
    } catch (UnsupportedEncodingException use) {
        throw new IllegalStateException(use.getMessage());
    } catch (PIMException pe) {
        throw new IllegalStateException(pe.getMessage());
    }
  }
  
  
  
}
