/*
 * Static string helpers: null-safe emptiness and equality tests, "%s" templating, splitting on a
 * single character, hex encoding and decoding, and a test of text direction. Every method is
 * stateless. The only shared data is DIGITS, the character table toHex uses.
 */
package unnamed;

import java.util.Vector;

public final class StringUtil {
   /**
    * toHex reads only the first sixteen entries, so its output is lowercase.
    */
   public static final char DIGITS[] = {'0', '1', '2', '3', '4',
         '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
         'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
         'w', 'x', 'y', 'z'};

   public static final boolean isEmpty(String s) {
      return s == null || s.length() == 0;
   }

   public static final boolean isNotEmpty(String s) {
      return s != null && s.length() > 0;
   }

   public static final String formatOne(String detail, String annot) {
      String list[] = new String[1];
      list[0] = annot;
      return format(detail, list);
   }

   /**
    * Each "%s" is replaced by the next part, in order. Once the parts run out, any remaining "%s"
    * stays as literal text, and extra parts are ignored; for example, "a%sb%s" with {"X"} gives
    * "aXb%s". The loop always returns on its first pass.
    */
   public static final String format(String detail, String parts[]) {
      StringBuffer appender = new StringBuffer();
      int element = 0;
      char chars[] = detail.toCharArray();
      int add_at = 0;
      do {
         int anchor;
         for (; element < parts.length &&
               (anchor = detail.indexOf("%s", add_at)) >= 0; add_at = anchor + "%s".length()) {
            appender.append(chars, add_at, anchor - add_at);
            appender.append(parts[element++]);
         }

         if (add_at < detail.length())
            appender.append(chars, add_at, detail.length() - add_at);
         return appender.toString();
      } while (true);
   }

   public static final String defaultIfEmpty(String test, String alternative) {
      if (isEmpty(test))
         return alternative;
      else
         return test;
   }

   public static final boolean equalsNullSafe(String left, String right) {
      if (left == null)
         return right == null;
      else
         return left.equals(right);
   }

   public static final boolean equalsIgnoreCaseNullSafe(String left, String right) {
      if (left == null)
         return right == null;
      else
         return left.equalsIgnoreCase(right);
   }

   /**
    * Matches the ASCII control whitespace characters, the separators 28 to 31, space, no-break
    * space (160), figure space (8199) and narrow no-break space (8239).
    */
   public static final boolean isWhitespace(char candidate) {
      switch (candidate) {
         case '\t':
         case '\n':
         case '\013':
         case '\f':
         case '\r':
         case 28:
         case 29:
         case 30:
         case 31:
         case ' ':
         case 160:
         case 8199:
         case 8239:
            return true;
         default:
            return false;
      }
   }

   /**
    * Consecutive delimiters give empty strings, but an empty final piece is dropped; for example,
    * "a,,b," split on ',' gives ["a", "", "b"].
    */
   public static final Vector split(String text, char delimiter) {
      Vector items = new Vector();
      StringBuffer word = new StringBuffer();
      int pos = 0;
      do {
         char current;
         if (pos >= text.length())
            break;
         if ((current = text.charAt(pos)) == delimiter) {
            items.addElement(word.toString());
            word = new StringBuffer();
         } else {
            word.append(current);
         }
         pos++;
      } while (true);
      if (word.length() > 0)
         items.addElement(word.toString());
      return items;
   }

   /**
    * Decided by the first character that is not neutral. Hebrew and Arabic ranges count as
    * right-to-left. Characters below 'A', ASCII punctuation and U+2000 to U+27FF are neutral, and
    * anything else counts as left-to-right. For example, "12 " followed by a Hebrew letter returns
    * true, and "abc" returns false.
    */
   public static final boolean containsRtl(String source) {
      if (source == null)
         return false;
      int pos = 0;
      byte result = 0;
      for (; result == 0 && pos < source.length(); pos++) {
         char current;
         if ((current = source.charAt(pos)) >= '\uFB1D' && current <= '\uFEFF' || current >= '\u0591' &&
               current <= '\u08FF')
            result = -1;
         else if (current >= '\u2000' && current <= '\u27FF' || current < 'A' || current > 'Z' && current <
               'a' || current > 'z' && current < '\u007F')
            result = 0;
         else
            result = 1;
      }

      // no strongly directional character found
      if (result == 0)
         return false;
      return (result < 0);
   }

   /**
    * The third argument is a character count, not an end index, and the result has count/2 bytes.
    * For example, "0aff" with 0 and 4 gives {0x0a, 0xff}. Any character that is not a hex digit
    * throws IllegalArgumentException.
    */
   public static final byte[] fromHex(String input, int startIndex, int endIndex)
         throws IllegalArgumentException {
      int cursor = startIndex;
      int upto = startIndex + endIndex;
      byte output[] = new byte[endIndex / 2];
      int target = 0;
      for (int j = startIndex; j < upto; j++) {
         char c = Character.toLowerCase(input.charAt(j));
         if (c >= '0' && c <= '9')
            target = 0 + (c - 48);
         else if (c >= 'a' && c <= 'f')
            target = 10 + (c - 97);
         else
            throw new IllegalArgumentException();
         if (j % 2 == 0)
            target <<= 4;
         output[(j - cursor) / 2] |= target;
      }

      return output;
   }

   public static final String toHex(byte input[]) {
      return toHex(input, 0, input.length);
   }

   /**
    * The third argument is a byte count. The byte is masked with 0xff before it is split into
    * nibbles, so a byte of -1 becomes 255 and is written as "ff".
    */
   public static final String toHex(byte input[], int startIndex, int endIndex) {
      StringBuffer output = new StringBuffer();
      int limit = startIndex + endIndex;
      for (int i = startIndex; i < limit; i++) {
         byte byteValue = input[i];
         int value = byteValue & 0xff;
         output.append(DIGITS[value >> 4]);
         output.append(DIGITS[value % 16]);
      }

      return output.toString();
   }

   /**
    * Removes every leading copy of the target; for example, "xxa" becomes "a" and "xx" becomes the
    * empty string.
    */
   public static final String trimLeading(String chunk, char target) {
      if (chunk == null)
         return chunk;
      while (chunk.length() > 0 && chunk.charAt(0) == target) {
         if (chunk.length() > 1) {
            chunk = chunk.substring(1);
            continue;
         }
         chunk = "";
      }

      return chunk;
   }
}
