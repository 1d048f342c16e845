/*
 * Section row that draws a one-pixel line along its bottom edge while its TableView parent2 is in
 * display mode 0 with a nonzero borderColor, and never blocks keys in display mode 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DividerItem extends Section {
    public Widget target;

    public DividerItem(final String s, final int n) {
	super(s);
	this.target = null;
	// Mode 1 gets fill color 0; any other value gets the highlight color.
	if (n == 1) {
	    this.fillColor = 0;
	} else {
	    this.fillColor = Colors.HIGHLIGHT_COLOR;
	}
		this.setMode(0);
    }

    public final void paintBackground(final Graphics g, final Rect rect) {
	super.paintBackground(g, rect);
	final TableView table = this.parent2;
	final int borderColor = table.borderColor;
	if (table.m_displayMode == 0 && borderColor != 0) {
	    final Rect getBounds = this.getBounds();
	    g.setColor(borderColor);
	    g.drawLine(0, getBounds.size.height - 1, getBounds.size.width, getBounds.size.height - 1);
	}
    }

    final public boolean blocksKey(final int n) {
	if (this.parent2.m_displayMode == 1) {
	    return false;
	}
	return super.blocksKey(n);
    }
}
