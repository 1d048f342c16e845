/*
 * Paints the view's nine-patch image stretched over the area inside its padding; nothing is drawn
 * while getImage returns null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ContentPanel extends ImageView
{

    public final void paintBackground(Graphics g, Rect rect)
    {
        NinePatch ninepatch;
        if((ninepatch = getImage()) != null)
            ninepatch.paintScaled(g, paddingLeft, paddingTop, getWidth() - paddingLeft - paddingRight, getHeight() - paddingTop - paddingBottom);
    }
}
