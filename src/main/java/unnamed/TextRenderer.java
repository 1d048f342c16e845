/*
 * Provides static text measuring and drawing helpers that all delegate to one pluggable renderer
 * held in a static field. setRenderer installs it and caches font metrics in the static fields.
 * That field is null from class load until setRenderer runs, so every helper requires setRenderer
 * to have been called first. The draw helpers differ only in which arguments they fix before
 * passing a call to drawStyledText.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TextRenderer {
    public static TextRenderer renderer;
    public static int ascent;
    public static int descent;
    public static int leading;
    public static int maxCharWidth;
    public static int baseline;

    public TextRenderer() {
    }

    /**
     * Synchronized on the class, so two installs cannot interleave their metric writes. Only five
     * results are kept: ascent and baseline take the style-0 height, while descent, leading and
     * maxCharWidth take the style-2 height. The other calls' results are dropped.
     */
    public static final synchronized void setRenderer(final TextRenderer renderer) {
        TextRenderer.renderer = renderer;
        fontHeight(0);
        fontHeight(2);
        fontHeight(3);
        fontHeight(2);
        ascent = fontHeight(0);
        fontHeight(2);
        descent = fontHeight(2);
        fontHeight(2);
        fontHeight(2);
        fontHeight(2);
        fontHeight(0);
        fontHeight(2);
        leading = fontHeight(2);
        fontHeight(0);
        fontHeight(2);
        fontHeight(0);
        fontHeight(0);
        fontHeight(0);
        fontHeight(0);
        TextRenderer.maxCharWidth = fontHeight(2);
        baseline = fontHeight(0);
    }

    public abstract int measureText(final String text, final int style);

    public abstract int measureSubstring(final String text, final int style, final int offset, final int length);

    public abstract int measureStyled(final String text, final int end, final int style, final int maxWidth, final boolean flag);

    public abstract int measureChars(final char[] chars, final int style, final int offset, final int length);

    public abstract int measureChar(final char ch, final int style);

    public abstract int getFontHeight(final int style);

    public abstract int drawStyledText(final Graphics g, final String text, final int start, final int maxLength, final int x, final int y, final int anchor, final int style, final int color, final boolean flag, final boolean otherFlag, final int extra);

    public abstract int measureHeight(final String text, final int style, final int maxLines);

    public static final int textWidth(final String s, final int n) {
        return TextRenderer.renderer.measureText(s, n);
    }

    public static final int textWidthRange(final String s, final int n, final int n2, final int n3) {
        return TextRenderer.renderer.measureSubstring(s, n, n2, n3);
    }

    public static final int textWidthStyled(final String s, final int n, final int n2, final int n3, final boolean b) {
        return TextRenderer.renderer.measureStyled(s, n, n2, n3, b);
    }

    public static final int charWidth(final char c, final int n) {
        return TextRenderer.renderer.measureChar(c, n);
    }

    public static final int charsWidth(final char[] array, final int n, final int n2, final int n3) {
        return TextRenderer.renderer.measureChars(array, n, n2, n3);
    }

    public static final int fontHeight(final int n) {
        return TextRenderer.renderer.getFontHeight(n);
    }

    public static final int drawLine(final String text, final int startIndex, final int endIndex, final int width, final Graphics graphics, final int x, final int y) {
        // The anchor is fixed at 20, which is Graphics.TOP | Graphics.LEFT. The fourth argument is
        // passed into drawStyledText's style slot, and both flags are fixed false.
        return TextRenderer.renderer.drawStyledText(graphics, text, startIndex, endIndex, x, y, 20, width, -16777216, false, false, -1);
    }

    public static final int drawStyled(final String text, final int startIndex, final int endIndex, final int width, final Graphics graphics, final int x, final int y, final boolean underline, final boolean bold, final int lineSpacing, final int anchor, final int n2) {
        return TextRenderer.renderer.drawStyledText(graphics, text, startIndex, endIndex, x, y, anchor, width, n2, underline, bold, lineSpacing);
    }

    public static final void drawWrapped(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final boolean b, final int n5, final int n6) {
        // Newlines become spaces, and the whole string is drawn, because the length limit is
        // Integer.MAX_VALUE.
        final String replace = s.replace('\n', ' ');
        TextRenderer.renderer.drawStyledText(graphics, replace, 0, Integer.MAX_VALUE, n, n2, n3, n4, n5, b, false, n6);
    }

    public static final void drawSubstring(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final int n7) {
        int n8 = n2;
        // a negative length means up to the end of the string
        if (n2 < 0) {
            n8 = Integer.MAX_VALUE;
        }
        // Keeps at most n8 characters from offset n. For example, with a 10-character string, n =
        // 3 and n2 = 4 gives substring(3, 7), while n2 = -1 gives substring(3, 10).
        final String substring = s.substring(n, n + Math.min(s.length() - n, n8));
        TextRenderer.renderer.drawStyledText(graphics, substring.replace('\n', ' '), 0, Integer.MAX_VALUE, n3, n4, n5, n6, n7, b, false, -1);
    }

    /**
     * Splits the text at each '\n' and returns the widest piece. For example, "ab\ncde" gives the
     * larger of width("ab") and width("cde"). An empty string gives 0, and a trailing newline adds
     * no extra piece.
     */
    public static final int maxLineWidth(final String s, final int n) {
        int i = 0;
        int j = 0;
        int n2 = 0;
        while (i < s.length()) {
            final int index = s.indexOf('\n', i);
            j = index;
            if (index == -1) {
                j = s.length();
            }
            final int textWidth = textWidth(s.substring(i, j), n);
            int n3 = n2;
            if (textWidth > n2) {
                n3 = textWidth;
            }
            // Moves past the newline. When no newline remains, this sets i beyond the end and the
            // loop exits.
            i = j + 1;
            n2 = n3;
        }
        return n2;
    }

    public static final int textHeight(final String s, final int n, final int n2) {
        return TextRenderer.renderer.measureHeight(s, n, n2);
    }

    /**
     * Only space, carriage return, tab and newline count as whitespace here.
     */
    public static final boolean isWhitespace(final char c) {
        return c == ' ' || c == '\r' || c == '\t' || c == '\n';
    }

    static {
        TextRenderer.renderer = null;
    }
}
