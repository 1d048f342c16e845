/*
 * Axis-aligned rectangle made of a position and a size, with copying, equality, containment,
 * overlap, union and intersection. Right and bottom edges are x + width and y + height and count
 * as inside, so rectangles that only touch are treated as overlapping.
 */
package unnamed;

public final class Rect
{
    public Point position = new Point();
    public Size size = new Size();
    
    public Rect()
    {
    }
    
    public Rect(Point p, Size s)
    {
        position.copyFrom(p);
        size.copyFrom(s);
    }
    
    public Rect(Rect other)
    {
        copyFrom(other);
    }
    
    public Rect(int x, int y, int w, int h)
    {
        position.x = x;
        position.y = y;
        size.width = w;
        size.height = h;
    }
    
    public final void copyFrom(Rect other)
    {
        // A null source leaves the current values in place.
        if (other == null)
            return;
        
        position.x = other.position.x;
        position.y = other.position.y;
        size.width = other.size.width;
        size.height = other.size.height;
    }
    
    public final boolean equalsRect(Rect other)
    {
        return
            other != null &&
            this.position.equalsPoint(other.position) &&
            this.size.sameSize(other.size);
    }
    
    public final boolean containsPoint(int x, int y)
    {
        // Both edges are inclusive: a 10 by 10 rectangle at 0,0 contains 10,10 but not 11,10.
        int rx2 = position.x + size.width;
        int ry2 = position.y + size.height;
        
        if ((x < position.x || x > rx2) || (y < position.y || y > ry2))
            return false;
        
        return true;
    }
    
    /**
     * Checks only the top-left and bottom-right corners, which is enough for non-negative sizes.
     */
    public final boolean contains(Rect other)
    {
        return
            other != null &&
            containsPoint(other.position.x, other.position.y) &&
            containsPoint(other.position.x + other.size.width, other.position.y + other.size.height);
    }
    
    /**
     * True when the x ranges and the y ranges both overlap, edges included: Rect 0,0,10,10 and
     * Rect 10,0,5,5 intersect because x 10 lies on both, while Rect 11,0,5,5 does not.
     */
    public final boolean intersects(Rect other)
    {
        if (other == null)
            return false;
        
        int rx2 = position.x + size.width;
        int ry2 = position.y + size.height;
        int orx2 = other.position.x + other.size.width;
        int ory2 = other.position.y + other.size.height;
        
        // Overlap on x is found by testing whether either range has an endpoint inside the other.
        if ((other.position.x >= position.x && other.position.x <= rx2) ||
            (orx2 >= position.x && orx2 <= rx2) ||
            (position.x >= other.position.x && position.x <= orx2) || 
            (rx2 >= other.position.x && rx2 <= orx2))
        {
            if ((other.position.y >= position.y && other.position.y <= ry2) ||
                (ory2 >= position.y && ory2 <= ry2) ||
                (position.y >= other.position.y && position.y <= ory2) || 
                (ry2 >= other.position.y && ry2 <= ory2) ||
                (other.position.y < position.y && ory2 > ry2) || 
                (position.y < other.position.y && ry2 > ory2))
            {
                return true;
            }
            else
                return false;
        }
        else if ((other.position.y >= position.y && other.position.y <= ry2) ||
                 (ory2 >= position.y && ory2 <= ry2) ||
                 (position.y >= other.position.y && position.y <= ory2) || 
                 (ry2 >= other.position.y && ry2 <= ory2))
        {
            if ((other.position.x >= position.x && other.position.x <= rx2) ||
                (orx2 >= position.x && orx2 <= rx2) ||
                (position.x >= other.position.x && position.x <= orx2) || 
                (rx2 >= other.position.x && rx2 <= orx2) ||
                (other.position.x < position.x && orx2 > rx2) || 
                (position.x < other.position.x && rx2 > orx2))
            {
                return true;
            }
            else
                return false;
        }
        
        return false;
    }
    
    /**
     * Bounding box of both: 0,0,10,10 with 5,5,10,10 gives 0,0,15,15. A null argument returns a
     * copy of this rectangle.
     */
    public final Rect union(Rect other)
    {
        if (other == null)
            return new Rect(this);
        
        int nx = Math.min(position.x, other.position.x);
        int ny = Math.min(position.y, other.position.y);
        int nx2 = Math.max(position.x + size.width, other.position.x + other.size.width);
        int ny2 = Math.max(position.y + size.height, other.position.y + other.size.height);
        
        return new Rect(nx, ny, nx2 - nx, ny2 - ny);
    }
    
    /**
        Returns the actual intersection of this rect with another.
        If the objects do not intersect this method returns an empty
        Rect in order to signal no intersection.
    **/
    public final Rect intersection(Rect other)
    {
        // A null argument gives null, unlike the default-constructed Rect returned when the two do
        // not meet.
        if (other == null)
            return null;
        // Full containment either way returns a copy of the inner rectangle without computing
        // edges.
        if (contains(other))
            return new Rect(other);
        if (other.contains(this))
            return new Rect(this);
        
        if (! intersects(other))
            return new Rect();
        
        // Overlap region: 0,0,10,10 with 5,5,10,10 gives 5,5,5,5; rectangles that only touch give
        // a width or height of 0.
        int nx = Math.max(position.x, other.position.x);
        int ny = Math.max(position.y, other.position.y);
        int nx2 = Math.min(position.x + size.width, other.position.x + other.size.width);
        int ny2 = Math.min(position.y + size.height, other.position.y + other.size.height);
        
        return new Rect(nx, ny, nx2 - nx, ny2 - ny);
    }
    
    public final void translate(int dx, int dy)
    {
        position.translate(dx, dy);
    }
    
    public final int getRight()
    {
        return position.x + size.width;
    }
    
    public final int getBottom()
    {
        return position.y + size.height;
    }
    
    public final String toString()
    {
        return new StringBuffer("Rect: (").append(position.x).append(",").append(position.y).append(") ").append(size.width).append("x").append(size.height).toString();
    }
}
