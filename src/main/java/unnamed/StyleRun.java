/*
 * Describes one styled stretch of text as a Paintable. The run's position comes from startOffset
 * and length, its size from the renderer, and paint() has the renderer draw style styleIndex.
 * Selection, focus and text are fixed values or no-ops.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StyleRun implements Paintable {
    public WordTrie renderer;
    public int styleIndex;
    public int startOffset;
    public int length;

    public StyleRun(WordTrie renderer, int styleIndex, int startOffset, int length) {
        this.renderer = renderer;
        this.styleIndex = styleIndex;
        this.startOffset = startOffset;
        this.length = length;
    }

    public final int getMinWidth() {
        // Renderer height plus the vertical offset on each side; a height of 12 with offset 2
        // gives 16.
        return this.renderer.getHeight() + this.renderer.getOffsetY() * 2;
    }

    public final int getMinHeight() {
        return this.renderer.getWidth() + this.renderer.getOffsetX() * 2;
    }

    public final boolean isVisible() {
        return true;
    }

    public final void setFocused(boolean focused) {
    }

    public final String getText() {
        return null;
    }

    public final boolean isSelected() {
        return false;
    }

    public final int getRow() {
        return 0;
    }

    public final int getColumn() {
        return 0;
    }

    public final int getWidth() {
        return this.startOffset;
    }

    public final int getHeight() {
        // Returns startOffset + length - 1, the last offset inside the run: start 5 with length 3
        // gives 7.
        return this.startOffset + this.length - 1;
    }

    public final int getAnchor() {
        return this.length;
    }

    public final void paintClipped(Graphics g, int x, int y, int width, int height) {
    }

    public final void paint(Graphics g, int x, int y) {
        // Draws at the given point, shifted by the renderer's own offsets.
        int drawX = x + this.renderer.getOffsetX();
        int drawY = y + this.renderer.getOffsetY();
        this.renderer.paint(g, this.styleIndex, drawX, drawY);
    }
}
