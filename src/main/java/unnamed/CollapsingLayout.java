package unnamed;

/**
 * A layout with a single content widget. The content's width is the
 * padded width scaled by currentSize / fullSize; it is 0 when currentSize
 * is 0 and the full padded width once currentSize reaches fullSize.
 * The height is the padded height.
 */
public final class CollapsingLayout extends Widget {
	public Widget content = new Widget();
    private long fullSize;
    private long currentSize;

    public final void setFullSize(long newSize) {
        if (fullSize != newSize) {
        	fullSize = newSize;
            markDirty();
        }
    }
    
    public final void setCurrentSize(long newSize) {
        if (currentSize != newSize) {
        	currentSize = newSize;
            markDirty();
        }
    }
    
    public final void updateChildren() {
        addChild(content);

        Rect bounds = getBounds();

        bounds.position.x = paddingLeft;
        bounds.position.y = paddingTop;
        // Clamped at 0 so padding larger than the bounds gives no negative size.
        bounds.size.width = Math.max(0, bounds.size.width - paddingLeft - paddingRight);
        bounds.size.height = Math.max(0, bounds.size.height - paddingTop - paddingBottom);
        // Zero is checked first so an empty fullSize with a zero currentSize never divides.
        if (currentSize == 0) {
            bounds.size.width = 0;
        } else if (currentSize < fullSize) {
            // scale the width by the current fraction of the full size
            bounds.size.width = (int) (bounds.size.width * ((float) currentSize / (float) fullSize));
        }
       
        content.setBounds(bounds);
    }
}
