/*
 * Describes an item that reports its size, anchor, visibility, text, grid cell and selection,
 * accepts focus, and paints itself whole or clipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Paintable {
    int getWidth();

    int getHeight();

    int getAnchor();

    boolean isVisible();

    int getMinWidth();

    int getMinHeight();

    void paint(Graphics g, int x, int y);

    String getText();

    int getRow();

    int getColumn();

    void paintClipped(Graphics g, int x, int y, int width, int height);

    void setFocused(boolean focused);

    boolean isSelected();
}
