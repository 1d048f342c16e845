/*
 * Formats a date as text from a pattern in which each '%' followed by one letter is replaced by a
 * calendar field, a label or a control character, and every other character is copied unchanged.
 * The long-timestamp overload turns the value into a Date through ServiceLocator, places it in a
 * Calendar in the captured default zone, and hands that Calendar to the pattern overload. The
 * pattern overload splits the pattern into literal runs and field letters. appendField writes one
 * field into the shared buffer.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatter {

   private DateFormatter() {
   }

   /**
    * Read once when the class loads, so a later change to the JVM default time zone does not
    * affect the timestamp overload.
    */
   public static final TimeZone defaultTimeZone;

   static {
      defaultTimeZone = TimeZone.getDefault();
   }

   /**
    * Converts the timestamp through ServiceLocator and formats it in the default time zone
    * captured at class load.
    */
   public static final String format(final String pattern, final long timestamp,
         final LabelProvider labels) throws IllegalArgumentException {
      final Date date = ServiceLocator.getInstance().formatDate(timestamp);
      final Calendar calendar = Calendar.getInstance(defaultTimeZone);
      calendar.setTime(date);
      return format(pattern, calendar, labels);
   }

   public static final String format(final String pattern, final Calendar calendar,
         final LabelProvider labels) throws IllegalArgumentException {
      // A null pattern gives null and an empty pattern gives an empty string, so the scan below
      // always sees at least one character.
      if (pattern == null) {
         return null;
      }

      if (pattern.length() == 0) {
         return "";
      }

      final StringBuffer buffer = new StringBuffer();
      final char characters[] = pattern.toCharArray();
      // tokenIndex is the start of the next literal run and tokenEnd is the last valid index. For
      // example, "a%Yb" has tokenEnd 3: the loop appends "a", formats 'Y', and moves tokenIndex to
      // 3.
      int fieldIndex, fieldEnd, tokenIndex = 0;
      int tokenEnd = pattern.length() - 1;

      while (true) {

         // indexOf returns -1 once no '%' remains. That is below tokenIndex, so the loop ends, and
         // the tail from tokenIndex is appended after it.
         fieldEnd = pattern.indexOf('%', tokenIndex);
         // A trailing '%' has no letter after it, so characters[fieldEnd + 1] would be past the
         // array end. It is rejected before that read.
         if (fieldEnd == tokenEnd) {
            throw new IllegalArgumentException("Invalid format, ends with %.");
         }
         else if (fieldEnd < tokenIndex) {
            break;
         }

         if (fieldEnd > tokenIndex) {
            // Copies the literal characters between the previous field and this '%'.
            buffer.append(characters, tokenIndex, fieldEnd - tokenIndex);
         }
         fieldIndex = fieldEnd + 1;
         appendField(buffer, characters[fieldIndex], calendar, labels);
         tokenIndex = fieldIndex + 1;

      }

      if (tokenIndex <= tokenEnd) {
         // Appends the literal tail after the last field. For "%Y" tokenIndex ends at 2, which is
         // past tokenEnd 1, so nothing is appended.
         buffer.append(characters, tokenIndex, tokenEnd - tokenIndex + 1);
      }

      return buffer.toString();
   }

   private final static void appendField(final StringBuffer buffer, final char letter,
         final Calendar calendar, final LabelProvider labels)
         throws IllegalArgumentException {
      int value = 0;

      // Each letter appends at most one value. Unknown letters reach the default branch and throw,
      // which aborts the whole format call.
      switch (letter) {
         case '%':
            buffer.append('%');
            break;
         case 'C':
            // Century from integer division: 2024 / 100 gives 20. Values below 10 get one leading
            // zero.
            value = calendar.get(Calendar.YEAR) / 100;
            if (value < 10) {
               buffer.append('0');
            }
            buffer.append(value);
            break;
         case 'y':
         case 'Y':
            // 'y' keeps the last two digits, so 2005 becomes 5 and is then padded to "05". 'Y'
            // pads to four digits, so 987 becomes "0987".
            value = calendar.get(Calendar.YEAR);
            if (letter == 'y') {
               value = value % 100;
            }
            else {
               if (value < 1000) {
                  buffer.append('0');
               }
               if (value < 100) {
                  buffer.append('0');
               }
            }
            if (value < 10) {
               buffer.append('0');
            }
            buffer.append(value);
            break;
         case 'b':
         case 'B':
         case 'h':
            // Calendar.MONTH is zero-based and is passed as is to the labels: 'B' uses
            // getEmptyHint, while 'b' and 'h' use getEmptyText.
            value = calendar.get(Calendar.MONTH);
            String monthString;
            if (letter == 'B') {
               monthString = labels.getEmptyHint(value);
            }
            else {
               monthString = labels.getEmptyText(value);
            }
            buffer.append(monthString);
            break;
         case 'm':
            value = calendar.get(Calendar.MONTH) + 1;
            if (value < 10) {
               buffer.append('0');
            }
            buffer.append(value);
            break;
         case 'd':
         case 'e':
            // Day of month below 10 is padded with a space for 'e' and with a zero for 'd'.
            value = calendar.get(Calendar.DATE);
            if (value < 10) {
               if (letter == 'e') {
                  buffer.append(' ');
               }
               else {
                  buffer.append('0');
               }
            }
            buffer.append(value);
            break;
         case 'j':
            // %j is not supported; nothing is appended.
            break;
         case 'H':
         case 'I':
            // For 'I', hour 0 becomes 12 and hours above 12 wrap, so 15 gives 3, while 12 stays
            // 12. 'H' keeps the 0 to 23 value.
            value = calendar.get(Calendar.HOUR_OF_DAY);
            if (letter == 'I') {
               if (value == 0) {
                  value = 12;
               }
               else if (value > 12) {
                  value = value % 12;
               }
            }
            if (value < 10) {
               buffer.append('0');
            }
            buffer.append(value);
            break;
         case 'M':
            value = calendar.get(Calendar.MINUTE);
            if (value < 10) {
               buffer.append('0');
            }
            buffer.append(value);
            break;
         case 'S':
            value = calendar.get(Calendar.SECOND);
            if (value < 10) {
               buffer.append('0');
            }
            buffer.append(value);
            break;
         case 'u':
         case 'w':
            // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7). 'w' subtracts 1, giving Sunday 0.
            // For 'u', Sunday is first lifted to 8, so it becomes 7, and Monday is 1 for both
            // letters.
            value = calendar.get(Calendar.DAY_OF_WEEK);
            if (letter == 'u' && value == Calendar.SUNDAY) {
               value = Calendar.SATURDAY + Calendar.SUNDAY;
            }
            value = value - Calendar.SUNDAY;
            buffer.append(value);
            break;
         case 'W':
            // %W is not supported; nothing is appended.
            break;
         case 'p':
         case 'P':
            // am is true for hours 0 to 11. 'P' takes its text from getOkLabel and 'p' from
            // getCancelLabel.
            value = calendar.get(Calendar.HOUR_OF_DAY);
            boolean am = value < 12;
            String ampm;
            if (letter == 'P') {
               ampm = labels.getOkLabel(am);
            }
            else {
               ampm = labels.getCancelLabel(am);
            }
            buffer.append(ampm);
            break;
         case 'r':
            buffer.append('\r');
            break;
         case 'n':
            buffer.append('\n');
            break;
         case 't':
            buffer.append('\t');
            break;
         case 'z':
            TimeZone tz = calendar.getTimeZone();
            // The offset comes back in milliseconds. Negative offsets are flipped and given a '-'
            // sign.
            int offset =
               tz.getOffset(
                     // era: AD
                     1,
                     calendar.get(Calendar.YEAR),
                     calendar.get(Calendar.MONTH),
                     calendar.get(Calendar.DAY_OF_MONTH),
                     calendar.get(Calendar.DAY_OF_WEEK),
                     calendar.get(Calendar.MILLISECOND));
            char sign;
            if (offset < 0) {
               sign = '-';
               offset = offset * -1;
            }
            else {
               sign = '+';
            }
            // Example: an offset of -19800000 ms gives sign '-', 5 hours and 30 minutes, which is
            // written as "-0530".
            int hours = offset / 3600000;
            int minutes = (offset % 3600000) / (60 * 1000);
            buffer.append(sign);
            if (hours < 10) {
               buffer.append('0');
            }
            buffer.append(hours);
            if (minutes < 10) {
               buffer.append('0');
            }
            buffer.append(minutes);
            break;
         case 'Z':
            tz = calendar.getTimeZone();
            // 'Z' writes the zone ID string rather than a numeric offset.
            buffer.append(tz.getID());
            break;
         default:
            // Also reached for letters that have no case above, including lowercase ones such as
            // 'a'.
            throw new IllegalArgumentException("Invalid parameter in format string.");
      }
   }
}
