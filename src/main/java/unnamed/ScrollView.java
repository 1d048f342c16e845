/*
 * Scrolls one content widget inside a clipped view by placing it at negative coordinates, so the
 * scroll position is the negated content position, and clampScroll keeps it between 0 and content
 * size minus view size. Press, drag, release and cancel arrive through onEventReceived. Drags move
 * the content and sample a velocity, and a release or a pause in dragging turns that velocity into
 * a fling. The fling runs in run(), which the view schedules on Config.scheduler every 100 ms
 * until the speed decays below 10 or an edge is hit. paintContent draws the indicator bars, which
 * a 500 ms task guarded by indicatorLock hides.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollView extends FlowView implements Runnable {

    /**
     * Minimum movement in pixels, on either axis, before onEvent takes a drag over from a focused
     * child.
     */
    public int dragThreshold = 4;
    /**
     * Compared with milliseconds: the move must come more than this long after the press for the
     * drag to be taken over.
     */
    public int flingThreshold = 8;
    public int scrollStep = 20;
    /**
     * Drag moves within this many pixels of the last point on both axes are ignored, so small
     * moves add up until they pass it.
     */
    public int moveTolerance = 6;
    /**
     * A velocity sample of opposite sign replaces the stored velocity only if its pixel delta
     * exceeds this.
     */
    public int reversalThreshold = 10;
    /**
     * Milliseconds without drag events after which run() turns the current velocity into a fling.
     */
    private int hideDelayMs = 200;
    public Widget contentView;
    public boolean scrollEnabled = false;
    private boolean indicatorVisible = false;
    public int indicatorColor = Colors.SHADOW_COLOR;
    private boolean dragEnabled = true;
    private double flingVelocityY;
    /**
     * Pixels per second, clamped to ±1000; positive values scroll toward larger offsets.
     */
    private double velocityY;
    private int sampleCountY;
    private double flingVelocityX;
    private double velocityX;
    private int sampleCountX;
    private long lastTouchTime;
    private long prevTouchTime;
    private Point lastPoint = new Point();
    private boolean dragging = false;
    private Runnable hideIndicatorTask = null;
    private Lock indicatorLock = new Lock("ScrollView.m_hideScrollIndicatorLock");
    private boolean flinging = false;
    /**
     * Time of the last drag event; 0 until a drag occurs after startDrag.
     */
    private long lastDragTime = 0;

    public ScrollView() {
        this.scrollEnabled = true;
        this.contentView = new Widget();
        addChild(this.contentView);
        this.clipToBounds = true;
    }

    public final void addToContent(Widget child) {
        this.contentView.addChild(child);
    }

    public final boolean onEvent(ItemGroup e) {
        boolean preventDefault = false;
        Action event = (Action) e.items.elementAt(0);
        switch (event.type) {
            // Press: this view claims the gesture.
            case 0:
                preventDefault = true;
                this.dragging = true;
                break;
            // Move: only matters when the content exceeds the view. If this view already holds a
            // press or move it consumes the event; otherwise it may take the drag over from a
            // focused descendant.
            case 1:
                Rect rect = getBounds();
                boolean smaller = rect.size.width < getContentWidth() || rect.size.height < getContentHeight();
                if (!smaller)
                    break;
                else if (hasEvent(0) || hasEvent(1))
                    preventDefault = true;
                else {
                    Widget target;
                    if ((target = App.getInstance().getFocusedTarget()) != null && isAncestorOf(target)) {
                        ItemGroup press = target.findEvent(0);
                        if (press.items.size() == 1) {
                            Action pressEvent = (Action) press.items.elementAt(0);
                            Point prevPoint = pressEvent.getPoint(this);
                            Point currPoint = event.getPoint(this);
                            // determine if the user intends to drag: movement and a delay
                            int delay = (int) (e.timestamp - press.timestamp);
                            // Takes over when the press was inside this view and the points differ
                            // by at least dragThreshold on an axis more than flingThreshold ms
                            // after the press; e.g. a move 20 ms after the press passes the 8 ms
                            // check. The drag restarts at the current point, with the press time
                            // as the last touch time.
                            if (prevPoint != null && currPoint != null && (prevPoint.dy(currPoint.y) >= this.dragThreshold || prevPoint.dx(currPoint.x) >= this.dragThreshold) && delay > this.flingThreshold &&
                                    containsPoint(prevPoint, press)) {
                                preventDefault = true;
                                this.dragging = true;
                                startDrag(currPoint, press.timestamp);
                            }
                        }
                    }
                }
                break;
            case 3:
            // Release and cancel are consumed when this view holds the press or move.
            case 4:
                if (hasEvent(0) || hasEvent(1))
                    preventDefault = true;
                break;
        }
        return preventDefault;
    }

    public void onEventReceived(ItemGroup e) {
        Action event = (Action) e.items.elementAt(0);
        switch (event.type) {
            case 0:
                onPressEvent(event);
                break;
            case 1:
                onDragEvent(event);
                break;
            case 3:
                onReleaseEvent(event);
                break;
            case 4:
                onCancelEvent(event);
                break;
        }
    }

    public final void onPressEvent(Action event) {
        startDrag(event.getPoint(this), System.currentTimeMillis());
        invalidate();
    }

    /**
     * Clears all velocity and fling state and cancels a pending fling frame, which also schedules
     * the indicator to hide.
     */
    private void startDrag(Point p, long timestamp) {
        this.lastPoint.copyFrom(p);
        this.lastTouchTime = timestamp;
        this.prevTouchTime = this.lastTouchTime;
        this.velocityX = 0;
        this.sampleCountX = 0;
        this.velocityY = 0;
        this.sampleCountY = 0;
        this.lastDragTime = 0;
        this.flingVelocityX = 0;
        this.flingVelocityY = 0;
        this.flinging = false;
        cancelScheduled();
    }

    public void onReleaseEvent(Action event) {
        Point p = event.getPoint(this);
        long elapsed = System.currentTimeMillis() - this.lastTouchTime;
        // Takes a last sample on each axis that moved, or on both when the pause before release is
        // longer than the gap between the last two samples. This must run before dragging is
        // cleared below, since updateVelocity does nothing once it is false.
        updateVelocity(p, this.lastPoint.x - p.x != 0 || elapsed > this.lastTouchTime - this.prevTouchTime, this.lastPoint.y - p.y != 0 || elapsed > this.lastTouchTime - this.prevTouchTime);
        computeFlingVelocity();
        // No velocity stops everything; otherwise the fling starts and the 100 ms frame is
        // scheduled if it is not already.
        if (this.flingVelocityX == 0 && this.flingVelocityY == 0) {
            this.flingVelocityX = 0;
            this.velocityX = 0;
            this.sampleCountX = 0;
            this.flingVelocityY = 0;
            this.velocityY = 0;
            this.sampleCountY = 0;
            this.flinging = false;
            cancelScheduled();
        } else {
            this.flinging = true;
            if (!isScheduled())
                scheduleFrame();
        }
        scheduleHideIndicator();
        this.dragging = false;
    }

    private void computeFlingVelocity() {
        // use average velocity for fling
        double currVelocityX = 0;
        double currVelocityY = 0;
        // Divides by the sample count, at least 1, so zero samples cannot divide by zero.
        currVelocityX = this.velocityX / Math.max(1, this.sampleCountX);
        currVelocityY = this.velocityY / Math.max(1, this.sampleCountY);
        if (currVelocityX == 0 && currVelocityY == 0) {
            this.flingVelocityX = 0;
            this.flingVelocityY = 0;
            return;
        }
        this.flingVelocityX = currVelocityX;
        this.flingVelocityY = currVelocityY;
    }

    private void updateVelocity(Point p, boolean withX, boolean withY) {
        if (!this.dragging)
            return;
        long timestamp = System.currentTimeMillis();
        // Samples more than 800 ms after the last touch reset the axis instead of giving a
        // velocity.
        if (timestamp - this.lastTouchTime < 800) {
            double currVelocityX = 0;
            double currVelocityY = 0;
            if (withX) {
                currVelocityX = this.lastPoint.x - p.x;
                // The delta is last point minus new point, so a finger moving up or left gives
                // positive values. The sample is kept when no velocity is stored, the sign
                // matches, or a reversal exceeds reversalThreshold pixels. It becomes pixels per
                // second clamped to ±1000: 30 px in 50 ms gives 600, and 80 px in 50 ms gives
                // 1600, cut to 1000.
                if (this.velocityX == 0 || (currVelocityX < 0 && this.velocityX < 0) || (currVelocityX > 0 && this.velocityX > 0) ||
                        (((currVelocityX < 0 && this.velocityX > 0) || (currVelocityX > 0 && this.velocityX < 0)) && Math.abs(currVelocityX) > this.reversalThreshold)) {
                    currVelocityX /= timestamp - this.lastTouchTime;
                    currVelocityX *= 1000;
                    if (currVelocityX > 1000)
                        currVelocityX = 1000;
                    if (currVelocityX < -1000)
                        currVelocityX = -1000;
                    this.velocityX = currVelocityX;
                }
            }
            if (withY) {
                currVelocityY = this.lastPoint.y - p.y;
                // Same rule as for the X axis.
                if (this.velocityY == 0 || (currVelocityY < 0 && this.velocityY < 0) || (currVelocityY > 0 && this.velocityY > 0) ||
                        (((currVelocityY < 0 && this.velocityY > 0) || (currVelocityY > 0 && this.velocityY < 0)) && Math.abs(currVelocityY) > this.reversalThreshold)) {
                    currVelocityY = this.lastPoint.y - p.y;
                    currVelocityY /= timestamp - this.lastTouchTime;
                    currVelocityY *= 1000;
                    if (currVelocityY > 1000)
                        currVelocityY = 1000;
                    if (currVelocityY < -1000)
                        currVelocityY = -1000;
                    this.velocityY = currVelocityY;
                }
            }
        } else {
            if (withX) {
                this.velocityX = 0;
                this.sampleCountX = 0;
            }
            if (withY) {
                this.velocityY = 0;
                this.sampleCountY = 0;
            }
        }
    }

    public final void onCancelEvent(Action event) {
        scheduleHideIndicator();
    }

    public final void onDragEvent(Action event) {
        Point p = event.getPoint(this);
        // Ignored until the finger moves more than moveTolerance on an axis; lastPoint stays put,
        // so the distance keeps growing.
        if (Math.abs(p.y - this.lastPoint.y) > this.moveTolerance || Math.abs(p.x - this.lastPoint.x) > this.moveTolerance) {
            long timestamp = System.currentTimeMillis();
            // Samples velocity once sampling has begun or more than 11 ms after the last touch,
            // and starts the repeating frame so run() can begin a fling if the drag pauses.
            if (this.sampleCountX > 0 || this.sampleCountY > 0 || timestamp - this.lastTouchTime > 11L) {
                updateVelocity(p, this.sampleCountX > 0 || this.lastPoint.x - p.x != 0, this.sampleCountY > 0 || this.lastPoint.y - p.y != 0);
                if ((this.velocityX != 0 || this.velocityY != 0) && !isScheduled())
                    scheduleFrame();
                this.prevTouchTime = this.lastTouchTime;
                this.lastTouchTime = timestamp;
            }
            // Scrolls by the finger's movement and only then moves lastPoint to it.
            scrollBy(this.lastPoint.x - p.x, this.lastPoint.y - p.y);
            this.lastPoint.copyFrom(p);
        }
        // Updated on every drag event, including ignored small moves, so run() measures the pause
        // from the latest one.
        this.lastDragTime = System.currentTimeMillis();
    }

    public boolean scrollBy(int x, int y) {
        boolean scrolled = false;
        // Positive x and y raise the scroll offset by moving the content left and up; the result
        // is true only if a change survives clamping, which applyFling uses to stop at an edge.
        if (this.dragEnabled && (x != 0 || y != 0)) {
            int oldX = this.contentView.getX();
            int oldY = this.contentView.getY();
            this.contentView.setPosition(oldX - x, oldY - y);
            clampScroll();
            if (oldX != this.contentView.getX() || oldY != this.contentView.getY()) {
                // When the indicator is not kept on, scrolling shows it and cancels a pending
                // hide, so it stays until a release or cancel schedules the hide again.
                if (!this.scrollEnabled) {
                    this.indicatorLock.lock();
                    try {
                        this.indicatorVisible = true;
                        if (this.hideIndicatorTask != null)
                            Config.scheduler.cancel(this.hideIndicatorTask);
                        this.hideIndicatorTask = null;
                    } finally {
                        this.indicatorLock.unlock();
                    }
                }
                invalidate();
                scrolled = true;
            }
        }
        return scrolled;
    }

    public final void showScrollIndicator() {
        this.indicatorLock.lock();
        try {
            // Only the first call while hidden shows the bar and starts the 500 ms hide.
            if (!this.indicatorVisible) {
                this.indicatorVisible = true;
                scheduleHideIndicator();
                invalidate();
            }
        } finally {
            this.indicatorLock.unlock();
        }
    }

    public final void moveContent(int x, int y) {
        // Sets an absolute scroll position, clamped.
        this.contentView.setPosition(-x, -y);
        clampScroll();
    }

    public final boolean isRectVisible(Rect rect) {
        Rect viewport = getViewportRect();
        return viewport.contains(rect);
    }

    public final void scrollToRect(Rect rect) {
        if (rect != null) {
            if (isRectVisible(rect))
                return;
            Rect viewport = getViewportRect();
            int dx = 0;
            int dy = 0;
            // The rect is in content coordinates. If it starts above the viewport its top is
            // aligned, otherwise its bottom; e.g. viewport 100 to 300 and rect 350 to 380 give dy
            // = 80. Columns work the same way.
            if (viewport.position.y > rect.position.y)
                dy = rect.position.y - viewport.position.y;
            else
                dy = rect.getBottom() - viewport.getBottom();
            if (viewport.position.x > rect.position.x)
                dx = rect.position.x - viewport.position.x;
            else
                dx = rect.getRight() - viewport.getRight();
            if (dx != 0 || dy != 0)
                scrollBy(dx, dy);
        }
    }

    public final void scrollToWidget(Widget child) {
        if (child != null) {
            Rect rect = child.getBounds();
            rect.position.x = 0;
            rect.position.y = 0;
            // Maps the child's origin into this view's coordinates; for a descendant, adding the
            // scroll offset turns it into content coordinates like the viewport rect.
            rect.position = child.mapPoint(rect.position, this);
            if (isAncestorOf(child)) {
                // child coordinates are relative to the scrolled content
                Point scroll = getScrollPoint();
                rect.position.y += scroll.y;
                rect.position.x += scroll.x;
            }
            scrollToCenter(rect);
        }
    }

    public final void scrollToCenter(Rect rect) {
        if (rect != null) {
            Rect viewport = getViewportRect();
            // Scrolls by the gap between the two centres; e.g. viewport 0 to 200 and rect 400 to
            // 440 give dy = 420 - 100 = 320, before clamping.
            int viewportCenterY = (viewport.position.y + viewport.getBottom()) / 2;
            int viewportCenterX = (viewport.position.x + viewport.getRight()) / 2;
            int centerY = (rect.position.y + rect.getBottom()) / 2;
            int centerX = (rect.position.x + rect.getRight()) / 2;
            scrollBy(centerX - viewportCenterX, centerY - viewportCenterY);
        }
    }

    public void onResize(int width, int height) {
        clampScroll();
    }

    private void clampScroll() {
        int oldX = -contentView.getX();
        int oldY = -contentView.getY();
        // Keeps the scroll within 0 to max(0, content - view); e.g. content 500 high in a view 200
        // high allows 0 to 300, and content smaller than the view pins it at 0.
        int x = Math.min(Math.max(0, oldX), Math.max(0, contentView.getWidth() - getWidth()));
        int y = Math.min(Math.max(0, oldY), Math.max(0, contentView.getHeight() - getHeight()));
        contentView.setPosition(-x, -y);
    }

    public final void setContentSize(int width, int height) {
        // Re-clamps and repaints only when setSize reports a change.
        if (this.contentView.setSize(width, height)) {
            clampScroll();
            markDirty();
            invalidate();
        }
    }

    public final int getContentHeight() {
        return this.contentView.getHeight();
    }

    public final int getContentWidth() {
        return this.contentView.getWidth();
    }

    public final Point getScrollPoint() {
        return new Point(getScrollX(), getScrollY());
    }

    public final int getScrollY() {
        return -this.contentView.getY();
    }

    public final int getScrollX() {
        return -this.contentView.getX();
    }

    public final Rect getViewportRect() {
        Rect rect = getBounds();
        // Keeps the view's size but places it at the scroll offset, giving the visible area in
        // content coordinates.
        rect.position.x = -this.contentView.getX();
        rect.position.y = -this.contentView.getY();
        return rect;
    }

    public final void paintContent(Graphics g, Rect clipRect) {
        // Bars are drawn only while the indicator is visible or scrollEnabled keeps it on, and
        // only for an axis whose content overflows.
        if (!this.indicatorVisible && !this.scrollEnabled)
            return;
        Rect rect = getBounds();
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        if (rect.size.width < contentWidth || rect.size.height < contentHeight) {
            int color = this.indicatorColor;
            if (rect.size.height < contentHeight) {
                // indicator length is proportional to the visible part of the content
                int length = Math.max(10, (int) (rect.size.height * ((double) rect.size.height / contentHeight)));
                double range = contentHeight - rect.size.height;
                // The bar position follows the scroll fraction; e.g. view 200 and content 800 give
                // length 50 and range 600, and a scroll of 300 puts the bar at 150 * 0.5 = 75.
                int y = (int) ((rect.size.height - length) * (getScrollY() / range));
                Widget.fillArgbRect(g, color, getIndicatorX(), y, 4, length);
            }
            if (rect.size.width < contentWidth) {
                int length = Math.max(10, (int) (rect.size.width * ((double) rect.size.width / contentWidth)));
                double range = contentWidth - rect.size.width;
                // Horizontal bar, 4 pixels high, along the bottom edge, sized the same way.
                Widget.fillArgbRect(g, color, (int) ((rect.size.width - length) * (getScrollX() / range)), rect.size.height - 1 - 4, length, 4);
            }
        }
    }

    public final int getIndicatorX() {
        // Column of the vertical bar: 4 pixels wide, 1 pixel in from the right edge.
        return getWidth() - 4 - 1;
    }

    public void updateChildren() {
    }

    private void scheduleHideIndicator() {
        // Creates at most one pending task, which hides the bar 500 ms later under indicatorLock.
        if (this.indicatorVisible && this.hideIndicatorTask == null) {
            this.hideIndicatorTask = new Runnable() {
                public final void run() {
                    indicatorLock.lock();
                    try {
                        hideIndicator();
                    } catch (Exception x) {
                        Log.writeError("Exception in ScrollView.HideScrollIndicatorTimerTask.run", x);
                    } finally {
                        indicatorLock.unlock();
                    }
                }

                private void hideIndicator() {
                    if (indicatorVisible) {
                        indicatorVisible = false;
                        invalidate();
                    }
                }
            };
            Config.scheduler.schedule(this.hideIndicatorTask, 500L);
        }
    }

    private boolean isScheduled() {
        return Config.scheduler.isScheduled(this);
    }

    public final void cancelScheduled() {
        // cancel reports whether this view's frame was pending; only then is the indicator hide
        // scheduled.
        if (Config.scheduler.cancel(this))
            scheduleHideIndicator();
    }

    private void updateFling() {
        // Speeds under 10 pixels per second on both axes end the fling.
        if (Math.abs(this.flingVelocityX) < 10 && Math.abs(this.flingVelocityY) < 10) {
            cancelScheduled();
        } else
            applyFling();
    }

    public final void run() {
        // Runs every 100 ms. A drag that has paused for hideDelayMs without a release becomes a
        // fling from its last velocity, or ends the frame if there is none.
        if (!this.flinging && this.lastDragTime > 0 && System.currentTimeMillis() - this.lastDragTime >= this.hideDelayMs) {
            computeFlingVelocity();
            if (this.flingVelocityX == 0 && this.flingVelocityY == 0)
                cancelScheduled();
            else
                this.flinging = true;
        }
        if (this.flinging)
            updateFling();
    }

    private void scheduleFrame() {
        // Cancels first so only one repeating frame exists; frames start at once and repeat every
        // 100 ms.
        cancelScheduled();
        Config.scheduler.scheduleRepeating(this, 0L, 100L);
    }

    private void applyFling() {
        // A hidden view drops its fling instead of scrolling.
        if (!isShown()) {
            this.flingVelocityX = 0;
            this.flingVelocityY = 0;
            return;
        }
        // Speed decays by 0.9 per frame, and each frame moves velocity / 10 pixels, one 100 ms
        // frame's worth; e.g. 1000 becomes 900 and moves 90 px, and the speed falls under 10 after
        // 44 frames. The scroll is done while holding App.getLock().
        this.flingVelocityX *= 0.9f;
        this.flingVelocityY *= 0.9f;
        App.getLock().lock();
        try {
            // No movement means an edge was hit, so the fling stops and the hide is scheduled.
            if (!scrollBy((int) (this.flingVelocityX / 10), (int) (this.flingVelocityY / 10))) {
                this.flingVelocityX = 0;
                this.flingVelocityY = 0;
                if (this.indicatorVisible)
                    scheduleHideIndicator();
            }
        } finally {
            App.getLock().unlock();
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        boolean consumed = false;
        int dx = 0;
        int dy = 0;
        // Game actions 0 and 1 scroll vertically by scrollStep, 2 and 3 horizontally; other
        // actions are only passed on.
        switch (gameAction) {
            case 0:
                dy = this.scrollStep;
                break;
            case 1:
                dy = this.scrollStep * -1;
                break;
            case 2:
                dx = this.scrollStep * -1;
                break;
            case 3:
                dx = this.scrollStep;
                break;
        }
        boolean activate = false;
        if (dx != 0 || dy != 0) {
            // An unattached view that handles input is activated instead of scrolled, after the
            // key goes to the superclass.
            activate = !this.attached && isHandlesInput();
            if (!activate) {
                // don't scroll and send input at same time
                consumed = scrollBy(dx, dy);
            }
        }
        // Keys that did not scroll go on to the superclass.
        if (!consumed)
            super.handleKey(keyCode, gameAction);
        if (activate && !this.attached) {
            activate(true);
            consumed = true;
        }
        return consumed;
    }
}
