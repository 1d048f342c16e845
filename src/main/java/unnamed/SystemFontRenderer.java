/*
 * Measures and draws text with MIDP system fonts, mapping each integer style code to a
 * proportional font of small, medium or large size, optionally bold or italic. Drawing and height
 * measuring split text at newline characters, with one font height per line.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SystemFontRenderer extends TextRenderer {
   private Font getFont(int style) {
      int fontStyle = 0;
      int fontSize = 0;
      // The high bit selects italic; styles 1, 3 and 5 are bold
      if((style & -2147483648) == Integer.MIN_VALUE) {
         fontStyle = 2;
         style &= 2147483647;
      }

      // Styles 0 and 1 map to SIZE_SMALL (8), 4 and 5 to SIZE_LARGE (16), and every other value to
      // SIZE_MEDIUM (0); 64 is FACE_PROPORTIONAL.
      switch(style) {
      case 0:
      case 1:
         fontSize = 8;
         if(style == 1) {
            fontStyle |= 1;
         }
         break;
      case 2:
      default:
         if(style == 3) {
            fontStyle |= 1;
         }
         break;
      case 4:
      case 5:
         fontSize = 16;
         if(style == 5) {
            fontStyle |= 1;
         }
      }

      return Font.getFont(64, fontStyle, fontSize);
   }

   public final int measureText(String text, int style) {
      return this.getFont(style).stringWidth(text);
   }

   public final int measureSubstring(String text, int style, int offset, int length) {
      return this.getFont(style).substringWidth(text, offset, length);
   }

   public final int measureStyled(String text, int end, int style, int maxWidth, boolean flag) {
      Font font = this.getFont(style);
      int width = 0;
      int position = end;

      // Walks back from end, adding character widths until it meets a newline or carriage return
      // or the width would pass maxWidth, and returns the first index of the tail that fits.
      // Example: with end 5, maxWidth 20 and every character 6 wide, widths 6, 12 and 18 fit but
      // 24 does not, so it returns 2.
      while(position > 0) {
         char ch;
         if((ch = text.charAt(position - 1)) != 10 && ch != 13 && (width += font.charWidth(ch)) <= maxWidth) {
            --position;
         } else {
            break;
         }
      }

      return position;
   }

   public final int measureChars(char[] chars, int style, int offset, int length) {
      return this.getFont(style).charsWidth(chars, offset, length);
   }

   public final int measureChar(char ch, int style) {
      return this.getFont(style).charWidth(ch);
   }

   /**
    * Returns the height of the style's font.
    */
   public final int getFontHeight(int style) {
      return this.getFont(style).getHeight();
   }

   public final int drawStyledText(Graphics g, String text, int start, int maxLength, int x, int y, int anchor, int style, int color, boolean flag, boolean otherFlag, int extra) {
      if(text == null) {
         return 0;
      } else {
         if(maxLength < 0) {
            maxLength = Integer.MAX_VALUE;
         }

         Font font = this.applyFont(g, style, color);
         int lineY = y;
         int lineHeight = font.getHeight();
         int end = start + Math.min(text.length() - start, maxLength);

         int lineEnd;
         // Each newline ends a line and is skipped, and a trailing newline adds no empty line;
         // "ab\ncd" draws two lines and returns twice the font height.
         for(; start < end; start = lineEnd + 1) {
            if((lineEnd = text.indexOf(10, start)) == -1) {
               lineEnd = end;
            }

            // 16 is Graphics.TOP, added to the caller's anchor so that each line's top sits at
            // lineY.
            g.drawSubstring(text, start, lineEnd - start, x, lineY, 0 | anchor | 16);
            lineY += lineHeight;
         }

         return lineY - y;
      }
   }

   private Font applyFont(Graphics g, int style, int color) {
      g.setColor(color);
      Font font = this.getFont(style);
      g.setFont(font);
      return font;
   }

   /**
    * Adds one font height per newline-separated line, capped at maxLines, where a negative cap
    * means 65535.
    */
   public final int measureHeight(String text, int style, int maxLines) {
      int lines = 0;

      int position;
      int total;
      // After each line, position jumps to the next newline and then past it. Example: "a\nb"
      // counts a height at 0 and at 2, then finds no further newline and stops, giving two
      // heights; empty text gives 0.
      for(total = position = 0; position < text.length() && lines < (maxLines < 0?'\uffff':maxLines); ++position) {
         total += getFontHeight(style);
         ++lines;
         if((position = text.indexOf(10, position)) == -1) {
            break;
         }
      }

      return total;
   }
}
