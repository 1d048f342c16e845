/*
 * Draws a text label and, when its single-line text is wider than the label, scrolls that text
 * sideways as a marquee. updateLayout wraps the text into textLayout. The text, font and colour
 * setters drop the layout so it is rebuilt. Those setters and setWrapMode also stop any scroll.
 * startScrolling measures the flattened raw text and, if it overflows, starts a thread that sleeps
 * 60 ms per tick, moves scrollOffset and invalidates. paintMarquee then draws two copies from that
 * offset. scrollLock guards the scroll state that the thread, painting and the event handlers
 * share. Focus, press, release and broadcast events start and stop the marquee.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MarqueeLabel extends Control
{

    // Data
    public String text = null;
    private String rawText = null;
    public TextWrapper textLayout = null;
    public int font = 2;
    /**
     * Mode 1 is the only mode in which measureScrollText and startScrolling create a marquee; the
     * mode is also passed to TextWrapper.wrap.
     */
    private int wrapMode = 1;
    private int textAlignment = 0;
    private int fitMode = 0;
    private int verticalAlignment = 0;
    
    // Scrolling
    private boolean scrolling = false;
    /**
     * Guards scrolling, scrollThread, scrollOffset, scrollWidth and scrollStartTime, which the
     * timer thread, painting and the event handlers all touch.
     */
    private Lock scrollLock = new Lock("Label.m_scrollingMarqueeTimerThreadEnabledLock");
    /**
     * The thread currently allowed to animate; a thread that finds a different value here ends its
     * loop, so clearing or replacing this stops older threads.
     */
    private Thread scrollThread = null;
    /**
     * Pixels the marquee has advanced within one cycle of scrollWidth + spacerWidth; the timer
     * lowers it by 3 per tick and wraps it back up.
     */
    private int scrollOffset = 0;
    /**
     * Width of the flattened text when it overflows the label; 0 means no marquee is needed or the
     * marquee has ended.
     */
    private int scrollWidth = 0;
    private TextWrapper marqueeLayout = null;
    private int spacerWidth = 10;
    /**
     * Time startScrolling began the marquee, or 0 when stopped; onEvent compares the elapsed time
     * with 300 ms on release.
     */
    private long scrollStartTime = 0;

    // Display
    public boolean showPressedState = true;
    public boolean hasIcon = false;
    // Written by DetailedCell; nothing reads them yet.
    public int alignment = 0;
    private int heightMode = 0;
    private int anchor = 0;

    public final void setHeightMode(int heightMode) { this.heightMode = heightMode; }

    public final void setAnchor(int anchor) { this.anchor = anchor; }
    
    public MarqueeLabel()
    {
        setAllColors(-16777216);
        // State 3 is the one paintBackground switches to when a child holds event type 3 and
        // showPressedState is set.
        setColor(-1, 3);
        handlesInput = false;
    }

    // //////////////////////////////////////////////////////
    // Appearance and layout
    // //////////////////////////////////////////////////////

    public final void setTextAlignment(int textAlignment)
    {
        this.textAlignment = textAlignment;
        // Only 0, 1 and 2 are accepted, matching the left, centre and right anchors chosen in
        // paintBackground; anything else throws.
        switch (textAlignment)
        {
        case 0:
        case 1:
        case 2:
            this.textAlignment = textAlignment;
            break;
        default:
            throw new IllegalArgumentException("setTextAlignment: textAlignment = " + textAlignment);
        }
    }

    public final void setFitMode(int fitMode)
    {
        // Any value other than 1 is stored as 0.
        switch (fitMode)
        {
        case 1:
            this.fitMode = fitMode;
            break;
        default:
            this.fitMode = 0;
        }
    }

    public final void setWrapMode(int wrapMode)
    {
        // Scrolling is reset only on a real change, because the marquee runs only in mode 1.
        if (this.wrapMode != wrapMode)
        {
            this.wrapMode = wrapMode;
            resetScroll();
        }
    }

    public final void onResize(int width, int height)
    {
        updateLayout();
    }
    
    private void updateLayout()
    {
        int width = getWidth() - (paddingLeft + paddingRight);
        // Rewraps only when no layout exists or the inner width changed; setters force a rewrap by
        // setting textLayout to null.
        if (textLayout == null || textLayout.maxWidth != width)
        {
            textLayout = TextWrapper.wrap(text, width, wrapMode, font, true, null, fitMode);
        }
    }

    public final void paintBackground(Graphics g, Rect clipRect)
    {
        super.paintBackground(g, clipRect);

        if (text != null)
        {
            int paddingHorizontal = paddingLeft + paddingRight;
            Rect bounds = getBounds();
            int availableWidth = bounds.size.width - paddingHorizontal;
            updateLayout();
            
            // Draw text
            int textX = 0;
            int anchor = 0;
            if (textAlignment == 0)
            {
                textX = paddingLeft;
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            else if (textAlignment == 1)
            {
                textX = paddingLeft + (availableWidth) / 2;
                anchor = Graphics.TOP | Graphics.HCENTER;
            }
            else if (textAlignment == 2)
            {
                textX = bounds.size.width - paddingRight;
                anchor = Graphics.TOP | Graphics.RIGHT;
            }
            int availableHeight = bounds.size.height - paddingTop - paddingBottom;
            int textY;
            // Text is centred vertically unless verticalAlignment is 1, and textY never goes above
            // 0; e.g. height 40, padding 4 and 4 and text height 20 give 4 + (32 - 20) / 2 = 10.
            if (verticalAlignment == 1)
            {
                textY = paddingTop;
            }
            else
            {
                textY = Math.max(0, paddingTop + (availableHeight - textLayout.getHeight()) / 2);
            }

            int state = getState();
            // Shown as pressed (state 3) while a child holds event type 3, if showPressedState
            // allows it.
            if (state == 0 && anyChildBlocks(3) && showPressedState) {
                state = 3;
            }
            int color = getColor(state);
            // A fully transparent colour skips drawing altogether.
            if (ArgbUtil.getAlpha(color) != 0)
            {
                // The marquee replaces the static text only while a scroll is running with a
                // measured overflow.
                if (marqueeLayout != null && StringUtil.isNotEmpty(marqueeLayout.text) && scrollWidth > 0 && scrolling)
                {
                    paintMarquee(g, clipRect, textY, color);
                }
                else
                {
                    TextRenderer.drawStyled(textLayout.text, 0, Integer.MAX_VALUE, textLayout.font, g, textX, textY, false, false, -1, anchor, color);
                }
            }
	}
    }

    public final void paintMarquee(Graphics g, Rect clipRect, int y, int color)
    {
        // Clips to the inner area so the moving copies do not spill into the padding.
        Rect marqueeRect = new Rect(paddingLeft, paddingTop, getInnerWidth(), getInnerHeight());
        ClipStack.pushIntersectClip(g, marqueeRect);
        // Held so the offset and width read here match a single tick of the timer thread.
        scrollLock.lock();
        try
        {
            // With cycle c = scrollWidth + spacerWidth, the first copy starts at scrollOffset - c
            // and the second c pixels later; e.g. width 200, spacer 12 and offset 106 give x =
            // -106 and x2 = 106, so the copies follow each other with the spacer gap between them.
            int x = -1 * (scrollWidth + spacerWidth - scrollOffset);
            
            // Draw first copy
            
            int anchor = Graphics.TOP | Graphics.LEFT;
            TextRenderer.drawSubstring(g, marqueeLayout.text, 0, Integer.MAX_VALUE, x, y, anchor, font, false, color);
            
            // Draw second copy
            
            int x2 = x + (scrollWidth + spacerWidth);
            TextRenderer.drawSubstring(g, marqueeLayout.text, 0, Integer.MAX_VALUE, x2, y, anchor, font, false, color);
        }
        finally
        {
            scrollLock.unlock();
            ClipStack.popClip(g);
        }
    }


    // //////////////////////////////////////////////////////
    // Callbacks
    // //////////////////////////////////////////////////////

    public final void setText(String text)
    {
        setTextWithRaw(text, text);
    }
    public final void setTextWithRaw(String text, String rawText)
    {
        // A call whose text equals the current text does nothing, even if rawText differs; rawText
        // is the string measureScrollText scrolls.
        if (!StringUtil.equalsNullSafe(text, this.text))
        {
            this.text = text;
            this.rawText = rawText;
            textLayout = null;
            resetScroll();
            invalidate();
        }
    }
    public final void setTextColor(int color)
    {
        setColor(color, 0);
    }
    public final void setColor(int color, int state)
    {
        super.setColor(color, state);
        // Colour changes drop the layout so it is rewrapped on the next paint.
        textLayout = null;
        resetScroll();
    }
    public final void setFontSize(int size)
    {
        this.font = size;
        textLayout = null;
        resetScroll();
    }
    public final void onLayoutUpdate()
    {
        if (text != null)
        {
            Rect bounds = getBounds();
            // Sizes the label to the text's single-line width and height plus padding.
            bounds.size.width = TextRenderer.textWidth(text, font) + paddingLeft + paddingRight;
            bounds.size.height = TextRenderer.textHeight(text, font, 1) + paddingTop + paddingBottom;
  	        setBounds(bounds);
        }
    }
    public final void onLayoutUpdated()
    {
        if (text != null)
        {
            Rect bounds = getBounds();
            // Keeps the width the parent gave and takes the wrapped layout's height; with no text
            // the label collapses to height 0.
            updateLayout();
            bounds.size.height = textLayout.getHeight() + paddingTop + paddingBottom;
            setBounds(bounds);
        }
        else
        {
            setSize(getWidth(), 0);
        }
    }

    public final Widget findChildAt(Point p, ItemGroup e)
    {
        // A point outside the label stops the marquee.
        if (!containsPoint(p, e)) {
            stopScrolling();
        }
        return super.findChildAt(p, e);
    }

    public final boolean onEvent(ItemGroup e)
    {
        boolean preventDefault = false;
        Action event = (Action)e.items.elementAt(0);
        switch (event.type)
        {
            case 0:
                startScrolling();
                break;
            case 3:
                scrollLock.lock();
                if (scrolling)
                {
                    // On release (type 3) while scrolling, returns true if the marquee has run for
                    // more than 300 ms, e.g. a release 450 ms after the start; scrolling stops in
                    // both cases.
                    preventDefault = (System.currentTimeMillis() - scrollStartTime > 300L);
                    stopScrolling();
                }
                scrollLock.unlock();
                break;
        }
        return preventDefault;
    }

    public final void onBroadcast(Widget sender, ItemGroup e)
    {
        Action event = (Action)e.items.elementAt(0);
        switch (event.type)
        {
            // Types 3 and 4 broadcast from other widgets stop the marquee.
            case 3:
            case 4:
                stopScrolling();
                break;
        }
    }
    
    // //////////////////////////////////////////////////////
    // Scrolling implementation
    // //////////////////////////////////////////////////////
    
    private void measureScrollText()
    {
        // Starts from 0, so scrollWidth stays 0 whenever the text fits or the wrap mode is not 1.
        scrollWidth = 0;
        if (wrapMode == 1 && textLayout != null && textLayout.maxWidth > 0 && StringUtil.isNotEmpty(text))
        {
            // Line breaks, including U+2028, become spaces so the marquee shows the text on one
            // line.
            String scrollText = rawText.replace('\n', ' ');
            scrollText = scrollText.replace((char)0x2028, ' ');
            scrollText = scrollText.trim();
            
            if (StringUtil.isNotEmpty(scrollText))
            {
                marqueeLayout = TextWrapper.wrap(scrollText, Integer.MAX_VALUE, 1, textLayout.font, false, null, textLayout.direction);
                // Only need scrolling if the label is truncated
	            int scrollWidth = TextRenderer.textWidth(marqueeLayout.text, font);
	            // Only an overflow sets scrollWidth; the gap between copies is the measured width
	            // of the string "spacer" in this font.
	            if (scrollWidth > textLayout.maxWidth)
	            {
	                spacerWidth = TextRenderer.textWidth("spacer", font);
	                this.scrollWidth = scrollWidth;
	            }
            }
        }
    }
    public final void onEnter()
    {
        if (!Config.disableFocusScrolling)
        {
            startScrolling();
        }
    }    
    public final void onExit()
    {
        if (!Config.disableFocusScrolling)
        {
            stopScrolling();
        }
    }
    public final void startScrolling()
    {        
        if (wrapMode == 1)
        {
            // Measures first; a zero scrollWidth means the text fits and no thread is started.
            measureScrollText();

	        // Start marquee scroll if needed
	        if (scrollWidth > 0)
	        {
                scrollOffset = 0;
                // The lock is held until scrollStartTime is set, so the new thread's first tick
                // and the event handlers see a complete start.
                scrollLock.lock();
                scrolling = true;
                scrollThread = new Thread("ScrollingMarqueeTimerThread")
                {
                    public void run() 
                    {                  
                        int numberOfLoops = 0;
                        while (true)
                        {
                            // Config.exiting ends the thread and repaints once.
                            if (Config.exiting)
                            {
                            	stopScrolling();
                            	invalidate();
                                break;
                            }
                            try
                            {
                                // One tick every 60 ms; an interrupt only shortens the wait.
                                sleep(60);
                            }
                            catch (InterruptedException x)
                            {
                            }
                            scrollLock.lock();
                            try
                            {
                                // Exits when the overflow is gone, two wraps have been counted,
                                // scrolling was stopped, or another thread replaced this one; it
                                // clears scrollThread only if it still owns it.
                                if (scrollWidth <= 0 || numberOfLoops >= 2 || scrollThread != this || !scrolling)
                                {
                                    scrollOffset = 0;
                                    scrollWidth = 0;
                                    scrolling = false;
                                    if (scrollThread == this)
                                    {
                                        scrollThread = null;
                                    }
                                    scrollStartTime = 0;
                                   
                                    // Exit run() method
                                    break;
                                }
                                
                                // Continue scrolling
                                scrollOffset -= 3;
                                // Below 0 the offset wraps by one cycle and counts a loop. Because
                                // scrollOffset starts at 0, the first tick already wraps, so the
                                // second wrap ends the run after about one full cycle; e.g. width
                                // 200 and spacer 12 give 71 ticks, about 4.3 s.
                                if (scrollOffset < 0)
                                {
                                    scrollOffset = scrollOffset + scrollWidth + spacerWidth;
                                    ++numberOfLoops;
                                }
                            }
                            finally {
                                scrollLock.unlock();
                                // Repaints after every tick, including the one that ends the loop,
                                // so the static text comes back.
                                invalidate();
                            }
                        }
                    };
                };
                scrollThread.start();
                scrollStartTime = System.currentTimeMillis();
                scrollLock.unlock();
	        }
        }
    }
    public final void stopScrolling()
    {
        scrollLock.lock();
        // Clearing scrollThread makes the running thread exit on its next tick and reset the
        // offset and width there.
        scrollThread = null;
        scrolling = false;
        scrollStartTime = 0;
        scrollLock.unlock();
    }
    private void resetScroll()
    {
        stopScrolling();
        // Zeroes the width at once, so paintBackground falls back to static text before the thread
        // notices.
        scrollWidth = 0;
    }
    public final boolean isScrollNeeded()
    {
        // True only when a layout exists and TextWrapper marked it truncated.
        if (textLayout != null && textLayout.truncated)
            return true;
        else
            return false;
    }
}
