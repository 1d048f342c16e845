/*
 * Implements a single-line text input control that is edited either inline, with a blinking caret
 * and horizontal scrolling, or through a system TextBox. tryShow enters edit mode and starts the
 * cursor blink, plus a masking thread for secure fields; dismiss leaves edit mode and notifies the
 * listener. While editing, only the inclusive index window selStart..selEnd is drawn, shifted by
 * scrollOffset pixels. insertChar, deleteChar, scrollBy and the one-step scroll methods must keep
 * caretIndex, caretX, lastCharWidth and that window consistent. The long-press, auto-scroll and
 * masking threads reach private state through the static accessors, and pressedTimerLock and
 * secureLock guard the press and masking state.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextFieldItem extends Control implements CommandListener,
TextBoxListener
{

    /**
     * handleEditKey reads this: a value of 7 keeps action 4 from opening the TextBox.
     */
    public int alignment = 9;

    /**
     * Index in textBuffer before which characters are inserted and deleted; it ranges from 0 to
     * the buffer length.
     */
    private int caretIndex = 0;

    /**
     * Pixel x of the caret inside the control. paintBackground draws the cursor here, and
     * insertChar clamps it to getRightEdge when a character overflows.
     */
    private int caretX = 0;

    /**
     * Characters as displayed. In secure mode it holds '*' for each committed character, and the
     * last typed character in clear until it is masked.
     */
    private StringBuffer textBuffer = null;

    /**
     * Cached layout of what is drawn: the whole text when not editing, or the selStart..selEnd
     * slice when editing. Setting it to null forces a rebuild on the next paint or updateCache.
     */
    private TextWrapper wrappedText = null;

    private int font = 2;

    public String hint = null;

    /**
     * Upper bound on the buffer length, enforced by canInsert, the non-secure branch of setText
     * and insertChar, and passed to the TextBox.
     */
    public int maxLength = 250;

    private boolean editing = false;

    /**
     * First visible index while editing; -1 marks an invalid window, which keeps updateCache from
     * building a slice.
     */
    private int selStart = -1;

    /**
     * Last visible index, inclusive. The character at this index may be only partly visible (see
     * lastCharWidth).
     */
    private int selEnd = -1;

    /**
     * The width field accumulates pointer movement that scrollBy has not yet turned into caret
     * steps; event type 0 resets it.
     */
    private Size scrollPos = new Size();

    /**
     * True while the left auto-scroll thread should keep stepping; clearing it ends that thread
     * after its current 200 ms sleep.
     */
    private boolean scrollingLeft = false;

    /**
     * True while the right auto-scroll thread should keep stepping; clearing it ends that thread
     * after its current 200 ms sleep.
     */
    private boolean scrollingRight = false;

    /**
     * While true, scrollBy returns 0 for rightward movement; it is written through setLeftBlocked
     * during the left auto-scroll.
     */
    private boolean rightBlocked = false;

    /**
     * While true, scrollBy returns 0 for leftward movement; it is written through setRightBlocked
     * during the right auto-scroll.
     */
    private boolean leftBlocked = false;

    private int scrollDelta = 0;

    /**
     * Pixel shift added to the drawing x of the window slice. It is negative when the first
     * visible character is cut on the left; for example, -3 hides 3 px of it.
     */
    private int scrollOffset = 0;

    /**
     * Visible pixels of the character at selEnd, less than its full width when the right edge cuts
     * it.
     */
    private int lastCharWidth = 0;

    /**
     * Set by the long-press thread. While true, type 1 movement scrolls the caret and onEvent
     * claims type 1 actions.
     */
    private boolean pressedFlag = false;

    /**
     * True from event type 0 until type 3 or 4; the long-press thread acts only if it is still
     * set.
     */
    private boolean pressed = false;

    /**
     * Guards pressed, pressedFlag and pressedTimerThread between the event handlers and the
     * long-press thread.
     */
    private Lock pressedTimerLock = new Lock(
    "TextField.m_pressedTimerThreadEnabledLock");

    /**
     * Serializes masking of the pending secure character between the masking thread and key input.
     */
    private Lock secureLock = new Lock("TextField.m_secureTextLock");

    /**
     * Time the last clear secure character was typed; 0 means no character is waiting to be
     * masked.
     */
    private long lastKeyTime = 0L;

    /**
     * Set once the pointer moves horizontally; it stops the long-press thread from moving the
     * caret.
     */
    private boolean keyHeld = false;

    private boolean secure = false;

    /**
     * Clear characters of a secure field, kept index-aligned with textBuffer so that inserts and
     * deletes hit the same position in both.
     */
    private StringBuffer realText = null;

    public ItemEventHandler listener = null;

    /**
     * The BlinkCursorTask scheduled by startBlink, or null when no blinking is scheduled.
     */
    private Runnable blinkTask = null;

    private boolean cursorVisible = true;

    /**
     * Caret area. Blink repaints invalidate only this rectangle, and paintBackground recognises
     * them by comparing it with the clip.
     */
    private Rect cursorRect = new Rect();

    /**
     * Set while enterEditMode lays out the window. It stays set when no positive width was
     * available, and paintBackground then retries the layout.
     */
    private boolean wrapping = false;

    public String title = "";

    public int constraints = TextField.ANY;

    /**
     * When true, reaching state 3 starts editing without a key press.
     */
    private boolean autoStart = true;

    public boolean allowSuggestions = true;

    public static final int ACTION_FLAG_TRUE = ServiceLocator.getInstance()
            .getFirstDayOfWeek(true);

    public static final int ACTION_FLAG_FALSE = ServiceLocator.getInstance()
            .getFirstDayOfWeek(false);

    private static TextFieldItem instance = null;

    /**
     * The current long-press thread. Clearing it disarms any thread that is already sleeping,
     * because that thread compares itself with this field.
     */
    private Thread pressedTimerThread = null;

    /**
     * System editor reused across showTextBox calls; onCommand drops it, so the next call builds a
     * fresh one.
     */
    private TextBox textBox = null;

    /**
     * Command last received by commandAction; onCommand reads it to decide whether to fire
     * onIndexChanged.
     */
    private Command lastCommand;

    public static final TextFieldItem getInstance()
    {
        return instance;
    }

    /**
     * Starts with empty buffers, the caret at x 4 and black for every color state before state 3
     * is set separately.
     */
    public TextFieldItem()
    {
        setImage(91, 0);
        setImage(91, 1);
        setImage(93, 3);
        setImage(94, 2);
        setVerticalPadding(2);
        setHorizontalPadding(4);
        caretX = 4;
        textBuffer = new StringBuffer();
        realText = new StringBuffer();
        setAllColors(0xff000000);
        setColor(-1, 3);
        lastCommand = null;
    }

    /**
     * Starts editing when the control reaches state 3 with autoStart set and editing not yet
     * active, and ends editing when it drops to state 2.
     */
    public final void onStateChanged(int state)
    {
        super.onStateChanged(state);
        if (getState() == 3)
        {
            if ((autoStart) && (!editing))
            {
                tryShow();
            }
        }
        else if ((getState() == 2) && (editing))
        {
            dismiss();
        }
    }

    /**
     * Draws the text, or the hint when the text is empty, inside the padding, and draws the caret
     * while editing inline. A repaint whose clip equals cursorRect comes from the blink task. In
     * that case the text is not redrawn and the caret is filled only when cursorVisible is set, so
     * a hidden caret is simply left out.
     */
    public final void paintBackground(Graphics g, Rect clip)
    {
        super.paintBackground(g, clip);
        Rect bounds = getBounds();
        boolean sameRect = cursorRect.equalsRect(clip);
        if (textBuffer != null)
        {
            int x = paddingLeft;
            int y = paddingTop;
            int width = getAvailableWidth();
            int cX = g.getClipX();
            int cY = g.getClipY();
            int cW = g.getClipWidth();
            int cH = g.getClipHeight();
            // Intersects the clip with the inner text area, so characters shifted by scrollOffset
            // are not drawn over the padding. A negative clip x shrinks the width by that amount.
            int realCX = Math.max(cX, x + 1);
            int realCY = Math.max(cY, y);
            int realCW = Math.min(cW, cW + cX);
            realCW = Math.min(realCW, width);
            int realCH = Math.min(cH, cH + cY);
            realCH = Math.min(realCH, bounds.size.height - y * 2);
            // Text is redrawn for any repaint other than a pure caret repaint, and always while
            // wrapping is set.
            if ((!sameRect) || (wrapping))
            {
                g.setClip(realCX, realCY, realCW, realCH);
                if (!editing)
                {
                    // Outside edit mode the whole text is wrapped to the inner width, and it is
                    // rewrapped only when the cache is missing or the width has changed.
                    if ((wrappedText == null) || (wrappedText.maxWidth != width))
                        wrappedText = TextWrapper.wrap(textBuffer.toString(),
                                width, 1, font, true, null, 0);
                }
                else
                {
                    // wrapping stays true when enterEditMode found no positive available width, so
                    // each paint retries the layout before rebuilding the slice.
                    if (wrapping)
                    {
                        enterEditMode();
                    }
                    updateCache();
                }
                // Editing always uses the state-0 color. Otherwise state 0 switches to the state-3
                // color when a child blocks on 3.
                int state = getState();
                if (editing)
                {
                    state = 0;
                }
                else if ((state == 0) && (anyChildBlocks(3)))
                {
                    state = 3;
                }
                int fontColor = getColor(state);
                // Nothing is drawn when the chosen color is fully transparent.
                if ((wrappedText != null) && (ArgbUtil.getAlpha(fontColor) != 0))
                {
                    int offset = 0;
                    if (editing)
                    {
                        offset = scrollOffset;
                    }
                    int align = Graphics.TOP | Graphics.LEFT;
                    int drawX = x + 1;
                    drawX += offset;
                    // Right-to-left text is anchored at the right end of the inner width instead.
                    if (StringUtil.containsRtl(wrappedText.text))
                    {
                        align = Graphics.TOP | Graphics.RIGHT;
                        drawX += width;
                    }
                    if ((wrappedText.text != null)
                            && (wrappedText.text.length() > 0))
                    {
                        TextRenderer.drawWrapped(g,
                                wrappedText.text, drawX, y, align,
                                wrappedText.font, false, fontColor, -1);
                    }
                    else if (StringUtil.isNotEmpty(hint))
                    {
                        // The hint appears only when the cached text is empty, and it is drawn in
                        // a fixed grey.
                        TextRenderer.drawWrapped(g, hint,
                                drawX, y, align, wrappedText.font, false,
                                0xffaaaaaa, -1);
                    }
                }
                // Restores the caller's clip so that later painting is not limited to the text
                // area.
                g.setClip(cX, cY, cW, cH);
            }
            if (editing)
            {
                if (Config.inlineEditing)
                {
                    // The cursor rectangle is recomputed when the caret has moved or on a full
                    // repaint; it is 1 px wide and spans the inner height minus 3 px.
                    if ((cursorRect.position.x != caretX) || (!sameRect))
                    {
                        int cH2 = getHeight() - paddingTop - paddingBottom
                                - 2 - 1;
                        cursorRect.position.x = caretX;
                        cursorRect.position.y = (paddingTop + 2);
                        cursorRect.size.width = 1;
                        cursorRect.size.height = cH2;
                    }
                    if ((cursorVisible) || (!sameRect))
                    {
                        g.setColor(0xff000000);
                        g.fillRect(cursorRect.position.x,
                                cursorRect.position.y, cursorRect.size.width,
                                cursorRect.size.height);
                    }
                }
            }
        }
    }

    /**
     * Reports whether appending s would stay within maxLength; null or empty input always fits.
     * Example: with maxLength 250 and 248 characters held, a 3-character string is refused.
     */
    public final boolean canInsert(String s)
    {
        if ((s == null) || (s.length() < 1))
            return true;
        if (textBuffer.length() + s.length() > maxLength)
            return false;
        return true;
    }

    /**
     * In edit mode each character goes through insertChar with forceCommit set, so secure
     * characters are masked at once and onStringEdited is not consulted. Outside edit mode the
     * string is appended with newlines turned into spaces and no length check, and the caret and
     * window are reset.
     */
    public final void insertText(String s)
    {
        if ((s == null) || (s.length() < 1))
            return;
        if (editing)
        {
            int len = s.length();
            for (int i = 0; i < len; i++)
            {
                insertChar(s.charAt(i), true, false);
            }
        }
        else
        {
            if (textBuffer != null)
            {
                textBuffer.append(s.replace('\n', ' '));
            }
            wrappedText = null;
            selStart = -1;
            selEnd = -1;
            caretIndex = 0;
            caretX = getInnerX();
        }
        invalidate();
    }

    /**
     * Replaces the whole content and resets the caret and window; when editing, enterEditMode then
     * places the caret after the last character. Only the non-secure branch replaces newlines and
     * truncates to maxLength, while the secure branch stores s as given.
     */
    public final void setText(String s)
    {
        if (s == null)
            s = "";
        textBuffer.delete(0, textBuffer.length());
        StringBuffer output = textBuffer;
        if (secure)
        {
            setSecureText(s);
        }
        else if ((output != null) && (s != null))
        {
            s = s.replace('\n', ' ');
            if ((maxLength > 0) && (maxLength < s.length()))
                s = s.substring(0, maxLength);
            output.append(s.replace('\n', ' '));
        }
        wrappedText = null;
        selStart = -1;
        selEnd = -1;
        caretIndex = 0;
        caretX = getInnerX();
        if (editing)
            enterEditMode();
        invalidate();
    }

    /**
     * Puts the clear text in realText and one '*' per character in textBuffer, so both buffers end
     * up the same length.
     */
    private void setSecureText(String s)
    {
        realText.delete(0, realText.length());
        if (s != null)
            realText.append(s);
        textBuffer.delete(0, textBuffer.length());
        int len = realText.length();
        for (int i = 0; i < len; i++)
        {
            textBuffer.append('*');
        }
        wrappedText = null;
    }

    /**
     * Returns the clear text: realText for secure fields, otherwise the displayed buffer.
     */
    public final String getText()
    {
        String s = null;
        if (secure)
        {
            s = realText.toString();
        }
        else
            s = textBuffer.toString();
        return s;
    }

    /**
     * Drops the cached layout. selStart -1 keeps updateCache from rebuilding a slice until the
     * window is laid out again.
     */
    public final void invalidateLayoutFor(int child)
    {
        wrappedText = null;
        selStart = -1;
    }

    /**
     * A new font changes every character width, so the cached layout and the window are both
     * invalidated.
     */
    public final void setFont(int font)
    {
        this.font = font;
        wrappedText = null;
        selStart = -1;
    }

    public final void onLayoutUpdate()
    {
        Rect bounds = getBounds();
        // Height is one line from TextRenderer.fontHeight(font) plus the top and bottom padding.
        bounds.size.height = paddingTop * 2
                + TextRenderer.fontHeight(font);
        setBounds(bounds);
    }

    /**
     * Claims the first action of the group. Type 0 is claimed only when enabled, type 1 only after
     * the long-press thread set pressedFlag, and types 3 and 4 when hasEvent(0) holds; all other
     * types are declined.
     */
    public final boolean onEvent(ItemGroup events)
    {
        boolean handled = false;
        Action e = (Action) events.items.elementAt(0);
        switch (e.type)
        {
        case 0:
        {
            handled = enabled;
            break;
        }
        case 1:
        {
            if ((pressedFlag) && (hasEvent(0)))
                handled = true;
            break;
        }
        case 3:
        {
            if (hasEvent(0))
                handled = true;
            break;
        }
        case 4:
        {
            if (hasEvent(0))
                handled = true;
            break;
        }
        default:
        {
            break;
        }
        }
        return handled;
    }

    /**
     * Acts on the first action of the group and coordinates with the long-press thread under
     * pressedTimerLock.
     */
    public final void onEventReceived(ItemGroup events)
    {
        Action e = (Action) events.items.elementAt(0);
        switch (e.type)
        {
        case 1:
        {
            // Any horizontal movement marks the gesture as moving, which keeps the long-press
            // thread from placing the caret.
            if (pointerDelta.x != 0)
                keyHeld = true;
            if ((editing) && (pressedFlag))
            {
                // Movement accumulates in scrollPos.width. scrollBy consumes whole character
                // widths and returns the amount used with the opposite sign, so only the remainder
                // stays. Example: -13 px with 5 px characters moves the caret back two characters
                // and leaves -3.
                scrollPos.width += pointerDelta.x;
                scrollPos.width += scrollBy(scrollPos.width, true);
            }
            break;
        }
        case 3:
        {
            // tryShow returns whether the field is editing, and when it is, the system TextBox is
            // shown.
            boolean st = tryShow();
            if (st)
            {
                showTextBox();
            }
            keyHeld = false;
            scrollingLeft = (scrollingRight = false);
            // Clearing pressedTimerThread under the lock makes a still-sleeping long-press thread
            // find that it is no longer current, so it does nothing.
            pressedTimerLock.lock();
            pressedTimerThread = null;
            pressed = false;
            // After a long press the caret has already been placed by the drag, so only a repaint
            // is needed.
            if (pressedFlag)
            {
                invalidate();
            }
            else if ((!st) && (editing)
                    && (getEventValue(3) > getEventValue(0))
                    && (!keyHeld))
            {
                int offsetX = pointerPos.x - caretX;
                scrollBy(offsetX, false);
                invalidate();
            }
            pressedFlag = false;
            pressedTimerLock.unlock();
            break;
        }
        case 4:
        {
            // Ends the gesture like type 3, but without showing the editor or moving the caret.
            keyHeld = false;
            scrollingLeft = (scrollingRight = false);
            pressedTimerLock.lock();
            pressedTimerThread = null;
            pressed = false;
            if (pressedFlag)
            {
                invalidate();
            }
            pressedFlag = false;
            pressedTimerLock.unlock();
            break;
        }
        case 0:
        {
            // Starts a new gesture: the long-press timer is armed only while editing, and any
            // leftover drag distance is discarded.
            keyHeld = false;
            if (editing)
                startPressedTimer();
            scrollPos.width = 0;
            scrollPos.height = 0;
            break;
        }
        }
    }

    /**
     * Moves the caret through the visible window by up to offset pixels, one whole character at a
     * time, and returns the pixels consumed with the opposite sign (positive when moving left).
     * With fast set and the caret within two characters of a window edge that has more text beyond
     * it, it starts an auto-scroll thread instead and returns the negated accumulator, so
     * scrollPos.width becomes 0.
     */
    private int scrollBy(int offset, boolean fast)
    {
        int deltaChanged = 0;
        boolean dirty = false;
        if (offset < 0)
        {
            int delta = Math.abs(offset);
            // Moving left cancels a right auto-scroll. leftBlocked is set while the right
            // auto-scroll thread runs, so leftward drags return 0 during that time.
            scrollingRight = false;
            if (leftBlocked)
            {
                return 0;
            }
            else if ((caretIndex <= 0) || (scrollingLeft))
            {
                return deltaChanged;
            }
            int diff = caretIndex - selStart;
            if ((selStart > 0) && (diff <= 2) && (fast))
            {
                deltaChanged = Math.abs(scrollPos.width);
                startLeftScroll();
                return deltaChanged;
            }
            // When the first visible character is only partly shown (selStart 0 with a negative
            // scrollOffset), the view shifts to reveal it instead of moving the caret.
            if ((selStart != 0) || (scrollOffset >= 0))
            {
                for (int i = caretIndex - 1; i >= selStart; i--)
                {
                    int w = TextRenderer.charWidth(textBuffer
                            .charAt(i), font);
                    if (w <= delta)
                    {
                        dirty = true;
                        caretIndex--;
                        delta -= w;
                        caretX -= w;
                        deltaChanged += w;
                    }
                    else
                    {
                        break;
                    }
                }
            }
            else
            {
                scrollLeftOneWord();
            }
        }
        else if (offset > 0)
        {
            // Moving right cancels a left auto-scroll, even when rightBlocked then makes this call
            // return 0.
            scrollingLeft = false;
            if (rightBlocked)
            {
                return 0;
            }
            int remaining = getRemainingWidth();
            if ((caretIndex >= textBuffer.length()) || (scrollingRight))
            {
                return deltaChanged;
            }
            char lc = textBuffer.charAt(selEnd);
            int lcWidth = TextRenderer.charWidth(lc,
                    font);
            if ((remaining <= 0) && (selEnd + 1 < textBuffer.length())
                    && (selEnd + 1 - caretIndex <= 2) && (fast))
            {
                deltaChanged = 0 - scrollPos.width;
                startRightScroll();
                return deltaChanged;
            }
            else if ((remaining <= 0) && (selEnd + 1 == textBuffer.length())
                    && (lcWidth - this.lastCharWidth > 0))
            {
                // The window already ends at the last character but shows only part of it, so the
                // view shifts to show it fully.
                scrollRightOneWord();
                return deltaChanged;
            }
            // Steps right while the remaining offset covers the next character. Example: an offset
            // of 12 with 5 px characters advances two characters and consumes 10.
            for (int i = caretIndex; i <= selEnd; i++)
            {
                int w = TextRenderer.charWidth(textBuffer
                        .charAt(i), font);
                if (w <= offset)
                {
                    dirty = true;
                    caretIndex++;
                    offset -= w;
                    caretX += w;
                    deltaChanged -= w;
                }
                else
                {
                    break;
                }
            }
        }
        if (dirty)
            invalidate();
        return deltaChanged;
    }

    /**
     * Scrolls toward the start of the text, either by one character's width (moving the caret back
     * one index) or by the hidden part of a clipped first character; returns whether there was
     * anything to reveal. Example: selStart 3, scrollOffset -2, caret at 3 and character 2 of
     * width 6 give caretIndex 2 and scrollOffset 4, and trimLeftSelection then brings selStart to
     * 2 and scrollOffset to -2.
     */
    private boolean scrollLeftOneWord()
    {
        boolean scrolled = false;
        if ((selStart > 0) || (scrollOffset < 0))
        {
            scrolled = true;
            int delta = 0;
            if (selStart == 0)
            {
                delta = Math.abs(scrollOffset);
            }
            else
            {
                caretIndex--;
                char lc = textBuffer.charAt(caretIndex);
                int w = TextRenderer.charWidth(lc, font);
                delta = w;
            }
            scrollOffset += delta;
            trimLeftSelection();
            // At the very start no offset may remain, so the leftover is folded into caretX and
            // delta to keep the caret aligned with the text.
            if (selStart == 0)
            {
                int shift = Math.abs(scrollOffset);
                if (scrollOffset > 0)
                {
                    caretX -= shift;
                    delta -= shift;
                }
                else
                {
                    delta += shift;
                    caretX += shift;
                }
                scrollOffset = 0;
                scrollDelta = 0;
            }
            // Text pushed past the right edge shrinks the visible part of the last character, and
            // trailing characters that are fully hidden are dropped.
            if (delta > 0)
            {
                if (getRemainingWidth() < 0)
                {
                    lastCharWidth -= delta;
                    fitRightSelection();
                }
            }
            // The window has changed, so the slice cache is rebuilt right away.
            wrappedText = null;
            updateCache();
            invalidate();
        }
        return scrolled;
    }

    /**
     * Scrolls toward the end of the text. If characters follow selEnd, the view moves left by the
     * width of the character at the caret and the caret advances one index. If only the last
     * character is clipped, the view moves by its hidden part so that it shows fully. Returns
     * whether anything scrolled.
     */
    private boolean scrollRightOneWord()
    {
        boolean scrolled = false;
        // -5 makes the range check below fail when there is no buffer.
        int textLen = -5;
        if (textBuffer != null)
            textLen = textBuffer.length();
        int w = 0;
        int delta = 0;
        if ((selEnd >= 0) && (selEnd < textLen))
        {
            char lc = textBuffer.charAt(selEnd);
            w = TextRenderer.charWidth(lc, font);
            if ((selEnd < textLen - 1) || (w - lastCharWidth > 0))
            {
                scrolled = true;
                int newVal = 0;
                int dD = 0;
                boolean dS = false;
                if (selEnd < textLen - 1)
                {
                    char c1 = textBuffer.charAt(caretIndex);
                    newVal = TextRenderer
                            .charWidth(c1, font);
                    dD = newVal;
                    // delta is the room freed for further characters: the shift minus what was
                    // still hidden of the last visible one. Example: a 6 px shift with 2 px of the
                    // last character hidden leaves 4 px for adjustSelection.
                    delta = newVal - (w - lastCharWidth);
                    scrollOffset -= dD;
                    scrollDelta += dD;
                    caretIndex++;
                }
                else
                {
                    dD = w - lastCharWidth;
                    scrollOffset -= dD;
                    scrollDelta += dD;
                    // The caret index does not change here, so the caret moves left together with
                    // the text.
                    caretX -= dD;
                    lastCharWidth = w;
                    dS = true;
                    delta = 0;
                }
                if (!dS)
                {
                    delta = adjustSelection(w, delta);
                    // adjustSelection returns positive leftover room only when it ran out of text;
                    // that room is given back by moving the text and the caret right.
                    if (selEnd == textLen - 1)
                    {
                        if (delta > 0)
                        {
                            lastCharWidth = w;
                            caretX += delta;
                            scrollOffset += delta;
                            scrollDelta += delta;
                        }
                        else if (delta < 0)
                        {
                            dD = w - lastCharWidth;
                            scrollDelta += dD;
                            lastCharWidth = w;
                            caretX -= dD;
                            scrollOffset -= dD;
                        }
                    }
                }
                // Characters pushed fully out on the left are dropped from the window.
                fitLeftSelection();
                wrappedText = null;
                updateCache();
                invalidate();
            }
        }
        return scrolled;
    }

    /**
     * Applies delta pixels of room at the right end, gained when positive and lost otherwise.
     * Positive room first shows the last character fully, then adds following characters, the last
     * of which may be only partly visible, and the unused room is returned. Example: delta 7 with
     * next widths 5 and 5 gives selEnd +2, lastCharWidth 2 and a return value of 0.
     */
    private int adjustSelection(int w, int delta)
    {
        int textLen = 0;
        if (textBuffer != null)
            textLen = textBuffer.length();
        if (delta > 0)
        {
            lastCharWidth = w;
            while ((delta > 0) && (selEnd < textLen - 1))
            {
                char newChar = textBuffer.charAt(selEnd + 1);
                int newW = TextRenderer.charWidth(newChar,
                        font);
                delta -= newW;
                selEnd += 1;
                if (delta < 0)
                {
                    lastCharWidth = newW + delta;
                    delta = 0;
                }
                else
                {
                    lastCharWidth = newW;
                }
            }
        }
        else
        {
            // Lost room shrinks the visible part of the character at selEnd, whose full width is
            // w; the method then returns 0.
            lastCharWidth = w + delta;
            delta = 0;
        }
        return delta;
    }

    /**
     * While the window starts right of the origin (scrollOffset positive), earlier characters are
     * pulled into it. The offset can end negative, which means the new first character is partly
     * hidden.
     */
    private void trimLeftSelection()
    {
        while ((scrollOffset > 0) && (selStart > 0))
        {
            char lc = textBuffer.charAt(selStart - 1);
            int w = TextRenderer.charWidth(lc, font);
            selStart -= 1;
            scrollOffset -= w;
            scrollDelta -= w;
        }
    }

    /**
     * Drops leading characters that lie entirely left of the view and keeps at least one. Example:
     * scrollOffset -12 with 5 px characters removes two and leaves -2.
     */
    private void fitLeftSelection()
    {
        char fc = textBuffer.charAt(selStart);
        int w = TextRenderer.charWidth(fc, font);
        int size = selEnd - selStart + 1;
        while ((size > 1) && (Math.abs(scrollOffset) >= w))
        {
            scrollOffset += w;
            selStart += 1;
            fc = textBuffer.charAt(selStart);
            w = TextRenderer.charWidth(fc, font);
            size--;
        }
    }

    /**
     * Drops trailing characters while the last visible one shows no pixels, adding each new last
     * character's width to lastCharWidth, and keeps at least one. Example: lastCharWidth -3 and a
     * 6 px previous character leave lastCharWidth 3.
     */
    private void fitRightSelection()
    {
        int size = selEnd - selStart + 1;
        while ((lastCharWidth <= 0) && (size > 1))
        {
            char lc = textBuffer.charAt(selEnd - 1);
            int w = TextRenderer.charWidth(lc, font);
            lastCharWidth += w;
            selEnd -= 1;
            size--;
        }
    }

    /**
     * Arms a long press. The flags are reset under the lock and a pending character is committed.
     * The thread then acts after 500 ms only if it is still the current timer, the press
     * continues, the field is editing, getEventValue(3) is below getEventValue(0) and no
     * horizontal movement occurred.
     */
    private void startPressedTimer()
    {
        pressedTimerLock.lock();
        pressed = true;
        pressedFlag = false;
        pressedTimerLock.unlock();
        commitPendingChar();
        // After a long press, move the caret to the pointer position
        pressedTimerThread = new Thread("PressedTimerThread")
        {
            public final TextFieldItem owner;

            {
                owner = TextFieldItem.this;
            }

            public final void run()
            {
                try
                {
                    Thread.sleep(500L);
                    // The lock is taken after the sleep, so the checks cannot interleave with the
                    // event handlers that end the gesture.
                    getPressedLock(owner).lock();
                    if ((getPressedTimer(owner) == this)
                            && (isPressed(owner)) && (isEditing(owner))
                            && (owner.getEventValue(3) < owner.getEventValue(0))
                            && (!isKeyHeld(owner)))
                    {
                        int offsetX = owner.pointerPos.x - getCaretX(owner);
                        scrollByStatic(owner, offsetX, false);
                        // pressedFlag turns on drag scrolling for the rest of the gesture.
                        setPressedFlag(owner, true);
                        owner.invalidate();
                    }
                }
                catch (Exception ex)
                {
                }
                finally
                {
                    getPressedLock(owner).unlock();
                }
            }
        };
        pressedTimerThread.start();
    }

    /**
     * Starts a thread that steps toward the start every 200 ms while scrollingLeft and editing
     * hold and text remains hidden on the left. For its lifetime it sets rightBlocked through
     * setLeftBlocked, and it clears scrollingLeft on exit.
     */
    private void startLeftScroll()
    {
        scrollingRight = false;
        scrollingLeft = true;
        new Thread("startLeftScroll")
        {
            public final TextFieldItem owner;

            {
                owner = TextFieldItem.this;
            }

            public final void run()
            {
                setLeftBlocked(owner, true);
                while ((isScrollingLeft(owner)) && (isEditing(owner))
                        && ((getSelStart(owner) > 0) || (getScrollOffset(owner) < 0)))
                {
                    try
                    {
                        Thread.sleep(200L);
                        // Checked again after the sleep, since the gesture may have ended in the
                        // meantime.
                        if (isScrollingLeft(owner))
                            scrollLeftStatic(owner);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                setLeftBlocked(owner, false);
                setScrollingLeft(owner, false);
            }
        }.start();
    }

    /**
     * Steps toward the end every 200 ms until selEnd reaches the last index or the gesture clears
     * scrollingRight, with leftBlocked set through setRightBlocked for the thread's lifetime.
     */
    private void startRightScroll()
    {
        scrollingLeft = false;
        scrollingRight = true;
        new Thread("startRightScroll")
        {
            public final TextFieldItem owner;

            {
                owner = TextFieldItem.this;
            }

            public final void run()
            {
                setRightBlocked(owner, true);
                while ((isScrollingRight(owner)) && (isEditing(owner))
                        && (getTextBuffer(owner) != null)
                        && (getSelEnd(owner) < getTextBuffer(owner).length() - 1))
                {
                    try
                    {
                        Thread.sleep(200L);
                        // Checked again after the sleep, since the gesture may have ended in the
                        // meantime.
                        if (isScrollingRight(owner))
                            scrollRightStatic(owner);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                setRightBlocked(owner, false);
                setScrollingRight(owner, false);
            }
        }.start();
    }

    /**
     * Inner text width: the bounds width minus paddingLeft on both sides and 2 more pixels.
     * Example: width 120 with paddingLeft 4 gives 110.
     */
    private int getAvailableWidth()
    {
        Rect bounds = getBounds();
        int width = bounds.size.width - paddingLeft * 2 - 2;
        return width;
    }

    /**
     * Lays out the edit window with the caret after the last character, showing the tail of the
     * text when the text is wider than the view. It then resets the cursor, sets editing and calls
     * listener.onAttached only on the first entry.
     */
    private void enterEditMode()
    {
        boolean wasEditing = editing;
        super.setBounds(null);
        if ((textBuffer != null) && (textBuffer.length() > 0))
        {
            wrapping = true;
            int length = textBuffer.length();
            int availWidth = getAvailableWidth();
            wrappedText = null;
            if ((length > 0) && (availWidth > 0))
            {
                String s = textBuffer.toString();
                caretIndex = textBuffer.length();
                selEnd = (caretIndex - 1);
                // selStart is taken from TextRenderer.textWidthStyled for the whole text and the
                // available width, and it becomes the first visible index.
                selStart = TextRenderer.textWidthStyled(s, selEnd + 1,
                        font, availWidth, true);
                updateCache();
                char lc = textBuffer.charAt(textBuffer.length() - 1);
                lastCharWidth = TextRenderer.charWidth(lc,
                        font);
                int textwidthCache = TextRenderer.textWidth(s, font);
                int cachewidth = 0;
                if (wrappedText != null)
                    cachewidth = TextRenderer.textWidth(
                            wrappedText.text, wrappedText.font);
                caretX = getInnerX();
                // When the text is wider than the view, the slice is right-aligned with
                // scrollOffset = availWidth - slice width; for example, a 104 px slice in a 100 px
                // view starts 4 px left of the origin. The caret is then placed at the right side.
                if (selStart > 0)
                {
                    scrollDelta = Math.max(0, textwidthCache - availWidth);
                    if (scrollDelta > 0)
                    {
                        scrollOffset = availWidth - cachewidth;
                        trimLeftSelection();
                        wrappedText = null;
                        updateCache();
                    }
                    else
                    {
                        scrollOffset = 0;
                    }
                    caretX += 1 + availWidth;
                }
                else
                {
                    // The whole text fits, so the caret follows its last character.
                    scrollDelta = 0;
                    scrollOffset = 0;
                    caretX += 1 + cachewidth;
                }
                wrapping = false;
            }
        }
        else
        {
            caretIndex = 0;
            caretX = getInnerX();
            wrapping = false;
        }
        // The cursor is one text line plus 3 px high and is centred vertically.
        int cursorHeight = TextRenderer.fontHeight(font) + 2 + 1;
        cursorRect.position.x = caretX;
        cursorRect.position.y = (getHeight() - cursorHeight) / 2;
        cursorRect.size.width = 1;
        cursorRect.size.height = cursorHeight;
        cursorVisible = true;
        invalidate();
        editing = true;
        // wasEditing keeps onAttached from firing again when setText re-enters edit mode.
        if ((!wasEditing) && (listener != null))
        {
            listener.onAttached(this);
        }
    }

    private void repaintField()
    {
        invalidate();
    }

    private int getInnerX()
    {
        return paddingLeft;
    }

    /**
     * Largest caret x: the bounds width minus paddingLeft minus 1, for example 115 for width 120
     * and padding 4. insertChar pins caretX here when a character overflows.
     */
    private int getRightEdge()
    {
        Rect bounds = getBounds();
        int edgeX = bounds.size.width - paddingLeft - 1;
        return edgeX;
    }

    /**
     * Rebuilds wrappedText from the selStart..selEnd slice only when the cache is empty and the
     * window is a valid range inside the buffer. Otherwise wrappedText stays null and no text is
     * drawn while editing. The slice is given an unlimited width.
     */
    private void updateCache()
    {
        if ((textBuffer != null) && (wrappedText == null))
        {
            int textLen = textBuffer.length();
            if ((selStart > -1) && (selStart < textLen) && (selEnd + 1 > selStart)
                    && (selEnd < textLen))
            {
                char[] chars = new char[selEnd + 1 - selStart];
                textBuffer.getChars(selStart, selEnd + 1, chars, 0);
                StringBuffer mutableString = new StringBuffer();
                mutableString.append(chars);
                wrappedText = TextWrapper.wrap(mutableString.toString(),
                        Integer.MAX_VALUE, 1, font, false, null, 0);
            }
            // A caret out of range is moved to the end of the text.
            if ((caretIndex < 0) || (caretIndex > textLen))
                caretIndex = textLen;
        }
    }

    /**
     * Enters edit mode when the root grants focus and the base class agrees, and returns whether
     * the field is editing afterwards. Entering resets the KeyMap modes, lays out the window,
     * starts the masking thread for secure fields and starts the cursor blink.
     */
    public final boolean tryShow()
    {
        if ((root == null) || (!root.requestFocus(this)))
        {
            return editing;
        }
        boolean st = super.tryShow();
        if (editing)
        {
            return editing;
        }
        else
        {
            if (!st)
            {
                return editing;
            }
            else
            {
                KeyMap.resetModes();
                enterEditMode();
                if (secure)
                {
                    // Masks the last typed character once it has been shown long enough
                    new Thread("SecureTextTimerThread")
                    {
                        public final TextFieldItem owner;

                        {
                            owner = TextFieldItem.this;
                        }

                        public final void run()
                        {
                            try
                            {
                                // The thread ends when the field stops being secure or leaves edit
                                // mode.
                                while (isSecure(owner))
                                {
                                    if (!isEditing(owner))
                                        break;
                                    Thread.sleep(250L);
                                    getSecureLock(owner).lock();
                                    try
                                    {
                                        // With checks every 250 ms and a 1500 ms threshold, a
                                        // typed character stays readable for between 1500 and
                                        // about 1750 ms.
                                        if ((getLastKeyTime(owner) > 0L)
                                                && (System.currentTimeMillis()
                                                - getLastKeyTime(owner) >= 1500L))
                                        {
                                            commitPendingStatic(owner);
                                            setLastKeyTime(owner, 0L);
                                        }
                                    }
                                    finally
                                    {
                                        getSecureLock(owner).unlock();
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }.start();
                }
                startBlink();
            }
        }
        return editing;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * A hidden field can always be left; a shown one is held only when listener.isMovable returns
     * true.
     */
    public final boolean canLeave()
    {
        if (!isShown())
            return true;
        if (listener != null)
        {
            if (listener.isMovable(this))
            {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Leaves edit mode if canLeave allows it and returns whether it did; returns false when the
     * field was not editing.
     */
    public final boolean dismiss()
    {
        boolean dismissed = false;
        if (!editing)
        {
            return dismissed;
        }
        else
        {
            dismissed = canLeave();
            if (!dismissed)
            {
                return dismissed;
            }
            else
            {
                // editing is cleared first, so the next paint rewraps the full text and the blink
                // task cancels itself.
                editing = false;
                wrappedText = null;
                if (secure)
                {
                    commitPendingChar();
                }
                repaintField();
                if (listener != null)
                {
                    listener.onSelect(this);
                }
                KeyMap.resetModes();
                super.dismiss();
                deactivate(true);
            }
        }
        return dismissed;
    }

    /**
     * If the caret is at the end and the last displayed character is not '*', deletes that
     * character and reinserts it with forceCommit. In secure mode this stores '*' and clears
     * lastKeyTime, and deleteChar(true) skips the listener veto.
     */
    private void commitPendingChar()
    {
        secureLock.lock();
        try
        {
            int length = 0;
            if (((length = textBuffer.length()) > 0) && (caretIndex >= length))
            {
                char lastChar = textBuffer
                        .charAt(textBuffer.length() - 1);
                if (lastChar != '*')
                {
                    deleteChar(true);
                    insertChar(lastChar, true, false);
                }
            }
        }
        finally
        {
            secureLock.unlock();
        }
    }

    /**
     * Edit keys take priority, and unhandled keys fall through to the base control.
     */
    public final boolean handleKey(int code, int action)
    {
        boolean handled = handleEditKey(code, action);
        if (!handled)
            handled = super.handleKey(code, action);
        return handled;
    }

    /**
     * Actions 10 and 22 end editing, so they are not repeated; other repeats go to the edit
     * handler only.
     */
    public final boolean handleKeyRepeat(int code, int action)
    {
        if ((action == 22) || (action == 10))
            return false;
        return handleEditKey(code, action);
    }

    /**
     * Opens the system TextBox with the current text, constraints and maxLength; the result comes
     * back through commandAction and onCommand.
     */
    public final void showTextBox()
    {
        String text = null;
        if (getText() == null)
        {
            text = "";
        }
        else
        {
            text = getText();
        }
        // The upper 16 bits are flags kept as they are, and the lower 16 bits are the input type.
        int what = constraints;
        int flags = what & 0xFFFF0000;
        int type = what & 0xFFFF;
        // Map extended input types onto standard TextBox constraints
        if (type == 6)
        {
            type = TextField.PHONENUMBER;
        }
        else if (type == 7)
        {
            type = TextField.NUMERIC;
        }
        what = type | flags;
        if (secure)
        {
            what |= TextField.PASSWORD;
        }
        // A TextBox is created only when none exists; otherwise the existing one gets the current
        // title, text and constraints.
        if (textBox == null)
        {
            if ((!(Config.hideAllText)) && (!(Config.hideSecureText)))
            {
                textBox = new TextBox(title, text, maxLength, what);
            }
            else if (ServiceLocator.getInstance()
                    .supportsTextBoxTitle())
            {
                textBox = new TextBox(title, text, maxLength, what);
            }
            else
            {
                // With text hiding configured and no title support, the title carries a
                // "__HIDDEN:" prefix for secure fields under hideSecureText or for other fields
                // under hideAllText; otherwise it is empty.
                String title = "";
                if (secure)
                {
                    if (Config.hideSecureText)
                    {
                        title = "__HIDDEN:" + this.title;
                    }
                }
                else if (Config.hideAllText)
                {
                    title = "__HIDDEN:" + this.title;
                }
                textBox = new TextBox(title, text, maxLength, what);
            }
            // This field receives the OK and Cancel commands in commandAction.
            textBox.setCommandListener(this);
            textBox.addCommand(new Command(StringTable.getString(0x0446), Command.OK, 1));
            textBox.addCommand(new Command(StringTable.getString(0x0409), Command.CANCEL, 1));
        }
        else
        {
            textBox.setTitle(title);
            textBox.setString(text);
            textBox.setConstraints(what);
        }
        Config.screenManager.showDisplayable(textBox);
    }

    /**
     * Records the command for onCommand and hands the screen back: Cancel restores with null,
     * while OK, BACK and ITEM restore with this field. Editing then ends only when
     * Config.dismissOnCommand is set.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c != null)
        {
            lastCommand = c;
            if (c.getCommandType() == Command.CANCEL)
            {
                Config.screenManager.restoreFrom(textBox, null);
            }
            else if (c.getCommandType() == Command.ITEM)
            {
                Config.screenManager.restoreFrom(textBox, this);
            }
            else if ((c.getCommandType() == Command.OK)
                    || (c.getCommandType() == Command.BACK))
            {
                Config.screenManager.restoreFrom(textBox, this);
            }
        }
        if ((!(Config.dismissOnCommand)) || (!(editing)))
            return;
        dismiss();
    }

    /**
     * Applies a changed string through setText and notifies the listener, fires onIndexChanged
     * after an ITEM command, then drops the TextBox. It reads lastCommand, so commandAction must
     * run first.
     */
    public final void onCommand(Displayable s)
    {
        if (s == textBox)
        {
            String input = textBox.getString();
            if (!getText().equals(input))
            {
                setText(input);
                if (listener != null)
                    listener.onStateChanged(this, false);
                invalidate();
            }
            if ((listener != null) && (lastCommand.getCommandType() == Command.ITEM))
                listener.onIndexChanged(this, 1);
            textBox = null;
        }
    }

    /**
     * Returns true when the key was consumed. Action 21, or action 4 with suggestions allowed,
     * first starts editing on an attached field, so the same key is then handled in edit mode.
     */
    private boolean handleEditKey(int code, int action)
    {
        if ((!(editing)) && (attached) && ((action == 21)
                || ((action == 4) && (allowSuggestions))))
        {
            tryShow();
        }
        boolean handled = false;
        if (editing)
        {
            // Key code 57632 inserts ".com" whatever the action.
            if (code == 57632)
            {
                insertText(".com");
                handled = true;
            }
            if (!handled)
            {
                switch (action)
                {
                case 4:
                {
                    // The TextBox opens only when suggestions are allowed, alignment is not 7 and
                    // inline editing is off.
                    if (allowSuggestions
                            && (alignment != 7)
                            && (!(Config.inlineEditing)))
                    {
                        showTextBox();
                        handled = true;
                    }
                    break;
                }
                case 21:
                {
                    if (Config.inlineEditing)
                    {
                        // filterDigit returns 0 for a key outside a numeric type's allowed set;
                        // the key is still consumed.
                        int alt = filterDigit(code);
                        if (alt != 0)
                        {
                            // Secure typing: with the caret at the end, the previous pending
                            // character is masked and the new one is shown in clear; in an empty
                            // field it is shown in clear; in the middle of the text it is masked
                            // at once.
                            if (secure)
                            {
                                int len = 0;
                                if (((len = textBuffer.length()) > 0)
                                        && (caretIndex >= len))
                                {
                                    commitPendingChar();
                                    insertChar((char) alt, false, true);
                                }
                                else if (len == 0)
                                {
                                    insertChar((char) alt, false, true);
                                }
                                else
                                    insertChar((char) alt, true, true);
                            }
                            else
                                insertChar((char) alt, false, true);
                        }
                        handled = true;
                    }
                    else
                    {
                        showTextBox();
                        handled = true;
                    }
                    break;
                }
                case 2:
                {
                    if ((caretIndex > 0) && (Config.inlineEditing))
                    {
                        commitPendingChar();
                        // Moving past the window start, or onto a first character that is still
                        // partly hidden, scrolls the view instead of stepping caretX.
                        if ((caretIndex - 1 < selStart)
                                || ((caretIndex - 1 == selStart) && (scrollOffset != 0)))
                        {
                            scrollLeftOneWord();
                        }
                        else
                        {
                            char lc = textBuffer.charAt(--caretIndex);
                            int w = TextRenderer.charWidth(lc, font);
                            caretX -= w;
                        }
                        invalidate();
                        handled = true;
                    }
                    break;
                }
                case 3:
                {
                    if ((caretIndex < textBuffer.length()) && (Config.inlineEditing))
                    {
                        char lc = textBuffer.charAt(selEnd);
                        int w = TextRenderer.charWidth(lc, font);
                        // The caret steps right inside the window, or onto the last visible
                        // character only when that character is fully shown; otherwise the view
                        // scrolls.
                        if ((caretIndex < selEnd)
                                || (caretIndex == selEnd)
                                && (w == lastCharWidth))
                        {
                            char nextChar = textBuffer
                                    .charAt(caretIndex++);
                            int nw = TextRenderer.charWidth(nextChar, font);
                            caretX += nw;
                        }
                        else
                        {
                            scrollRightOneWord();
                        }
                        invalidate();
                        handled = true;
                    }
                    break;
                }
                case 7:
                case 8:
                case 9:
                {
                    // Actions 7, 8 and 9 all delete the character before the caret.
                    if (Config.inlineEditing)
                    {
                        handled = deleteChar(false);
                    }
                    break;
                }
                case 10:
                case 22:
                {
                    // The key is consumed even when isEditable returns false and editing
                    // continues.
                    if ((listener == null) || (listener.isEditable(this)))
                    {
                        dismiss();
                    }
                    handled = true;
                    break;
                }
                case 57632:
                {
                    insertText(".com");
                    handled = true;
                    break;
                }
                default:
                {
                    break;
                }
                }
            }
        }
        return handled;
    }

    /**
     * For phone, numeric, decimal and types 6 and 7, maps the key code through ServiceLocator to a
     * primary and an alternate character and returns the first allowed character that matches
     * either. It returns 0 if none matches, and other types return the code unchanged.
     */
    private int filterDigit(int code)
    {
        int filtered = code;
        String validKeys = null;
        int type = constraints & 0xFFFF;
        if (type == TextField.PHONENUMBER)
        {
            validKeys = "+1234567890p*#";
        }
        else if (type == TextField.NUMERIC)
        {
            validKeys = "-1234567890";
        }
        else if (type == 6)
        {
            validKeys = "+1234567890";
        }
        else if (type == 7)
        {
            validKeys = "1234567890";
        }
        else if (type == TextField.DECIMAL)
        {
            validKeys = "-.1234567890";
        }
        if (validKeys != null)
        {
            int key = ServiceLocator.getInstance().getEndIndex(code);
            int alt = ServiceLocator.getInstance().getFieldLength(key);
            int i = 0;
            int s = validKeys.length();
            for (; i < s; i++)
            {
                char c = validKeys.charAt(i);
                if ((c == key) || (c == alt))
                {
                    filtered = c;
                    break;
                }
            }
            // i reaches the set length only when the loop found no match.
            if (i == s)
            {
                filtered = 0;
            }
        }
        return filtered;
    }

    /**
     * Removes the character before the caret from textBuffer, and from realText when secure, then
     * repairs the window; returns whether anything changed. Unless forceCommit is set,
     * listener.onStringEdited can veto the deletion. Nothing happens with the caret at 0.
     */
    private boolean deleteChar(boolean forceCommit)
    {
        boolean dirty = false;
        int length = 0;
        if (((length = textBuffer.length()) > 0) && (caretIndex > 0)
                && (caretIndex <= length))
        {
            if ((!forceCommit) && (listener != null)
                    && (listener.onStringEdited(this, caretIndex - 1, 0, "")))
            {
                return false;
            }
            dirty = true;
            length--;
            // Deleting the only character resets the caret, window and offsets to the empty state.
            if (length == 0)
            {
                textBuffer.deleteCharAt(caretIndex - 1);
                if (secure)
                    realText.deleteCharAt(caretIndex - 1);
                wrappedText = null;
                scrollOffset = 0;
                selStart = -1;
                caretIndex = 0;
                caretX = getInnerX();
                scrollDelta = 0;
                selEnd = -1;
                lastCharWidth = 0;
            }
            else
            {
                int oldCaretIndex = caretIndex;
                boolean caretBack = false;
                // The view is first scrolled toward the start. If that shifted the window by a
                // whole character, the text slides right under the caret and caretX stays;
                // otherwise caretX moves back by the deleted width.
                caretBack = scrollLeftOneWord();
                char c = 0;
                if (caretBack)
                {
                    if (caretIndex != oldCaretIndex)
                    {
                        caretBack = false;
                    }
                }
                else
                {
                    caretBack = true;
                }
                wrappedText = null;
                // caretIndex is restored because scrollLeftOneWord may have decremented it.
                caretIndex = oldCaretIndex;
                c = textBuffer.charAt(--caretIndex);
                int w = TextRenderer.charWidth(c, font);
                textBuffer.deleteCharAt(caretIndex);
                if (secure)
                    realText.deleteCharAt(caretIndex);
                char nc = textBuffer
                        .charAt(--selEnd);
                int nw = TextRenderer.charWidth(nc, font);
                int delta = w;
                if (caretBack)
                    caretX -= w;
                delta -= nw - lastCharWidth;
                // If the window already ends at the text end, only lastCharWidth is set; otherwise
                // adjustSelection fills the freed room with following characters.
                if (selEnd == length - 1)
                {
                    if (delta >= 0)
                    {
                        lastCharWidth = nw;
                    }
                    else if (delta < 0)
                    {
                        lastCharWidth = nw + delta;
                    }
                }
                else
                {
                    delta = adjustSelection(nw, delta);
                    if (selEnd == length - 1)
                    {
                        if (delta > 0)
                        {
                            lastCharWidth = nw;
                        }
                        else if (delta < 0)
                        {
                            int cW = nw;
                            int dD = cW - lastCharWidth;
                            scrollDelta += dD;
                            lastCharWidth = nw;
                            caretX -= dD;
                            scrollOffset -= dD;
                        }
                    }
                }
            }
        }
        if (dirty)
        {
            invalidate();
            // Both deleteChar and insertChar call listener.onBlur after each change.
            if (listener != null)
                listener.onBlur(this);
        }
        return dirty;
    }

    /**
     * Inserts c at the caret, mirroring it into realText when secure, then advances the caret and
     * updates the window and offsets. updateCaretX only decides whether listener.onStringEdited
     * may veto the insert. In secure mode forceCommit stores '*' at once; otherwise the clear
     * character is shown and lastKeyTime is set for the masking thread.
     */
    private void insertChar(char c, boolean forceCommit, boolean updateCaretX)
    {
        // No character is added once the buffer already holds maxLength characters.
        if (textBuffer.length() >= maxLength)
        {
            return;
        }
        if (secure)
            secureLock.lock();
        try
        {
            if ((updateCaretX)
                    && (listener != null)
                    && (listener.onStringEdited(this, caretIndex, 0,
                    String.valueOf(c))))
            {
                return;
            }
            else
            {
                if (secure)
                {
                    char normal = c;
                    if (forceCommit)
                    {
                        c = '*';
                        lastKeyTime = 0L;
                    }
                    else
                    {
                        lastKeyTime = System.currentTimeMillis();
                    }
                    textBuffer.insert(caretIndex, c);
                    realText.insert(caretIndex, normal);
                }
                else
                {
                    lastKeyTime = 0L;
                    textBuffer.insert(caretIndex, c);
                }
                int remainingWidth = 0;
                caretIndex = Math.max(0, caretIndex);
                // Room is measured after the insert, but before selEnd is advanced.
                remainingWidth = getRemainingWidth();
                wrappedText = null;
                caretIndex++;
                selEnd += 1;
                int w = TextRenderer.charWidth(c, font);
                // Three cases follow. A caret already at the right edge scrolls the text left by
                // w. A character that fits moves the caret. One that overflows pins the caret to
                // the edge and scrolls by the overflow.
                if (caretX == getRightEdge())
                {
                    scrollOffset -= w;
                    scrollDelta += w;
                    lastCharWidth = w;
                    fitLeftSelection();
                }
                else if (caretX + w - (getRightEdge()) <= 0)
                {
                    // The first character sets up the window at index 0 with the caret just after
                    // it.
                    if (textBuffer.length() == 1)
                    {
                        scrollOffset = (selStart = 0);
                        caretIndex = 1;
                        caretX = getInnerX() + 1 + w;
                        selEnd = 0;
                        lastCharWidth = w;
                        scrollDelta = 0;
                    }
                    else
                    {
                        caretX += w;
                        // If the window was already full, the new character pushes the last
                        // visible one further out on the right.
                        if ((remainingWidth < 1)
                                || (remainingWidth - w < 0))
                        {
                            lastCharWidth -= w;
                            fitRightSelection();
                        }
                        else if (caretIndex == selEnd + 1)
                        {
                            lastCharWidth = w;
                        }
                    }
                }
                else
                {
                    // Example: right edge 115, caretX 112 and w 6 give an overflow of 3, so the
                    // caret is set to 115 and scrollOffset drops by 3.
                    int overflow = caretX + w - (getRightEdge());
                    if (overflow > 0)
                    {
                        if (remainingWidth < 0)
                        {
                            lastCharWidth -= getRightEdge() - caretX;
                            fitRightSelection();
                        }
                        caretX = getRightEdge();
                        scrollOffset -= overflow;
                        scrollDelta += overflow;
                        lastCharWidth = w;
                        fitLeftSelection();
                    }
                }
            }
        }
        finally
        {
            if (secure)
                secureLock.unlock();
        }
        invalidate();
        if (listener != null)
            listener.onBlur(this);
    }

    /**
     * Sums the widths of the window's characters; returns 0 when the window is empty or out of
     * range.
     */
    private int getSelectionWidth()
    {
        int selWidth = 0;
        int textLen = 0;
        if (textBuffer != null)
            textLen = textBuffer.length();
        if ((textLen > 0) && (selStart >= 0) && (selStart < textLen)
                && (selEnd >= selStart) && (selEnd < textLen))
        {
            for (int i = selStart; i <= selEnd; i++)
            {
                char c = textBuffer.charAt(i);
                int w = TextRenderer.charWidth(c, font);
                selWidth += w;
            }
        }
        return selWidth;
    }

    /**
     * Free pixels right of the window: the available width minus the window width shifted by
     * scrollOffset. Example: 100 available, 90 px of characters and scrollOffset -5 leave 15; a
     * negative result means the last character is clipped.
     */
    private int getRemainingWidth()
    {
        int selWidth = getSelectionWidth();
        int remaining = 0;
        remaining = getAvailableWidth() - (selWidth + scrollOffset);
        return remaining;
    }

    /**
     * Values outside 0..11 are ignored.
     */
    public final void setAlignment(int v)
    {
        if ((v < 0) || (v > 11))
            return;
        alignment = v;
    }

    /**
     * BlinkCursorTask calls this once the field stops editing or is hidden, and startBlink calls
     * it before scheduling a new task.
     */
    private void stopBlink()
    {
        if (blinkTask != null)
        {
            Config.scheduler.cancel(blinkTask);
            blinkTask = null;
            invalidate();
        }
    }

    /**
     * Blinking is scheduled only for inline editing, toggling every 500 ms after a 500 ms delay;
     * any previous task is cancelled first, so only one runs.
     */
    private void startBlink()
    {
        if (blinkTask != null)
            stopBlink();
        if (Config.inlineEditing)
        {
            blinkTask = new BlinkCursorTask(this, null);
            Config.scheduler.scheduleRepeating(blinkTask, 500L, 500L);
        }
    }

    /**
     * These static accessors give the helper threads and BlinkCursorTask access to private state.
     */
    public static final Lock getPressedLock(TextFieldItem owner)
    {
        return owner.pressedTimerLock;
    }

    public static final void setPressedFlag(TextFieldItem owner, boolean val)
    {
        owner.pressedFlag = val;
    }

    public static final Thread getPressedTimer(TextFieldItem owner)
    {
        return owner.pressedTimerThread;
    }

    public static final boolean isPressed(TextFieldItem owner)
    {
        return owner.pressed;
    }

    /**
     * Writes rightBlocked; startLeftScroll calls it, so rightward drags return 0 during the left
     * auto-scroll.
     */
    public static final void setLeftBlocked(TextFieldItem owner, boolean val)
    {
        owner.rightBlocked = val;
    }

    public static final boolean isEditing(TextFieldItem owner)
    {
        return owner.editing;
    }

    public static final void setScrollingLeft(TextFieldItem owner, boolean val)
    {
        owner.scrollingLeft = val;
    }

    public static final boolean isKeyHeld(TextFieldItem owner)
    {
        return owner.keyHeld;
    }

    /**
     * Writes leftBlocked; startRightScroll calls it, so leftward drags return 0 during the right
     * auto-scroll.
     */
    public static final void setRightBlocked(TextFieldItem owner, boolean val)
    {
        owner.leftBlocked = val;
    }

    public static final int getCaretX(TextFieldItem owner)
    {
        return owner.caretX;
    }

    /**
     * The long-press thread uses this to move the caret toward the pointer.
     */
    public static final int scrollByStatic(TextFieldItem owner, int offset, boolean fast)
    {
        return owner.scrollBy(offset, fast);
    }

    public static final void setScrollingRight(TextFieldItem owner, boolean val)
    {
        owner.scrollingRight = val;
    }

    public static final boolean isSecure(TextFieldItem owner)
    {
        return owner.secure;
    }

    public static final Lock getSecureLock(TextFieldItem owner)
    {
        return owner.secureLock;
    }

    public static final long getLastKeyTime(TextFieldItem owner)
    {
        return owner.lastKeyTime;
    }

    /**
     * The masking thread uses this to mask the pending secure character.
     */
    public static final void commitPendingStatic(TextFieldItem owner)
    {
        owner.commitPendingChar();
    }

    public static final void setLastKeyTime(TextFieldItem owner, long val)
    {
        owner.lastKeyTime = val;
    }

    public static final void stopBlinkStatic(TextFieldItem owner)
    {
        owner.stopBlink();
    }

    public static final boolean isCursorVisible(TextFieldItem owner)
    {
        return owner.cursorVisible;
    }

    public static final Rect getCursorRect(TextFieldItem owner)
    {
        return owner.cursorRect;
    }

    public static final void setCursorVisible(TextFieldItem owner, boolean val)
    {
        owner.cursorVisible = val;
    }

    public static final boolean isScrollingLeft(TextFieldItem owner)
    {
        return owner.scrollingLeft;
    }

    public static final int getSelStart(TextFieldItem owner)
    {
        return owner.selStart;
    }

    public static final int getScrollOffset(TextFieldItem owner)
    {
        return owner.scrollOffset;
    }

    /**
     * One step of the left auto-scroll thread.
     */
    public static final boolean scrollLeftStatic(TextFieldItem owner)
    {
        return owner.scrollLeftOneWord();
    }

    public static final boolean isScrollingRight(TextFieldItem owner)
    {
        return owner.scrollingRight;
    }

    public static final StringBuffer getTextBuffer(TextFieldItem owner)
    {
        return owner.textBuffer;
    }

    public static final int getSelEnd(TextFieldItem owner)
    {
        return owner.selEnd;
    }

    /**
     * One step of the right auto-scroll thread.
     */
    public static final boolean scrollRightStatic(TextFieldItem owner)
    {
        return owner.scrollRightOneWord();
    }
}
