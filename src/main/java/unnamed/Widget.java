/*
 * Models one node of a retained UI tree: each widget holds its bounds relative to its parent, an
 * ordered child list, the root container it belongs to and an optional hosting Screen. A focus
 * chain runs down through focusChild links; activate and deactivate attach or detach the widgets
 * on it and move the shared static focusedWidget along it. Painting recurses through children with
 * the Graphics translated to each widget's origin, after pending dirty state is flushed through
 * update. Input groups bubble from the receiving widget up to the first ancestor whose onEvent
 * accepts them; that widget records the group, notifies its ancestors and broadcasts to its
 * descendants. Coordinate helpers convert points between widgets of the same root through their
 * common ancestor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget extends Component {
    /**
     * Selects how paintBackground draws: 0 fills and outlines with fillColor and borderColor, 1
     * draws them as rounded rectangles, 2 draws no fill or border and stretches the image over the
     * bounds; setBackgroundMode rejects any other value.
     */
    public int backgroundMode = 0;
    /**
     * Screen hosted by this widget; adding the widget refreshes it, the next paint calls its
     * onHide, and removeChild closes and destroys it.
     */
    public Screen host = null;
    /**
     * Set by updateHost once the host has been refreshed and cleared by endPaint or removeChild,
     * so the host is refreshed at most once between two paints of this widget.
     */
    private boolean hostPending = false;
    /**
     * When set, painting intersects the clip with these bounds for this widget and its children,
     * skips the whole subtree when it lies outside the current clip, and getClippedBounds stops at
     * the nearest such ancestor.
     */
    public boolean clipToBounds = false;
    /**
     * A disabled widget, or a disabled ancestor up to the root, stops rendering; findChildAt skips
     * a disabled widget with its subtree.
     */
    public boolean disabled = false;
    /**
     * True while the widget is on the attached focus chain; activate and attachChild set it along
     * the chain and deactivate clears it.
     */
    public boolean attached = false;
    /**
     * Next widget down the focus chain; it stays set on detached widgets unless deactivate ran
     * with clear, so a later activate reattaches the same path.
     */
    public Widget focusChild = null;
    /**
     * When false, findChildAt skips this widget and its whole subtree.
     */
    public boolean focusable = true;
    /**
     * Position relative to the parent's origin, plus size; kept private so the setters can mark
     * dirty, repaint and call onResize, and getBounds hands out a copy.
     */
    private Rect bounds = new Rect();
    /**
     * Identifier matched by findById; every widget starts at 0, so a search for 0 also finds
     * widgets that were never tagged.
     */
    public int tag = 0;
    /**
     * Paint order: later children are drawn over earlier ones and findChildAt tests them first.
     */
    public Vector children = new Vector();
    public Widget parent = null;
    /**
     * Groups handled by this widget since the last type 0 group, cleared again after a type 4
     * group; searched by hasEvent, getEventValue and findEvent.
     */
    private Vector events = new Vector(3, 3);
    /**
     * Press position in this widget's coordinates, set by a type 0 group or, on a type 1 group,
     * taken from the press recorded by another widget.
     */
    public final Point pointerPos = new Point();
    public final Point lastPointerPos = new Point();
    /**
     * Movement between the last two type 1 positions.
     */
    public final Point pointerDelta = new Point();
    /**
     * Point of the last type 3 group, in this widget's coordinates.
     */
    public final Point accumulatedDelta = new Point();
    public int borderColor = 0;
    public int fillColor = 0;
    /**
     * Index into ImageResources; -1 means no indexed image, and a non-null image takes precedence
     * over it.
     */
    public int imageIndex = -1;
    public NinePatch image = null;
    public int paddingTop = 0;
    public int paddingBottom = 0;
    public int paddingLeft = 0;
    public int paddingRight = 0;
    /**
     * Root container shared by the subtree; set by attachRoot and cleared by clearRoot. Without it
     * nothing renders and points are not converted to root coordinates.
     */
    public RootContainer root = null;
    /**
     * Lets removeChild dismiss this widget when it is the root's focused target inside a removed
     * subtree.
     */
    public boolean interactive = true;
    /**
     * When set, handleKey activates this widget on key types 0 to 3.
     */
    public boolean handlesInput = false;
    public ItemListener listener = null;
    /**
     * Pending update: set by markDirty, cleared by update; flushDirty runs the update before the
     * next paint.
     */
    public boolean dirty = false;
    /**
     * Guards markDirty while update runs, so changes made by the updater or by children do not
     * mark this widget again.
     */
    private boolean updating = false;
    /**
     * When set, update hands the widget to it instead of updating dirty children.
     */
    public ResultListener updater = null;
    /**
     * Deepest widget of the attached focus chain, shared by all widgets; deactivate moves it to
     * the parent, or to null for a top widget.
     */
    private static Widget focusedWidget = null;
    /**
     * Set while the widget has the focus: the key focus of a Control, or the touch focus its root
     * grants (RootContainer.requestFocus).
     */
    public boolean focused = false;

    public final void activate() {
        this.activate(false);
    }

    /**
     * Attaches this widget's path to the focus chain. First the branch of the old chain that leads
     * away is detached: below the common ancestor with the focused widget, or the old chain's
     * whole tree when they share none. Then focusChild links are set from this widget up to that
     * ancestor, or the top, and the chain is walked down from there, attaching each detached
     * widget. The walk follows any links this widget still has, so the new focused widget may lie
     * below it. Does nothing when already attached.
     */
    public final void activate(boolean clear) {
        if (!this.attached) {
            Widget commonAncestor = null;
            if (focusedWidget != null) {
                commonAncestor = this.findCommonAncestor(focusedWidget);
                if (commonAncestor != null) {
                    if (commonAncestor.focusChild != null) {
                        // The old branch is detached with the caller's clear flag, so with clear
                        // true its focusChild links are dropped.
                        commonAncestor.focusChild.deactivate(clear);
                    }
                } else {
                    // No shared ancestor: the other tree is detached whole, keeping its links.
                    focusedWidget.getTopAncestor().deactivate(false);
                }
            }

            Widget walker;
            // Stops after linking the common ancestor to the path below it, leaving links above it
            // unchanged; with no common ancestor it links all the way to the top.
            for (walker = this; walker != null && walker.parent != null; walker = walker.parent) {
                walker.parent.focusChild = walker;
                if (walker.parent == commonAncestor) {
                    break;
                }
            }

            Widget current;
            if (commonAncestor != null) {
                current = commonAncestor;
            } else {
                current = this.getTopAncestor();
            }

            // Attach the whole focus chain down to its deepest widget, which becomes the focused one
            while (true) {
                // Widgets already attached above the branch point are left alone; only newly
                // attached ones get onAttach and a repaint.
                if (!current.attached) {
                    current.onAttach();
                    current.attached = true;
                    current.invalidate();
                    current.markDirty();
                }

                if (current.focusChild == null) {
                    focusedWidget = current;
                    // onDetach runs on each widget from the new focused widget up to, but not
                    // including, the common ancestor (up to the top when there is none), after all
                    // of them are attached.
                    for (walker = focusedWidget; walker != commonAncestor; walker = walker.parent) {
                        walker.onDetach();
                    }
                    return;
                }

                current = current.focusChild;
            }
        }
    }

    /**
     * Makes widget the focus path below this one by setting each parent's focus child from widget
     * upward; a widget that is not a strict descendant clears this widget's focus child instead.
     * Attached parents swap their old and new branches through setFocusChild.
     */
    public final void focus(Widget widget) {
        if (!this.isAncestorOf(widget)) {
            widget = null;
        }

        while (widget != null && widget.parent != this) {
            widget.parent.setFocusChild(widget);
            widget = widget.parent;
        }

        this.setFocusChild(widget);
    }

    /**
     * Only an attached parent detaches the old child and activates the new one; on a detached
     * parent the link just changes and takes effect at a later activate. Setting the same child
     * does nothing.
     */
    private void setFocusChild(Widget focusChild) {
        if (focusChild != this.focusChild) {
            if (this.focusChild != null && this.attached) {
                this.focusChild.deactivate(false);
            }

            this.focusChild = focusChild;
            if (this.focusChild != null && this.attached) {
                focusChild.activate();
            }

        }
    }

    /**
     * True when widget is this one or lies on the focusChild path below it, whether attached or
     * not; null gives false.
     */
    public final boolean containsFocus(Widget widget) {
        if (widget == null) {
            return false;
        } else if (widget == this) {
            return true;
        } else {
            Widget current = this.focusChild;

            boolean result;
            for (result = false; current != null; current = current.focusChild) {
                if (current == widget) {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }

    public static final Widget getFocused() {
        return focusedWidget;
    }

    /**
     * Detaches this widget and everything below it on the focus chain, handing the focused slot to
     * the parent, whose focusChild is cleared. With clear each detached widget also loses its
     * focusChild link; otherwise the path is kept for a later activate. Does nothing when not
     * attached.
     */
    public final void deactivate(boolean clear) {
        if (this.attached) {
            if (this.parent != null) {
                focusedWidget = this.parent;
                this.parent.focusChild = null;
            } else {
                focusedWidget = null;
            }

            Widget next;
            for (Widget current = this; current != null; current = next) {
                // Read before the link may be cleared so the walk still reaches the whole chain.
                next = current.focusChild;
                current.attached = false;
                if (clear) {
                    current.focusChild = null;
                }

                current.onDeactivate(clear);
                current.invalidate();
                current.markDirty();
            }

        }
    }

    public void onAttach() {
    }

    public void onDetach() {
    }

    public void onDeactivate(boolean clear) {
    }

    public final void setBackgroundMode(int backgroundMode) {
        if (backgroundMode >= 0 && backgroundMode <= 2) {
            this.backgroundMode = backgroundMode;
        }

    }

    /**
     * Requests a repaint of the whole widget: the bounds with position zeroed give its area in its
     * own coordinates, which invalidateRect shifts to root coordinates. Skipped when not shown.
     */
    public final void invalidate() {
        if (this.isShown()) {
            Rect bounds = this.getBounds();
            bounds.position.x = 0;
            bounds.position.y = 0;
            this.invalidateRect(bounds, true);
        }
    }

    public final Widget getTopAncestor() {
        Widget top;
        for (top = this; top.parent != null; top = top.parent) {
            ;
        }

        return top;
    }

    /**
     * Returns the deepest widget on both parent chains, or null when they lie in different trees.
     * Both chains are collected up to the top and compared from the top down. Example: this chain
     * C,B,A and other chain D,B,A match A, then B, stop at C against D, and return B.
     */
    public final Widget findCommonAncestor(Widget widget) {
        Widget common = null;
        Vector otherChain = new Vector();
        Vector ownChain = new Vector();
        Widget walker = widget;
        if (widget == null) {
            return null;
        } else if (widget == this) {
            return this;
        } else {
            while (walker != null) {
                otherChain.addElement(walker);
                walker = walker.parent;
            }

            walker = this;

            while (walker != null) {
                ownChain.addElement(walker);
                walker = walker.parent;
            }

            int otherIndex = otherChain.size() - 1;

            for (int ownIndex = ownChain.size() - 1; otherIndex >= 0 && ownIndex >= 0
                    && otherChain.elementAt(otherIndex) == ownChain.elementAt(ownIndex); --ownIndex) {
                common = (Widget) otherChain.elementAt(otherIndex);
                --otherIndex;
            }

            return common;
        }
    }

    /**
     * Repaints rect given in this widget's coordinates after shifting it by the positions of this
     * widget and its ancestors below the root; force skips the isShown check.
     */
    public final void invalidateRect(Rect rect, boolean force) {
        if (rect != null) {
            if (force || this.isShown()) {
                Rect absolute = new Rect(rect);
                Point origin = getAbsoluteOrigin(this);
                absolute.position.x += origin.x;
                absolute.position.y += origin.y;
                ScreenManager device = App.getDevice();
                device.repaintRegion(absolute);
            }
        }
    }

    /**
     * A widget with no root or an empty area cannot paint; 1 is the smallest width and height
     * drawn.
     */
    private final boolean canRender() {
        return !this.disabled && this.root != null && this.getWidth() >= 1 && this.getHeight() >= 1;
    }

    /**
     * Also false when any ancestor up to and including the root is disabled; ancestors above the
     * root are not checked.
     */
    public final boolean isShown() {
        if (!this.canRender()) {
            return false;
        } else {
            RootContainer rootContainer;
            if ((rootContainer = this.root) == null) {
                return false;
            } else {
                for (Widget ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
                    if (ancestor.disabled) {
                        return false;
                    }

                    if (ancestor == rootContainer) {
                        break;
                    }
                }

                return true;
            }
        }
    }

    /**
     * Disabling releases the focus chain and invalidates while still shown, then sets the flag;
     * enabling sets the flag first so invalidate sees the widget shown. Either way the covered
     * area is repainted.
     */
    public final void setDisabled(boolean value) {
        if (value != this.disabled) {
            if (!value) {
                this.disabled = value;
            } else {
                this.deactivate(false);
            }

            this.invalidate();
            this.disabled = value;
        }
    }

    /**
     * Applies size and position silently, then calls onResize at most once with the old size and
     * repaints once; returns false with no effect when neither changed. The old size is read first
     * because applySize overwrites it.
     */
    public final boolean setBounds(int x, int y, int width, int height) {
        int oldWidth = this.bounds.size.width;
        int oldHeight = this.bounds.size.height;
        boolean resized = this.applySize(width, height, true);
        boolean moved = this.applyPosition(x, y, true);
        if (!resized && !moved) {
            return false;
        } else {
            if (resized) {
                this.onResize(oldWidth, oldHeight);
            }

            this.markDirty();
            this.invalidate();
            return true;
        }
    }

    public void onResize(int oldW, int oldH) {
    }

    /**
     * Returns the visible part of this widget in root coordinates: its own area clipped to the
     * nearest ancestor with clipToBounds, or to the top widget when none clips, and then to the
     * root's bounds. Returns an empty Rect when not shown.
     */
    public final Rect getClippedBounds() {
        Rect clipped = new Rect();
        if (this.isShown()) {
            Widget clipParent;
            for (clipParent = this; clipParent.parent != null && !clipParent.clipToBounds; clipParent = clipParent.parent) {
                ;
            }

            // The position stays (0,0), this widget's own origin, which the mappings below take.
            clipped.size.copyFrom(this.bounds.size);
            if (clipParent != this) {
                clipped.position = this.mapPoint(clipped.position, clipParent);
                Rect parentArea = new Rect(new Point(), clipParent.getSize());
                clipped = clipped.intersection(parentArea);
            }

            // Mapping to null converts into root coordinates, the space the root bounds are
            // compared in.
            if (clipParent != this.root) {
                clipped.position = clipParent.mapPoint(clipped.position, null);
                clipped = clipped.intersection(this.root.getBounds());
            }
        }

        return clipped;
    }

    public final Rect getBounds() {
        return new Rect(this.bounds);
    }

    public final boolean setBounds(Rect rect) {
        return rect == null ? false
                : this.setBounds(rect.position.x, rect.position.y, rect.size.width, rect.size.height);
    }

    public final Size getSize() {
        return new Size(this.bounds.size);
    }

    /**
     * Unlike setBounds, these setters repaint and call onResize at once.
     */
    public final boolean setSize(Size size) {
        return size == null ? false : this.applySize(size.width, size.height, false);
    }

    public boolean setSize(int width, int height) {
        return this.applySize(width, height, false);
    }

    /**
     * Marks dirty on any change; with silent false it also repaints and calls onResize, while
     * setBounds passes true and does both itself once. Returns whether the size changed.
     */
    private final boolean applySize(int width, int height, boolean silent) {
        boolean changed = false;
        if (width != this.bounds.size.width || height != this.bounds.size.height) {
            changed = true;
            int oldWidth = this.bounds.size.width;
            int oldHeight = this.bounds.size.height;
            this.bounds.size.width = width;
            this.bounds.size.height = height;
            this.markDirty();
            if (!silent) {
                this.invalidate();
                this.onResize(oldWidth, oldHeight);
            }
        }

        return changed;
    }

    public final int getHeight() {
        return this.bounds.size.height;
    }

    public final int getWidth() {
        return this.bounds.size.width;
    }

    public final boolean setPosition(int x, int y) {
        return this.applyPosition(x, y, false);
    }

    /**
     * A move does not mark the widget dirty; only a non-silent move repaints here.
     */
    private final boolean applyPosition(int x, int y, boolean silent) {
        boolean changed = false;
        if (x != this.bounds.position.x || y != this.bounds.position.y) {
            changed = true;
            this.bounds.position.x = x;
            this.bounds.position.y = y;
            if (!silent) {
                this.invalidate();
            }
        }

        return changed;
    }

    public final int getX() {
        return this.bounds.position.x;
    }

    public final int getY() {
        return this.bounds.position.y;
    }

    /**
     * Exclusive right edge in parent coordinates: x 10 and width 20 give 30.
     */
    public final int getRight() {
        return this.bounds.position.x + this.bounds.size.width;
    }

    public final int getBottom() {
        return this.bounds.position.y + this.bounds.size.height;
    }

    public final void paint(Graphics g) {
        this.paintAt(g, 0, 0);
    }

    /**
     * Paints this widget and its subtree with g translated to its origin, after flushing pending
     * updates so layout is current. The background is drawn only when the bounds meet the clip,
     * children always, since they may extend past the bounds unless clipToBounds is set, and
     * paintContent last, over the children.
     */
    public final void paintAt(Graphics g, int x, int y) {
        if (this.canRender()) {
            this.flushDirty();
            int color = g.getColor();
            // Bounds and clip are both in the parent's coordinates here, before g is translated.
            boolean visible = this.bounds.intersects(ClipStack.peekClip(g));
            if (this.clipToBounds) {
                if (!visible) {
                    // A skipped subtree still ends the paint so a pending host gets onHide.
                    this.endPaint();
                    return;
                }

                // Pushed before translating so the clip is given in parent coordinates; popped
                // after translating back.
                ClipStack.pushIntersectClip(g, this.bounds);
            }

            g.translate(this.bounds.position.x, this.bounds.position.y);
            Rect clip = ClipStack.peekClip(g);
            if (visible) {
                this.paintBackground(g, clip);
            }

            // Restores the caller's colour after the background so children start with it.
            g.setColor(color);
            int count = this.children.size();

            for (int i = 0; i < count; ++i) {
                ((Widget) this.children.elementAt(i)).paintAt(g, 0, 0);
            }

            this.paintContent(g, clip);
            this.endPaint();
            // Undoes the translation so the caller's coordinates hold for its next child.
            g.translate(this.bounds.position.x * -1, this.bounds.position.y * -1);
            if (this.clipToBounds) {
                ClipStack.popClip(g);
            }

        }
    }

    /**
     * Refreshes widget's host once per paint and reports whether the host's child presence is
     * unchanged: true when it had a child before and after or none before and after, false when
     * the refresh added or removed one. With no host, or while a refresh is pending, returns true.
     */
    private final boolean updateHost(Widget widget) {
        boolean result = true;
        if (!widget.hostPending) {
            Screen screen;
            if ((screen = widget.host) != null) {
                boolean hadChild = screen.child != null;
                screen.refresh();
                widget.hostPending = true;
                if (!hadChild && screen.child == null) {
                    result = true;
                } else {
                    result = hadChild && screen.child != null;
                }
            }
        }

        return result;
    }

    /**
     * Ends a pending host refresh after each paint of this widget and tells the host it is hidden.
     */
    private final void endPaint() {
        if (this.hostPending) {
            this.hostPending = false;
            Screen screen;
            if ((screen = this.host) != null) {
                screen.onHide();
            }
        }

    }

    public void paintContent(Graphics graphics, Rect rect) {
    }

    /**
     * Draws in this widget's own coordinates over its full size. Mode 0 blends ARGB colours; mode
     * 1 draws rounded rectangles with arc size 6, each only when ArgbUtil reports a non-zero alpha
     * for its colour. Any image is drawn last, on top.
     */
    public void paintBackground(Graphics g, Rect clip) {
        int x = 0;
        int y = 0;
        int w = this.bounds.size.width;
        int h = this.bounds.size.height;

        // --- Fill and border ---
        if (this.backgroundMode == 0) {
            // Standard backgrounds
            fillArgbRect(g, this.fillColor, x, y, w, h);
            drawArgbRect(g, this.borderColor, x, y, w, h);
        } else if (this.backgroundMode == 1) {
            // Rounded corner background
            if (ArgbUtil.getAlpha(this.fillColor) != 0) {
                g.setColor(this.fillColor);
                g.fillRoundRect(x, y, w, h, 6, 6);
            }
            if (ArgbUtil.getAlpha(this.borderColor) != 0) {
                g.setColor(this.borderColor);
                // drawRoundRect covers one pixel more than its width and height, so w-1 and h-1
                // keep the outline inside the bounds.
                g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
            }
        }

        // --- Image ---
        if (this.imageIndex != -1 || this.image != null) {
            NinePatch np = null;

            // Priority: explicit NinePatch object takes precedence over imageIndex
            if (this.image != null) {
                np = this.image;
            } else {
                np = ImageResources.getInstance().getImage(this.imageIndex);
            }

            if (np != null) {
                // Draw scaled if background mode is set to scale
                if (this.backgroundMode == 2) {
                    np.paintScaled(g, x, y, w, h);
                } else {
                    np.paint(g, x, y);
                }
            }
        }
    }

    /**
     * Fills an ARGB rectangle: fully opaque colours use fillRect with the alpha byte removed,
     * fully transparent ones draw nothing, and partial alpha blends one row of w pixels with
     * drawRGB, once for each of the h rows. Example: alpha 0x80 takes the blended path and issues
     * h calls of w by 1 pixels.
     */
    public static final void fillArgbRect(Graphics g, int argb, int x, int y, int w, int h) {
        int a = argb & 0xFF000000;
        if (a == 0xFF000000) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
        } else {
            if (a != 0) {
                // One row buffer is reused for every row, so memory stays at w ints whatever the
                // height.
                int[] colorData = new int[w];

                for (int idx = 0; idx < colorData.length; idx++) {
                    colorData[idx] = argb;
                }

                for (int idx = 0; idx < h; idx++) {
                    g.drawRGB(colorData, 0, w, x, y + idx, w, 1, true);
                }
            }
        }

    }

    /**
     * Outlines an ARGB rectangle with the same alpha test as fillArgbRect, its masks written in
     * decimal. Opaque colours use drawRect with w-1 and h-1, since drawRect covers one pixel more;
     * blended colours draw the top row, one pixel at each side of the inner rows, then the bottom
     * row.
     */
    public static final void drawArgbRect(Graphics g, int argb, int x, int y, int w, int h) {
        int a = argb & -16777216;
        if (a == -16777216) {
            g.setColor(argb & 16777215);
            g.drawRect(x, y, w - 1, h - 1);
        } else {
            if (a != 0) {
                int[] colorData = new int[w];
                int color = argb;

                int idx;
                for (idx = 0; idx < colorData.length; ++idx) {
                    colorData[idx] = color;
                }

                g.drawRGB(colorData, 0, w, x, y, w, 1, true);

                for (idx = 1; idx < h - 1; ++idx) {
                    g.drawRGB(colorData, 0, w, x, y + idx, 1, 1, true);
                    g.drawRGB(colorData, 0, w, x + w - 1, y + idx, 1, 1, true);
                }

                // After the loop idx is h-1 for any h of 2 or more, so this row is the bottom
                // edge.
                g.drawRGB(colorData, 0, w, x, y + idx, w, 1, true);
            }
        }
    }

    /**
     * Moves widget to the end of children, so it paints last and is hit-tested first; nothing
     * changes when it is already last.
     */
    public final void bringToFront(Widget widget) {
        if (widget != null) {
            if (this.children.indexOf(widget) < this.children.size() - 1) {
                this.children.removeElement(widget);
                this.children.addElement(widget);
                return;
            }
        }

    }

    /**
     * Null, this widget and existing children are ignored; the child is added only when updateHost
     * reports no change in its host's child presence.
     */
    public final void addChild(Widget widget) {
        if (widget != null && widget != this) {
            if (!this.children.contains(widget)) {
                if (this.updateHost(widget)) {
                    this.children.addElement(widget);
                    this.attachChild(widget);
                }
            }
        }
    }

    /**
     * Gives widget and its subtree this widget's root, refreshing each host and repainting when
     * the root is set. Recursion stops at widgets that already have that root.
     */
    private final void attachRoot(RootContainer newRoot, Widget widget) {
        if (widget.root != this.root) {
            widget.root = this.root;
            this.updateHost(widget);
            int count = widget.children.size();

            for (int i = 0; i < count; ++i) {
                this.attachRoot(newRoot, (Widget) widget.children.elementAt(i));
            }

            if (this.root != null) {
                widget.invalidate();
            }

        }
    }

    /**
     * Links child under this widget and shares the root. When child is already attached but this
     * widget is not, every ancestor is marked attached and pointed down the path to child, keeping
     * the focus chain connected.
     */
    private final void attachChild(Widget child) {
        child.parent = this;
        this.attachRoot(this.root, child);
        if (!this.attached && child.attached) {
            for (Widget walker = child; walker.parent != null; walker = walker.parent) {
                walker.parent.attached = true;
                walker.parent.focusChild = walker;
            }
        }

        this.invalidate();
    }

    /**
     * Inserts widget1 just after widget2, or appends it when widget2 is not a child.
     */
    public final void insertAfter(Widget widget1, Widget widget2) {
        int index;
        if ((index = this.children.indexOf(widget2)) < 0) {
            this.addChild(widget1);
        } else {
            this.insertChild(widget1, index + 1);
        }

    }

    /**
     * position may range from 0 to the child count; outside that, and for this widget, an existing
     * child or an updateHost refusal, the list is unchanged.
     */
    public final void insertChild(Widget widget, int position) {
        if (widget != this) {
            if (!this.children.contains(widget)) {
                if (position >= 0 && position <= this.children.size()) {
                    if (this.updateHost(widget)) {
                        this.children.insertElementAt(widget, position);
                        this.attachChild(widget);
                    }
                }
            }
        }
    }

    /**
     * Detaches child in an order that needs the links still in place: the host is closed, a
     * focused interactive target strictly inside child is dismissed, and child's focus chain is
     * released while root and parent links still work. Shown state is read before the root is
     * cleared, since isShown needs it. The host is destroyed last and its pending flag reset so a
     * later add refreshes it again.
     */
    public final void removeChild(Widget child) {
        if (this.children.contains(child)) {
            Screen screen;
            if ((screen = child.host) != null) {
                screen.onClose();
            }

            Component target = null;
            if (child.root != null) {
                target = child.root.getFocusedTarget();
            }

            if (target instanceof Widget) {
                Widget targetWidget = (Widget) target;
                if (child.isAncestorOf(targetWidget) && targetWidget.interactive) {
                    targetWidget.dismiss();
                }
            }

            // The child's chain is detached only when attached, but the link is cleared either
            // way.
            if (child == this.focusChild) {
                if (this.attached) {
                    child.deactivate(false);
                }

                this.focusChild = null;
            }

            boolean wasShown = child.isShown();
            this.children.removeElement(child);
            child.parent = null;
            child.root = null;
            this.clearRoot(child);
            if (wasShown) {
                // The child's bounds are relative to this widget and are shifted by this widget's
                // offset from its root.
                this.invalidateRect(child.getBounds(), true);
            }

            if (screen != null) {
                screen.onDestroy();
                child.hostPending = false;
            }

        }
    }

    /**
     * Clears the root across widget's whole subtree.
     */
    private final void clearRoot(Widget widget) {
        if (widget != null) {
            widget.root = null;
            int count = widget.children.size();

            for (int i = 0; i < count; ++i) {
                this.clearRoot((Widget) widget.children.elementAt(i));
            }

        }
    }

    /**
     * After removeChild the links are cleared once more; does nothing without a parent.
     */
    public final void removeFromParent() {
        if (this.parent != null) {
            this.parent.removeChild(this);
            this.root = null;
            this.parent = null;
        }
    }

    /**
     * Depth-first search: each child is checked, then its subtree, before the next child, and this
     * widget last. Returns the first match or null.
     */
    public final Widget findById(int id) {
        int count = this.children.size();
        Widget child;

        for (int idx = 0; idx < count; ++idx) {
            child = (Widget) this.children.elementAt(idx);
            if (child.tag == id) {
                return child;
            }

            Widget foundChild;
            if ((foundChild = child.findById(id)) != null) {
                return foundChild;
            }
        }

        if (this.tag == id) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * Same search order as findById, returning the first host whose widget is shown.
     */
    public final Screen findHost() {
        int count = this.children.size();

        for (int i = 0; i < count; ++i) {
            Widget child;
            if ((child = (Widget) this.children.elementAt(i)).host != null && child.isShown()) {
                return child.host;
            }

            Screen found;
            if ((found = child.findHost()) != null) {
                return found;
            }
        }

        if (this.host != null && this.isShown()) {
            return this.host;
        } else {
            return null;
        }
    }

    /**
     * Offers group to this widget's onEvent, then to each ancestor in turn until one accepts; only
     * the accepting widget runs handleEvent. Returns whether any widget accepted it.
     */
    public final boolean dispatchEvent(ItemGroup group) {
        boolean handled;
        if (!(handled = this.onEvent(group))) {
            Widget parent = this.parent;

            while (parent != null && !handled) {
                if (handled = parent.onEvent(group)) {
                    parent.handleEvent(group);
                }

                parent = parent.parent;
            }
        } else {
            this.handleEvent(group);
        }

        return handled;
    }

    /**
     * Records a handled group and updates pointer state by the type of its first Action, so the
     * group must hold at least one. Type 0 starts a gesture: history cleared, press point stored.
     * Type 1 computes the move since the last point; when the press went to another widget, that
     * widget's recorded press, converted into this widget's coordinates, becomes the start.
     * Example: last point (10,10) and new point (14,7) give a delta of (4,-3). Type 3 stores its
     * point.
     */
    private final void handleEvent(ItemGroup group) {
        Vector items;
        Action action;
        int type;
        switch (type = (action = (Action) (items = group.items).elementAt(0)).type) {
            case 0:
                this.events.removeAllElements();
                this.pointerPos.copyFrom(action.getPoint(this));
                this.lastPointerPos.copyFrom(this.pointerPos);
                App.getInstance().setFocusedTarget(this);
                break;
            case 1:
                Widget targetWidget;
                if ((targetWidget = App.getInstance().getFocusedTarget()) != null && targetWidget != this) {
                    // Take the press position from the widget that received the press
                    ItemGroup pressGroup;
                    pressGroup = targetWidget.findEvent(0);
                    Action pressAction = (Action) pressGroup.items.elementAt(0);
                    Point pressPosition = pressAction.getPoint(this);
                    this.pointerPos.copyFrom(pressPosition);
                    this.lastPointerPos.copyFrom(this.pointerPos);
                }

                Point position;
                position = action.getPoint(this);
                this.pointerDelta.x = position.x - this.lastPointerPos.x;
                this.pointerDelta.y = position.y - this.lastPointerPos.y;
                this.lastPointerPos.copyFrom(position);
                App.getInstance().setPointerTarget(this);
                break;
            case 3:
                this.accumulatedDelta.copyFrom(action.getPoint(this));
        }

        // The group is recorded before the callbacks so hasEvent and findEvent already see it
        // inside them.
        this.events.addElement(group);
        this.onEventReceived(group);
        this.notifyAncestors(group);
        this.broadcastEvent(group, this);
        // A type 4 group ends the gesture; the history is cleared only after the callbacks have
        // seen it.
        if (type == 4) {
            this.events.removeAllElements();
        }

    }

    /**
     * Calls onChildEvent on every ancestor, nearest first, with this widget as the source.
     */
    private final void notifyAncestors(ItemGroup group) {
        Widget ancestor = this.parent;

        while (ancestor != null) {
            ancestor.onChildEvent(this, group);
            ancestor = ancestor.parent;
        }

    }

    public void onChildEvent(Widget widget, ItemGroup group) {
    }

    /**
     * Visits the subtree depth-first, children before their parent, calling onBroadcast on each
     * widget except source; called with the handler as source, only its descendants are told.
     */
    private final void broadcastEvent(ItemGroup group, Widget source) {
        int count = this.children.size();

        for (int i = 0; i < count; ++i) {
            ((Widget) this.children.elementAt(i)).broadcastEvent(group, source);
        }

        if (source != this) {
            this.onBroadcast(source, group);
        }

    }

    public void onBroadcast(Widget source, ItemGroup group) {
    }

    public boolean onEvent(ItemGroup itemGroup) {
        return false;
    }

    public void onEventReceived(ItemGroup group) {
    }

    /**
     * Searches the history oldest first for a group whose first Action has the type.
     */
    public final boolean hasEvent(int eventType) {
        boolean found = false;
        int numEvents = this.events.size();

        for (int i = 0; i < numEvents; ++i) {
            ItemGroup eventGroup = (ItemGroup) this.events.elementAt(i);
            Action action = (Action) eventGroup.items.elementAt(0);
            if (eventType == action.type) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Payload of the oldest recorded group of that type; 0 is also returned when none matches, so
     * hasEvent is needed to tell the two apart.
     */
    public final long getEventValue(int eventType) {
        long value = 0L;
        int count = this.events.size();

        for (int i = 0; i < count; ++i) {
            ItemGroup group = (ItemGroup) this.events.elementAt(i);
            Action action = (Action) group.items.elementAt(0);
            if (eventType == action.type) {
                value = action.payload;
                break;
            }
        }

        return value;
    }

    /**
     * Same search as hasEvent, returning the group itself or null.
     */
    public final ItemGroup findEvent(int eventType) {
        int count = this.events.size();
        for (int i = 0; i < count; i++) {
            ItemGroup event = (ItemGroup) this.events.elementAt(i);
            Action action = (Action) event.items.elementAt(0);
            if (eventType == action.type) {
                return event;
            }
        }
        return null;
    }

    /**
     * Returns the deepest widget under p, given in this widget's coordinates, or null when p is
     * outside. Disabled or non-focusable widgets hide their whole subtree. Children are tried from
     * last to first, the reverse of paint order, so the one drawn on top wins; p is shifted into
     * each child's coordinates by subtracting its position.
     */
    public Widget findChildAt(Point p, ItemGroup reqs) {
        if (!this.disabled && this.focusable) {
            if (!this.containsPoint(p, reqs)) {
                return null;
            } else {
                Widget foundChild = null;
                int idx = this.children.size() - 1;
                while (idx >= 0) {
                    Widget child = (Widget) this.children.elementAt(idx);
                    foundChild = child.findChildAt(this.mapPoint(p, child), reqs);
                    if (foundChild != null) {
                        break;
                    }
                    --idx;
                }
                return foundChild == null ? this : foundChild;
            }
        } else {
            return null;
        }
    }

    /**
     * Strict: a widget is not its own ancestor, and null gives false.
     */
    public final boolean isAncestorOf(Widget widget) {
        if (widget == null) {
            return false;
        } else {
            Widget ancestor = widget.parent;
            while (ancestor != null) {
                if (ancestor == this) {
                    return true;
                }
                ancestor = ancestor.parent;
            }
            return false;
        }
    }

    /**
     * Half-open test in this widget's coordinates: width 20 accepts x from 0 to 19.
     */
    public final boolean containsPoint(Point point, ItemGroup group) {
        return point.x >= 0 && point.x < this.bounds.size.width && point.y >= 0
                && point.y < this.bounds.size.height;
    }

    /**
     * Converts point from other's coordinates into this widget's: positions from other up to the
     * common ancestor are added and those from this widget up to it subtracted. Example: a child
     * at (5,8) converting its point (2,3) into its parent's coordinates gives (7,11). Widgets with
     * different roots get an unchanged copy.
     */
    public final Point translatePoint(Point point, Widget other) {
        Point cursor = new Point(point);
        Widget ancestor = null;
        int offsetX = 0;
        int offsetY = 0;
        if (point != null && other != this) {
            if (this.root != other.root) {
                return cursor;
            } else {
                ancestor = this.findCommonAncestor(other);
                Widget walker = this;

                while (walker != ancestor) {
                    offsetX -= walker.bounds.position.x;
                    offsetY -= walker.bounds.position.y;
                    walker = walker.parent;
                }

                walker = other;

                while (walker != ancestor) {
                    offsetX += walker.bounds.position.x;
                    offsetY += walker.bounds.position.y;
                    walker = walker.parent;
                }

                cursor.x = cursor.x + offsetX;
                cursor.y = cursor.y + offsetY;
                return cursor;
            }
        } else {
            return cursor;
        }
    }

    /**
     * Converts point from this widget's coordinates into target's; a null target means the root.
     */
    public final Point mapPoint(Point point, Widget target) {
        if (target == null) {
            target = this.root;
        }
        if (target != null) {
            return target.translatePoint(point, this);
        } else {
            return new Point(point);
        }
    }

    /**
     * Adds the positions of source and its ancestors below the root, turning a point in source's
     * coordinates into root coordinates; without a root the point is copied unchanged.
     */
    private static Point offsetPoint(Point point, Widget source) {
        Point result = new Point(point);
        RootContainer root;
        if (source != null && (root = source.root) != null) {
            for (Widget widget = source; widget != root && widget != null; widget = widget.parent) {
                result.x += widget.bounds.position.x;
                result.y += widget.bounds.position.y;
            }
        }
        return result;
    }

    private static Point getAbsoluteOrigin(Widget widget) {
        Point origin = new Point();
        return offsetPoint(origin, widget);
    }

    /**
     * Marks a pending update and repaints; ignored while this widget's update runs or when already
     * dirty, so repeated calls cost one invalidate.
     */
    public final void markDirty() {
        if (!this.updating && !this.dirty) {
            this.dirty = true;
            this.invalidate();
        }

    }

    /**
     * Runs the pending update from the top of the unbroken run of dirty ancestors, so a parent's
     * update reaches this widget. Example: with A above B above C, all dirty, and A's parent
     * clean, painting C updates A.
     */
    private final void flushDirty() {
        if (this.dirty) {
            // Update from the topmost ancestor in the unbroken chain of dirty widgets
            Widget target = this;
            Widget ancestor;
            if ((ancestor = this.parent) != null && ancestor.dirty) {
                do {
                    if (ancestor == null || !ancestor.dirty) {
                        break;
                    }

                    target = ancestor;
                    ancestor = ancestor.parent;
                } while (ancestor != null && ancestor.dirty);
            }

            target.update();
        }

    }

    /**
     * dirty is cleared and updating set before the work, so markDirty calls made during it are
     * ignored; finally resets updating even when the updater throws.
     */
    public final void update() {
        this.dirty = false;
        this.updating = true;

        try {
            if (this.updater != null) {
                this.updater.deliver(this);
            } else {
                this.updateChildren();
            }
        } finally {
            this.updating = false;
        }

    }

    public final void clearDirty() {
        this.dirty = false;
    }

    /**
     * Updates only direct children that are dirty; each recurses through its own update.
     */
    public void updateChildren() {
        this.dirty = false;
        if (this.children != null) {
            int count = this.children.size();

            for (int i = 0; i < count; ++i) {
                Widget child;
                if ((child = (Widget) this.children.elementAt(i)).dirty) {
                    child.update();
                }
            }
        }

    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setVerticalPadding(int padding) {
        this.paddingTop = padding;
        this.paddingBottom = padding;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    /**
     * Width left after horizontal padding, not clamped: width 100 with 8 on each side gives 84,
     * and padding wider than the widget gives a negative value.
     */
    public final int getInnerWidth() {
        return this.bounds.size.width - this.paddingLeft - this.paddingRight;
    }

    public final int getInnerHeight() {
        return this.bounds.size.height - this.paddingTop - this.paddingBottom;
    }

    public void setHorizontalPadding(int padding) {
        this.paddingLeft = padding;
        this.paddingRight = padding;
    }

    public void setPadding(int padding) {
        this.paddingLeft = padding;
        this.paddingRight = padding;
        this.paddingTop = padding;
        this.paddingBottom = padding;
    }

    /**
     * Argument order is left, right, top, bottom.
     */
    public final void setInsets(int left, int right, int top, int bottom) {
        this.paddingLeft = left;
        this.paddingRight = right;
        this.paddingTop = top;
        this.paddingBottom = bottom;
    }

    public void onLayoutUpdate() {
    }

    public void onLayoutUpdated() {
    }

    /**
     * setSize repaints and calls onResize; onLayoutUpdated then lets a subclass react.
     */
    public final void setWidth(int width) {
        this.setSize(width, this.bounds.size.height);
        this.onLayoutUpdated();
    }

    /**
     * Sets the width, lets onLayoutUpdate adjust it, then caps it at the requested value through
     * setWidth, which also fires onLayoutUpdated. Only growth is undone; a narrower result is
     * kept.
     */
    public void setWidthClamped(int width) {
        this.setSize(width, this.getHeight());
        this.onLayoutUpdate();
        if (this.getWidth() > width) {
            this.setWidth(width);
        }

    }

    /**
     * The host takes precedence over the parent.
     */
    public Component getContainer() {
        return this.host != null ? this.host : this.parent;
    }

    /**
     * Marks the touch focus as taken; Control first asks its root for it.
     */
    public boolean tryShow() {
        this.focused = true;
        return true;
    }

    public boolean isFocusable() {
        return this.focusable;
    }

    /**
     * Clears the touch focus and reports success; removeChild calls it on a removed focused
     * target.
     */
    public boolean dismiss() {
        this.focused = false;
        return true;
    }

    /**
     * Key types 0 to 3 activate a detached widget that handles input and has a visible clipped
     * area, passing clear so the branch it replaces drops its links; the key is then consumed.
     * Anything else goes to Component.handleKey.
     */
    public boolean handleKey(int key, int type) {
        boolean handled = false;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (this.isHandlesInput() && !this.attached) {
                    Rect clipped;
                    if ((clipped = this.getClippedBounds()) != null) {
                        // A zero size means the widget is not shown or is clipped away entirely.
                        if (clipped.size.width != 0 && clipped.size.height != 0) {
                            this.activate(true);
                            handled = true;
                        }
                    }
                }
        }

        if (!handled) {
            handled = super.handleKey(key, type);
        }

        return handled;
    }

    public boolean isHandlesInput() {
        return this.handlesInput;
    }
}
