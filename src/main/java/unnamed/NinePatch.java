/*
 * Draws a rectangle of an image either at its own size or stretched to any size by nine-slice
 * tiling. The corners, set by the four insets, are copied once, and the edges and centre are tiled
 * to fill the space. Positive margins split the middle of the source further: an inner block is
 * copied unscaled, and only the margin strips around it are tiled. The region's x can also step
 * across a horizontal strip of equal-width frames through setFrame and resetFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NinePatch
{
  /**
   * This is the source rectangle inside the image; setFrame and resetFrame move its position.
   */
  private Image image;
  private Rect  region;
  /**
   * Corner sizes in pixels. The constructor clamps each one to the range from 0 to the region
   * size.
   */
  private int   insetTop;
  private int   insetBottom;
  private int   insetLeft;
  private int   insetRight;
  /**
   * These are strips inside the insets that are tiled around an unscaled inner block; any positive
   * margin switches paintScaled to paintWithMargins.
   */
  private int   marginTop     = 0;
  private int   marginBottom  = 0;
  private int   marginLeft    = 0;
  private int   marginRight   = 0;
  /**
   * The value is -1 until setFrame or resetFrame runs, and hasFrame reports whether either has
   * been called.
   */
  private int   frameIndex    = -1;
  
  public final void resetFrame()
  {
    // This moves to the first frame at the image origin, even if the region started somewhere else
    // in the image.
    this.frameIndex = 0;
    this.region.position.x = 0;
    this.region.position.y = 0;
  }
  
  public NinePatch(Image image)
  {
    this(image, null, 0, 0, 0, 0);
  }
  
  public NinePatch(Image image, Rect region)
  {
    this(image, region, 0, 0, 0, 0);
  }
  
  public NinePatch(Image image, Rect region, int w1, int w2, int h1, int h2)
  {
    this.image = image;
    // With no region, the whole image is the source.
    if (region == null)
      this.region = new Rect(0, 0, image.getWidth(), image.getHeight());
    else
      this.region = new Rect(region);
    // Each inset is clamped separately; for example, w1 = -3 gives 0, and w1 = 50 on a 32-wide
    // region gives 32. Left and right are not checked against each other, so together they can
    // exceed the width.
    this.insetLeft = Math.max(0, w1);
    this.insetLeft = Math.min(this.insetLeft, this.region.size.width);
    this.insetRight = Math.max(0, w2);
    this.insetRight = Math.min(this.insetRight, this.region.size.width);
    this.insetTop = Math.max(0, h1);
    this.insetTop = Math.min(this.insetTop, this.region.size.height);
    this.insetBottom = Math.max(0, h2);
    this.insetBottom = Math.min(this.insetBottom, this.region.size.height);
  }
  
  public final void setMargins(int top, int bottom, int left, int right)
  {
    this.marginTop = top;
    this.marginBottom = bottom;
    this.marginLeft = left;
    this.marginRight = right;
  }
  
  public final void paint(Graphics g, int x, int y)
  {
    if (this.image != null)
    {
      // Draws the source region at its natural size; a null image draws nothing.
      this.drawPart(g, x, y, 0, 0, getWidth(), getHeight());
      return;
    }
  }
  
  public final void paintScaled(Graphics g, int x, int y, int w, int h)
  {
    // If every margin is 0, plain nine-slice drawing is used.
    boolean usingMargins = (this.marginBottom > 0) || (this.marginTop > 0) || (this.marginLeft > 0) || (this.marginRight > 0);
    if (usingMargins)
    {
      this.paintWithMargins(g, x, y, w, h);
      return;
    }
    this.paintSlices(g, x, y, w, h);
  }
   
  public final void paintSlices(Graphics g, int x, int y, int w, int h)
  {
    // The source centre is the region minus its insets, and the target centre is w by h minus the
    // same insets. For example, a 30x30 region with insets of 10 drawn at 100x50 tiles the 10x10
    // source centre over 80x30 at (x+10, y+10).
    int centerSrcX = region.position.x + this.insetLeft;
    int centerSrcY = region.position.y + this.insetTop;
    int centerSrcW = region.size.width - this.insetLeft - this.insetRight;
    int centerSrcH = region.size.height - this.insetTop - this.insetBottom;
    int centerW = w - this.insetLeft - this.insetRight;
    int centerH = h - this.insetTop - this.insetBottom;
    int rightX = x + w - this.insetRight;
    int bottomY = y + h - this.insetBottom;
    int centerX = x + this.insetLeft;
    int centerY = y + this.insetTop;
    
    int fillX = 0;
    
    // Top row: the left corner is copied once, the top edge is tiled across the centre width, and
    // the right corner is copied once.
    if (this.insetTop > 0)
    {
      // Transform fillX is 0, which means no transform, and anchor 20 is Graphics.TOP | LEFT, so
      // each destination point is the top-left of the copied piece.
      if (this.insetLeft > 0)
        g.drawRegion(this.image, region.position.x, region.position.y, this.insetLeft, this.insetTop, fillX, x, y, 20);
      // Edges and centre are drawn only when the target is wider than both insets together;
      // otherwise only the corners are drawn.
      if (this.insetLeft + this.insetRight < w)
      {
        int fillH = this.insetTop;
        GraphicsUtil.tileRegion(g, this.image, centerX, y, centerW, fillH, centerSrcX, region.position.y, centerSrcW, this.insetTop);
      }
      if (this.insetRight > 0)
      {
        int srcRightX = region.getRight() - this.insetRight;
        g.drawRegion(this.image, srcRightX, region.position.y, this.insetRight, this.insetTop, fillX, rightX, y, 20);
      }
    }
    // The middle band is drawn only when the target is taller than the top and bottom insets; the
    // side edges are tiled vertically and the centre in both directions.
    if (this.insetTop + this.insetBottom < h)
    {
      if (this.insetLeft > 0)
        GraphicsUtil.tileRegion(g, this.image, x, centerY, this.insetLeft, centerH, region.position.x, centerSrcY, this.insetLeft, centerSrcH);
      if (this.insetLeft + this.insetRight < w)
        GraphicsUtil.tileRegion(g, this.image, centerX, centerY, centerW, centerH, centerSrcX, centerSrcY, centerSrcW, centerSrcH);
      if (this.insetRight > 0)
        GraphicsUtil.tileRegion(g, this.image, rightX, centerY, this.insetRight, centerH, region.getRight() - this.insetRight, centerSrcY, this.insetRight, centerSrcH);
    }
    // The bottom row mirrors the top row, with source y taken as the region's bottom minus
    // insetBottom.
    if (this.insetBottom > 0)
    {
      if (this.insetLeft > 0)
      {
        int srcBottomY = region.getBottom() - this.insetBottom;
        g.drawRegion(this.image, region.position.x, srcBottomY, this.insetLeft, this.insetBottom, fillX, x, bottomY, 20);
      }
      if (this.insetLeft + this.insetRight < w)
        GraphicsUtil.tileRegion(g, this.image, centerX, bottomY, centerW, this.insetBottom, centerSrcX, region.getBottom() - this.insetBottom, centerSrcW, this.insetBottom);
      if (this.insetRight > 0)
      {
        int srcBottomY = region.getBottom() - this.insetBottom;
        int srcRightX = region.getRight() - this.insetRight;
        g.drawRegion(this.image, srcRightX, srcBottomY, this.insetRight, this.insetBottom, fillX, rightX, bottomY, 20);
      }
    }
  }
  
  public final void paintWithMargins(Graphics g, int x, int y, int w, int h)
  {
    // insetSrcX, insetSrcY, inW and inH describe the inner block of the source, which lies inside
    // both the insets and the margins; it is copied at its own size and never tiled.
    int insetSrcX = region.position.x + this.marginLeft + this.insetLeft;
    int insetSrcY = region.position.y + this.marginTop + this.insetTop;
    int inW = region.size.width - this.marginLeft - this.marginRight - this.insetLeft - this.insetRight;
    int inH = region.size.height - this.marginTop - this.marginBottom - this.insetTop - this.insetBottom;
    // leftX to rightX and topY to bottomY bound the target area between the corners.
    int leftX = x + this.insetLeft;
    int topY = y + this.insetTop;
    int rightX = x + w - this.insetRight;
    int bottomY = y + h - this.insetBottom;
    
    int inX = x + this.insetLeft;
    int inY = y + this.insetTop;
    
    // Vertical placement of the inner block: with both margins it is centred, with only a top
    // margin it is pushed down to the bottom, and otherwise it stays at topY. For example, h 60,
    // insets of 5 and inH 20 with both margins give inY = y + 5 + (50 - 20) / 2 = y + 20.
    if ((this.marginTop > 0) && (this.marginBottom > 0))
      inY += (h - this.insetTop - this.insetBottom - inH) / 2;
    else if (this.marginTop > 0)
      inY += h - this.insetTop - this.insetBottom - inH;
    // Horizontal placement follows the same rules, using the left and right margins.
    if ((this.marginLeft > 0) && (this.marginRight > 0))
      inX += (w - this.insetLeft - this.insetRight - inW) / 2;
    else if (this.marginLeft > 0)
      inX += w - this.insetLeft - this.insetRight - inW;
    int inRightX = inX + inW;
    int inBottomY = inY + inH;
    
    int fillX = 0;
    
    // Top inset row: the corners are copied, the strips on either side of the inner block are
    // tiled from the source margin columns, and the top slice of the inner block is copied at
    // width inW.
    if (this.insetTop > 0)
    {
      if (this.insetLeft > 0)
        g.drawRegion(this.image, region.position.x, region.position.y, this.insetLeft, this.insetTop, fillX, x, y, 20);
      if (leftX < inX)
        GraphicsUtil.tileRegion(g, this.image, leftX, y, inX - leftX, this.insetTop, region.position.x + this.insetLeft, region.position.y, this.marginLeft, this.insetTop);
      if (inW > 0)
        g.drawRegion(this.image, insetSrcX, region.position.y, inW, this.insetTop, fillX, inX, y, 20);
      if (rightX > inRightX)
        GraphicsUtil.tileRegion(g, this.image, inRightX, y, rightX - inRightX, this.insetTop, insetSrcX + inW, region.position.y, this.marginRight, this.insetTop);
      if (this.insetRight > 0)
        g.drawRegion(this.image, region.getRight() - this.insetRight, region.position.y, this.insetRight, this.insetTop, fillX, rightX, y, 20);
    }
    // The band between the top inset and the inner block is tiled from the source rows of the top
    // margin.
    if (topY < inY)
    {
      int fillH = inY - topY;
      int srcY = region.position.y + this.insetTop;
      if (this.insetLeft > 0)
        GraphicsUtil.tileRegion(g, this.image, x, topY, this.insetLeft, fillH, region.position.x, srcY, this.insetLeft, this.marginTop);
      if (leftX < inX)
        GraphicsUtil.tileRegion(g, this.image, leftX, topY, inX - leftX, fillH, region.position.x + this.insetLeft, srcY, this.marginLeft, this.marginTop);
      if (inW > 0)
        GraphicsUtil.tileRegion(g, this.image, inX, topY, inW, fillH, insetSrcX, srcY, inW, this.marginTop);
      if (inRightX < rightX)
        GraphicsUtil.tileRegion(g, this.image, inRightX, topY, rightX - inRightX, fillH, insetSrcX + inW, srcY, this.marginRight, this.marginTop);
      if (this.insetRight > 0)
        GraphicsUtil.tileRegion(g, this.image, rightX, topY, this.insetRight, fillH, region.getRight() - this.insetRight, srcY, this.insetRight, this.marginTop);
    }
    // The row level with the inner block copies the side insets and the block at height inH, and
    // tiles the margin strips beside it.
    if (inH > 0)
    {
      if (this.insetLeft > 0)
        g.drawRegion(this.image, region.position.x, insetSrcY, this.insetLeft, inH, fillX, x, inY, 20);
      if (leftX < inX)
        GraphicsUtil.tileRegion(g, this.image, leftX, inY, inX - leftX, inH, region.position.x + this.insetLeft, insetSrcY, this.marginLeft, inH);
      if (inW > 0)
        g.drawRegion(this.image, insetSrcX, insetSrcY, inW, inH, fillX, inX, inY, 20);
      if (inRightX < rightX)
        GraphicsUtil.tileRegion(g, this.image, inRightX, inY, rightX - inRightX, inH, insetSrcX + inW, insetSrcY, this.marginRight, inH);
      if (this.insetRight > 0)
        g.drawRegion(this.image, region.getRight() - this.insetRight, insetSrcY, this.insetRight, inH, fillX, rightX, inY, 20);
    }
    // The band under the inner block is tiled from the source rows that start just below the inner
    // block.
    if (inBottomY < bottomY)
    {
      int fillH = bottomY - inBottomY;
      int srcBY = insetSrcY + inH;
      if (this.insetLeft > 0)
        GraphicsUtil.tileRegion(g, this.image, x, inBottomY, this.insetLeft, fillH, region.position.x, srcBY, this.insetLeft, this.marginBottom);
      if (leftX < inX)
        GraphicsUtil.tileRegion(g, this.image, leftX, inBottomY, inX - leftX, fillH, region.position.x + this.insetLeft, srcBY, this.marginLeft, this.marginBottom);
      if (inW > 0)
        GraphicsUtil.tileRegion(g, this.image, inX, inBottomY, inW, fillH, insetSrcX, srcBY, inW, this.marginBottom);
      if (inRightX < rightX)
        GraphicsUtil.tileRegion(g, this.image, inRightX, inBottomY, rightX - inRightX, fillH, insetSrcX + inW, srcBY, this.marginRight, this.marginBottom);
      if (this.insetRight > 0)
        GraphicsUtil.tileRegion(g, this.image, rightX, inBottomY, this.insetRight, fillH, region.getRight() - this.insetRight, srcBY, this.insetRight, this.marginBottom);
    }
    // The bottom inset row is laid out the same way as the top one.
    if (this.insetBottom > 0)
    {
      int srcBottomY = region.getBottom() - this.insetBottom;
      if (this.insetLeft > 0)
        g.drawRegion(this.image, region.position.x, srcBottomY, this.insetLeft, this.insetBottom, fillX, x, bottomY, 20);
      if (leftX < inX)
        GraphicsUtil.tileRegion(g, this.image, leftX, bottomY, inX - leftX, this.insetBottom, region.position.x + this.insetLeft, srcBottomY, this.marginLeft, this.insetBottom);
      if (inW > 0)
        g.drawRegion(this.image, insetSrcX, srcBottomY, inW, this.insetBottom, fillX, inX, bottomY, 20);
      if (inRightX < rightX)
        GraphicsUtil.tileRegion(g, this.image, inRightX, bottomY, rightX - inRightX, this.insetBottom, insetSrcX + inW, srcBottomY, this.marginRight, this.insetBottom);
      if (this.insetRight > 0)
        g.drawRegion(this.image, region.getRight() - this.insetRight, srcBottomY, this.insetRight, this.insetBottom, 0, rightX, bottomY, 20);
    }
  }
  
  public final void drawPart(Graphics g, int x, int y, int sx, int sy, int w, int h)
  {
    // sx and sy are offsets within the region, so a part is always taken from the current frame.
    g.drawRegion(this.image, region.position.x + sx, region.position.y + sy, w, h, 0, x, y, 20);
  }
  
  public final int getHeight()
  {
    return region.size.height;
  }
  
  public final int getWidth()
  {
    return region.size.width;
  }
 
  public final boolean hasFrame()
  {
    if (this.frameIndex >= 0)
      return true;
    return false;
  }
  
  public final int getFrameCount()
  {
    // Frames are equal-width columns across the whole image; for example, a 96-wide image with a
    // 32-wide region gives 3. Leftover pixels too narrow for a full frame are dropped by the
    // integer division.
    int width = image.getWidth();
    return width / region.size.width;
  }
  
  public final void setFrame(int frame)
  {
    int frameCount = getFrameCount();
    frameIndex = frame;
    // An index past the last frame wraps to 0; for example, frame 3 of 3 becomes 0.
    if (frameIndex >= frameCount)
      frameIndex = 0;
    // Moves the region to that column and leaves its y unchanged.
    region.position.x = region.size.width * frameIndex;
  }
}
