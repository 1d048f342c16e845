/*
 * Fills the item's model size with a solid colour, draws one image over it centred, and draws an
 * optional second image at the bottom edge. Each image is loaded from its path on the first paint
 * and then kept. reset drops only the top image, so that image is reloaded on the next paint while
 * the bottom image stays cached.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBackgroundItem extends CommandBase {
    private int backgroundColor;
    private Image topImage;
    private Image bottomImage;
    private String topImagePath;
    private String bottomImagePath;

    public ImageBackgroundItem(int backgroundColor, String topImagePath) {
        this(backgroundColor, topImagePath, (String)null);
    }

    public ImageBackgroundItem(int backgroundColor, String topImagePath, String bottomImagePath) {
        this.topImage = null;
        this.bottomImage = null;
        this.topImagePath = null;
        this.bottomImagePath = null;
        this.backgroundColor = backgroundColor;
        this.topImagePath = topImagePath;
        this.bottomImagePath = bottomImagePath;
    }

    public final void paint(Graphics g, Rect clip) {
        int x = 0;
        int y = 0;
        if(this.topImage == null) {
            this.topImage = ImageCache.loadImageFile(this.topImagePath);
        }

        if(this.bottomImage == null && this.bottomImagePath != null) {
            this.bottomImage = ImageCache.loadImageFile(this.bottomImagePath);
        }

        int height = this.model.size.height;
        int width = this.model.size.width;
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, width, height);
        int imageHeight;
        if(this.topImage != null) {
            imageHeight = this.topImage.getHeight();
            int imageWidth = this.topImage.getWidth();
            // An image smaller than the area is centred, and one that fills or exceeds it stays at
            // 0; a height of 100 with a 40-pixel image gives y = 30.
            if(imageHeight < height) {
                y = (height - imageHeight) / 2;
            }

            if(imageWidth < width) {
                x = (width - imageWidth) / 2;
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the image's top-left
            // corner.
            g.drawImage(this.topImage, x, y, 20);
        }

        if(this.bottomImage != null) {
            imageHeight = this.bottomImage.getHeight();
            int imageWidth = this.bottomImage.getWidth();
            // The bottom image sits flush with the bottom edge, so a height of 100 with a 40-pixel
            // image gives y = 60.
            if(imageHeight < height) {
                y = height - imageHeight;
            }

            if(imageWidth < width) {
                x = (width - imageWidth) / 2;
            }

            g.drawImage(this.bottomImage, x, y, 20);
        }

    }

    public final void reset() {
        super.reset();
        this.topImage = null;
    }
}
