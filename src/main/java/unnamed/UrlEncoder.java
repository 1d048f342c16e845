/*
 * Maps each UTF-8 byte to itself, to '+' for a space, or to a %XX escape, so the output is pure
 * ASCII.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/** Form URL encoding of the UTF-8 bytes of a string; null encodes as "". */
public final class UrlEncoder {
  public static String encode(String text) {
    if (text == null) {
      return "";
    }
    byte[] bytes;
    try {
      bytes = text.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      // Falls back to the platform default charset.
      bytes = text.getBytes();
    }
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xFF keeps bytes above 127 nonnegative, so é (C3 A9) yields %C3%A9.
      int c = bytes[i] & 0xFF;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '-' || c == '_' || c == '.' || c == '*') {
        out.append((char) c);
      }
      else if (c == ' ') {
        out.append('+');
      }
      else {
        out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
    }
    return out.toString();
  }
}
