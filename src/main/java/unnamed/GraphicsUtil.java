/*
 * Static drawing helpers: one tiles an image region across a rectangle, the other paints a
 * nine-patch image looked up by resource id.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
	private GraphicsUtil()
	{
	}
	
	// Tiles the source region over the destination area, clipping the last
	// row and column to fit.
	public static final void tileRegion(Graphics g, Image src, int dstX,
			int dstY, int dstWidth, int dstHeight, int srcX, int srcY,
			int srcWidth, int srcHeight)
	{
		if (src == null)
		{
			return;
		}
		int imageWidth = src.getWidth();
		int imageHeight = src.getHeight();
		// A source region that runs past the image edge, or has no positive size, draws nothing;
		// both checks come before the divisions below, so a zero width or height never reaches
		// them.
		if ((srcX + srcWidth > imageWidth) || (srcY + srcHeight > imageHeight))
		{
			return;
		}
		if ((srcWidth <= 0) || (srcHeight <= 0))
		{
			return;
		}
		// For a 50-pixel width and 16-pixel tiles, xCount is 3 and the leftover column is 2 pixels
		// wide at dstX + 48.
		int xCount = dstWidth / srcWidth;
		int yCount = dstHeight / srcHeight;
		int incX = 0;
		int incY = 0;
		int xOff = dstX;
		int yOff = 0;
		for (int x = 0; x < xCount; x++)
		{
			yOff = dstY;
			for (int y = 0; y < yCount; y++)
			{
				// Anchor 20 is TOP | LEFT, so each offset is a tile's top-left corner.
				g.drawRegion(src, srcX, srcY, srcWidth, srcHeight, 0, xOff,
						yOff, 20);
				yOff += srcHeight;
			}
			xOff += srcWidth;
		}
		if (dstHeight % srcHeight > 0)
		{
			incX = dstX;
			incY = dstY + yCount * srcHeight;
			for (int x = 0; x < xCount; x++)
			{
				g.drawRegion(src, srcX, srcY, srcWidth, dstHeight % srcHeight,
						0, incX, incY, 20);
				incX += srcWidth;
			}
		}
		if (dstWidth % srcWidth > 0)
		{
			incX = dstX + xCount * srcWidth;
			incY = dstY;
			for (int y = 0; y < yCount; y++)
			{
				g.drawRegion(src, srcX, srcY, dstWidth % srcWidth, srcHeight, 0,
						incX, incY, 20);
				incY += srcHeight;
			}
		}
		// The bottom-right corner piece is only drawn when both a column and a row remainder
		// exist.
		if ((dstHeight % srcHeight > 0) && (dstWidth % srcWidth > 0))
		{
			incX = dstX + xCount * srcWidth;
			incY = dstY + yCount * srcHeight;
			g.drawRegion(src, srcX, srcY, dstWidth % srcWidth, dstHeight
					% srcHeight, 0, incX, incY, 20);
		}
	}
	
	public static final void drawNinePatch(Graphics g, int id, int x, int y)
	{
		NinePatch rect = ImageResources.getInstance().getImage(id);
		// An unknown id draws nothing.
		if (rect != null)
		{
			rect.paint(g, x, y);
		}
	}
}
