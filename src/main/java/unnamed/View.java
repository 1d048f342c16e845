/*
 * Abstract paintable element whose bounds sit in model; addCommand copies in a new position and
 * addListener a new size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class View extends Object
{
    public Rect model = new Rect();

    public abstract void paint(Graphics graphics, Rect clipRect);
    
    public final void addCommand(Point newPosition)
    {
        model.position.copyFrom(newPosition);
    }


    public void addListener(Size newSize)
    {
        model.size.copyFrom(newSize);
    }
}
