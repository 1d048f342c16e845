/*
 * List row that draws a labelled slider: a title, a value label, two image buttons and a bar with
 * min and max labels. updateChildren lays everything out from the body bounds. When percent is 0
 * or more, the bar is two icons split at percent; a negative percent shows a single min icon
 * instead. detentCount sets the value text and narrows the bar.
 */
package unnamed;

public final class SettingsSlider extends Section {

	private ImageView leftButton;
	private ImageView rightButton;
	private ImageView leftBarIcon;
	private ImageView rightBarIcon;
	private ImageView minIcon;
	private MarqueeLabel minLabel;
	private MarqueeLabel titleLabel;
	private MarqueeLabel valueLabel;
	private MarqueeLabel maxLabel;
	
	/**
	 * 0 to 100 sets where the bar is split; any negative value hides the split bar and shows
	 * minIcon.
	 */
	public int percent;
	/**
	 * Shown as the value text; each detent after the first takes 5 px off the bar width.
	 */
	private int detentCount;

	public SettingsSlider(String title, ItemListener listener) {
		super(title);
		detentCount = 0;
		percent = 0;
		leftButton = null;
		valueLabel = null;
		titleLabel = null;
		rightButton = null;
		minLabel = null;
		maxLabel = null;
		minIcon = null;
		rightBarIcon = null;
		leftBarIcon = null;
		Widget bodyWidget = body;
		leftButton = new ImageView();
		rightButton = new ImageView();
		titleLabel = new MarqueeLabel();
		titleLabel.setAllColors(-16777216);
		titleLabel.setFontSize(2);
		valueLabel = new MarqueeLabel();
		valueLabel.setAllColors(-16777216);
		valueLabel.setFontSize(2);
		minLabel = new MarqueeLabel();
		minLabel.setAllColors(-7649528);
		minLabel.setFontSize(2);
		minLabel.setColor(-7649528, 3);
		maxLabel = new MarqueeLabel();
		maxLabel.setAllColors(-7649528);
		maxLabel.setFontSize(2);
		maxLabel.setColor(-7649528, 3);
		minIcon = new ImageView();
		minIcon.image = ImageResources.getInstance().getImage(84);
		minIcon.setBackgroundMode(2);
		rightBarIcon = new ImageView();
		rightBarIcon.image = ImageResources.getInstance().getImage(86);
		rightBarIcon.setBackgroundMode(2);
		leftBarIcon = new ImageView();
		leftBarIcon.image = ImageResources.getInstance().getImage(85);
		leftBarIcon.setBackgroundMode(2);

		bodyWidget.addChild(titleLabel);
		bodyWidget.addChild(leftButton);
		bodyWidget.addChild(valueLabel);
		bodyWidget.addChild(rightButton);
		bodyWidget.addChild(minIcon);
		bodyWidget.addChild(leftBarIcon);
		bodyWidget.addChild(rightBarIcon);
		bodyWidget.addChild(minLabel);
		bodyWidget.addChild(maxLabel);
        setMode(1);
    }

	public final void updateChildren() {
		super.updateChildren();
		Rect bounds = body.getBounds();
		// The left button is a 40 x 40 box at x = 4, centred vertically in the body.
		int top = (bounds.size.height - 40) / 2;
		int width2 = 8;
		leftButton.setBounds(4, top, 40, 40);
		int left = 4 + (leftButton.getWidth() + 4);
		top = 4;
		int leftWidth = left;
		valueLabel.onLayoutUpdate();
		valueLabel.setPosition(left, top);
		left += (valueLabel.getWidth() + 4);
		rightButton.onLayoutUpdate();
		// The right button is right-aligned with an 8 px margin at y = 0.
		rightButton.setPosition((bounds.size.width - rightButton.getWidth()) - width2, 0);
		// For example, body width 240 and value width 20 give left = 72 and a title width of 240 -
		// 46 - 72 = 122.
		int width = ((bounds.size.width - 38) - 8) - left;
		titleLabel.setBounds(left, 4, width, TextRenderer.leading);
		int y = 4 + (TextRenderer.leading + 2);
		// The bar spans the title and value widths plus 4; with the numbers above, 122 + 20 + 4 =
		// 146, and 3 detents take it to 136.
		width2 = (width + valueLabel.getWidth()) + 4;
		if (detentCount > 0) {
			width2 -= ((detentCount - 1) * 5);
		}
		// top is reused as the track length between the 24 px end parts: 136 - 48 = 88.
		top = ((width2 - 24) - 24);
		minLabel.onLayoutUpdate();
		maxLabel.onLayoutUpdate();
		if (percent < 0) {
			rightBarIcon.setDisabled(true);
			leftBarIcon.setDisabled(true);
			minIcon.setDisabled(false);
			minIcon.setPosition(leftWidth, y);
			minIcon.setSize(width2, 35);
		} else {
			rightBarIcon.setDisabled(false);
			leftBarIcon.setDisabled(false);
			minIcon.setDisabled(true);
			// At 50 percent the left part is 44 + 24 = 68 px and the right part 136 - 68 = 68 px.
			top = ((top * percent) / 100) + 24;
			leftBarIcon.setPosition(leftWidth, y);
			leftBarIcon.setSize(top, 35);
			rightBarIcon.setPosition(leftWidth + top, y);
			rightBarIcon.setSize(width2 - top, 35);
		}
		// Both labels are centred within the 35 px bar height and inset 28 px from the bar's ends.
		left = (35 - minLabel.getHeight()) / 2;
		minLabel.setPosition(((leftWidth + 24) + 4), y + left);
		maxLabel.setPosition((((leftWidth + width2) - 24) - 4) - maxLabel.getWidth(), y + left);
	}

	public final void setText(String text) {
		titleLabel.setText(text);
	}

	public final void setDetentCount(int count) {
		// Also sets the value label, so this count is what the row displays.
		detentCount = count;
		valueLabel.setText(String.valueOf(count));
	}
	
	public final void setLeftImage(NinePatch image) {
		leftButton.previewOverride = image;
	}
	
	public final void setRightImage(NinePatch image) {
		rightButton.previewOverride = image;
	}
	
	public final void setMinLabel(String text) {
		minLabel.setText(text);
	}
	
	public final void setMaxLabel(String text) {
		maxLabel.setText(text);
	}
	
}
