/*
 * Draws a text item as a link: underlined in its color, or on a filled box of that color when
 * selected. The constructor's width and height are kept in startIndex and endIndex. The Paintable
 * queries return fixed or stored values, and only paintClipped draws anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseItem implements Paintable {
  public final void setFocused(boolean focused) {
    this.selected = focused;
  }

  public final int getWidth() {
    return this.startIndex;
  }

  public final int getHeight() {
    return this.endIndex;
  }

  public final int getAnchor() {
    return this.endIndex - this.startIndex + 1;
  }

  public final int getRow() {
    return this.fontSize;
  }

  public final int getColumn() {
    return 1;
  }

  public final int getMinWidth() {
    return 0;
  }

  public final int getMinHeight() {
    return 0;
  }

  /**
   * The width and height arguments go to both TextRenderer calls, and those calls also give w and
   * h for the box and the underline. When selected, the box is filled first and the text is drawn
   * over it with color -1. When not selected, the text is drawn in color and a line is then drawn
   * at y + h.
   */
  public final void paintClipped(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height) {
    String s = this.text;
    int oc = this.color;
    int w = TextRenderer.textWidthRange(s, this.fontSize, width, height);
    int h = TextRenderer.fontHeight(this.fontSize);

    if (this.selected) {
      g.setColor(this.color);
      g.fillRect(x, y, w, h);
      oc = -1;
    }
    TextRenderer.drawSubstring(g, this.text, width, height, x, y,
        20, this.fontSize, false, oc);
    if (!this.selected) {
      g.setColor(this.color);
      g.drawLine(x, y + h, x + w, y + h);
    }
  }

  public final void paint(javax.microedition.lcdui.Graphics g, int x, int y) {
  }

  public final boolean isVisible() {
    return false;
  }

  public final boolean isSelected() {
    return true;
  }

  public final String getText() {
    return this.text;
  }

  public String text;
  public int startIndex;
  public int endIndex;
  public boolean selected = false;
  public int fontSize = 2;
  public int color = -16776961;

  public BaseItem(String text, int width, int height) {
    this.text = text;
    this.startIndex = width;
    this.endIndex = height;
  }
}
