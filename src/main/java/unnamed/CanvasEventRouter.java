package unnamed;

import javax.microedition.lcdui.Graphics;

/**
* Command that forwards paint, resize, key and pointer events to the
* application canvas.
*/
public final class CanvasEventRouter extends CommandBase {
	// Fields
	/** The canvas to forward input to. */
	private App canvas = App.getInstance();

	// Methods (CommandBase)
	/** Paints the application's screen. */
	public void paint(Graphics g, Rect clip) {
		canvas.paint(g);
	}

	/** Called when the main screen's layout is resized. */
	public void addListener(Size size) {
		// Notify the canvas of the new size.
		canvas.sizeChanged(size.width, size.height);
	}

	/** Called when canvas receives a key press event. */
	public boolean onTap(int keyCode, int act) { 
		// Argument order is swapped to action first for the canvas.
		canvas.forwardPress(act, keyCode);
		return true;
	}

	/** Called when canvas receives a key release event. */
	public boolean onRelease(int keyCode, int act) {
		// Releases, long taps and pointer events go to canvas methods whose names do not match the
		// event; the mapping must be kept as is.
		canvas.keyPressed(act, keyCode);
		return true;
	}

	/** Called when canvas receives a long key press event. */
	public boolean onLongTap(int keyCode, int act, long nanos) {
		canvas.forwardRelease(act, keyCode);
		return true;
	}

	/** Called when canvas receives a pointer down event. */
	public boolean onInput(final Point pos) {
		canvas.pointerPressed(pos.x, pos.y);
		return true;
	}

	
	/** Called when canvas receives a pointer up event. */
	public boolean onInputMove(Point pos) {
		canvas.pointerReleased(pos.x, pos.y);
		return true;
	}
	
	/** Called when canvas receives a pointer drag event. */
	public boolean onInputEnd(Point pos) {
		canvas.pointerDragged(pos.x, pos.y);
		return true;
	}
}
