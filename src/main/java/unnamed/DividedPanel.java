package unnamed;

import javax.microedition.lcdui.Graphics;

/**
* Control that shows a divider below the header panel and content field.
*/
public final class DividedPanel extends Widget {
	
	/** The header panel. */
	public Panel header = null;
	
	/** Text field item containing the content to show. */
	public TextFieldItem content = null;

	/** 
	* Whether the children are stretched to the full row height; otherwise the
  	* header is centered vertically in any extra space.
  	*/
	public boolean alignCenter = true;
	
	/** The color of the line drawn at the bottom of the panel. */
	public int lineColor = 0xFFFFFFFF;
	
	/** Creates a new divided panel. */
	public DividedPanel() {
		content = new TextFieldItem();
		// The content field starts with every color set to opaque black.
		content.invalidateLayoutFor(0xFF000000);
		content.setAllColors(0xFF000000);
		content.maxLength = 30;
		// The two image sets differ only by the indices passed for slots 0, 1 and 3.
		if (Config.compactFieldImages) {
			content.setImage(51, 0);
			content.setImage(51, 1);
			content.setImage(51, 3);
		} else {
			content.setImage(91, 0);
			content.setImage(93, 1);
			content.setImage(93, 3);
		}
		
		header = new Panel();
		header.fillMode = 2;
		
		addChild(content);
		addChild(header);
		
		setPadding(2);
	}
	
	/** Called when the layout is updated. */
	public void onLayoutUpdate() {
		Rect rect = getBounds();
		
		content.onLayoutUpdate();
		// Row height is the taller of content and header, plus padding; paddingTop is doubled and
		// paddingBottom is not used.
		rect.size.height = content.getHeight();
		if (header != null) {
			header.onLayoutUpdate();
			rect.size.height = Math.max(rect.size.height, header.getHeight());
		}

		rect.size.height += paddingTop * 2;
		setBounds(rect);
	}
	
	/** Called to update the position of the child widgets. */
	public void updateChildren() {
		// Position the header and content.
		Rect rect = null;
		int height = content.getHeight();
		
		if (header != null) {
			rect = header.getBounds();
			rect.position.x = paddingLeft;
			rect.position.y = paddingTop;
			height = Math.max(rect.size.height, height);
			// With alignCenter the header stretches to the row height; otherwise it keeps its
			// height and is offset by half the spare space, e.g. a 20-pixel row and a 12-pixel
			// header gives a 4-pixel offset.
			if (alignCenter && height > rect.size.height) {
				rect.size.height = height;
			} else if (!alignCenter && height > rect.size.height) {
				rect.position.y += (height - rect.size.height) / 2;
			}
			header.setBounds(rect);
		}
		
		rect = content.getBounds();
		rect.position.y = paddingTop;
		if (header != null) {
			// The content sits 6 pixels right of the header and takes the remaining width up to
			// the right padding.
			rect.position.x = header.getRight() + 6;
		} else {
			rect.position.x = paddingLeft;
		}
		if (alignCenter && height > rect.size.height) {
			rect.size.height = height;
		}
		// The content is then centered again in the inner height, on top of the paddingTop already
		// applied.
		rect.position.y += (getInnerHeight() - rect.size.height) / 2;

		// Set its new bounds.
		rect.size.width = getWidth() - paddingRight - rect.position.x;
		content.setBounds(rect);
	}
	
	/** Called to draw the panel's background. */
	public void paintBackground(Graphics g, Rect clip) {
		super.paintBackground(g, clip);
		
		Rect rect = getBounds();
		g.setColor(lineColor);
		// Drawn on the last pixel row, so the line stays inside the bounds.
		g.drawLine(0, rect.size.height - 1, rect.size.width, rect.size.height - 1);
	}
	
	// Methods (Widget)
	/** Focuses the content field when attached. */
	public void onAttach() {
		if (content != null) {
			focus(content);
		}
	}
	
}
