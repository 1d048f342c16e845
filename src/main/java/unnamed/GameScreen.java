package unnamed;

/**
 * Base screen with header, content, and bottom button bar.
 * 主场景基类，提供标题、按钮和内容区域
 */
public abstract class GameScreen extends Screen implements RecordEventListener, ValueVisitor, SelectionHandler, ItemListener, ItemEventHandler, ResultListener
{
    /**
     * Current screen id.
     * 当前场景ID
     */
    public int screenId = -1;

    /**
     * Header title text.
     * 标题
     */
    private String title = null;

    /**
     * Header title label.
     * 标题标签（跑马灯）
     */
    private MarqueeLabel titleLabel = null;

    /**
     * Left bottom button.
     * 左下按钮
     */
    private Panel leftButton = null;

    /**
     * Center bottom button.
     * 中间按钮
     */
    private Panel centerButton = null;

    /**
     * Right bottom button.
     * 右下按钮
     */
    private Panel rightButton = null;

    /**
     * Main content panel.
     * 主要内容面板
     */
    private Widget menuPanel = null;

    /**
     * Left button string id.
     * 左键按钮
     */
    private int leftButtonCode = 0;

    /**
     * Left button state.
     * 左键状态
     */
    private int leftButtonState = 0;

    /**
     * Center button string id.
     * 中键按钮
     */
    private int centerButtonCode = 0;

    /**
     * Center button state.
     * 中键状态
     */
    private int centerButtonState = 0;

    /**
     * Right button string id.
     * 右键按钮
     */
    private int rightButtonCode = 0;

    /**
     * Right button state.
     * 右键状态
     */
    private int rightButtonState = 0;

    /**
     * Status/loading panel.
     * 状态面板
     */
    private Widget loadingPanel = null;

    /**
     * Status text.
     * 状态文本
     */
    private String statusText = null;

    /**
     * Status image id.
     * 状态图片ID
     */
    private int statusId = 0;

    /**
     * Status text alignment.
     * 状态文本对齐
     */
    private int statusMode = 1;

    /**
     * Dialog tied to this screen.
     * 对话框
     */
    private Dialog pendingDialog = null;

    /**
     * Dialog id.
     * 对话框ID
     */
    private int dialogId = 0;

    /**
     * Current screen menu overlay.
     * 菜单覆盖层
     */
    public MenuForm overlay;

    /**
     * Content top offset in pixels.
     * 内容顶部偏移像素
     */
    public int contentOffset = 0;

    /**
     * Bottom bar height for key labels.
     * 底部按钮栏高度
     */
    public int bottomBarHeight = 46;

    /**
     * Main scrollable content panel.
     * 主内容面板
     */
    public Widget contentPanel = null;

    /**
     * Native panel visibility.
     * 原生面板可见性
     */
    public boolean nativePanelVisible = false;

    /**
     * Display info for current setting.
     * 显示信息
     */
    public Formatting displayInfo = null;

    /**
     * Session controller.
     * 会话控制器
     */
    public Controller screenSession = null;

    /**
     * Soft menu (touch) button bar.
     * 软键按钮栏（触屏）
     */
    public TripleSlotBar softMenu = null;

    /**
     * Flag to prevent duplicate help dialog.
     * 帮助提示显示标志
     */
    private static boolean helpShown = false;

    /**
     * Create game screen with default title style.
     * 构造函数，创建标题
     */
    public GameScreen()
    {
        // The title label is built here rather than in initComponents so setTitle can be called
        // before the frame's children exist; initComponents later adds this same instance to the
        // frame.
        titleLabel = new MarqueeLabel();
        titleLabel.imageIndex = 107;
        titleLabel.setBackgroundMode(2);
        titleLabel.setAllColors(-1);
        titleLabel.setFontSize(2);
        titleLabel.setPaddingTop(0);
        titleLabel.setTextAlignment(1);
        titleLabel.setHorizontalPadding(16);
    }

    /**
     * Set current screen id and update dependent model data.
     * @param screenId screen id
     */
    public final void setScreenId(int screenId)
    {
        // Re-setting the same id is a no-op, so the per-screen lookups and the onScreenIdChanged
        // hook run only on a real change, and the hook receives the previous id (-1 on the first
        // call).
        if (screenId != this.screenId)
        {
            int oldScreenId = this.screenId;
            this.screenId = screenId;
            displayInfo = Formatting.findInstance(this.screenId);
            screenSession = ObjectFactory.getBase(this.screenId);
            onScreenIdChanged(oldScreenId);
        }
    }

    /**
     * Hook for subclasses when screen id changes.
     * @param oldScreenId previous screen id
     */
    public void onScreenIdChanged(int oldScreenId)
    {
    }

    /**
     * Get header panel from menu panel.
     * @return header panel
     */
    public final Widget getHeaderPanel()
    {
        // The header panel is the root panel tagged 103 in initComponents, so this returns null
        // before initComponents has run.
        return getFrame().findById(103);
    }

    /**
     * Set label text. null to hide.
     */
    public final void setTitle(String p_label)
    {
        title = p_label;
        // Captures the disabled flag before the update; the frame is only marked dirty when
        // visibility actually flips, not on every text change.
        boolean visibilityChanged = titleLabel.disabled;
        
        // Update label
        if (title != null)
        {
            titleLabel.setDisabled(false);
            titleLabel.setText(title);
        }
        else
        {
            titleLabel.setDisabled(true);
        }
        
        // Only a show/hide change alters the frame layout (title height 0 versus 46); a plain text
        // change needs no relayout.
        if (visibilityChanged != titleLabel.disabled)
        {
            getFrame().markDirty();
        }
    }

    /**
     * Set left action.
     */
    public final void setLeftButton(int code)
    {
        // In panel mode leftButton must already exist (created in initComponents when no content
        // panel is set), otherwise this dereferences null.
        if (Config.usePanelButtons)
        {
            // In the alternative layout, showing a previously hidden left button changes the
            // bottom bar split, so the frame must be laid out again.
            if (Config.altLayout && leftButton.disabled)
            {
                getFrame().markDirty();
            }
            
            leftButton.setDisabled(false);
            leftButtonCode = code;
            leftButton.setLabel(StringTable.getString(code), 0);
            leftButton.setLabel(StringTable.getString(code), 1);
            // Resetting the state to 0 removes any icon added by applyButtonState, so the new text
            // label is not hidden behind a leftover icon.
            setLeftButtonState(0);
        }
        else
        {
            // In soft-menu mode the string id is handed to the bar as is; the panel-mode fields
            // leftButtonCode and leftButton are left untouched.
            softMenu.setLeftTextId(code);
        }
    }

    /**
     * Set center action.
     */
    public final void setCenterButton(int code)
    {
        if (Config.usePanelButtons)
        {
            // Outside the alternative layout, panel mode ignores the call entirely; layoutChildren
            // decides the center button's visibility there instead.
            if (Config.altLayout)
            {
                boolean visibilityChanged = centerButton.disabled;
                
                // Negative values hide the button
                if (code < 0)
                {
                    // A negative code hides the button but keeps the previous centerButtonCode, so
                    // getCenterButtonCode still reports the last shown label.
                    centerButton.setDisabled(true);
                }
                else
                {
                    centerButton.setDisabled(false);
                    centerButtonCode = code;
                    centerButton.setLabel(StringTable.getString(code), 0);
                    centerButton.setLabel(StringTable.getString(code), 1);
                    setCenterButtonState(0);
                }
                if (visibilityChanged != centerButton.disabled)
                {
                    getFrame().markDirty();
                }
            }
        }
        else
        {
            softMenu.setCenterTextId(code);
        }
    }

    /**
     * Forward an action to the soft menu bar.
     */
    public final void dispatchMenuKey(int p_action)
    {
        if (!Config.usePanelButtons)
        {
            // The empty text with an action appears to set the soft bar's center slot to trigger
            // p_action; panel mode ignores this call.
            softMenu.setCenterText("", p_action);
        }
    }

    /**
     * Set right action.
     */
    public final void setRightButton(int code)
    {
        if (Config.usePanelButtons)
        {
            boolean visibilityChanged = rightButton.disabled;
            
            // Hide the button for this code in the alternative layout
            if (Config.altLayout && code == 1016)
            {
                rightButton.setDisabled(true);
            }
            else
            {
                rightButton.setDisabled(false);
                rightButtonCode = code;
                rightButton.setLabel(StringTable.getString(code), 0);
                rightButton.setLabel(StringTable.getString(code), 1);
                setRightButtonState(0);
            }
            
            // The dirty check is limited to the alternative layout, matching the left and center
            // setters; the default layout recomputes the bar in layoutChildren anyway.
            if (Config.altLayout && visibilityChanged != rightButton.disabled)
            {
                getFrame().markDirty();
            }
        }
        else
        {
            softMenu.setRightTextId(code);
        }
    }

    /**
     * Update button state.
     */
    public final void setLeftButtonState(int state)
    {
        // The stored state suppresses redundant work, so calling with the current state leaves the
        // button's icon and labels untouched.
        if (leftButtonState != state)
        {
            leftButtonState = state;
            applyButtonState(state, leftButton);
        }
    }

    /**
     * Update button state.
     */
    public final void setCenterButtonState(int state)
    {
        if (centerButtonState != state)
        {
            centerButtonState = state;
            applyButtonState(state, centerButton);
        }
    }

    /**
     * Update button state.
     */
    public final void setRightButtonState(int state)
    {
        if (Config.usePanelButtons)
        {
            // As with setRightButton, only a visibility flip in the alternative layout forces a
            // frame relayout.
            boolean visibilityChanged = rightButton.disabled;
            
            // Hide the button for state 1 in the alternative layout
            if (Config.altLayout && state == 1)
            {
                rightButton.setDisabled(true);
                return;
            }
            
            rightButton.setDisabled(false);
            
            // The dedup check sits after the enable step so the button is re-shown even when the
            // state itself did not change.
            if (rightButtonState != state)
            {
                rightButtonState = state;
                applyButtonState(state, rightButton);
            }
            
            if (Config.altLayout && visibilityChanged != rightButton.disabled)
            {
                getFrame().markDirty();
            }
        }
    }

    /**
     * Change appearance of a buttonBar.
     */
    private void applyButtonState(int state, Panel button)
    {
        // Tag 113 marks the single state icon per button; it is looked up each time so repeated
        // state changes reuse it instead of stacking icons.
        ImageView icon = (ImageView)button.findById(113);
        if (state != 0)
        {
            // Only state 1 maps to an image (100); any other nonzero state sets record id -1 on
            // the icon but still clears the text labels.
            int iconId = -1;
            switch (state)
            {
                case 1:
                    iconId = 100;
                    break;
            }
            
            if (icon == null)
            {
                icon = new ImageView();
                icon.setRecordId(iconId);
                icon.onLayoutUpdate();
                icon.tag = 113;
                // The icon is horizontally centered within the button's current width at y=7;
                // layoutChildren re-centers it whenever the button width changes.
                icon.setPosition((button.getWidth() - icon.getWidth()) / 2, 7);
                button.addChild(icon);
            }
            else
            {
                icon.setRecordId(iconId);
            }
            
            // Both label slots are cleared while an icon is shown, so state 0 only removes the
            // icon and does not restore the text; callers such as setLeftButton set the labels
            // again.
            button.setLabel(null, 0);
            button.setLabel(null, 1);
        }
        else
        {
            if (icon != null)
            {
                icon.removeFromParent();
            }
        }
    }

    /**
     * Remove the content panel.
     */
    public void clearContent()
    {
        // The content panel replaces the bottom bar, so removing it requires recomputing which
        // buttons show and redrawing.
        if (contentPanel != null)
        {
            contentPanel.removeFromParent();
            contentPanel = null;
            
            refreshLayout();
            getFrame().markDirty();
        }
    }

    /**
     * Use new widget as content panel.
     */
    public final void setContentPanel(Widget widget)
    {
        // Only the reference and the frame child are set here; the bottom bar is hidden by
        // layoutChildren on the next layout pass, and any earlier content panel is not removed.
        contentPanel = widget;
        getFrame().addChild(widget);
        
        getFrame().markDirty();
    }

    /**
     * Return the currently used left bar button.
     */
    public final Panel getLeftButton()
    {
        // These getters return whichever bar is active, so callers such as onItemAdded can compare
        // widgets without knowing the mode.
        if (Config.usePanelButtons)
        {
            return leftButton;
        }
        else
        {
            return softMenu.leftSlot;
        }
    }

    /**
     * Return the currently used center bar button.
     */
    public final Panel getCenterButton()
    {
        if (Config.usePanelButtons)
        {
            return centerButton;
        }
        else
        {
            return softMenu.centerSlot;
        }
    }

    /**
     * Return the currently used right bar button.
     */
    public final Panel getRightButton()
    {
        if (Config.usePanelButtons)
        {
            return rightButton;
        }
        else
        {
            return softMenu.rightSlot;
        }
    }

    /**
     * Return the left bar button label.
     */
    public final int getLeftButtonCode()
    {
        // In soft-menu mode the id comes from the bar, so it reflects the last setXxxButton call
        // even though the panel fields were never updated.
        if (Config.usePanelButtons)
        {
            return leftButtonCode;
        }
        else
        {
            return softMenu.leftTextId;
        }
    }

    /**
     * Return the center bar button label.
     */
    public final int getCenterButtonCode()
    {
        if (Config.usePanelButtons)
        {
            return centerButtonCode;
        }
        else
        {
            return softMenu.centerTextId;
        }
    }

    /**
     * Return the right bar button label.
     */
    public final int getRightButtonCode()
    {
        if (Config.usePanelButtons)
        {
            return rightButtonCode;
        }
        else
        {
            return softMenu.rightTextId;
        }
    }

    /**
     * Return the entries of the default menu, or null if there is none.
     */
    public int[] getLeftButtonLabels()
    {
        return null;
    }

    /**
     * Return the menu entries for the indicated button.
     */
    public int[] getButtonLabels(int p_button)
    {
        return null;
    }

    /**
     * Create a menu entry list and replace one entry in it.
     */
    public final IntVector createMenuLayout(int[] texts, int oldIndex, int index)
    {
        // The input array is wrapped into a fresh vector before editing, so the caller's int[]
        // entries are not modified.
        IntVector entries = new IntVector(new IntVector(texts, 0));
        setEntryValue(entries, oldIndex, index);
        return entries;
    }

    /**
     * Replace the entry equal to the old value with the new value.
     */
    public final IntVector setEntryValue(IntVector entries, int oldIndex, int index)
    {
        int i;
        // If oldIndex is not present, the list is returned unchanged; only the first matching
        // entry is replaced.
        if ((i = entries.indexOfValue(oldIndex)) >= 0)
        {
            entries.setAt(index, i);
        }
        return entries;
    }

    /**
     * Add something to a menu array.
     */
    public final IntVector addEntry(IntVector entries, int index)
    {
        entries.append(index);
        return entries;
    }

    /**
     * Get a reference to this listener for the menu.
     */
    public final ValueVisitor asEditTarget()
    {
        return this;
    }

    /**
     * Get helpText to display it in the overlay.
     */
    public final String getHelpText()
    {
        return null;
    }

    /**
     * Toggle the default menu.
     */
    public final void dismissMenu()
    {
        showMenu(-1);
    }

    /**
     * Show or hide the menu depending on the current state.
     */
    public final void showMenu(int exec)
    {
        // Records whether a menu was already open before this call; an open menu is closed,
        // otherwise one is built and attached.
        boolean b = (overlay != null);
        
        if (overlay == null)
        {
            int[] entries;
            // A negative exec selects the default menu from getLeftButtonLabels; otherwise exec
            // chooses the button-specific entries.
            if (exec < 0)
            {
                entries = getLeftButtonLabels();
            }
            else
            {
                entries = getButtonLabels(exec);
            }
            
            ValueVisitor l;
            if (entries != null && (l = asEditTarget()) != null)
            {
                MenuForm m = new MenuForm(getHelpText(), l, entries, null, 1);
                // Tag 112 identifies the overlay; visit clears the overlay field when this menu
                // reports itself closed.
                m.selectedIndex = 22;
                m.tag = 112;
                overlay = m;
            }
        }
        
        // Reaching here with b false but overlay still null (no entries for the menu) leaves
        // nothing to show, so no menu is opened.
        if (overlay != null && b)
        {
            // The listener is detached before dismissing, so the dismissal does not call back into
            // visit while the field is being cleared here.
            overlay.listener = null;
            overlay.dismiss(-1);
            overlay = null;
        }
        else if (overlay != null)
        {
            overlay.show(getFrame());
        }
    }

    /**
     * Generate menu panel.
     */
    public Widget createRootPanel()
    {
        Widget p = new Widget();
        p.fillColor = -1;
        // The root panel reports layout updates to this screen through deliver, which routes it to
        // onChildAdded.
        p.updater = this;
        return p;
    }

    /**
     * Set listener of the root widget.
     */
    public final void attachToRoot()
    {
        getFrame().updater = this;
    }

    /**
     * Setup all controls.
     */
    public boolean initComponents()
    {
        // The child order matters: the content root goes in first, then the title and counter, so
        // later children draw over the content area.
        getFrame().fillColor = -1;
        attachToRoot();
        menuPanel = createRootPanel();
        menuPanel.tag = 103;
        getFrame().addChild(menuPanel);
        getFrame().addChild(titleLabel);
        
        // Container for counter
        Panel counterPanel = new Panel();
        // Tag 118 is how layoutChildren and updateCounter find the counter; it starts disabled and
        // only shows when getCounterValue returns a positive value.
        counterPanel.tag = 118;
        counterPanel.setPaddingLeft(8);
        counterPanel.setPaddingRight(7);
        counterPanel.setPaddingTop(0);
        counterPanel.setPaddingBottom(0);
        counterPanel.setMinWidth(74);
        counterPanel.fillMode = 2;
        counterPanel.setMaxWidth(-1);
        counterPanel.setAlignment(0);
        counterPanel.setDisabled(true);
        getFrame().addChild(counterPanel);
        
        // Set up bottom bar
        if (contentPanel == null)
        {
            if (Config.usePanelButtons)
            {
                Panel button;
                // The null checks make initComponents safe to call again without creating
                // duplicate buttons.
                if (leftButton == null)
                {
                    button = new Panel();
                    button.setListener(this);
                    button.setHorizontalPadding(6);
                    button.setPaddingTop(8);
                    button.setPaddingBottom(4);
                    button.setLabel(StringTable.getString(leftButtonCode), 0);
                    button.setLabel(StringTable.getString(leftButtonCode), 1);
                    button.fillMode = 2;
                    // Each button gets a pair of action codes for its two label slots: 101/102
                    // left, 105/106 right, 103/104 center.
                    button.setImage(101, 0);
                    button.setImage(102, 1);
                    // 80x46 is only the initial size; layoutChildren gives each button its real
                    // width from the frame and the visible set.
                    button.setSize(80, 46);
                    button.setMaxWidth(-1);
                    button.setAlignment(2);
                    leftButton = button;
                    // The right button is added before the center one; this child order is
                    // independent of their on-screen x positions, which layoutChildren assigns.
                    getFrame().addChild(leftButton);
                }
                if (rightButton == null)
                {
                    button = new Panel();
                    button.setListener(this);
                    button.setHorizontalPadding(6);
                    button.setPaddingTop(8);
                    button.setPaddingBottom(4);
                    button.setLabel(StringTable.getString(rightButtonCode), 0);
                    button.setLabel(StringTable.getString(rightButtonCode), 1);
                    button.fillMode = 2;
                    button.setImage(105, 0);
                    button.setImage(106, 1);
                    button.setSize(80, 46);
                    button.setMaxWidth(-1);
                    button.setAlignment(2);
                    rightButton = button;
                    getFrame().addChild(rightButton);
                }
                if (centerButton == null)
                {
                    button = new Panel();
                    button.setListener(this);
                    button.setHorizontalPadding(6);
                    button.setPaddingTop(8);
                    button.setPaddingBottom(4);
                    button.setLabel(StringTable.getString(centerButtonCode), 0);
                    button.setLabel(StringTable.getString(centerButtonCode), 1);
                    button.fillMode = 2;
                    button.setImage(103, 0);
                    button.setImage(104, 1);
                    button.setSize(80, 46);
                    button.setMaxWidth(-1);
                    button.setAlignment(2);
                    centerButton = button;
                    getFrame().addChild(centerButton);
                }
            }
            else
            {
                // In soft-menu mode the three panel buttons stay null, so every panel-button
                // access elsewhere is guarded by Config.usePanelButtons.
                softMenu = new TripleSlotBar(this);
                getFrame().addChild(softMenu);
            }
        }
        return true;
    }

    /**
     * Update key labels and layout.
     */
    public final void refreshLayout()
    {
        // Check if key labels are changed
        int mask = countVisibleButtons();
        
        // Update labels
        layoutBody();
        
        // If key labels are changed, the frame needs update
        if (mask != countVisibleButtons() && hasFrame())
        {
            getFrame().markDirty();
        }
    }

    /**
     * Build a mask of the visible bottom bar buttons.
     */
    private int countVisibleButtons()
    {
        int mask = 0;
        
        if (Config.usePanelButtons)
        {
            // A null button counts as hidden, so this is safe before initComponents has created
            // the buttons.
            int left   = (leftButton   != null && !leftButton.disabled   ? 1 : 0);
            int center = (centerButton != null && !centerButton.disabled ? 1 : 0);
            int right  = (rightButton  != null && !rightButton.disabled  ? 1 : 0);
            
            // Separate bits only in the alternative layout
            if (Config.altLayout)
            {
                center <<= 1;
                right <<= 2;
            }
            mask = left | center | right;
        }
        else
        {
            mask = (softMenu != null && !softMenu.disabled ? 1 : 0);
        }
        
        return mask;
    }

    /**
     * Updates the content panels.
     */
    public abstract void layoutBody();

    /**
     * Adjust text alignment and padding of a button to fit its label.
     */
    private void layoutButton(Panel button)
    {
        // Center text if it is short enough
        if (button.fillMode != 3)
        {
            button.setAlignment(2);
            button.setPaddingTop(8);
            button.setPaddingBottom(4);
            String rightIndicatorText;
            int textWidth;
            // If the label is wider than the inner width at font size 2, the text is left-aligned
            // and padded so two lines fit the 46-pixel bar, e.g. ascent 14 gives padding (46 - 28)
            // / 2 = 9.
            if ((textWidth = TextRenderer.textWidth(rightIndicatorText = button.getLabel(0), 2)) > button.getWidth() - (button.paddingLeft + button.paddingRight))
            {
                button.setAlignment(0);
                button.setPaddingTop((46 - TextRenderer.ascent * 2) / 2);
                button.setPaddingBottom(0);
            }
        }
    }

    /**
     * Handle basic layout operations
     */
    public final void layoutChildren()
    {
        Widget frame = getFrame();
        Rect rect = frame.getBounds();
        
        // Setup title control
        int titleHeight = 0;
        // The title always occupies the top 46 pixels of the frame width when shown; it is
        // disabled when no title is set so it takes no space.
        if (titleLabel != null)
        {
            // Position
            rect.position.x = 0;
            rect.position.y = 0;
            rect.size.height = 46;
            
            // Default width
            rect.size.width = frame.getWidth();
            titleLabel.setBounds(rect);
            titleLabel.setDisabled(title == null);
        }
        
        // Apply title text
        if (title != null)
        {
            titleLabel.setText(title);
            titleHeight = 46;
        }
        // contentOffset is 46 with a title and 0 without; the content, loading panel and
        // native-panel layout all start below it.
        contentOffset = titleHeight;
        
        // Native panel is visible
        if (Config.usePanelButtons && nativePanelVisible)
        {
            if (leftButton != null)
            {
                // Collapse button height
                leftButton.setSize(leftButton.getWidth(), 0);
            }
            if (centerButton != null)
            {
                // Collapse button height
                centerButton.setSize(centerButton.getWidth(), 0);
            }
            if (rightButton != null)
            {

                // Collapse button height
                rightButton.setSize(rightButton.getWidth(), 0);
            }
            Rect rect2 = getFrame().getBounds();
            rect2.position.x = 0;
            rect2.position.y = contentOffset;

            // The height taken by the native panel depends on lastOrientation: value 1 subtracts
            // ACTION_FLAG_FALSE, anything else ACTION_FLAG_TRUE.
            if (lastOrientation == 1)
            {
                rect2.size.height -= TextFieldItem.ACTION_FLAG_FALSE;
            }
            else
            {
                rect2.size.height -= TextFieldItem.ACTION_FLAG_TRUE;
            }
            // bottomBarHeight is added back because the collapsed buttons free their strip; e.g.
            // frame 320, offset 46, native 100, bar 46 gives 320 - 100 - 46 + 46 = 220.
            rect2.size.height = rect2.size.height - contentOffset + bottomBarHeight;
            menuPanel.setBounds(rect2);
            // onChildAdded is called directly here because this branch does not go through the
            // menuPanel's own update callback.
            onChildAdded(menuPanel);
        }
        else
        {
            Rect rect2 = frame.getBounds();
            // Without a content panel the bottom bar is laid out; with one, the panel buttons are
            // hidden and the content panel sits at the bottom instead.
            if (contentPanel == null)
            {
                // Position of bottom bar buttons
                if (Config.usePanelButtons)
                {
                    // These calls assume initComponents created all three buttons, which it does
                    // only when no content panel was set at that time.
                    leftButton.setSize(80, 46);
                    centerButton.setSize(80, 46);
                    rightButton.setSize(80, 46);
                    
                    // When a default menu exists and no extra row is requested, the center button
                    // is forced on with label 1077, the menu opener.
                    if (getLeftButtonLabels() != null && !hasExtraRow())
                    {
                        centerButton.setDisabled(false);
                        setCenterButton(1077);
                    }
                    else
                    {
                        // The center button is hidden only if it shows nothing or the auto-added
                        // 1077 label; a center label set by a subclass stays visible.
                        if (centerButtonCode == 0 || centerButtonCode == 1077)
                        {
                            centerButton.setDisabled(true);
                        }
                    }
                    
                    int leftWidth = 0;
                    int centerWidth = 0;
                    int rightWidth = 0;
                    int centerOffset = 0;
                    int rightOffset = 0;
                    // The button widths depend on which buttons are visible; the extra 1 or 2
                    // pixels and offsets overlap neighbouring edges so no gap remains, e.g. width
                    // 320 with left and right gives 160 and 161.
                    if (!leftButton.disabled && centerButton.disabled && rightButton.disabled)
                    {
                        // One button
                        leftWidth = rect2.size.width + 1;
                    }
                    else if (!leftButton.disabled && centerButton.disabled && !rightButton.disabled)
                    {
                        // Two buttons
                        leftWidth = rect2.size.width / 2;
                        rightWidth = leftWidth + 1;
                    }
                    else if (!leftButton.disabled && !centerButton.disabled && rightButton.disabled)
                    {
                        // Two buttons
                        leftWidth = rect2.size.width / 2;
                        centerWidth = leftWidth;
                    }
                    else if (!leftButton.disabled && !centerButton.disabled && !rightButton.disabled)
                    {
                        // Three buttons
                        leftWidth = rect2.size.width / 3;
                        centerWidth = leftWidth;
                        rightWidth = leftWidth;
                    }
                    else if (leftButton.disabled && centerButton.disabled && !rightButton.disabled)
                    {
                        // One button
                        rightWidth = rect2.size.width + 2;
                        rightOffset = 1;
                    }
                    else if (leftButton.disabled && !centerButton.disabled && !rightButton.disabled)
                    {
                        // Two buttons
                        centerWidth = rect2.size.width / 2;
                        rightWidth = centerWidth + 1;
                        rightOffset = 1;
                    }
                    else if (leftButton.disabled && !centerButton.disabled && rightButton.disabled)
                    {
                        // One button
                        centerWidth = rect2.size.width + 1;
                        centerOffset = 1;
                    }
                    
                    // All three hidden gives zero total width, so the bar height drops to 0 and
                    // the content may take the freed strip.
                    if (leftWidth + centerWidth + rightWidth == 0)
                    {
                        bottomBarHeight = 0;
                    }
                    else
                    {
                        bottomBarHeight = 46;
                    }
                    
                    // Position left button
                    rect2 = frame.getBounds();
                    rect2.position.x = 0;
                    // Each button sits on the bottom strip; with bottomBarHeight 0 the rectangles
                    // collapse to zero height.
                    rect2.position.y = rect2.size.height - bottomBarHeight;
                    rect2.size.height = bottomBarHeight;
                    rect2.size.width = leftWidth;
                    leftButton.setBounds(rect2);
                    
                    // Set icon positions
                    if (leftWidth > 0)
                    {
                        ImageView leftIcon = (ImageView)leftButton.findById(113);
                        if (leftIcon != null)
                        {
                            leftIcon.setPosition((leftWidth - leftIcon.getWidth()) / 2, 7);
                        }
                    }
                    layoutButton(leftButton);
                    
                    // Position right button
                    rect2 = frame.getBounds();
                    // The right button is placed directly after the left one, and the center
                    // button after both, so on screen the center slot is actually rightmost when
                    // all three show.
                    rect2.position.x = leftWidth - rightOffset;
                    rect2.position.y = rect2.size.height - bottomBarHeight;
                    rect2.size.height = bottomBarHeight;
                    rect2.size.width = rightWidth;
                    rightButton.setBounds(rect2);
                    
                    // Set icon position
                    if (rightWidth > 0)
                    {
                        ImageView rightIcon = (ImageView)rightButton.findById(113);
                        if (rightIcon != null)
                        {
                            rightIcon.setPosition((rightWidth - rightIcon.getWidth()) / 2, 7);
                        }
                    }
                    layoutButton(rightButton);
                    
                    // Position center button
                    rect2 = frame.getBounds();
                    // With left and center visible the center starts at leftWidth; for
                    // center+right the right button starts at -1 and the center after it minus 1.
                    rect2.position.x = leftWidth + rightWidth - centerOffset;
                    rect2.position.y = rect2.size.height - bottomBarHeight;
                    rect2.size.height = bottomBarHeight;
                    rect2.size.width = centerWidth;
                    centerButton.setBounds(rect2);
                    
                    // Set icon position
                    if (centerWidth > 0)
                    {
                        ImageView centerIcon = (ImageView)centerButton.findById(113);
                        if (centerIcon != null)
                        {
                            centerIcon.setPosition((centerWidth - centerIcon.getWidth()) / 2, 7);
                        }
                    }
                    layoutButton(centerButton);
                }
                else
                {
                    softMenu.setDisabled(false);
                    // The soft bar always takes a full-width 46-pixel strip at the bottom, so
                    // bottomBarHeight is fixed at 46 in this mode.
                    softMenu.setSize(frame.getWidth(), 46);
                    softMenu.setPosition(0, frame.getHeight() - softMenu.getHeight());
                    
                    bottomBarHeight = 46;
                }
            }
            else
            {
                if (Config.usePanelButtons)
                {
                    // A content panel replaces the bottom bar: the panel buttons are hidden and no
                    // height is reserved for them.
                    leftButton.setDisabled(true);
                    centerButton.setDisabled(true);
                    rightButton.setDisabled(true);
                    
                    bottomBarHeight = 0;
                }
            }
            
            // Content panel
            Rect rect3 = getFrame().getBounds();
            if (menuPanel != null)
            {
                rect3.position.x = 0;
                rect3.position.y = contentOffset;
                
                // Place the content panel at the bottom
                if (contentPanel != null)
                {
                    if (Config.usePanelButtons)
                    {
                        // In panel mode the content panel's height is taken off the body and
                        // bottomBarHeight is added back, placing it at the bottom of the frame.
                        rect3.size.height = rect3.size.height - rect3.position.y - contentPanel.getHeight() + bottomBarHeight;
                        contentPanel.setPosition(rect3.position.x, rect3.position.y + rect3.size.height - bottomBarHeight);
                    }
                    else
                    {
                        rect3.size.height = rect3.size.height - rect3.position.y - contentPanel.getHeight() - softMenu.getHeight();
                        contentPanel.setPosition(rect3.position.x, rect3.position.y + rect3.size.height);
                    }
                    // The content panel stretches from its computed y to the frame bottom, so its
                    // final height follows the frame rather than its previous size.
                    contentPanel.setSize(rect3.size.width, getFrame().getHeight() - contentPanel.getY());
                    if (contentPanel.dirty)
                    {
                        contentPanel.update();
                    }
                }
                else
                {
                    rect3.size.height = rect3.size.height - rect3.position.y;
                    if (nativePanelVisible)
                    {
                        if (lastOrientation == 1)
                        {
                            rect3.size.height -= TextFieldItem.ACTION_FLAG_FALSE;
                        }
                        else
                        {
                            rect3.size.height -= TextFieldItem.ACTION_FLAG_TRUE;
                        }
                    }
                    // In the default panel layout bottomBarHeight is not subtracted, so the
                    // content extends down behind the bottom bar; the alternative layout and soft
                    // menu keep it above the bar.
                    if (!Config.usePanelButtons || Config.altLayout)
                    {
                        rect3.size.height -= bottomBarHeight;
                    }
                }
                menuPanel.setBounds(rect3);
                if (menuPanel.dirty)
                {
                    menuPanel.update();
                }
            }
        }
        
        // Setup loading panel
        if (loadingPanel != null)
        {
            // The loading panel starts at the subclass offset and, like the body, leaves room for
            // the bottom bar except in the default panel layout.
            int offset = getExtraOffset();
            loadingPanel.setPosition(0, offset);
            int height = frame.getHeight() - offset;
            if (!Config.usePanelButtons || Config.altLayout)
            {
                height -= bottomBarHeight;
            }
            loadingPanel.setSize(frame.getWidth(), height);
            if (loadingPanel.dirty)
            {
                loadingPanel.update();
            }
        }
        
        // Setup counter
        Panel counterPanel;
        if ((counterPanel = (Panel)getFrame().findById(118)) != null)
        {
            counterPanel.onLayoutUpdate();
            // Each layout re-raises the counter above siblings added later (such as the loading
            // panel); its x shift comes from the subclass hook and y is fixed at 10.
            counterPanel.setPosition(getHeightOffset(counterPanel), 10);
            getFrame().bringToFront(counterPanel);
        }
    }

    /**
     * Return true to keep the center button from showing the default menu entry.
     */
    public boolean hasExtraRow()
    {
        return false;
    }

    /**
     * Provide horizontal shift of counterPanel.
     */
    public int getHeightOffset(Widget counterPanel)
    {
        return 0;
    }

    /**
     * Update content of the counter field.
     */
    public final void updateCounter()
    {
        Panel counterPanel;
        if ((counterPanel = (Panel)getFrame().findById(118)) != null)
        {
            int counterValue = getCounterValue();
            // Zero or negative hides the counter; the label and redraw change only when the
            // displayed number actually differs.
            counterPanel.setDisabled(counterValue <= 0);
            if (counterValue > 0)
            {
                String text;
                if (!(text = String.valueOf(counterValue)).equals(counterPanel.getLabel(0)))
                {
                    counterPanel.setLabel(text);
                    getFrame().markDirty();
                }
            }
        }
    }

    /**
     * Return the counter to display. This method can be overwritten to provide individual
     * calculation depending on the screen state. Default counter is zero.
     */
    public int getCounterValue()
    {
        return 0;
    }

    /**
     * Reset the content.
     */
    public void refresh()
    {
        // Update counter
        updateCounter();
        
        // Setup content
        refreshLayout();
    }

    /**
     * The shown screen was painted: close any menu, give key focus to the focused panel.
     */
    public void onHide()
    {
        if (overlay != null)
        {
            // The overlay field is not cleared here; the menu's own dismissal callback (visit) is
            // relied on to reset it.
            overlay.dismiss(-1);
        }
        
        // Activate the focused panel
        Widget focusedWidget;
        // In soft-menu mode input has no pointer target, so the root panel is activated to receive
        // key focus.
        if ((focusedWidget = getFocusedPanel()) != null)
        {
            focusedWidget.activate();
        }
        
        // Reset menu button labels
        refreshLayout();
    }

    /**
     * Provides a chance to setup the focus if
     * input cannot be directed by clicking.
     */
    public Widget getFocusedPanel()
    {
        if (!Config.usePanelButtons)
        {
            return menuPanel;
        }
        else
        {
            return null;
        }
    }

    /**
     * Clean up allocated requests.
     */
    public void onClose()
    {
        if (overlay != null)
        {
            overlay.listener = null;
            overlay.dismiss(-1);
            overlay = null;
        }
        
        nativePanelVisible = false;
        
        // clearDialog also resets the pending flags on the Messenger session for login and chat
        // dialogs.
        clearDialog();
    }

    /**
     * Cancel the queued event 25 for this screen.
     */
    public void dispatchHelp()
    {
        EventQueue.cancel(this, 25, null);
    }

    /**
     * Handle a button press.
     */
    public void onItemAdded(Widget widget)
    {
        // Button presses are matched against whichever bar is active, so the same handlers serve
        // panel and soft-menu modes.
        if (widget == getLeftButton())
        {
            onLeftPressed();
        }
        else if (widget == getRightButton())
        {
            onRightPressed();
        }
        else if (widget == getCenterButton())
        {
            onCenterPressed();
        }
    }

    /**
     * LEFT BUTTON PRESSED
     * Handle a left button pressed event.
     */
    public void onLeftPressed()
    {
    }

    /**
     * CENTER BUTTON PRESSED
     * Handle a center button pressed event.
     */
    public void onCenterPressed()
    {
        dismissMenu();
    }

    /**
     * RIGHT BUTTON PRESSED
     * Handle a right button pressed event.
     */
    public void onRightPressed()
    {
    }

    /**
     * Open the default menu or handle the left action.
     */
    public void onBackPressed()
    {
        // The default menu opens only when a soft menu exists with an enabled left slot and a
        // default menu is defined; otherwise the left action runs directly.
        boolean leftButtonDisabled = softMenu != null && softMenu.leftSlot.disabled;
        int[] entries = getLeftButtonLabels();
        if (softMenu == null || leftButtonDisabled || entries == null)
        {
            onLeftPressed();
        }
        else
        {
            dismissMenu();
        }
    }

    /**
     * Handle the action when the center slot is hidden or empty.
     */
    public void onBackIfEmpty()
    {
        // With no soft menu this does nothing; the back action runs only when the center slot is
        // hidden or has an empty label, so a labelled center slot keeps the key.
        if (softMenu != null && (softMenu.centerSlot.disabled || StringUtil.isEmpty(softMenu.centerSlot.getLabel(0))))
        {
            onBackPressed();
        }
    }

    /**
     * Cancel pressed
     */
    public void onCancelKey()
    {
        onRightPressed();
    }

    /**
     * Handle a key event.
     */
    public boolean handleKeyEvent(int keyCode, int action)
    {
        boolean processed = false;
        // Actions 4, 5 and 6 are always consumed here; all other actions go to the base screen's
        // key handling.
        switch (action)
        {
            case 4:
                onBackIfEmpty();
                processed = true;
                break;
            case 5:
                onBackPressed();
                processed = true;
                break;
            case 6:
                onCancelKey();
                processed = true;
                break;
            default:
                processed = super.handleKeyEvent(keyCode, action);
        }
        return processed;
    }

    /**
     * Show message dialog.
     */
    public final void showDialog(int stringId)
    {
        dialogId = stringId;
        showMessageDialog(StringTable.getString(stringId), 0, 1053);
    }

    /**
     * Show message dialog.
     */
    public final void showDialogWithType(int stringId, int button)
    {
        dialogId = stringId;
        showMessageDialog(StringTable.getString(stringId), 0, button);
    }

    /**
     * Show message dialog.
     */
    public final void showMessageDialog(String text, int id, int button)
    {
        // Without a frame the request is dropped, yet the callers have already stored dialogId.
        if (hasFrame())
        {
            if (text != null)
            {
                // Replace current dialog
                if (pendingDialog != null)
                {
                    // Only one message dialog is kept per screen; a new one closes the old one
                    // first, and pendingDialog is not reset after closing.
                    pendingDialog.hide();
                }
                pendingDialog = new Dialog(null, text, this, button, id);
                // Id 119 differs from the exit dialog's 102, so onRecordAdded routes this dialog's
                // actions to onAction.
                pendingDialog.tag = 119;
                pendingDialog.show();
            }
            else
            {
                // Hide current dialog
                if (pendingDialog != null)
                {
                    pendingDialog.hide();
                }
            }
        }
    }

    /**
     * Handle {@link AppEvent}.
     */
    public void handle(AppEvent event)
    {
        switch (event.type)
        {
            case 25:
                // Event 25 closes the dialog only if it is still the 1109 dialog posted by
                // onAddItem or onRemoveItem; it is always passed on to the base handler
                // afterwards.
                if (dialogId == 1109)
                {
                    // Remove the pending dialog
                    clearDialog();
                }
                break;
                
            case 61:
                showInfoDialog(1008);
                break;
                
            case 62:
                showInfoDialog(1007);
                break;
                
            default:
                break;
        }
        
        // Pass event to default handler
        super.handle(event);
    }

    /**
     * Account is added to a buddylist.
     */
    public final void onAddItem(AccountSettings item)
    {
        // The cast to Messenger assumes the session for this screen id is a Messenger; any other
        // type throws ClassCastException.
        SsmImClient session = ((Messenger)ObjectFactory.getBase(screenId)).getClient();
        // Text is sent only when the item is not blocked; onRemoveItem uses the opposite
        // test, and both queue event 25 to close dialog 1109.
        if (item != null && !item.isBlocked())
        {
            session.sendTextMessage(item.fallbackName);
            showDialog(1109);
            EventQueue.post(this, 25, null);
        }
    }

    /**
     * Account is removed or declined.
     */
    public final void onRemoveItem(AccountSettings item)
    {
        SsmImClient session = ((Messenger)ObjectFactory.getBase(screenId)).getClient();
        if (item != null && item.isBlocked())
        {
            session.sendAlertText(item.fallbackName);
            showDialog(1109);
            EventQueue.post(this, 25, null);
        }
    }

    /**
     * Change text during active dialog.
     */
    public final void setPendingText(String text)
    {
        if (pendingDialog != null)
        {
            pendingDialog.setText(text);
        }
    }

    /**
     * Remove dialog from screen.
     */
    public final void clearDialog()
    {
        // The pending flag is cleared on the Messenger matching the dialog shown, so its login or
        // chat request can be started again.
        switch (dialogId)
        {
            case 1109:
                ((Messenger)ObjectFactory.getBase(screenId)).loginPending = false;
                break;
                
            case 1110:
            case 1142:
                ((Messenger)ObjectFactory.getBase(screenId)).chatPending = false;
                break;
                
            default:
                break;
        }
        
        dialogId = 0;
        // A null text closes the current dialog without showing a new one.
        showMessageDialog(null, -1, 2);
    }

    /**
     * Check if a loading screen is visible.
     * @return true if loading screen is present
     */
    public final boolean isLoading()
    {
        if (loadingPanel != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Get rid of the status text.
     */
    public final void hideDialog()
    {
        updateStatus(null, -1, 1);
    }

    /**
     * Display some text at the center of the screen.
     */
    public final void showText(String text, int id)
    {
        updateStatus(text, id, 1);
    }

    /**
     * Update the status display to show the given text.
     */
    public final void updateStatus(String text, int id, int mode)
    {
        // Repeated calls with the same text, id and mode do nothing, so polling with unchanged
        // status does not rebuild the panel.
        if (!StringUtil.equalsNullSafe(text, statusText) || statusMode != mode || statusId != id)
        {
            // Change text and alignment mode
            statusText = text;
            statusMode = mode;
            
            // Loading is effective only if the UI form does exist
            if (hasFrame())
            {
                if (text == null)
                {
                    removeLoading();
                }
                else
                {
                    statusId = id;
                    updateLoading();
                }
                
                getFrame().invalidate();
            }
        }
    }

    /**
     * Set whether the native panel is shown.
     */
    public final void setNativePanelVisible(boolean nativePanelVisible)
    {
        Log.write("m_isShowingNativePanel = " + nativePanelVisible);
        this.nativePanelVisible = nativePanelVisible;
    }

    /**
     * Additional offset for loading screen
     * @return Additional offset
     */
    public int getExtraOffset()
    {
        return 0;
    }

    /**
     * Vertically center loading indicator.
     */
    private void layoutLoading()
    {
        if (loadingPanel != null)
        {
            Widget widget = null;
            
            // Bounds of the header panel
            Rect bounds = getHeaderPanel().getBounds();
            
            // Center into available screen area
            Widget loadingPanel2 = loadingPanel;
            
            // Loading animation
            if ((widget = loadingPanel2.findById(115)) == null)
            {
                widget = loadingPanel2.findById(116);
            }
            
            // Update with new frames if necessary
            if (widget != null)
            {
                widget.onLayoutUpdate();
            }
            
            // Status text
            Widget textWidget = loadingPanel2.findById(117);
            // This assumes updateLoading created either the animation (115) or the still image
            // (116) plus the text label (117); otherwise widget or textWidget is null here.
            int offset = widget.getHeight() + 6;
            textWidget.setWidth(bounds.size.width * 4 / 5);
            offset += textWidget.getHeight();
            
            // Handle initial position of animation
            int position = (bounds.size.height - offset - bottomBarHeight) * 4 / 10;
            widget.setPosition((bounds.size.width - widget.getWidth()) / 2, position);
            widget.clearDirty();
            
            // Handle initial position of text
            position += widget.getHeight() + 6;
            textWidget.setPosition((bounds.size.width - textWidget.getWidth()) / 2, position);
            textWidget.clearDirty();
        }
    }

    /**
     * Set the state visual.
     */
    private void updateLoading()
    {
        // Create loading animation
        if (loadingPanel == null)
        {
            loadingPanel = new Widget();
            loadingPanel.tag = 114;
            loadingPanel.setPosition(0, 0);
            loadingPanel.setSize(getHeaderPanel().getSize());
            loadingPanel.fillColor = -1;
            loadingPanel.setBackgroundMode(0);
            // The default panel layout draws no border; the alternative layout and soft menu use a
            // gray border.
            if (Config.usePanelButtons && !Config.altLayout)
            {
                loadingPanel.borderColor = 0;
            }
            else
            {
                loadingPanel.borderColor = 0xFF808080;
            }
            loadingPanel.updater = this;
            // Inserted directly after the header panel so it covers the content while the title,
            // counter and bar stay above it.
            getFrame().insertAfter(loadingPanel, getHeaderPanel());
            getFrame().markDirty();
        }
        
        // Handle animation element
        AnimatedImageView animation = (AnimatedImageView)loadingPanel.findById(115);
        ImageView animationWidget = (ImageView)loadingPanel.findById(116);
        NinePatch ninePatch;
        // An image with frames gets the animated view (tag 115); otherwise the still view (tag
        // 116) is used, and only one of the two is kept.
        if ((ninePatch = ImageResources.getInstance().getImage(statusId)) != null && ninePatch.hasFrame())
        {
            if (animationWidget != null)
            {
                animationWidget.removeFromParent();
            }
            
            // Create widget
            if (animation == null)
            {
                animation = new AnimatedImageView();
                animation.tag = 115;
                // Runs 2000 loops with 400 ms per frame; when they end its thread exits, and the
                // next paint starts the animation again.
                animation.setMaxLoops(2000);
                animation.setFrameDelay(400L);
                loadingPanel.addChild(animation);
            }
            animation.setRecordId(statusId);
            animation.onLayoutUpdate();
        }
        else
        {
            if (animation != null)
            {
                animation.removeFromParent();
                animation = null;
            }
            
            if (animationWidget == null)
            {
                animationWidget = new ImageView();
                animationWidget.tag = 116;
                loadingPanel.addChild(animationWidget);
            }
            animationWidget.setRecordId(statusId);
            animationWidget.onLayoutUpdate();
        }
        
        // Handle status widget
        MarqueeLabel label = (MarqueeLabel)loadingPanel.findById(117);
        if (label == null)
        {
            label = new MarqueeLabel();
            label.tag = 117;
            label.setWrapMode(20);
            label.setPaddingLeft(4);
            label.setPaddingRight(4);
            label.setPaddingTop(6);
            label.setPaddingBottom(6);
            loadingPanel.addChild(label);
        }
        
        // Update text
        label.setTextAlignment(statusMode);
        label.setText(statusText);
        
        // Mark changes and start redrawing
        loadingPanel.markDirty();
        if (animation != null)
        {
            animation.startAnimation();
        }
    }

    /**
     * Remove loading icon and text.
     */
    private void removeLoading()
    {
        if (loadingPanel != null)
        {
            // Stop animation
            AnimatedImageView animation;
            if ((animation = (AnimatedImageView)loadingPanel.findById(115)) != null)
            {
                // The animation is stopped before removal so it does not keep running after its
                // panel is gone.
                if (animation.running)
                {
                    animation.stopAnimation();
                }
            }
            loadingPanel.removeFromParent();
            loadingPanel = null;
        }
    }

    /**
     * Open the confirmation dialog.
     */
    public final void showExitDialog(RecordEventListener listener)
    {
        Dialog confirmDialog;
        (confirmDialog = new Dialog(null, StringTable.getString(1156), listener, Dialog.CONFIRM)).tag = 102;
        confirmDialog.show();
    }

    /**
     * Accepts every orientation change.
     */
    public final boolean acceptsOrientation(int orientation)
    {
        return true;
    }

    /**
     * Resize the frame to the root layer.
     */
    public void onOrientationChanged(int oldOrientation)
    {
        Widget frame = getFrame();
        Widget target = App.getInstance().rootLayer;
        frame.setSize(target.getWidth(), target.getHeight());
    }

    /**
     * Hook called after a child panel has been laid out.
     */
    public void onChildAdded(Widget child)
    {
    }

    /**
     * Called when the menu is closed.
     */
    public void visit(MenuForm menu, int index)
    {
        // Only this screen's current menu clears the field, so a stale callback from an older menu
        // leaves a newly opened one in place.
        if (menu == overlay)
        {
            overlay = null;
        }
    }

    /**
     * Evaluate a value.
     */
    public boolean accept(int registerId)
    {
        return false;
    }

    /**
     * Dialog is closed.
     */
    public void onRecordRemoved(Dialog screen)
    {
    }

    /**
     * Action is available on the dialog.
     */
    public void onRecordAdded(Dialog screen, int action)
    {
        if (screen.tag == 102)
        {
            if (action == 1157)
            {
                Config.midlet.exit();
            }
        }
        else
        {
            if (screen == pendingDialog)
            {
                onAction(dialogId, action);
            }
        }
    }

    /**
     * Evaluate the action for a dialog.
     */
    public void onAction(int id, int action)
    {
        // Action 1053 on the chat or login dialog clears the matching pending flag on the
        // Messenger; other actions are ignored.
        if (id == 1110 && action == 1053)
        {
            ((Messenger)ObjectFactory.getBase(screenId)).chatPending = false;
            return;
        }
        if (id == 1109 && action == 1053)
        {
            ((Messenger)ObjectFactory.getBase(screenId)).loginPending = false;
            return;
        }
    }

    /**
     * Dialog is selected.
     */
    public void onRecordSelected(Dialog screen)
    {
    }

    /**
     * An item of a grid was chosen.
     */
    public void onGridItemSelected(Widget source, int index)
    {
    }

    /**
     * Text field field was attached to the screen.
     */
    public void onAttached(TextFieldItem field)
    {
    }

    /**
     * Field was selected.
     */
    public void onIndexChanged(TextFieldItem field, int index)
    {
    }

    /**
     * Selected field has changed.
     */
    public void onSelect(TextFieldItem field)
    {
    }

    /**
     * State of the field has changed.
     */
    public void onStateChanged(TextFieldItem field, boolean active)
    {
    }

    /**
     * String of the field is edited.
     */
    public boolean onStringEdited(TextFieldItem field, int cursor, int length, String s)
    {
        return false;
    }

    /**
     * Check whether a text field can get focus.
     */
    public final boolean isMovable(TextFieldItem field)
    {
        return false;
    }

    /**
     * Check whether the text of a field can be edited.
     */
    public boolean isEditable(TextFieldItem field)
    {
        return false;
    }

    /**
     * Text field was detached from the screen.
     */
    public void onBlur(TextFieldItem field)
    {
    }

    /**
     * Set the current chat.
     */
    public final void setMediaSource(ImChatData tab)
    {
        setMediaSourceWithFlag(tab, false);
    }

    /**
     * Set the current chat.
     */
    public final void setMediaSourceWithFlag(ImChatData chat, boolean group)
    {
        ConversationViewController view;
        if ((view = (ConversationViewController)ObjectFactory.getSubItem(screenId)) != null)
        {
            // Set group flag
            view.groupThread = group;
            
            // Swap tabs
            ImChatData currentChat;
            // The composer is cleared when either chat is missing or the thread changes; switching
            // within the same thread keeps the draft.
            if ((currentChat = ((Messenger)screenSession).conversation) == null || chat == null)
            {
                view.clearComposer();
            }
            else if (currentChat != null && chat != null && currentChat.threadId != chat.threadId)
            {
                view.clearComposer();
                view.endSelection(false, -1);
            }
            
            // Update references
            ((Messenger)ObjectFactory.getBase(screenId)).setChat(chat);
            Screen sync = ObjectFactory.getSecondaryRecord(screenId);
            Screen next = ObjectFactory.getGroupCache(screenId);
            
            // Update synchronization
            sync.push(next);
            next.push(view);
            
            // Scroll view to the end
            view.scrollToEnd();
            
            // Restart edit session
            view.focusComposer();
        }
    }

    /**
     * Show a info dialog using the given text resource id.
     */
    public final void showInfoDialog(int id)
    {
        Dialog i;
        (i = new Dialog(null, StringTable.getString(id), this, 1094)).show();
    }

    /**
     * Show the help dialog once.
     */
    public final void showHelpOnce()
    {
        // The cast happens before the helpShown check, so displayInfo must be an SsmIm even when
        // the dialog will not be shown.
        SsmSettings help = (SsmSettings)((SsmIm)displayInfo).getSettings();
        // The static flag limits the help dialog to once per process across all screens; the saved
        // setting suppresses it across runs.
        if (!helpShown)
        {
            if (!help.isHelpShown())
            {
                AlertDialog info;
                ToggleField checkbox;
                if (Config.usePanelButtons)
                {
                    // Create dialog
                    info = new AlertDialog(null, StringTable.getString(1244),
                                           new DialogListener(this), Dialog.CONFIRM);
                    checkbox = info.getButtonRow();
                    info.color = 0xFF808080;
                }
                else
                {
                    // Create dialog
                    info = new AlertDialog(null, StringTable.getString(1244),
                                           new DialogListener(this),
                                           new int[] { 1086, 1157, 1054 });
                    info.setFlags(12);
                    checkbox = info.getButtonRow();
                    info.color = 0xFF808080;
                }
                
                // Set up fields
                checkbox.setText(StringTable.getString(1245));
                // With max length 0 the field holds no typed text and serves only as the checkbox.
                checkbox.setMaxLength(0);
                
                // Show dialog
                info.show();
                
                // The flag is set when the dialog is shown, not when it is answered, so dismissing
                // it without saving still prevents repeats in this run.
                helpShown = true;
            }
        }
    }

    /**
     * Callback interface for UpdateListener.
     */
    public void deliver(Widget computer)
    {
        // The frame, root panel and loading panel report their layout updates here, and each is
        // routed to its own layout step.
        if (hasFrame() && computer == getFrame())
        {
            layoutChildren();
        }
        else if (computer == menuPanel)
        {
            onChildAdded(computer);
        }
        else if (computer == loadingPanel)
        {
            layoutLoading();
        }
    }
}
