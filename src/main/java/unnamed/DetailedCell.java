/*
 * Builds a list cell with an icon panel on the left, two marquee labels (title above detail)
 * beside it, and an accessory image at the right edge, all added to the body widget inherited from
 * Section. The constructor flag decides how the detail label is sized. If set, the label wraps and
 * is measured by its own layout; otherwise its height comes from TextRenderer metrics.
 * updateChildren recomputes every child's bounds on each layout pass. onEnter and onExit start and
 * stop label scrolling, but only when Config.touchMode is off.
 */
package unnamed;

public final class DetailedCell extends Section {
    public MarqueeLabel titleField = null;
    private MarqueeLabel detailField = null;
    private Panel iconSlot = null;
    private ImageView accessorySlot = null;
    /**
     * Copied from the constructor flag and read by updateChildren to choose between the detail
     * label's measured height and TextRenderer.baseline.
     */
    private boolean hasDetail = false;

    public DetailedCell(String id, ItemListener delegate) {
        // Passes false, so the detail label keeps font size 0 and its height follows the font
        // baseline.
        this(id, delegate, false);
    }

    public DetailedCell(String id, ItemListener delegate, boolean prepareOneLiner) {
        super(id);
        // Children go into body, the container from Section, not into this widget directly.
        Widget range = body;

        hasDetail = prepareOneLiner;

        // To be used for Icon
        iconSlot = new Panel();
        iconSlot.tag = 0x7C098A;

        // The icon panel reports its events to the supplied delegate; setIconColor later
        // overwrites the values set here at slots 1 and 3.
        iconSlot.setListener(delegate);
        iconSlot.fillMode = 2;
        iconSlot.setImage(3, 0);
        iconSlot.setImage(4, 1);
        iconSlot.setImage(4, 3);

        accessorySlot = new ImageView();

        titleField = new MarqueeLabel();
        titleField.setTextColor(0xFF000000);
        titleField.setFontSize(2);

        detailField = new MarqueeLabel();
        detailField.setTextColor(0xFF000000);
        detailField.setFontSize(0);

        // This mode replaces the font size 0 set just above with 2 and configures the label to
        // wrap.
        if (hasDetail) {
            detailField.setFontSize(2);
            detailField.alignment = 51;
            detailField.setWrapMode(2);
            detailField.setHeightMode(2);
            detailField.setAnchor(4);
            detailField.setColor(0xFF000000, 3);
        }

        // All four children must exist before setMode runs below, because mode 0 recolours both
        // labels.
        range.addChild(iconSlot);
        range.addChild(accessorySlot);
        range.addChild(titleField);
        range.addChild(detailField);

        // Default mode
        setMode(1);
    }

    public void setMode(int m) {
        // Mode 0 additionally recolours both labels at slot 3; every other mode gets only
        // Section's handling.
        super.setMode(m);

        if (m == 0) {
            titleField.setColor(0xFF000000, 3);
            detailField.setColor(0xFF000000, 3);
        }
    }

    public void updateChildren() {
        super.updateChildren();
        Widget panel = body;
        Rect bounds = panel.getBounds();
        int iconSize = 40;
        // Centres the 40 px icon vertically: a body 60 px high gives iconY = (60 - 40) / 2 = 10.
        int iconY = (bounds.size.height - iconSize) / 2;

        iconSlot.setBounds(4, iconY, iconSize, iconSize);
        // 4 px margin, 40 px icon and 4 px gap give labelLeft 48; a 240 px body leaves w = 240 -
        // 48 - 4 = 188.
        int labelLeft = 4 + iconSize + 4;
        int w = bounds.size.width - labelLeft - 4;
        // Have to layout before we know the true height of this
        int titleHeight = 2 + TextRenderer.maxCharWidth;
        int detailHeight = 0;

        if (hasDetail) {
            // The label is laid out first so getHeight returns its wrapped height.
            detailField.onLayoutUpdate();
            detailHeight = detailField.getHeight();
            titleHeight += detailHeight;
        } else {
            // Just calculate based on font size
            detailHeight = TextRenderer.baseline;
            titleHeight += detailHeight;
        }

        // For example, a 60 px body and a 40 px block give labelY = 10.
        int labelY = (bounds.size.height - titleHeight) / 2;

        // The accessory is laid out before its width is read. It is placed 6 px (4 + 2) from the
        // right edge and centred vertically.
        accessorySlot.onLayoutUpdate();
        accessorySlot.setPosition(bounds.size.width - 4 - accessorySlot.getWidth() - 2,
                (bounds.size.height - accessorySlot.getBounds().size.height) / 2);

        // An accessory with zero width reserves no space.
        if (accessorySlot.getWidth() != 0) {
            w -= accessorySlot.getWidth() + 4;
        }

        // The accessory width is subtracted again here. With w 188 and a 20 px accessory, w
        // becomes 164, the title gets 144 and the detail gets 164.
        titleField.setBounds(labelLeft, labelY, w - accessorySlot.getWidth(),
                2 + TextRenderer.maxCharWidth);
        // The detail line starts directly under the title line.
        labelY += 2 + TextRenderer.maxCharWidth;

        detailHeight = 0;
        if (hasDetail) {
            // Adds 2 px of padding below the measured or baseline height.
            detailHeight = detailField.getHeight() + 2;
        } else {
            detailHeight = TextRenderer.baseline + 2;
        }

        detailField.setBounds(labelLeft, labelY, w, detailHeight);
    }

    public void setText(String text) {
        titleField.setText(text);
    }

    public void setDetail(String value) {
        detailField.setText(value);
    }
    
    public void setDetailColor(int color) {
    	detailField.setTextColor(color);
    }

    public void setIcon(NinePatch np) {
        // imageIndex -1 makes the panel draw the supplied image instead of an image index.
        iconSlot.imageIndex = -1;
        iconSlot.image = np;
    }

    public void setIconColor(int color) {
        // Replaces the slot 1 and slot 3 values set in the constructor.
        iconSlot.setImage(color, 1);
        iconSlot.setImage(color, 3);
    }

    public void setAccessoryId(int id) {
        // The new record's width is only taken into account on the next updateChildren.
        accessorySlot.setRecordId(id);
    }

    public void onEnter() {
        // In touch mode the labels never scroll on focus.
        if (!Config.touchMode) {
            if (titleField != null) {
                titleField.startScrolling();
            }

            if (detailField != null) {
                detailField.startScrolling();
            }
        }
    }

    public void onExit() {
        if (!Config.touchMode) {
            if (titleField != null) {
                titleField.stopScrolling();
            }

            if (detailField != null) {
                detailField.stopScrolling();
            }
        }
    }
}
