/*
 * Hosts the app's screens on one full-screen canvas, created once through getInstance().
 * setScreen() swaps the current CommandBase, giving it the canvas size and position and enabling
 * it only while the canvas is shown. Repaint requests are merged into one dirty rectangle under
 * dirtyRectLock; paint() takes and clears it, and the input callbacks hold repaints back until the
 * handler ends, then flush them. While showDisplayable() has another Displayable on the display,
 * painting, repaint requests and input are ignored until restoreFrom() brings the canvas back.
 * Painting can go through an offscreen image, which an application property turns on.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ScreenManager extends Canvas {
    /**
     * Shared by every caller; the display passed to later getInstance() calls is ignored.
     */
    private static ScreenManager instance = null;
    /**
     * The longest short side and long side seen by sizeChanged(), which getSize() overwrites;
     * isPortrait() compares against shortSide.
     */
    private static int shortSide = 0;
    private static int longSide = 0;
    /**
     * Non-null while another Displayable holds the display; painting, repaints and input all check
     * it.
     */
    private Displayable externalDisplayable;
    private Display display;
    public CommandBase currentScreen;
    private Rect bounds;
    /**
     * Pending area to redraw, in canvas coordinates, and null once paint() has taken it; it is
     * read and written only under dirtyRectLock.
     */
    private Rect dirtyRect;
    private Lock dirtyRectLock;
    private Displayable pendingDisplayable;
    /**
     * Listener called from showNotify() once the canvas is back after restoreFrom(), with
     * pendingDisplayable as its argument.
     */
    private TextBoxListener pendingListener;
    /**
     * Set for the length of each key or pointer handler, so that repaintRegion() only records the
     * area.
     */
    private boolean inputInProgress;
    private boolean initialized;
    private final boolean useOffscreenImage;
    private Image offscreenImage;
    /**
     * True after a resize has replaced the offscreen image, so the next paint draws straight to
     * the screen.
     */
    private boolean offscreenStale;

    public static final synchronized ScreenManager getInstance(Display display) {
        if (instance == null) {
            instance = new ScreenManager(display);
            instance.init();
        }

        return instance;
    }

    private ScreenManager(Display display) {
        this.externalDisplayable = null;
        this.currentScreen = null;
        this.bounds = new Rect();
        this.dirtyRect = null;
        this.dirtyRectLock = new Lock("ScreenManager.m_dirtyRectLock");
        this.pendingDisplayable = null;
        this.pendingListener = null;
        this.inputInProgress = false;
        this.initialized = false;
        this.display = display;
        this.useOffscreenImage = Constants.trueText.equals(((MIDlet)Config.midlet).getAppProperty("umx-paint-using-offscreen-image"));
    }

    private void init() {
        if (!this.initialized) {
            // The canvas is made current before its size is read, and the first dirty rect covers
            // the whole canvas.
            this.display.setCurrent(this);
            this.initialized = true;
            this.setFullScreenMode(true);
            this.bounds.size.width = this.getWidth();
            this.bounds.size.height = this.getHeight();
            this.dirtyRect = new Rect(this.bounds);
            if (this.useOffscreenImage) {
                this.offscreenImage = Image.createImage(this.getWidth(), this.getHeight());
            }

        }
    }

    public final synchronized void setScreen(CommandBase screen) {
        if (screen != this.currentScreen) {
            // Enable and disable calls are made only while the canvas is shown; otherwise
            // showNotify() and hideNotify() make them.
            boolean visible = this.externalDisplayable == null && this.isShown();
            if (this.currentScreen != null && visible) {
                this.currentScreen.reset();
                this.currentScreen.disable();
            }

            this.currentScreen = screen;
            if (this.currentScreen != null) {
                // The new screen is sized before enable() so it lays out at the canvas size.
                this.currentScreen.addListener(this.bounds.size);
                this.currentScreen.addCommand(this.bounds.position);
                if (visible) {
                    this.currentScreen.enable();
                }
            }

            this.repaintRegion(this.bounds);
        }
    }

    public final synchronized void showDisplayable(Displayable displayable) {
        this.externalDisplayable = displayable;
        this.display.setCurrent(displayable);
    }

    public final synchronized void restoreFrom(Displayable displayable, TextBoxListener listener) {
        // A call for a Displayable other than the one shown does nothing, so a stale return cannot
        // take the display back.
        if (this.externalDisplayable == displayable) {
            if (listener != null) {
                this.pendingListener = listener;
                this.pendingDisplayable = displayable;
            }

            this.display.setCurrent(this);
            // Full-screen mode is set again each time the canvas becomes current.
            this.setFullScreenMode(true);
            this.externalDisplayable = null;
            this.repaintRegion(this.bounds);
        }
    }

    public final void repaintRegion(Rect region) {
        if (this.currentScreen != null && region != null && this.externalDisplayable == null) {
            // Only the part inside the canvas counts, and an empty overlap is dropped without
            // taking the lock.
            Rect visiblePart = this.bounds.intersection(region);
            if (visiblePart != null && visiblePart.size.width != 0 && visiblePart.size.height != 0) {
                this.dirtyRectLock.lock();

                try {
                    if (this.dirtyRect == null) {
                        this.dirtyRect = new Rect(visiblePart);
                    } else {
                        this.dirtyRect = this.dirtyRect.union(visiblePart);
                    }

                    // while input is handled, the repaint is deferred to endInput()
                    if (!this.inputInProgress) {
                        this.repaint(this.dirtyRect.position.x, this.dirtyRect.position.y, this.dirtyRect.size.width, this.dirtyRect.size.height);
                    }
                } finally {
                    this.dirtyRectLock.unlock();
                }

            }
        }
    }

    public final void showNotify() {
        if (this.pendingListener != null) {
            // The listener runs once, on the first showNotify() after restoreFrom(), and is then
            // cleared.
            this.pendingListener.onCommand(this.pendingDisplayable);
            this.pendingListener = null;
            this.pendingDisplayable = null;
        }

        if (this.currentScreen != null) {
            this.currentScreen.addListener(this.bounds.size);
            this.currentScreen.enable();
            // The full repaint is queued through callSerially instead of being requested inline,
            // so it runs after this notification returns.
            Display.getDisplay(Config.midlet).callSerially(new Runnable() {
                public final void run() {
                    ScreenManager.this.repaintRegion(ScreenManager.getScreenBounds(ScreenManager.this));
                }
            });
        }

        Config.midlet.setBackground(false);
    }

    public final void hideNotify() {
        if (this.currentScreen != null) {
            this.currentScreen.reset();
            this.currentScreen.disable();
        }

        KeyRepeater.stopKeyRepeat();
        // Leaving for the app's own Displayable does not count as going to the background.
        if (this.externalDisplayable == null) {
            Config.midlet.setBackground(true);
        }

    }

    public final void sizeChanged(int width, int height) {
        // Each side keeps the largest value seen, so after 240x320 and then 320x240, shortSide is
        // 240 and longSide is 320 in both orientations.
        if (width > height) {
            longSide = Math.max(width, longSide);
            shortSide = Math.max(height, shortSide);
        } else {
            shortSide = Math.max(width, shortSide);
            longSide = Math.max(height, longSide);
        }

        this.bounds.size.width = width;
        this.bounds.size.height = height;
        if (this.useOffscreenImage) {
            // The new image starts blank, so it is marked stale and the next paint draws directly.
            this.offscreenImage = Image.createImage(width, height);
            this.offscreenStale = true;
        }

        if (this.currentScreen != null && this.externalDisplayable == null) {
            this.currentScreen.addListener(this.bounds.size);
            this.repaintRegion(this.bounds);
        }

    }

    public final void paint(Graphics graphics) {
        if (!Config.suspended && this.externalDisplayable == null && this.currentScreen != null && Config.midlet.isForeground()) {
            Rect dirtyRegion = this.takeDirtyRegion();
            // The translation is reset so that the clip and dirty coordinates are absolute canvas
            // coordinates.
            graphics.translate(graphics.getTranslateX() * -1, graphics.getTranslateY() * -1);

            Rect paintArea = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());

            // The clip is widened to all dirty area recorded since the last paint, then cut to the
            // canvas bounds.
            Rect relativeClip = paintArea.union(dirtyRegion);
            Rect boundedClip = this.bounds.intersection(relativeClip);
            ClipStack.pushClip(graphics, boundedClip);
            if (this.useOffscreenImage && !this.offscreenStale) {

                Image image = this.offscreenImage;

                Graphics drawGraphics = image.getGraphics();
                this.currentScreen.paint(drawGraphics, boundedClip);
                // The screen paints into the offscreen image, and only the clipped rectangle is
                // copied to the same place; 20 is TOP|LEFT and 0 is no transform.
                graphics.drawRegion(image, boundedClip.position.x, boundedClip.position.y, boundedClip.size.width, boundedClip.size.height, 0, boundedClip.position.x, boundedClip.position.y, 20);
            } else {

                this.currentScreen.paint(graphics, boundedClip);
                // After one direct paint, later paints use the offscreen image again.
                this.offscreenStale = false;
            }
        }

    }

    private void beginInput() {
        this.inputInProgress = true;
    }

    private void endInput() {
        this.inputInProgress = false;
        this.dirtyRectLock.lock();

        try {
            // Flushes the repaints that repaintRegion() recorded while input was handled;
            // dirtyRect stays set until paint() takes it.
            if (this.dirtyRect != null && this.dirtyRect.size.width > 0 && this.dirtyRect.size.height > 0) {
                this.repaint(this.dirtyRect.position.x, this.dirtyRect.position.y, this.dirtyRect.size.width, this.dirtyRect.size.height);
            }
        } finally {
            this.dirtyRectLock.unlock();
        }

    }

    public final void keyPressed(int keyCode) {
        this.beginInput();

        try {
            if (Log.verbose) {
                Log.write(new StringBuffer("pressed keycode = ").append(keyCode).toString());
            }

            // Key code 0 is ignored. With actions on press, a press goes to KeyMap.keyRepeated(),
            // and release and repeat go nowhere. Otherwise a press goes to KeyMap.keyPressed(), a
            // release to keyRepeated() and a repeat to keyReleased().
            if (this.externalDisplayable == null && this.currentScreen != null && keyCode != 0) {
                boolean pressed = true;
                KeyRepeater.startKeyRepeat(keyCode, pressed);
                System.currentTimeMillis();
                if (ServiceLocator.getInstance().isActionOnPress()) {
                    KeyMap.keyRepeated(keyCode);
                } else {
                    KeyMap.keyPressed(keyCode);
                }
            }
        } finally {
            this.endInput();
        }

    }

    public final void keyReleased(int keyCode) {
        this.beginInput();

        try {
            if (Log.verbose) {
                Log.write(new StringBuffer("released keycode = ").append(keyCode).toString());
            }

            if (this.externalDisplayable == null && this.currentScreen != null && keyCode != 0) {
                KeyRepeater.isKeyRepeating(keyCode);
                if (!ServiceLocator.getInstance().isActionOnPress()) {
                    KeyMap.keyRepeated(keyCode);
                }
            }
        } finally {
            this.endInput();
        }

    }

    public final void keyRepeated(int keyCode) {
        this.beginInput();

        try {
            if (Log.verbose) {
                Log.write(new StringBuffer("repeated keycode = ").append(keyCode).toString());
            }

            // A repeat goes to KeyMap as a key release, and only when actions fire on release.
            if (this.externalDisplayable == null && this.currentScreen != null && keyCode != 0 && !ServiceLocator.getInstance().isActionOnPress()) {
                KeyMap.keyReleased(keyCode);
            }
        } finally {
            this.endInput();
        }

    }

    public final void pointerPressed(int x, int y) {
        this.beginInput();

        try {
            if (this.externalDisplayable == null && this.currentScreen != null) {
                Point point = new Point(x, y);
                // A pointer press goes to onInput(), a release to onInputMove() and a drag to
                // onInputEnd().
                this.currentScreen.onInput(point);
            }
        } finally {
            this.endInput();
        }

    }

    public final void pointerReleased(int x, int y) {
        this.beginInput();

        try {
            if (this.externalDisplayable == null && this.currentScreen != null) {
                Point point = new Point(x, y);
                this.currentScreen.onInputMove(point);
            }
        } finally {
            this.endInput();
        }

    }

    public final void pointerDragged(int x, int y) {
        this.beginInput();

        try {
            if (this.externalDisplayable == null && this.currentScreen != null) {
                Point point = new Point(x, y);
                this.currentScreen.onInputEnd(point);
            }
        } finally {
            this.endInput();
        }

    }

    public final boolean isPortrait() {
        boolean portrait = false;
        // Portrait only when the current width equals shortSide, so the result depends on
        // sizeChanged() or getSize() having recorded that side.
        if (this.bounds.size.width == shortSide) {
            portrait = true;
        }

        return portrait;
    }

    public final Size getSize() {
        int width = this.getWidth();
        int height = this.getHeight();
        if (width > height) {
            // Unlike sizeChanged(), this replaces the recorded sides with the current ones instead
            // of keeping the largest.
            longSide = width;
            shortSide = height;
        } else {
            shortSide = width;
            longSide = height;
        }

        return new Size(width, height);
    }

    private Rect takeDirtyRegion() {
        this.dirtyRectLock.lock();

        Rect dirtyRegion;
        try {
            dirtyRegion = this.dirtyRect;
            this.dirtyRect = null;
        } finally {
            this.dirtyRectLock.unlock();
        }

        return dirtyRegion;
    }

    public final int getLongSide() {
        return longSide;
    }

    public final int getShortSide() {
        return shortSide;
    }

    public static final Rect getScreenBounds(ScreenManager screenManager) {
        // Returns the manager's own bounds object, so callers see later size changes, and changes
        // made to it change the manager's bounds.
        return screenManager.bounds;
    }
}
