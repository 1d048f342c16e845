package unnamed;

/**
 * One pointer event: 0 press, 1 drag, 3 release, 4 cancel. x and y are in the target's
 * coordinates, or in the root's when there is no target.
 */
public final class Action {
    public int type;
    public Widget target;
    public RootContainer root;
    public int arg;
    public long payload;
    private int x;
    private int y;

    public Action(int type, Widget target, RootContainer root, int arg, int x, int y, long time) {
        this.type = type;
        this.target = target;
        this.root = root;
        this.arg = arg;
        this.x = x;
        this.y = y;
        // The event time is kept in payload.
        this.payload = time;
    }

    /**
     * Returns the point in widget's coordinates; a null widget means the root.
     */
    public final Point getPoint(Widget widget) {
        Point point = new Point(this.x, this.y);
        Widget from = this.target != null ? this.target : this.root;
        if (widget == null) {
            widget = this.root;
        }
        // With no root and no target there is no frame to translate from or to, so the stored
        // point is returned unchanged.
        if (widget == null || from == null) {
            return point;
        }
        return widget.translatePoint(point, from);
    }
}
