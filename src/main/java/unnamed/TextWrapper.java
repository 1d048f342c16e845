package unnamed;

public final class TextWrapper {

   public static final TextWrapper wrap(final String text, final int width,
         final int length, final int size, final boolean truncate,
         final int[] lineTruncate, final int verticalAnchor) {
      return wrap(text, width, length, size, truncate, lineTruncate, verticalAnchor,
            Integer.MAX_VALUE);
   }

   /**
    * Inserts hard newlines so that each line fits maxOffset, which is taken from lineTruncate per
    * line or else from width. lines and maxHeight of zero or less mean no limit.
    */
   public static final TextWrapper wrap(final String text, final int width,
         int lines, final int size, final boolean truncate,
         final int[] lineTruncate, final int verticalAnchor, int maxHeight) {
      final TextWrapper wrapper =
         new TextWrapper();
      wrapper.maxWidth = width;
      wrapper.font = size;
      wrapper.direction = verticalAnchor;

      // Ensure our string is not NULL
      if (text == null) {
         wrapper.text = "";
         // A null text is reported as one empty line.
         wrapper.lineIndex = 1;
         return wrapper;
      }

      // Wrap the string
      final StringBuffer textbuf = new StringBuffer(text.length() + 10);
      textbuf.append(text);
      int maxOffset = 0;
      int offset = 0;
      int lastWrap = -1;
      int currentLine = 1;

      if (lines <= 0) {
         lines = Integer.MAX_VALUE;
      }

      int textHeight = TextRenderer.fontHeight(size);
      // The height starts at two lines' worth.
      int totalHeight = 2 * textHeight;

      if (maxHeight <= 0) {
         maxHeight = Integer.MAX_VALUE;
      }

      int truncationOffset = 0;
      int truncationMaxOffset = 0;
      int previousLineOffset = 0;

      char[] chars_reuse = null;

      int _x = 1;

      int _start = 0;

      // Anchor 1 scans from the end backwards, so only the last line is fitted.
      if (verticalAnchor == 1) {
         _x = -1;
         _start = textbuf.length() - 1;
      }

      offset = _start;
      char compare = '\0';
      int charLength = 0;
      int startOffset = 0;

      // Cycle through the string, breaking it into lines with hard newlines
      // added where necessary.

      while (offset >= 0 && offset < textbuf.length()) {

         // When anchored at the bottom, the text is read backwards and only the
         // last line is measured.
         if (verticalAnchor == 1 && currentLine > 1) {
            break;
         }

         // Get the maximum character offset for the current line
         if (lineTruncate != null && lineTruncate.length >= currentLine) {
            maxOffset = lineTruncate[currentLine - 1];
         }
         else if (wrapper.maxWidth > 0) {
            maxOffset = wrapper.maxWidth;
         }
         else {
            break;
         }

         compare = textbuf.charAt(offset);

         // Track the previous wrap so we can return to it
         if (TextRenderer.isWhitespace(compare)) {
            lastWrap = offset;
         }

         // Get the end of the offset for this particular string
         startOffset = Math.min(_start, offset);
         charLength = Math.max(_start, offset) - startOffset + 1;

         // Check to see if we need to reallocate the buffer.
         if (chars_reuse == null || chars_reuse.length < charLength + 1) {
            // Normally, the buffer should end up the size of the largest string.
            // If we reallocate, make sure we allocate extra room in case larger
            // strings show up.
            chars_reuse = new char[Math.max(charLength + 1, 50) + 20];
         }

         // Copy the span of the current line and measure it.
         textbuf.getChars(startOffset, startOffset + charLength, chars_reuse, 0);
         // Width of the span from the line start to the current offset, inclusive.
         int currentOffset = TextRenderer.charsWidth(chars_reuse, size, 0, charLength);

         // If we have truncation information for this line, check to see if
         // the string has been truncated.
         if (truncate) {

            // The extra slot is why the buffer is allocated with charLength + 1.
            chars_reuse[charLength] = TRUNCATE_ELLIPSIS;

            truncationOffset =
               TextRenderer.charsWidth(chars_reuse, size, 0, charLength + 1);

            // Remember the last offset at which the text plus an ellipsis still fits.
            if (truncationOffset <= maxOffset) {
               truncationMaxOffset = offset;
            }
         }

         // Remember the last offset at which the line still fits.
         if (currentOffset <= maxOffset) {
            previousLineOffset = offset;
         }

         // Keep going while the line fits and has no hard break, or when no
         // further lines may be added; otherwise insert a hard return.
         if (currentOffset <= maxOffset && compare != '\n' && compare != '\r'
               || currentLine >= lines || totalHeight > maxHeight) {

            // If there's no more lines to go, truncate the text if able.
            if (currentLine == lines || totalHeight > maxHeight) {
               if (currentOffset > maxOffset) {
                  wrapper.truncated = true;
                  if (truncate) {
                     if (verticalAnchor == 1) {
                        // In reverse mode the ellipsis marks the cut, and everything before it is
                        // dropped.
                        textbuf.insert(truncationMaxOffset, TRUNCATE_ELLIPSIS);
                        if (truncationMaxOffset > 0) {
                           //Remember, we're reading the buffer in reverse, so we need
                           //to reverse the deletion start and end.
                           textbuf.delete(0, truncationMaxOffset);
                        }
                     }
                     else {
                        textbuf.insert(truncationMaxOffset + 1, TRUNCATE_ELLIPSIS);
                        // Keeps the text up to the last fitting offset plus the ellipsis.
                        textbuf.setLength(truncationMaxOffset + 2);
                     }
                  }
                  else if (verticalAnchor == 0 && offset > 0
                        || verticalAnchor == 1 && offset < textbuf.length() - 1) {
                     if (verticalAnchor == 1) {
                        textbuf.delete(0, offset + 1);
                     }
                     else {
                        textbuf.setLength(offset);
                     }
                  }
                  else {
                     textbuf.setLength(0);
                  }
                  break;
               }
               else if (compare == '\n' || compare == '\r') {
                  if (verticalAnchor == 0 && offset > 0
                        || verticalAnchor == 1 && offset < textbuf.length() - 1) {
                     if (verticalAnchor == 1) {
                        textbuf.delete(0, offset + 1);
                     }
                     else {
                        textbuf.setLength(offset);
                     }
                  }
                  else {
                     textbuf.setLength(0);
                  }
                  break;
               }
            }
         }
         else {

            // We can only wrap at whitespace, else insert a hard line break.
            if (lastWrap != -1) {
               textbuf.setCharAt(lastWrap, '\n');
               // Resumes the scan at the replaced whitespace. offset is stepped by _x at the end
               // of the loop.
               offset = lastWrap;
               lastWrap = -1;
            }
            else {
               // With no whitespace available, the break goes right after the last character that
               // fitted.
               offset = previousLineOffset + 1;
               textbuf.insert(offset, '\n');
            }

            _start = offset;
            // A newline that is the final character does not start a new line.
            if (offset < textbuf.length() - 1 || textbuf.charAt(offset) != '\n') {
               ++currentLine;
               totalHeight += textHeight;
            }
         }

         offset = offset + _x;
      }

      wrapper.text = textbuf.toString();
      wrapper.lineIndex = currentLine;

      return wrapper;
   }

   public String text = null;

   public int direction = 1;

   public boolean truncated = false;

   public final int getWidth() {
      return TextRenderer.maxLineWidth(text, font);
   }

   public final int getHeight() {
      return measureLine(lineIndex);
   }

   public final int measureLine(final int count) {
      // If they are asking for the current measure multiple times, don't bother
      // doing it every time.
      if (cachedHeight < 0) {
         cachedHeight = TextRenderer.textHeight(text, font, count);
      }
      return cachedHeight;
   }

   public int font = 2;

   public int maxWidth = 0;

   private int cachedHeight = -1;

   // The last line index we computed, in case we ask for it for future height
   // calculations.
   private int lineIndex = 0;

   /**
    * Unicode horizontal ellipsis.
    */
   private final static char TRUNCATE_ELLIPSIS = (char) 0x2026;
}
