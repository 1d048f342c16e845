/*
 * Control that shows one of four labels, picked by the current state index and wrapped to fit
 * inside its padding. Wrapped text is cached per state in wrappers and rebuilt when the available
 * width changes. The font, color, padding and wrap-style setters drop that cache. computeSize
 * sizes the panel to the largest of label, image and children, then applies the width limits. Key
 * event type 4 and action 3 both call listener.onItemAdded.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Panel extends Control {
	/**
	 * Indexed by getState(), so paintBackground and computeSize need states 0 to 3.
	 */
	private String[] labels = new String[4];
	private TextWrapper[] wrappers = new TextWrapper[4];
	private int textColor = 0xff000000;
	private int font = 2;
	public int fillMode = 1;
	public int alignment = 1;
	public int focusBorderColor = 0;
	private int wrapStyle = 2;
	/**
	 * Font the cached wrappers were built with; it drops to 0 when the label needs more than one
	 * line.
	 */
	private int cachedFont = 2;
	private int minWidth = 0;
	private int maxWidth = -1;

	public Panel() {
		this(null);
		// Only this constructor sets a visible focus border. With a listener the color stays 0,
		// whose alpha is 0, so no focus border is drawn.
		focusBorderColor = 0xffffbdc7;
	}

	public Panel(ItemListener listener) {
		this.listener = listener;
	}

	public final void setItemListener(ItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Ids outside 0..3 are ignored. Clearing the wrapper forces a new wrap on the next paint.
	 */
	public final void setLabel(String text, int id) {
		if (id >= 0 && id < labels.length) {
			labels[id] = text;
			wrappers[id] = null;
			invalidate();
		}
	}
	
	public final void setLabel(String text) {
		for (int i = 0;i < labels.length;++i) {
			labels[i] = text;
			wrappers[i] = null;
		}
		invalidate();
	}

	public final String getLabel(int id) {
		String result = null;
		if (id >= 0 && id < labels.length) {
			result = labels[id];
		}
		return result;
	}

	public final void paintBackground(Graphics g, Rect clipRect) {
		Rect bounds = getBounds();
		int x = 0;
		int y = 0;
		int width = bounds.size.width;
		int height = bounds.size.height;
		int state = getState();
		int color = 0;
		// Mode 1 draws a rounded fill and border, each only when its alpha is nonzero. Mode 2 uses
		// Control's background. Mode 3 draws no background and sets the width for text alignment
		// to 120.
		if (fillMode == 1) {
			if (ArgbUtil.getAlpha(fillColor) != 0) {
				g.setColor(fillColor);
				g.fillRoundRect(x,y,width,height,6,6);
			}
			color = 0;
			color = (focused ? focusBorderColor : borderColor);
			if (ArgbUtil.getAlpha(color) != 0) {
				g.setColor(color);
				g.drawRoundRect(x,y,width-1,height-1,6,6);
			}
		}else if (fillMode == 2) {
			super.paintBackground(g,clipRect);
		}else if (fillMode == 3) {
			width = 120;
		}
		if (labels[state] != null) {			
			int paddingLeft = this.paddingLeft;
			int paddingRight = this.paddingRight;
			int paddingTop = this.paddingTop;
			int paddingBottom = this.paddingBottom;
			int availWidth = bounds.size.width - (paddingLeft + paddingRight);
			int availHeight = bounds.size.height - (paddingTop + paddingBottom);
			// Wraps again when nothing is cached or the width changed. For example, bounds width
			// 100 with padding 4 and 4 gives availWidth 92.
			if (wrappers[state] == null || wrappers[state].maxWidth != availWidth) {
				wrappers[state] = TextWrapper.wrap(labels[state], availWidth, wrapStyle, font,true,null,0);
				cachedFont = font;
			}
			int textHeight = wrappers[state].getHeight();
			// Centers vertically: availHeight 40 and textHeight 16 put the text at paddingTop +
			// 12.
			int textY = paddingTop+(availHeight-textHeight)/2;
			int drawFont = cachedFont; 
			// fontHeight is compared with the text height here, so this branch runs when the
			// wrapped text is taller than one line.
			if (textHeight > TextRenderer.fontHeight(cachedFont)) {
				// Text does not fit in one line: fall back to the smallest font
				drawFont = 0;
				// Font 0 is first centered as two lines tall, then centered again if the text fits
				// on one line.
				textY = paddingTop + (availHeight-TextRenderer.fontHeight(0)*2)/2;
				wrappers[state] = TextWrapper.wrap(labels[state],availWidth ,wrapStyle,0,true,null,0);
				cachedFont = 0;
				textHeight = wrappers[state].getHeight();
				if (textHeight == TextRenderer.fontHeight(0)) {
					textY = paddingTop + (availHeight - textHeight)/2;
				}
			}
			int textX = 0;
			int anchor = 4;
			// The anchor values match the MIDP Graphics constants HCENTER 1, RIGHT 8 and LEFT 4.
			// Alignment values other than 1 and 2 draw left-aligned from x 0.
			if (alignment == 1) {
				textX = width/2;
				anchor = 1;
			}else if (alignment == 2) {
				textX=  width;
				anchor = 8;
			}
			TextRenderer.drawStyled(wrappers[state].text,0,Integer.MAX_VALUE,drawFont,g,textX,textY,false,false, -1,anchor,textColor);
		}
	}

	private void resetCache() {
		 int count = wrappers.length;

	      for(int i = 0; i < count; ++i) {
	         wrappers[i] = null;
	      }
	      // cachedFont returns to 2 until the next wrap sets it from font.
	      cachedFont = 2;
	}
	
	public final void setTextColor(int textColor) {
		this.textColor = textColor;
		resetCache();
	}

	public final void setFont(int font) {
		this.font = font;
		resetCache();
	}
	
	public final void setPaddingTop(int paddingTop) {
		super.setPaddingTop(paddingTop);
		resetCache();
	}

	public final void setPaddingBottom(int paddingBottom) {
		super.setPaddingBottom(paddingBottom);
		resetCache();
	}

	public final void setVerticalPadding(int padding) {
		super.setVerticalPadding(padding);
		resetCache();
	}

	public final void setPaddingLeft(int paddingLeft) {
		super.setPaddingLeft(paddingLeft);
		resetCache();
	}

	public final void setPaddingRight(int paddingRight) {
		super.setPaddingRight(paddingRight);
		resetCache();
	}

	public final void setHorizontalPadding(int padding) {
		super.setHorizontalPadding(padding);
		resetCache();
	}

	public final void setPadding(int padding) {
		super.setPadding(padding);
		resetCache();
	}
	
	public final void onEventReceived(ItemGroup eventData) {
		super.onEventReceived(eventData);
		// Only the first action in the group is read.
		Action action = (Action)eventData.items.elementAt(0);
		switch (action.type) {
			case 0:
                invalidate();
            break;
                   
	        case 3:
	        	if (listener != null) {
					listener.onItemAdded(this);
				}
	            invalidate();
	        break;
	
	        case 4:
	            invalidate();
	        break;
        
    	}
	}

	public final void onLayoutUpdate() {
		computeSize(0);
	}

	/**
	 * The label is measured with font, not cachedFont. maxWidth is applied after minWidth, so it
	 * wins. For example, label 50 plus padding 8 gives 58, an image 64 wide raises it to 64,
	 * minWidth 80 gives 80, and maxWidth 70 ends at 70.
	 */
	public final void computeSize(int state) {
		String label = null;
		int width = 0;
		int height = 0;
		label = labels[state];
		if (label != null) {
			Rect size;
			(size = new Rect()).size.width = paddingLeft + paddingRight;
			size.size.height = paddingTop + paddingBottom;
			size.size.width += TextRenderer.textWidth(label,font);
			// The height is taken from textHeight with a last argument of 1.
			size.size.height += TextRenderer.textHeight(label,font,1);
			width = Math.max(0,size.size.width);
			height = Math.max(0,size.size.height);
		}

		int imageId;
		if ((imageId = getImage(state)) != -1) {
			width = Math.max(width,ImageResources.getInstance().getWidth(imageId));
			height = Math.max(height,ImageResources.getInstance().getHeight(imageId));
		}

		Vector children;
		if ((children = this.children) != null) {
			int count = children.size();

			for(int i = 0; i < count; ++i) {
				Widget child;
				Rect childBounds = (child = (Widget)children.elementAt(i)).getBounds();
				width = Math.max(width,childBounds.size.width);
				height = Math.max(height,childBounds.size.height);
			}
		}

		width = Math.max(width,minWidth);
		if (maxWidth >= 0) {
			width = Math.min(width,maxWidth);
		}
		setSize(width,height);
	}

	/**
	 * computeSize makes the panel at least this wide.
	 */
	public final void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	/**
	 * computeSize makes the panel at most this wide; -1 sets no limit.
	 */
	public final void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public final void setAlignment(int alignment) {
		this.alignment = alignment;
		invalidate();
	}

	public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

	public final boolean handleKeyEvent(int keyCode, int eventType) {
		boolean consumed = false;
		switch (eventType) {
			// Type 4 is consumed here and never reaches Control.handleKeyEvent.
			case 4:
				if (listener != null) {
					listener.onItemAdded(this);
				}
				consumed = true;
				break;
		}
			if (!consumed)
                consumed =  super.handleKeyEvent(keyCode, eventType);
        
        
        return consumed;
	}

	public final void onStateChanged(int previousState) {
		super.onStateChanged(previousState);
		// Only moves between states 0 and 3 repaint. Entering 3 without focus also calls tryShow.
		if (previousState == 0 && getState() == 3 || previousState == 3 && getState() == 0) {
			if (getState() == 3 && !focused) {
				tryShow();
			}
			invalidate();
		}
	}

	public final void setWrapStyle(int style) {
		// Setting the same style returns early and keeps the cached wrappers.
		if (style == wrapStyle) {
			return;
		}
		wrapStyle = style;
		for (int index = 0;index < labels.length;index++) {
			wrappers[index] = null;
		}
		invalidate();
	}
}
