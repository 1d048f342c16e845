/*
 * Static helpers. Big-endian writers put a long, int or char into a byte array and report whether
 * any byte changed. Big-endian readers stop at the array's end. A formatter fills "%s"
 * placeholders. Two shortcuts show dialogs. String lists and single strings are read from and
 * written to data streams, with null written as an empty string. Two checks test characters and
 * strings for CJK ideographs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class DataUtil
{
        static
        {
                final char[] specialChars =
                { '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/', ':', ';', '<', '=', '>', '?', '@', '[', '\\', ']', '^', '_', '`', '{', '|', '}', '~',

                '\u00A1', '\u00BF', '\u00C1', '\u00C4', '\u00C3', '\u00C9', '\u00CB', '\u00CD', '\u00CE',
                        '\u00D3', '\u00D6', '\u00D5', '\u00D1', '\u00DA', '\u00DC', '\u00E1', '\u00E0',
                        '\u00E2', '\u00E4', '\u00E3', '\u00DF', '\u00E6', '\u00E9', '\u00E8', '\u00EA',
                        '\u00EB', '\u00ED', '\u00F1', '\u00F3', '\u00F6', '\u00F5', '\u00FA', '\u00FB',
                        '\u00FC', '\u00E7'
                };

                final String[] emoticons =
                { ":-)", ":-(", ":-D", "B-)", ":-O", ";-)", ":'-(", ":-*", ":-P", ":-3", ">:-@", ":-\\" };
        }

        /**
         * Writes 8 bytes big-endian at dest[i..i+7] and stores only the bytes that differ. Writing
         * 1 over zeros changes only dest[i+7] and returns true; writing 1 again returns false. If
         * i + 7 is past the end, the earlier bytes are already stored before the array index
         * exception.
         */
        public static final boolean writeLong(final long src, final byte[] dest, final int i)
        {
                boolean modified = false;

                final byte b7 = (byte)(src >>> 56);

                if (dest[i] != b7)
                {
                        dest[i] = b7;
                        modified = true;
                }

                final byte b6 = (byte)(src >>> 48);

                if (dest[i + 1] != b6)
                {
                        dest[i + 1] = b6;
                        modified = true;
                }

                final byte b5 = (byte)(src >>> 40);

                if (dest[i + 2] != b5)
                {
                        dest[i + 2] = b5;
                        modified = true;
                }

                final byte b4 = (byte)(src >>> 32);

                if (dest[i + 3] != b4)
                {
                        dest[i + 3] = b4;
                        modified = true;
                }

                final byte b3 = (byte)(src >>> 24);

                if (dest[i + 4] != b3)
                {
                        dest[i + 4] = b3;
                        modified = true;
                }

                final byte b2 = (byte)(src >>> 16);

                if (dest[i + 5] != b2)
                {
                        dest[i + 5] = b2;
                        modified = true;
                }

                final byte b1 = (byte)(src >>> 8);

                if (dest[i + 6] != b1)
                {
                        dest[i + 6] = b1;
                        modified = true;
                }

                final byte b0 = (byte)src;

                if (dest[i + 7] != b0)
                {
                        dest[i + 7] = b0;
                        modified = true;
                }

                return modified;
        }

        /**
         * Same change-tracking write as writeLong, for 4 bytes at dest[i..i+3]. For example,
         * 0x01020304 gives 01 02 03 04.
         */
        public static final boolean writeInt(final int src, final byte[] dest, final int i)
        {
                boolean modified = false;

                final byte b3 = (byte)(src >>> 24);

                if (dest[i] != b3)
                {
                        dest[i] = b3;
                        modified = true;
                }

                final byte b2 = (byte)(src >>> 16);

                if (dest[i + 1] != b2)
                {
                        dest[i + 1] = b2;
                        modified = true;
                }

                final byte b1 = (byte)(src >>> 8);

                if (dest[i + 2] != b1)
                {
                        dest[i + 2] = b1;
                        modified = true;
                }

                final byte b0 = (byte)src;

                if (dest[i + 3] != b0)
                {
                        dest[i + 3] = b0;
                        modified = true;
                }

                return modified;
        }

        /**
         * Writes the high byte, then the low byte, and returns true if either differed.
         */
        public static final boolean writeChar(final char src, final byte[] dest, final int i)
        {
                boolean modified = false;

                final byte b1 = (byte)(src >>> 8);

                if (dest[i] != b1)
                {
                        dest[i] = b1;
                        modified = true;
                }

                if (dest[i + 1] != (byte)src)
                {
                        dest[i + 1] = (byte)src;
                        modified = true;
                }

                return modified;
        }

        public static final long readLong(final byte[] buf, final int i)
        {
                return readLong(buf, i, 8);
        }

        /**
         * Reads up to len bytes big-endian but never past the array's end. For a 5-byte buf, i=2
         * and len=8, maxBits is 24, so 3 bytes fill the low 24 bits. If i is at or past the end,
         * shift starts negative and 0 is returned.
         */
        public static final long readLong(final byte[] buf, final int i, final int len)
        {
                final int maxBits = (buf.length - i) * 8;
                long l = 0L;

                int shift = Math.min(maxBits, len * 8) - 8;

                for (int j = i; shift >= 0; j++)
                {
                        l |= ((long)(buf[j] & 0xFF)) << shift;
                        shift -= 8;
                }

                return l;
        }

        public static final char readChar(final byte[] buf, final int i)
        {
                char ch = 0;
                // A 2-byte read, clipped like readLong, so the last byte of an array yields only
                // that byte's value.
                ch = (char)readLong(buf, i, 2);
                return ch;
        }

        public static final String format(final String format, final String param)
        {
                return format(format, new String[]
                {
                        param
                });
        }

        /**
         * Replaces "%s" placeholders left to right with params in order. For "a%sb%s" with {"X"},
         * the result is "aXb%s". Placeholders without a parameter stay literal, and extra
         * parameters are ignored.
         */
        public static final String format(final String format, final String[] params)
        {
                final StringBuffer result = new StringBuffer();
                String str;
                int paramIndex = 0;
                int idx = -1;
                int prevIdx = 0;

                final String param = "%s";
                final int paramLen = param.length();
                int strLen;
                final char[] chars = format.toCharArray();

                for (int i = 0; i < params.length; i++)
                {
                        idx = format.indexOf(param, prevIdx);

                        if (idx >= 0)
                        {
                                // Append text before parameter
                                result.append(chars, prevIdx, idx - prevIdx);

                                // The appended value is params[paramIndex]; paramIndex advances
                                // once per placeholder found. A null parameter is appended by
                                // StringBuffer as "null".
                                str = params[i];
                                strLen = paramLen;

                                if (paramIndex < params.length)
                                {
                                        str = params[paramIndex++];
                                }

                                result.append(str);
                                // strLen is the placeholder length 2, so scanning resumes after
                                // "%s". Inserted parameter text is never rescanned, so a "%s"
                                // inside a parameter is kept as is.
                                prevIdx = idx + strLen;
                        }
                }

                // Append remaining text
                if (prevIdx < format.length())
                {
                        result.append(chars, prevIdx, format.length() - prevIdx);
                }

                return result.toString();
        }

        public static final void sendMessage(String title, String text, int buttonMask)
        {
                // No dialog is shown when StringUtil.isEmpty reports the text as empty.
                if (!StringUtil.isEmpty(text))
                {
                        Dialog dialog = new Dialog(title, text, null, buttonMask);
                        dialog.show();
                }
        }

        public static final void sendMessage(String text)
        {
                if (!StringUtil.isEmpty(text))
                {
                        // Same as the four-argument form, but with no title and a fixed button
                        // mask.
                        Dialog dialog = new Dialog(null, text, null, 1094);
                        dialog.show();
                }
        }

        /**
         * Reads the layout that writeStringVector produces: an int count followed by that many
         * modified-UTF strings. A negative count fails with NegativeArraySizeException.
         */
        public static final String[] readStringArray(DataInputStream in)
                throws IOException
        {
                int count = in.readInt();
                String[] results = new String[count];

                for (int i = 0; i < count; i++)
                {
                        results[i] = in.readUTF();
                }

                return results;
        }

        public static final Vector readStringVector(DataInputStream in)
                throws IOException
        {
                int count = in.readInt();
                // A negative count makes the Vector constructor throw IllegalArgumentException.
                Vector results = new Vector(count);

                for (int i = 0; i < count; i++)
                {
                        results.addElement(in.readUTF());
                }

                return results;
        }

        public static final void writeStringVector(final DataOutputStream destination, Vector strVec)
                throws IOException
        {
                // A null vector is written as count 0, so it reads back as an empty list.
                if (strVec == null)
                {
                        destination.writeInt(0);
                        return;
                }

                int length = strVec.size();
                destination.writeInt(length);

                for (int i = 0; i < length; i++)
                {
                        Object o = strVec.elementAt(i);

                        if (o == null)
                        {
                                // Null elements become "", so they read back as empty strings, not
                                // null.
                                destination.writeUTF("");
                        }
                        else
                        {
                                if (!(o instanceof String))
                                {
                                        // A non-String element aborts with an IOException, after
                                        // the count and the earlier elements have already been
                                        // written.
                                        throw new IOException();
                                }

                                destination.writeUTF((String)o);
                        }
                }
        }

        public static final void writeString(final DataOutput destination, final String str)
                throws IOException
        {
                if (destination == null)
                {
                        throw new IOException();
                }

                // Null is written as "", the same rule writeStringVector applies to elements.
                if (str == null)
                {
                        destination.writeUTF("");
                }
                else
                {
                        destination.writeUTF(str);
                }
        }

        public final static boolean isCjk(final char c)
        {
                // Checks three ranges: the Unified Ideographs block 0x4E00–0x9FFF, the range
                // 0x3400–0x4DFF that starts with Extension A, and the Compatibility Ideographs
                // 0xF900–0xFAFF. For example, 0x4E2D is true and 'A' is false. Kana, Hangul and
                // surrogate halves are false.
                if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DFF) || (c >= 0xF900 && c <= 0xFAFF))
                {
                        return true;
                }

                return false;
        }

        public final static boolean containsCjk(final String s)
        {
                char c;

                // A null string returns false; otherwise the scan stops at the first CJK
                // character.
                if (s != null)
                {
                        final int len = s.length();

                        for (int i = 0; i < len; i++)
                        {
                                if (isCjk(c = s.charAt(i)))
                                {
                                        return true;
                                }
                        }

                        return false;
                }

                return false;
        }
}
