/*
 * A top-level widget that is the root of its own tree. It gives every child its own size, decides
 * which widget holds focus, and passes pointer actions to the child under the point. It starts
 * disabled; removeFromScreen enables it and pushes it onto the app as a layer. An optional overlay
 * paints free and total memory in the top-right corner; its switch is static, so it applies to
 * every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RootContainer extends Widget {
    public int displayMode = 0;
    private static boolean showMemoryOverlay = false;
    private Widget modalView = null;
    public RootContainer parent3 = null;
    private Widget focusView = null;

    /**
     * Keeps the parent only while it is attached; otherwise the link is cleared.
     */
    public final void setParent(RootContainer parent) {
        if (parent == null || parent.attached == false) {
            this.parent3 = null;
            return;
        }
        this.parent3 = parent;
    }

    public final void removeFromScreen() {
        this.setDisabled(false);
        this.invalidate();
        App.getInstance().pushLayer(this);
    }

    /**
     * The passed sizes are not used; each child gets this container's current width and height.
     */
    public final void onResize(int resW, int resH) {
        Vector widgets = this.children;
        int count = widgets.size();
        int width = this.getWidth();
        int height = this.getHeight();
        for (int counter = 0; counter < count; ++counter) {
            Widget widget = (Widget) widgets.elementAt(counter);
            widget.setSize(width, height);
        }
    }

    /**
     * Focus order: a remembered focused and shown view, then a global focus whose isAncestorOf
     * check passes, then per displayMode the host (0) or the topmost shown dialog (1).
     */
    public final Component getFocusedTarget() {
        Widget win;
        if (this.focusView != null && this.focusView.focused && this.focusView.isShown()) {
            return this.focusView;
        }
        win = Widget.getFocused();
        if (win != null && this.isAncestorOf(win)) {
            return win;
        }
        // Any displayMode other than 0 or 1 yields no target.
        if (this.displayMode == 0) {
            return this.findHost();
        } else {
            if (this.displayMode == 1) {
                // Topmost visible dialog wins.
                Vector v = this.children;
                int idx = v.size() - 1;
                while (idx >= 0) {
                    win = (Widget) v.elementAt(idx);
                    if (win.isShown() && win instanceof Dialog) {
                        return win;
                    }
                    --idx;
                }
                return null;
            }
        }
        return null;
    }

    public final void clearFocus(Widget who) {
        if (this.focusView == who) {
            this.focusView = null;
        }
    }

    /**
     * Fails when the current holder cannot give up the focus; otherwise that holder yields and the
     * widget becomes focusView.
     */
    public final boolean requestFocus(Widget widget) {
        // An already focused widget returns true with nothing changed; an unfocused widget that is
        // not focusable returns false.
        boolean hasFocus = widget.focused;
        if (!hasFocus && widget.isFocusable()) {
            Component focused = this.getFocusedTarget();
            if (focused != null && !focused.canDismiss()) {
                return false;
            }
            if (focused != null) {
                focused.dismiss();
            }
            hasFocus = true;
            this.focusView = widget;
        }
        return hasFocus;
    }

    /**
     * Handles only mode-0 events that carry at least one item, and uses only the first action.
     */
    public final void handleCommand(ItemGroup event) {
        if (event != null && event.mode == 0) {
            Vector items = event.items;
            if (items != null && items.size() > 0) {
                Action action = (Action) items.elementAt(0);
                Point actionPoint = action.getPoint(null);
                Widget target = this.findChildAt(actionPoint, event);
                if (target != null) {
                    // Re-target the action with coordinates relative to the child.
                    Point eventPoint = this.mapPoint(actionPoint, target);
                    Action mappedAction = new Action(action.type, target, this, action.arg, eventPoint.x, eventPoint.y, action.payload);
                    target.dispatchEvent(new ItemGroup(event.mode, event.level, event.timestamp, mappedAction));
                }
            }
        }
    }

    public final Component getContainer() {
        return App.getInstance();
    }

    public final void setShowMemoryOverlay(boolean b) {
        showMemoryOverlay = b;
    }

    /**
     * The box is right-aligned and 4 pixels wider than the text. For example, text 40 pixels wide
     * on a 240-pixel-wide container gives a box from x 196 with width 44, and the text drawn at x
     * 198.
     */
    public final void paintContent(Graphics g, Rect clip) {
        if (showMemoryOverlay == true) {
            Rect vw = this.getBounds();
            // Graphics.setColor ignores the top byte, so -1 paints white.
            g.setColor(-1);
            String str = new StringBuffer(String.valueOf(Runtime.getRuntime().freeMemory())).append("/").append(Runtime.getRuntime().totalMemory()).toString();
            int text_w = TextRenderer.textWidth(str, 2);
            g.fillRoundRect(vw.size.width - 4 - text_w, 0, text_w + 4, TextRenderer.fontHeight(2) + 4, 6, 6);
            TextRenderer.drawLine(str, 0, Integer.MAX_VALUE, 2, g, vw.size.width - 2 - text_w, 2);
        }
    }

    /**
     * True only while a modal view exists and is not disabled.
     */
    public final boolean hasModal() {
        if (this.modalView != null && this.modalView.disabled == false) {
            return true;
        }
        return false;
    }

    /**
     * Stretches the modal view over this container's whole bounds.
     */
    public final void paintModal() {
        if (this.hasModal()) {
            this.modalView.setBounds(this.getBounds());
        }
    }

    /**
     * Starts disabled and serves as its own root.
     */
    public RootContainer() {
        this.setDisabled(true);
        this.root = this;
    }
}
