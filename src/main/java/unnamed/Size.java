/*
 * Mutable width and height pair. copyFrom leaves the values unchanged for null, sameSize returns
 * false for null, and toString gives a form such as 320x240.
 */
package unnamed;

public final class Size
{   
    public int width;
	public int height;
	
	public Size()
	{
	}
	
	public Size(Size src)
	{
		copyFrom(src);
	}

	public Size(int width, int height)
    {
		this.width = width;
		this.height = height;
	}
	
	public final void copyFrom(Size src)
	{
		if (src != null)
		{
			this.width = src.width;
			this.height = src.height;
		}
	}
	
	public final boolean sameSize(Size rhs)
	{
	    return rhs != null && rhs.width == width && rhs.height == height;
	}

	public final String toString()
    {
        return new StringBuffer().append(width).append("x").append(height).toString();
    }
}
