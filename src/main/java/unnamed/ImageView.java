/*
 * Shows an image taken either from an override or from an image resource looked up by record id,
 * draws it inside the padding, and sizes itself to the image plus the padding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ImageView extends Widget {
    public int recordId;
    public NinePatch previewOverride;

    public ImageView() {
        // -1 means no resource id, so getImage returns null unless an override is set.
        this.recordId = -1;
        this.previewOverride = null;
    }

    public final void setRecordId(int r) {
        if (r != this.recordId) {
            // Repaints only when the id actually changes.
            this.invalidate();
        }

        this.recordId = r;
    }

    public final NinePatch getImage() {
        NinePatch image = null;
        if (this.previewOverride != null) {
            image = this.previewOverride;

        } else {
            if (this.recordId != -1) {
                image = ImageResources.getInstance().getImage(recordId);
            }
        }
        return image;
    }

    @Override
    public void paintBackground(Graphics graphics, Rect clip) {
        super.paintBackground(graphics, clip);
        NinePatch current;
        if ((current = this.getImage()) != null) {
            current.paint(graphics, paddingLeft, paddingTop);
        }
    }

    public final void onLayoutUpdate() {
        int width = paddingLeft + paddingRight;
        int height = paddingTop + paddingBottom;

        NinePatch image = null;

        if (this.previewOverride != null) {
            image = this.previewOverride;
        } else if (this.recordId != -1) {
            image = ImageResources.getInstance().getImage(this.recordId);
        }

        if (image != null) {
            width += image.getWidth();
            height += image.getHeight();
        }

        // Example: a 40x30 image with 4 px of padding on each side gives a size of 48x38.
        this.setSize(width, height);
    }
}
