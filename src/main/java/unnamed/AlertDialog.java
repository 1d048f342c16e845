/*
 * A dialog whose body is a single, lazily built button row. On each layout the row is sized to the
 * root layer's width less 12 and gets initial focus on attach. When color has a nonzero alpha
 * byte, a one-pixel line in that color is drawn along the top edge of the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AlertDialog extends Dialog {

	public int color = 0;
	private ToggleField buttonBar;

	public AlertDialog(String title, String text, RecordEventListener listener, int[] buttons) {
		super(title, text, listener, buttons);
	}

	public final Widget createBody() {
		return getButtonRow();
	}

	public final void updateChildren() {
		getButtonRow();
		int dx = App.getInstance().rootLayer.getBounds().size.width - 12;
		int dy = TextRenderer.descent;
		buttonBar.setSize(dx, dy);
		buttonBar.setWidth(dx);
		buttonBar.getBounds();
		super.updateChildren();
	}

	public final void onAttach() {
		if (focusChild == null) {
			focus(getButtonRow());
		}
	}

	public final boolean handleKey(int keyCode, int what) {
		// Key events of kind 22 or 10 are left unhandled here; every other kind goes to the button
		// row first and then to the base dialog.
		if (what != 22 && what != 10) {
			if (getButtonRow().handleKey(keyCode, what)) {
				return true;
			}
			return super.handleKey(keyCode, what);
		}
		return false;
	}

	public final ToggleField getButtonRow() {
		if (buttonBar == null) {
			buttonBar = new ToggleField(null, 2);
			buttonBar.setPadding(6);
			buttonBar.setVerticalPadding(4);
			buttonBar.setColor(-20946, 3);
		}
		return buttonBar;
	}

	public final void paintBackground(Graphics g, Rect bounds) {
		super.paintBackground(g, bounds);
		if ((color & 0xff000000) != 0x0) {
			Rect bar = this.buttonBar.getBounds();
			Widget.fillArgbRect(g, color, bar.position.x, bar.position.y, bar.size.width, 1);
		}
	}
}
