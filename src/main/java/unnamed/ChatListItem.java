/*
 * A list row with a header label above a 35-pixel band, holding subtitle and detail text on the
 * left and time and status text on the right. A negative splitPercent fills the band with one
 * full-width icon; otherwise two icons split it at splitPercent of the width left between two
 * 24-pixel margins. layoutItem places every child for a given width and returns the row size, and
 * updateChildren reruns it on the body width. measureHeight lays out one throwaway row with sample
 * text and caches its height for every later call.
 */
package unnamed;

public final class ChatListItem extends Section {

	private MarqueeLabel headerText = null;
	private MarqueeLabel subtitleText = null;
	private MarqueeLabel detailText = null;
	private MarqueeLabel timeText = null;
	private MarqueeLabel statusText = null;
	private ImageView leftIcon = null;
	private ImageView rightIcon = null;
	private ImageView centerIcon = null;
	/**
	 * Share of the icon band given to the center icon. A negative value shows only the left icon
	 * at full width. The default of 0 gives the split layout with the center icon 24 pixels wide.
	 */
	public int splitPercent = 0;
	/**
	 * Shared by all items; -1 means not yet measured. Once set it is never recomputed, so the
	 * width of the first measureHeight call decides it.
	 */
	private static int cachedHeight = -1;

	public ChatListItem(String title, ItemListener listener) {
		super(title);
		Widget panel = body;

		headerText = new MarqueeLabel();
		headerText.setAllColors(0xff000000);
		headerText.setFontSize(0);
		headerText.setTextAlignment(1);

		subtitleText = new MarqueeLabel();
		subtitleText.setAllColors(0xff000000);
		subtitleText.setFontSize(0);
		timeText = new MarqueeLabel();
		timeText.setAllColors(0xff000000);
		timeText.setFontSize(0);
		detailText = new MarqueeLabel();
		detailText.setAllColors(0xff000000);
		detailText.setFontSize(0);
		statusText = new MarqueeLabel();
		statusText.setAllColors(0xff000000);
		statusText.setFontSize(0);

		leftIcon = new ImageView();
		leftIcon.image = ImageResources.getInstance().getImage(84);
		leftIcon.setBackgroundMode(2);

		rightIcon = new ImageView();
		rightIcon.image = ImageResources.getInstance().getImage(86);
		rightIcon.setBackgroundMode(2);

		centerIcon = new ImageView();
		centerIcon.image = ImageResources.getInstance().getImage(85);
		centerIcon.setBackgroundMode(2);

		detailText.setColor(0xff000000, 3);
		statusText.setColor(0xff000000, 3);
		subtitleText.setColor(0xff000000, 3);
		timeText.setColor(0xff000000, 3);

		this.setVerticalPadding(2);
		this.setHorizontalPadding(4);

		panel.addChild(headerText);
		panel.addChild(leftIcon);
		panel.addChild(centerIcon);
		panel.addChild(rightIcon);
		panel.addChild(subtitleText);
		panel.addChild(timeText);
		panel.addChild(detailText);
		panel.addChild(statusText);

		// The override recolors labels only for mode 0, so this call keeps the colors set above.
		setMode(1);
	}

	public final void setMode(int newMode) {
		super.setMode(newMode);

		if (newMode == 0) {
			headerText.setColor(0xff000000, 3);
			subtitleText.setColor(0xff000000, 3);
			timeText.setColor(0xff000000, 3);
			detailText.setColor(0xff000000, 3);
			statusText.setColor(0xff000000, 3);
		}
	}

	public static final int measureHeight(int width) {
		if (cachedHeight < 0) {
			// Every label gets non-empty sample text so its height counts; the listener is null
			// because this row is never shown.
			ChatListItem measure = new ChatListItem("", null);
			measure.splitPercent = 50;
			measure.setHeader("Blah");
			measure.setSubtitle("0");
			measure.setTime("0");
			measure.setDetail("0");
			measure.setStatus("0");
			Size layoutSize;
			cachedHeight = (layoutSize = measure.layoutItem(width)).height;
		}

		return cachedHeight;
	}

	private Size layoutItem(int itemWidth) {
		int itemHeight = 0;
		int iconBottom = 0;

		headerText.setPosition(0, 2);
		headerText.setWidth(itemWidth);

		// Content starts 4 pixels below the header, and the header itself sits 2 pixels down.
		int current_y = headerText.getHeight();
		current_y += 2;
		current_y += 2;

		subtitleText.setWidth(itemWidth);
		detailText.setWidth(itemWidth);
		timeText.onLayoutUpdate();
		statusText.onLayoutUpdate();

		// width shared by the two split icons, without their fixed margins
		int iconsWidth = itemWidth - 24 - 24;
		if (splitPercent < 0) {
			rightIcon.setDisabled(true);
			centerIcon.setDisabled(true);
			leftIcon.setDisabled(false);
			leftIcon.setPosition(0, current_y);
			leftIcon.setSize(itemWidth, 35);
			iconBottom = leftIcon.getBottom();
		} else {
			rightIcon.setDisabled(false);
			centerIcon.setDisabled(false);
			leftIcon.setDisabled(true);
			// Example: itemWidth 200 gives iconsWidth 152. At splitPercent 50, splitX = 152*50/100
			// + 24 = 100, so the center icon spans 0..100 and the right icon spans 100..200.
			int splitX = iconsWidth * splitPercent / 100 + 24;
			centerIcon.setPosition(0, current_y);
			centerIcon.setSize(splitX, 35);
			rightIcon.setPosition(0 + splitX, current_y);
			rightIcon.setSize(itemWidth - splitX, 35);
			iconBottom = rightIcon.getBottom();
		}

		// Here itemHeight briefly holds the top margin that centers subtitle plus detail in the
		// 35-pixel band. For example, two 12-pixel labels give (35-24)/2 = 5.
		itemHeight = (35 - subtitleText.getHeight() - detailText.getHeight()) / 2;

		subtitleText.setPosition(28, current_y + itemHeight);
		// Time and status end 28 pixels before the right edge, matching the 28-pixel left inset of
		// subtitle and detail.
		timeText.setPosition(0 + (itemWidth - 24 - 4 - timeText.getWidth()), current_y + itemHeight);
		detailText.setPosition(28, subtitleText.getBottom());
		statusText.setPosition(0 + (itemWidth - 24 - 4 - statusText.getWidth()), timeText.getBottom());

		// The row ends at the lower of the icon band and the status label, plus 2 pixels and the
		// section padding.
		itemHeight = Math.max(iconBottom, statusText.getBottom());
		itemHeight += 2;
		itemHeight += paddingTop + paddingBottom;
		return new Size(itemWidth, itemHeight);
	}

	public final void updateChildren() {
		super.updateChildren();
		layoutItem(body.getWidth());
	}

	public final void setHeader(String header) {
		headerText.setText(header);
	}

	public final void setSubtitle(String contact) {
		subtitleText.setText(contact);
	}

	public final void setTime(String time) {
		timeText.setText(time);
	}

	public final void setDetail(String detail) {
		detailText.setText(detail);
	}

	public final void setStatus(String status) {
		statusText.setText(status);
	}

	public final void onLayoutUpdated() {
		// Sizes the item from label heights rather than child positions: subtitle plus detail, the
		// 35-pixel band, 2 pixels and the padding. The current width is kept.
		int innerWidth = getInnerWidth();

		subtitleText.setWidth(innerWidth);
		int newHeight = subtitleText.getHeight();
		detailText.setWidth(innerWidth);
		newHeight += detailText.getHeight();
		detailText.setWidth(innerWidth);
		newHeight += 35;
		newHeight += 2 + paddingTop + paddingBottom;

		setSize(getWidth(), newHeight);
	}
}
