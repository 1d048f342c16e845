package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Anything that can report its size and layout slot and paint itself at an x, y position.
 */
public interface Paintable {
    int getWidth();

    int getHeight();

    int getAnchor();

    boolean isVisible();

    int getMinWidth();

    int getMinHeight();

    void paint(Graphics p0, int p1, int p2);

    String getText();

    int getRow();

    int getColumn();

    void paintClipped(Graphics p0, int p1, int p2, int p3, int p4);

    void setFocused(boolean p0);

    boolean isSelected();
}
