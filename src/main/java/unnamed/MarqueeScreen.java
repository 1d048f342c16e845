/*
 * Builds a section whose body holds a marquee label and an image view, and updateChildren lays
 * them out side by side.
 */
package unnamed;

public final class MarqueeScreen extends Section {
    private MarqueeLabel marquee = null;
    public ImageView detailView = null;

    public MarqueeScreen(String sText) {
        super(sText);
        Widget panel = this.body;
        this.marquee = new MarqueeLabel();
        panel.addChild(this.marquee);
        this.detailView = new ImageView();
        panel.addChild(this.detailView);
    }

    public final MarqueeLabel getTextLabel() {
        return this.marquee;
    }

    public final void updateChildren() {
        super.updateChildren();
        this.marquee.onLayoutUpdate();
        // When the image view is enabled, it sits 4 pixels from the right edge, vertically
        // centred, and the label takes the width to its left; e.g. a body 240 wide with an image
        // 32 wide gives detailX 204. Otherwise the label spans the whole body.
        if (!this.detailView.disabled) {
            this.detailView.onLayoutUpdate();
            int detailX = this.body.getWidth() - this.detailView.getWidth() - 4;
            this.detailView.setPosition(detailX, (this.body.getHeight() - this.detailView.getHeight()) / 2);
            this.marquee.setBounds(0, (this.body.getHeight() - this.marquee.getHeight()) / 2, detailX,
                    this.marquee.getHeight());
        } else
            this.marquee.setSize(this.body.getWidth(), this.marquee.getHeight());
    }
}
