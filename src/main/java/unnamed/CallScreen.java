/*
 * Builds and runs a header strip of three equal-width tab keys over a background image, shared by
 * the contact-select, buddy and account-settings screens. initComponents calls buildLayout, which
 * creates the strip under tag 203, fills softKeys and softKeyLabels, and picks the tab label for
 * the running subclass. After that, updateLayout sizes the keys for the current orientation. Soft
 * keys, taps on a key panel and the events this screen subscribes to in refresh all either push
 * another tab's screen onto the secondary record or re-lay out the strip. onClose undoes the
 * subscriptions and the alert-source attachment made in refresh.
 */
package unnamed;

import java.util.Hashtable;

public abstract class CallScreen 
extends GameScreen
implements TickListener, TimerCallback {
    /**
     * The three key panels, left to right. They are null until buildLayout runs, and updateLayout
     * and onItemAdded index them 0 to 2.
     */
    private Panel[] softKeys;
    /**
     * Holds the label shown on each key in softKeys, at the same index.
     */
    private MarqueeLabel[] softKeyLabels;
    /**
     * Holds the label of the running subclass's own tab, and is the only label that refresh
     * scrolls and fire stops. It is null only until buildLayout runs, because a subclass other
     * than the three named ones still gets the first label.
     */
    public MarqueeLabel selectedLabel;
    /**
     * The background image used in orientation 0, or in every orientation when altPanel is null.
     */
    private ImageView bodyPanel;
    /**
     * This image is created only if Config.altPanelEnabled is set when buildLayout runs, and is
     * used for the other orientations.
     */
    private ImageView altPanel;

    public CallScreen() {
        this.softKeys = new Panel[3];
        this.softKeyLabels = new MarqueeLabel[3];
        this.selectedLabel = null;
        this.bodyPanel = null;
        this.altPanel = null;
    }

    /**
     * Builds the strip under tag 203, which updateLayout, getContentTop and handle look up
     * again by that id, so the tag must stay unique within the header.
     */
    private Widget buildLayout() {
        final Widget widget = new Widget();
        widget.tag = 203;
        widget.fillColor = -1;
        this.getHeaderPanel().addChild(widget);
        this.bodyPanel = new ImageView();
        this.bodyPanel.tag = 210;
        if (Config.altPanelEnabled) {
            this.altPanel = new ImageView();
            this.altPanel.tag = 211;
        }
        // Holds the index of the subclass's own tab. For a subclass not matched below it stays 0,
        // and bodyPanel then gets no record id.
        int n = 0;
        if (this instanceof ContactSelectScreen) {
            this.bodyPanel.setRecordId(88);
            if (this.altPanel != null) {
                this.altPanel.setRecordId(113);
            }
            n = 0;
        }
        else if (this instanceof BuddyCell) {
            this.bodyPanel.setRecordId(89);
            if (this.altPanel != null) {
                this.altPanel.setRecordId(114);
            }
            n = 1;
        }
        else if (this instanceof AccountSettingsForm) {
            this.bodyPanel.setRecordId(90);
            if (this.altPanel != null) {
                this.altPanel.setRecordId(115);
            }
            n = 2;
        }
        // The alternate image is added to the strip before the body image, so both sit under the
        // key panels added later.
        if (this.altPanel != null) {
            this.altPanel.onLayoutUpdate();
            widget.addChild(this.altPanel);
        }
        // This runs before the body image's height and width are read on the next lines, and those
        // values size all three keys.
        this.bodyPanel.onLayoutUpdate();
        widget.addChild(this.bodyPanel);
        final int height = this.bodyPanel.getHeight();
        // Each key gets a third of the image width. For example, with a 240-pixel image each key
        // is 80 wide and its label is clamped to 68. A 68-wide label is then placed at x = (80 -
        // 68) / 2 = 6, with y fixed at 27.
        final int n2 = this.bodyPanel.getWidth() / 3;
        final Panel widget2 = new Panel();
        widget2.setListener(this);
        widget2.tag = 204;
        widget2.fillMode = 0x2;
        widget2.setSize(n2, height);
        final MarqueeLabel selectedLabel = new MarqueeLabel();
        selectedLabel.setFontSize(0);
        selectedLabel.setAllColors(-1);
        selectedLabel.setText(StringTable.getString(1028));
        selectedLabel.setWidthClamped(n2 - 12);
        selectedLabel.setPosition((widget2.getWidth() - selectedLabel.getWidth()) / 2, 27);
        // Only the label matching the subclass index becomes selectedLabel, which refresh and
        // fire scroll.
        if (n == 0) {
            this.selectedLabel = selectedLabel;
        }
        widget2.addChild(selectedLabel);
        widget.addChild(widget2);
        this.softKeys[0] = widget2;
        this.softKeyLabels[0] = selectedLabel;
        final Panel widget3 = new Panel();
        widget3.setListener(this);
        widget3.tag = 205;
        widget3.fillMode = 0x2;
        widget3.setSize(n2, height);
        final MarqueeLabel selectedLabel2 = new MarqueeLabel();
        selectedLabel2.setFontSize(0);
        selectedLabel2.setAllColors(-1);
        selectedLabel2.setText(StringTable.getString(1036));
        selectedLabel2.setWidthClamped(n2 - 12);
        selectedLabel2.setPosition((widget3.getWidth() - selectedLabel2.getWidth()) / 2, 27);
        if (n == 1) {
            this.selectedLabel = selectedLabel2;
        }
        widget3.addChild(selectedLabel2);
        widget.addChild(widget3);
        this.softKeys[1] = widget3;
        this.softKeyLabels[1] = selectedLabel2;
        final Panel widget4 = new Panel();
        widget4.setListener(this);
        widget4.tag = 206;
        widget4.fillMode = 0x2;
        widget4.setSize(n2, height);
        final MarqueeLabel selectedLabel3 = new MarqueeLabel();
        selectedLabel3.setFontSize(0);
        selectedLabel3.setAllColors(-1);
        selectedLabel3.setText(StringTable.getString(1081));
        selectedLabel3.setWidthClamped(n2 - 12);
        selectedLabel3.setPosition((widget4.getWidth() - selectedLabel3.getWidth()) / 2, 27);
        if (n == 2) {
            this.selectedLabel = selectedLabel3;
        }
        widget4.addChild(selectedLabel3);
        widget.addChild(widget4);
        this.softKeys[2] = widget4;
        this.softKeyLabels[2] = selectedLabel3;
        return widget;
    }

    /**
     * Subclasses return true to hide the key strip; getContentTop then reports its top rather
     * than its bottom.
     */
    public boolean isCompactMode() {
        return false;
    }

    /**
     * Needs buildLayout to have run first, because it dereferences the strip and all three
     * softKeys entries. In compact mode it only disables the strip and leaves sizes untouched.
     */
    public final void updateLayout() {
        final Widget byId = this.getFrame().findById(203);
        if (this.isCompactMode()) {
            byId.setDisabled(true);
        }
        else {
            byId.setDisabled(false);
            // The strip takes the height of the alternate image when one exists and the
            // orientation is not 0. Otherwise it takes the body image's height.
            final int height = (this.altPanel != null && App.getOrientation() != 0) ? this.altPanel.getHeight() : this.bodyPanel.getHeight();
            byId.setSize(this.getHeaderPanel().getWidth(), height);
            int n = 0;
            int width = 0;
            // the alternate panel is used for orientations other than 0
            if (this.altPanel != null) {
                if (App.getOrientation() == 0) {
                    this.altPanel.setDisabled(true);
                    this.bodyPanel.setDisabled(false);
                    n = this.bodyPanel.getHeight();
                    width = this.bodyPanel.getWidth() / 3;
                }
                else {
                    this.bodyPanel.setDisabled(true);
                    this.altPanel.setDisabled(false);
                    n = this.altPanel.getHeight();
                    width = this.altPanel.getWidth() / 3;
                }
            }
            else {
                n = this.bodyPanel.getHeight();
                width = this.bodyPanel.getWidth() / 3;
            }
            // The keys are chained with getRight. With a width of 80 they land at x = 0, 80 and
            // 160, and each label is centred again because the width may have changed.
            this.softKeys[0].setPosition(0, 0);
            this.softKeys[0].setSize(width, n);
            this.softKeyLabels[0].setPosition((width - this.softKeyLabels[0].getWidth()) / 2, 27);
            this.softKeys[1].setPosition(this.softKeys[0].getRight(), 0);
            this.softKeys[1].setSize(width, n);
            this.softKeyLabels[1].setPosition((width - this.softKeyLabels[1].getWidth()) / 2, 27);
            this.softKeys[2].setPosition(this.softKeys[1].getRight(), 0);
            this.softKeys[2].setSize(width, n);
            this.softKeyLabels[2].setPosition((width - this.softKeyLabels[2].getWidth()) / 2, 27);
        }
        // The strip is invalidated in both branches, so disabling it in compact mode also
        // repaints.
        byId.invalidate();
    }

    /**
     * Returns 0 when no tag-203 strip exists yet, as before buildLayout. getExtraOffset returns
     * this same value.
     */
    public final int getContentTop() {
        int n = 0;
        final Widget byId = this.getHeaderPanel().findById(203);
        if (byId != null) {
            if (this.isCompactMode()) {
                n = byId.getY();
            }
            else {
                n = byId.getBottom();
            }
        }
        return n;
    }

    public abstract int getCallType();

    /**
     * Key codes 2 and 3 run the left and right soft-key actions and return true. Any other code is
     * passed to super, but this method still returns false whatever super did.
     */
    public boolean handleKeyEvent(final int n, final int n2) {
        boolean b = false;
        switch (n2) {
            case 2: {
                this.handleLeftSoftKey();
                b = true;
                break;
            }
            case 3: {
                this.handleRightSoftKey();
                b = true;
                break;
            }
            default: {
                super.handleKeyEvent(n, n2);
                break;
            }
        }
        return b;
    }

    /**
     * Call type 1 opens the contact-select screen and type 2 the group screen. Any other type, or
     * a paused screen, does nothing. The chosen screen is pushed onto the one from
     * getSecondaryRecord for this screenId.
     */
    private void handleLeftSoftKey() {
        if (this.paused) {
            return;
        }
        Screen attachmentCache = null;
        switch (this.getCallType()) {
            case 1: {
                attachmentCache = ObjectFactory.getContactSelectScreen(this.screenId);
                break;
            }
            case 2: {
                attachmentCache = ObjectFactory.getGroupCache(this.screenId);
                break;
            }
        }
        if (attachmentCache != null) {
            final Screen secondaryRecord = ObjectFactory.getSecondaryRecord(this.screenId);
            secondaryRecord.push(attachmentCache);
        }
    }

    /**
     * Call type 0 opens the group screen and type 1 the account-settings form. Type 2, other
     * values, or a paused screen do nothing.
     */
    private void handleRightSoftKey() {
        if (this.paused) {
            return;
        }
        Screen attachmentCache = null;
        switch (this.getCallType()) {
            case 0: {
                attachmentCache = ObjectFactory.getGroupCache(this.screenId);
                break;
            }
            case 1: {
                attachmentCache = ObjectFactory.getAccountSettingsForm(this.screenId);
                break;
            }
        }
        if (attachmentCache != null) {
            final Screen secondaryRecord = ObjectFactory.getSecondaryRecord(this.screenId);
            secondaryRecord.push(attachmentCache);
        }
    }

    /**
     * A tap on a key panel opens that tab's screen unless this screen already is that tab's
     * subclass. For example, a BuddyCell ignores a tap on softKeys[1]. Compact mode ignores all
     * taps after super has run.
     */
    public void onItemAdded(final Widget widget) {
        super.onItemAdded(widget);
        if (this.isCompactMode()) {
            return;
        }
        if (widget == this.softKeys[0]) {
            if ((this instanceof BuddyCell) || (this instanceof AccountSettingsForm)) {
                ObjectFactory.getSecondaryRecord(this.screenId).push(ObjectFactory.getContactSelectScreen(this.screenId));
            }
        }
        else if (widget == this.softKeys[1]) {
            if ((this instanceof ContactSelectScreen) || (this instanceof AccountSettingsForm)) {
                ObjectFactory.getSecondaryRecord(this.screenId).push(ObjectFactory.getGroupCache(this.screenId));
            }
        }
        else if (widget == this.softKeys[2] && ((this instanceof ContactSelectScreen) || (this instanceof BuddyCell))) {
            final Screen secondaryRecord = ObjectFactory.getSecondaryRecord(this.screenId);
            final Screen qaCache = ObjectFactory.getAccountSettingsForm(this.screenId);
            secondaryRecord.push(qaCache);
        }
    }

    /**
     * Any child added to this screen triggers a full re-layout of the strip.
     */
    public void onChildAdded(final Widget widget) {
        this.updateLayout();
    }

    /**
     * super.initComponents runs before the strip is built, and its return value is ignored. This
     * method always returns true.
     */
    public boolean initComponents() {
        super.initComponents();
        this.buildLayout();
        return true;
    }

    public int getExtraOffset() {
        return this.getContentTop();
    }

    /**
     * Scrolling starts only when the selected label's text does not fit. The three event
     * subscriptions and the alert-source attachment made here are the ones onClose removes.
     */
    public void refresh() {
        if (this.selectedLabel != null && this.selectedLabel.isScrollNeeded()) {
            this.selectedLabel.startScrolling();
            // event 212 stops the scrolling again after five seconds
            Config.scheduler.scheduleCall(this, 212, 5000L);
        }
        super.refresh();
        EventQueue.subscribe(this, 24, (ChatApp)this.displayInfo);
        EventQueue.subscribe(this, 27, (ChatApp)this.displayInfo);
        EventQueue.subscribe(this, 17, (ChatApp)this.displayInfo);
        final AlertViewManager alertViewManager = ObjectFactory.getGroup(this.screenId);
        alertViewManager.attachSource(this);
    }

    public void onClose() {
        super.onClose();
        EventQueue.unsubscribe(this, 24, (ChatApp)this.displayInfo);
        EventQueue.unsubscribe(this, 27, (ChatApp)this.displayInfo);
        EventQueue.unsubscribe(this, 17, (ChatApp)this.displayInfo);
        final AlertViewManager alertViewManager = ObjectFactory.getGroup(this.screenId);
        alertViewManager.detachSource(this);
    }

    /**
     * Events 16 and 17 count as handled, so they never reach super, even when the incoming flag is
     * missing or false. The same holds for 24 and 27 from another source. Only other event types
     * go to super.handle.
     */
    public void handle(final AppEvent attachmentEvent) {
        if (attachmentEvent != null) {
            boolean b = true;
            switch (attachmentEvent.type) {
                case 17:
                case 16: {
                    final Hashtable params;
                    if ((params = attachmentEvent.properties) != null) {
                        final Boolean b2;
                        // Only a notification whose properties hold Boolean.TRUE under this key
                        // updates the counter and the strip.
                        if ((b2 = (Boolean) params.get("NOTI_PROP_BOOL_IS_INCOMING")) != null && b2.booleanValue()) {
                            this.updateCounter();
                            this.updateLayout();
                            this.getHeaderPanel().findById(203).invalidate();
                        }
                        break;
                    }
                    break;
                }
                case 24:
                case 27: {
                    if (attachmentEvent.source == this.displayInfo) {
                        this.updateLayout();
                        this.getHeaderPanel().findById(203).invalidate();
                        break;
                    }
                    break;
                }
                default: {
                    b = false;
                    break;
                }
            }
            if (!b) {
                super.handle(attachmentEvent);
            }
        }
    }

    /**
     * Always returns false; this screen does no per-tick work.
     */
    public final boolean onTick(final long n) {
        return false;
    }

    /**
     * While a dialog's record is selected, this screen stops acting as an alert source.
     */
    public final void onRecordSelected(final Dialog baseScreen2) {
        final AlertViewManager alertViewManager = ObjectFactory.getGroup(this.screenId);
        alertViewManager.detachSource(this);
    }

    /**
     * The screen rejoins as an alert source only if hasActiveChild is true when the dialog's
     * record is removed.
     */
    public final void onRecordRemoved(final Dialog baseScreen2) {
        final AlertViewManager alertViewManager = ObjectFactory.getGroup(this.screenId);
        if (this.hasActiveChild()) {
            alertViewManager.attachSource(this);
        }
    }

    /**
     * The timeout id is looked up in the app's message table. An id with no entry is ignored, and
     * a found entry becomes the media source.
     */
    public final void onTimeout(final long n) {
        final ImChatData thread = ((ChatApp)this.displayInfo).getMessageTable().getById(n);
        if (thread != null) {
            this.setMediaSource(thread);
        }
    }

    /**
     * Only event 212, scheduled in refresh, is acted on, and only once selectedLabel exists.
     */
    public void fire(final int n) {
        if (n == 212 && this.selectedLabel != null) {
            this.selectedLabel.stopScrolling();
        }
    }
}
