/*
 * An integer x/y pair with copy, equality, translation and per-axis absolute distance helpers.
 * copyFrom leaves the point unchanged when given null, so a copy of null starts at (0,0), and
 * equalsPoint returns false for null.
 */
package unnamed;

public final class Point {
	public int x;
    public int y;

    public Point() {}

    public Point(Point other) {
        copyFrom(other);
    }

    public Point(int newX, int newY) {
    	x = newX;
    	y = newY;
    }

    public final void copyFrom(Point other) {
        if (other != null) {
            x = other.x;
            y = other.y;
        }
    }

    public final boolean equalsPoint(Point other) {
        return other != null && other.x == x && other.y == y ? true : false;
    }

    public final void translate(int deltaX, int deltaY) {
        x += deltaX;
        y += deltaY;
    }

    public final int dx(int otherX) {
        return Math.abs(otherX - x);
    }

    public final int dy(int otherY) {
        return Math.abs(otherY - y);
    }

    public final String toString() {
        return new StringBuffer("(").append(x).append(",").append(y).append(")").toString();
    }
}
