/*
 * Acts as the single root of the UI. It keeps a list of layer containers, paints them in list
 * order and routes pointer, key and resize input to the topmost enabled layer and its focused
 * component. Every input handler and paint takes the shared static lock, so changes to layers and
 * targets stay serialised with painting. Pointer input becomes Action events wrapped in an
 * ItemGroup and handed to the top layer, while key input climbs from the focused component through
 * its containers until one consumes it. Key presses also feed a key-sequence matcher that, once
 * complete, sets Config.unlocked and pushes the shared screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class App extends Component implements TextBoxListener {
    /**
     * The current base layer. getTopLayer only returns a list layer whose display mode exceeds
     * this one's, and pushLayer replaces it.
     */
    public RootContainer rootLayer = new RootContainer();
    private Vector layers;
    private int width;
    private int height;
    /**
     * Last dragged position. -10000 on both axes means no drag has been seen since the last press,
     * so the first drag always differs and is posted.
     */
    private Point pointer;
    /**
     * 0 when the device reports portrait and 1 otherwise; only sizeChanged updates it.
     */
    private static int landscape = 0;
    private static final Lock lock = new Lock("applicationLock");
    /**
     * One-shot delay for the next paint. It is set to 30 ms when the main layer is first created
     * and cleared after a completed sleep.
     */
    private static int sleepMillis = 0;
    /**
     * The focus and pointer targets are static, so every App shares them rather than one instance
     * owning them.
     */
    private static Widget focusedTarget = null;
    private static Widget pointerTarget;
    private static Refreshable listener = null;
    private static ScreenManager device = null;
    /**
     * Built lazily by initUnlockCode; handleKeyCode matches its eight key codes in order.
     */
    public static int[] unlockCode = null;
    /**
     * Index of the next expected unlock key; a mismatch or syncScreen resets it to 0.
     */
    private static int codeIndex = 0;
    /**
     * Key codes for the digits 1 to 9, indexed 0..8 by the mod-9 results in initUnlockCode.
     */
    private static final int[] digitKeys;
    private TextBox textBox;

    static {
        digitKeys = new int[]{'1', '2', '3', '4', '5', '6', '7', '8', '9'};
    }

    public App() {
        this.pointer = new Point(-10000, -10000);
        this.layers = new Vector(2);
        // Screen size comes from the configured screen manager, which must be a Displayable;
        // sizeChanged replaces it later.
        this.height = ((Displayable) Config.screenManager).getHeight();
        this.width = ((Displayable) Config.screenManager).getWidth();
        this.textBox = null;
    }

    /**
     * Delegates to the single instance held by GameCanvasHolder.
     */
    public static final App getInstance() {
        return GameCanvasHolder.getInstance();
    }

    public static final Lock getLock() {
        return lock;
    }

    public static final void setListener(Refreshable listener) {
        App.listener = listener;
    }

    public static final void setDevice(ScreenManager device) {
        App.device = device;
    }

    public static final ScreenManager getDevice() {
        return device;
    }

    /**
     * Does nothing if no listener has been set.
     */
    public static final void notifyListener() {
        if (listener != null) {
            listener.refresh();
        }
    }

    public static final int getOrientation() {
        return landscape;
    }

    /**
     * Metric 1 gives the device's long side and any other id the short side. The device must be
     * set first.
     */
    public static final int getDeviceMetric(int metricId) {
        if (metricId == 1) {
            return device.getLongSide();
        } else {
            return device.getShortSide();
        }
    }

    public final void dispatchEvent(ItemGroup ev) {
        RootContainer layer;
        // Events are dropped when there is no top layer, which happens only when rootLayer is
        // null.
        if ((layer = this.getTopLayer()) != null) {
            layer.handleCommand(ev);
        }
    }

    // the topmost visible layer above the root layer, searched from the end of the list
    private RootContainer getTopLayer() {
        RootContainer result = this.rootLayer;

        if (result == null) {
            return null;
        } else {
            for (int i = this.layers.size() - 1; i >= 0; --i) {
                RootContainer layer;
                // Only layers above the root layer's display mode count, and a disabled one is
                // skipped so the next one down takes input. Example: root mode 0, list modes
                // [0,1,2] with the mode-2 layer disabled, returns the mode-1 layer.
                if (!(layer = (RootContainer) this.layers.elementAt(i)).disabled && layer.displayMode > result.displayMode) {
                    return layer;
                }
            }

            return result;
        }
    }

    private Screen getScreen() {
        return this.rootLayer.findHost();
    }

    /**
     * Appends the layer without re-sorting the list, unlike insertLayer, and makes it the root.
     * getTopLayer then only sees layers with a higher display mode than it.
     */
    public final void pushLayer(RootContainer layer) {
        if (layer == null) {
            return;
        }

        if (!this.layers.contains(layer)) {
            this.layers.addElement(layer);
        }

        this.rootLayer = layer;
    }

    /**
     * Returns the display-mode-1 layer, creating it on the first call with background mode 2 and
     * full-screen bounds. It is synchronized so two callers cannot both create it.
     */
    public final synchronized RootContainer getMainLayer() {
        RootContainer result;
        if ((result = this.findLayer(1)) == null) {
            (result = new RootContainer()).displayMode = 1;
            // Requests a one-off 30 ms pause before the next paint.
            sleepMillis = 30;
            result.setBackgroundMode(2);
            this.insertLayer(result);
            result.setBounds(0, 0, this.width, this.height);
        }

        return result;
    }

    // keeps the layer list ordered by display mode
    private void insertLayer(RootContainer layer) {
        int n = this.layers.size();

        // A layer that is already in the list stays where it is.
        if (!this.layers.contains(layer)) {
            int i = 0;

            while (i < n) {
                RootContainer other = (RootContainer) this.layers.elementAt(i);
                // A layer moves past existing layers of equal mode, so it goes after its peers and
                // paints above them. Example: inserting a mode-1 layer into modes [0,1,3] puts it
                // at index 2.
                if (layer.displayMode >= other.displayMode) {
                    ++i;
                } else {
                    this.layers.insertElementAt(layer, i);
                    return;
                }
            }

            this.layers.addElement(layer);
        }

    }

    /**
     * Returns the first layer in list order with the given display mode, or null if there is none.
     */
    private RootContainer findLayer(int mode) {
        int i = this.layers.size();
        for (int j = 0; j < i; ++j) {
            RootContainer layer;
            if ((layer = (RootContainer) this.layers.elementAt(j)).displayMode == mode) {
                return layer;
            }
        }

        return null;
    }

    public final void pointerPressed(int x, int y) {
        Lock appLock = lock;
        appLock.acquire();

        try {
            // Resetting the sentinel makes the first drag after this press always post an event.
            this.pointer.x = -10000;
            this.pointer.y = -10000;
            // The top layer is deactivated before the press event is posted; this expects
            // rootLayer to be non-null.
            this.getTopLayer().deactivate(true);
            int i = 0;
            this.postEvent(0, x + i, y + i);
        } finally {
            appLock.release();
        }

    }

    public final void pointerDragged(int x, int y) {
        Lock appLock = lock;
        appLock.acquire();

        try {
            // A repeated drag to the same point is not posted, but its position is still recorded.
            if (this.pointer.x != x || this.pointer.y != y) {
                int i = 0;
                this.postEvent(1, x + i, y + i);
            }

            this.pointer.x = x;
            this.pointer.y = y;
        } finally {
            appLock.release();
        }

    }

    public final void pointerReleased(int x, int y) {
        Lock appLock = lock;
        appLock.acquire();

        try {
            int i = 0;
            this.postEvent(3, x + i, y + i);
            // Once unlocked, a release inside the 20 by 20 pixel top-left corner pushes the shared
            // screen.
            if (Config.unlocked && y < 20 && x < 20) {
                this.syncScreen();
            }
        } finally {
            appLock.release();
        }

    }

    /**
     * The pointer handlers use type 0 for press, 1 for drag and 3 for release. The event carries
     * the top layer and the current time.
     */
    private void postEvent(int type, int x, int y) {
        RootContainer topLayer = this.getTopLayer();
        long n = System.currentTimeMillis();
        Action action = new Action(type, null, topLayer, 1, x, y, n);
        this.dispatchEvent(new ItemGroup(0, 0, n, action));
        // A release ends the gesture, so both targets are cleared after dispatch. Each clearing
        // sends type 4 to the old target.
        if (type == 3) {
            this.setFocusedTarget(((Widget) null));
            this.setPointerTarget(null);
        }

    }

    private Component getTopComponent() {
        return this.getTopLayer().getFocusedTarget();
    }

    /**
     * Unlike pointerPressed, this skips postEvent and calls component handlers directly under the
     * lock.
     */
    public final void forwardPress(int x, int y) {
        Lock appLock = lock;
        appLock.acquire();

        try {
            // Offer the press to the focused target and then to each container above it until one
            // consumes it.
            for (Component target = this.getTopLayer().getFocusedTarget(); target != null && !target.onPress(x, y); target = target.getContainer()) {
            }
        } finally {
            appLock.release();
        }

    }

    public final void keyPressed(int keyCode, int n) {
        // The unlock matcher sees every key before the lock is taken and before any component can
        // consume it.
        this.handleKeyCode(keyCode, n);
        Lock appLock = lock;
        appLock.acquire();

        try {
            Component target = this.getTopComponent();

            // The key climbs from the focused component up its containers until one returns true.
            while (target != null) {
                if (target.onKey(keyCode, n)) {
                    break;
                }

                target = target.getContainer();
            }
        } catch (Exception e) {
            // Handler exceptions are printed and swallowed, so the lock is still released and
            // input continues.
            e.printStackTrace();
        } finally {
            appLock.release();
        }

    }

    /**
     * Mirrors forwardPress for releases, starting from the top layer's focused component.
     */
    public final void forwardRelease(int x, int y) {
        Lock appLock = lock;
        appLock.acquire();

        try {
            for (Component target = this.getTopComponent(); target != null && !target.onRelease(x, y); target = target.getContainer()) {
            }
        } finally {
            appLock.release();
        }

    }

    /**
     * The previous target receives a type 4 action before it is replaced, even when the new target
     * is the same widget.
     */
    public final void setFocusedTarget(Widget target) {
        if (focusedTarget != null) {
            Action action = new Action(4, focusedTarget, focusedTarget.root, 0, 0, 0, System.currentTimeMillis());
            ItemGroup group = new ItemGroup(0, 0, System.currentTimeMillis(), action);
            focusedTarget.dispatchEvent(group);
        }

        focusedTarget = target;
    }

    public final Widget getFocusedTarget() {
        return focusedTarget;
    }

    public final void setPointerTarget(Widget target) {
        // Nothing is sent when the target is unchanged.
        if (pointerTarget != target) {
            // Moving onto a widget other than the focused one first drops focus, which notifies
            // the old focused widget.
            if (target != null && target != focusedTarget) {
                this.setFocusedTarget(null);
            }

            if (pointerTarget != null) {
                Action action = new Action(4, pointerTarget, pointerTarget.root, 0, 0, 0, System.currentTimeMillis());
                ItemGroup group = new ItemGroup(0, 0, System.currentTimeMillis(), action);
                pointerTarget.dispatchEvent(group);
            }
        }

        pointerTarget = target;
    }

    public final void paint(Graphics g) {
        // If the sleep is interrupted, sleepMillis stays set and the delay is retried on the next
        // paint.
        if (sleepMillis > 0) {
            try {
                Thread.sleep(sleepMillis);
                sleepMillis = 0;
            } catch (InterruptedException e) {
            }
        }

        Lock appLock = lock;
        appLock.acquire();

        try {
            // Every frame is bracketed by clearCounts and resetCounter. Painting in list order puts
            // higher display modes on top.
            ImageResources.getInstance().clearCounts();
            int size = this.layers.size();

            for (int i = 0; i < size; ++i) {
                RootContainer layer;
                (layer = (RootContainer) this.layers.elementAt(i)).paint(g);
            }

            ImageResources.getInstance().resetCounter();
        } finally {
            appLock.release();
        }

    }

    public final void sizeChanged(int w, int h) {
        Lock appLock = lock;
        appLock.acquire();

        try {
            // Orientation is 0 for portrait and 1 otherwise. It is compared with the stored value
            // to detect a rotation.
            int orientation = 1;
            boolean changed = false;

            if (device.isPortrait()) {
                orientation = 0;
            }

            if (orientation != landscape) {
                landscape = orientation;
                changed = true;
            }

            if (this.width != w || this.height != h) {
                this.width = w;
                this.height = h;
                changed = true;
            }

            // Every layer is resized to the full screen on each call, even when nothing changed.
            int count = this.layers.size();

            for (int i = 0; i < count; ++i) {
                RootContainer layer;
                (layer = (RootContainer) this.layers.elementAt(i)).setBounds(0, 0, this.width, this.height);
            }

            if (changed) {
                // With Config.resizeNotify set, a synthetic release at (1000, 1000) ends any
                // gesture in progress before the change is announced.
                if (Config.resizeNotify) {
                    this.pointerReleased(1000, 1000);
                }

                // Event 13 announces the size or orientation change, and then paintModal is called
                // on the root layer.
                EventQueue.post(new AppEvent(13, this, null));
                rootLayer.paintModal();
            }
        } finally {
            appLock.release();
        }

    }

    // tracks progress through the unlock key sequence
    private void handleKeyCode(int keyCode, int n) {
        initUnlockCode();
        // The matcher ignores keys reported with n equal to 16.
        if (n == 16) {
            return;
        }

        int nKey = App.unlockCode[codeIndex];
        // A key matches the expected entry in three ways: directly, through KeyMap's character
        // match, or through KeyMap's mapped key code.
        if (keyCode == nKey || KeyMap.matchesKey(keyCode, ((char) nKey)) || KeyMap.getKeyCode(keyCode) == nKey) {
            ++codeIndex;
            // Completing the whole sequence sets Config.unlocked, and syncScreen then resets
            // codeIndex to 0.
            if (codeIndex == App.unlockCode.length) {
                Config.unlocked = true;
                this.syncScreen();
                return;
            }
        } else if (codeIndex > 0) {
            // On a mismatch mid-sequence, the index resets and the same key is retried once
            // against the first entry. A wrong key that starts the sequence is therefore not lost.
            codeIndex = 0;
            this.handleKeyCode(keyCode, n);
        }

    }

    /**
     * Pushes the shared screen onto the root layer's host screen unless it already is that screen,
     * then restarts the unlock matcher.
     */
    public final void syncScreen() {
        Screen screen;
        if ((screen = ObjectFactory.getSharedScreen()) != this.getScreen()) {
            this.getScreen().push(screen);
        }

        codeIndex = 0;
    }

    public final void onCommand(Displayable d) {
        // Only commands from this App's own text box are handled, and its text is posted with
        // event 28.
        if (d == textBox) {
            Hashtable h = new Hashtable();
            h.put("NotiPropNativeTextBoxText", textBox.getString());
            EventQueue.post(new AppEvent(28, this, h));
        }
    }

    public static final void initUnlockCode() {
        // Built once; later calls keep the existing array even if the device id changes.
        if (unlockCode == null) {
            unlockCode = new int[8];
            unlockCode[0] = 'r';
            unlockCode[1] = 'o';
            unlockCode[2] = 'c';
            unlockCode[3] = 'k';
            unlockCode[4] = 'z';
            unlockCode[5] = 'x';
            unlockCode[6] = 'c';
            unlockCode[7] = 'v';
            // Once unlocked, the fixed default sequence is kept.
            if (!Config.unlocked) {
                String deviceId = null;
                // Uses the IMEI and falls back to the IMSI when that is empty.
                if (StringUtil.isEmpty(deviceId = ServiceLocator.getInstance().getImei())) {
                    deviceId = ServiceLocator.getInstance().getImsi();
                }

                // When the id is empty, no digits are extracted and the last four keys keep their
                // defaults.
                if (!StringUtil.isEmpty(deviceId)) {
                    char[] nameChars;
                    String s = "";

                    for (int j = 0; j < (nameChars = deviceId.toCharArray()).length; ++j) {
                        // Keeps only the ASCII digits 0 to 9.
                        if (nameChars[j] >= 48 && nameChars[j] <= 57) {
                            s += nameChars[j];
                        }
                    }

                    deviceId = s;
                }

                // the last four keys are derived from ten digits of the device id
                if (deviceId != null && deviceId.length() > 0) {
                    int n;
                    // The id is normalised to exactly ten digits. A longer id keeps its last ten,
                    // and a shorter one is padded with trailing zeros, so 1234567 becomes
                    // 1234567000.
                    if ((n = deviceId.length()) > 10) {
                        deviceId = deviceId.substring(n - 10, n);
                    } else if (n < 10) {
                        for (int j = n; j < 10; ++j) {
                            deviceId += '0';
                        }
                    }

                    int i = deviceId.length();
                    // Each index is the sum of two digit characters, times a constant or a third
                    // digit, taken mod 9. All values are positive, so the result is always 0..8.
                    // Example for 0123456789: ('0'+'7')*19 = 103*19 = 1957, and 1957 % 9 = 4,
                    // which selects digitKeys[4], the key '5'.
                    int m = (deviceId.charAt(0) + deviceId.charAt(7)) * 19 % 9;
                    App.unlockCode[4] = App.digitKeys[m];
                    m = (deviceId.charAt(1) + deviceId.charAt(6)) * deviceId.charAt(8) % 9;
                    App.unlockCode[5] = App.digitKeys[m];
                    m = (deviceId.charAt(2) + deviceId.charAt(5)) * 23 % 9;
                    App.unlockCode[6] = App.digitKeys[m];
                    m = (deviceId.charAt(3) + deviceId.charAt(4)) * deviceId.charAt(9) % 9;
                    App.unlockCode[7] = App.digitKeys[m];
                }
            }
        }

    }

    public final void openUrl(String url) {
        this.openUrl(url, null, false);
    }

    public final void openUrl(String url, String message) {
        this.openUrl(url, message, false);
    }

    /**
     * An empty url does nothing. With Config.useDialog and a message, the launch waits until the
     * user confirms in a dialog.
     */
    public final void openUrl(final String url, String message, final boolean force) {
        if (StringUtil.isNotEmpty(url)) {
            if (Config.useDialog && StringUtil.isNotEmpty(message)) {
                new ActionHolder(message, null, new BuddyCellCallback() {
                    final App outer = App.this;
                    private final String text = url;
                    private final boolean flag = force;

                    public final void onConfirm(Object o) {
                        App.launchUrl(outer, text, flag);
                    }
                }).show();
            } else {
                launchUrl(url, force);
            }

        }
    }

    private void launchUrl(String url, boolean force) {
        try {
            // platformRequest returning true means the MIDlet must exit before the request is
            // handled, so it exits then, or always when force is set.
            if (!((MIDlet) Config.midlet).platformRequest(url) && !force) {
                return;
            }

            Config.midlet.exit();
        } catch (ConnectionNotFoundException e) {
            return;
        }
    }

    /**
     * Static bridge that lets the dialog callback reach the private launchUrl.
     */
    public static final void launchUrl(App uiClass, String url, boolean force) {
        uiClass.launchUrl(url, force);
    }
}
