/*
 * Lays out three Panel slots in a horizontal bar. Each slot shows either a text label (fillMode 3)
 * or a 16x16 icon (fillMode 2), chosen by whether the icon argument is -1. updateChildren caps the
 * centre width at a third of the inner width and gives the left and right text slots the rest.
 * When the centre takes no width and neither side holds an icon, the two sides split the width in
 * halves. paintBackground draws a separator along the top edge after the normal background.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Centers based on center, left and right are dynamic.
 */
public final class TripleSlotBar extends Widget {
    public Panel leftSlot = null;
    public Panel centerSlot = null;
    public Panel rightSlot = null;

    /**
     * These ids are updated only by the setXTextId methods, not when setXText is called directly.
     */
    public int leftTextId = 0;
    public int centerTextId = 0;
    public int rightTextId = 0;

    public TripleSlotBar(ItemListener listener) {
        setHorizontalPadding(4);
        setPaddingTop(3);

        fillColor = 0xFF806650;

        leftSlot = new Panel();
        leftSlot.setListener(listener);
        leftSlot.setPadding(0x00);
        leftSlot.setTextColor(0xFF000000);
        leftSlot.setFont(2);
        // Each slot starts 46 px high with zero width until updateChildren sizes it.
        leftSlot.setSize(0, 46);
        leftSlot.setWrapStyle(1);
        leftSlot.setAlignment(0);
        addChild(leftSlot);

        centerSlot = new Panel();
        centerSlot.setListener(listener);
        centerSlot.setPadding(0x00);
        centerSlot.setTextColor(0xFF000000);
        centerSlot.setFont(2);
        centerSlot.setSize(0, 46);
        centerSlot.setWrapStyle(1);
        centerSlot.setAlignment(0);
        addChild(centerSlot);

        rightSlot = new Panel();
        rightSlot.setListener(listener);
        rightSlot.setPadding(0x00);
        rightSlot.setTextColor(0xFF000000);
        rightSlot.setFont(2);
        rightSlot.setSize(0, 46);
        rightSlot.setWrapStyle(1);
        rightSlot.setAlignment(0);
        addChild(rightSlot);
    }

    public void setLeftTextId(int id) {
        setLeftText(StringTable.getString(id), -1);
        // The id is stored after the text has been applied.
        leftTextId = id;
    }

    public void setCenterTextId(int id) {
        setCenterText(StringTable.getString(id), -1);
        centerTextId = id;
    }

    public void setRightTextId(int id) {
        setRightText(StringTable.getString(id), -1);
        rightTextId = id;
    }

    public void setLeftText(String text, int icon) {
        leftSlot.setDisabled(false);

        // icon -1 selects text mode; any other value is used as an image and shrinks the slot to
        // 16x16.
        if (icon == -1) {
            leftSlot.fillMode = 3;
            // Only the left slot clears its fill and border colour in text mode.
            leftSlot.fillColor = 0;
            leftSlot.borderColor = 0x00;

            leftSlot.setLabel(text, 0);
            leftSlot.setLabel(text, 1);
        } else {
            leftSlot.setLabel("", 0);
            leftSlot.setLabel("", 1);
            leftSlot.fillMode = 2;

            leftSlot.setImage(icon, 0);
            leftSlot.setImage(icon, 1);
            leftSlot.setSize(16, 16);
        }
    }

    public void setCenterText(String text, int icon) {
        centerSlot.setDisabled(false);

        if (icon == -1) {
            centerSlot.fillMode = 3;

            centerSlot.setLabel(text, 0);
            centerSlot.setLabel(text, 1);

            centerSlot.setImage(icon, 0);
            centerSlot.setImage(icon, 1);
        } else {
            centerSlot.setLabel("", 0);
            centerSlot.setLabel("", 1);
            centerSlot.fillMode = 2;

            centerSlot.setImage(icon, 0);
            centerSlot.setImage(icon, 1);
            centerSlot.setSize(16, 16);
        }

        // setCenterText is the only setter that calls markDirty.
        markDirty();
    }

    public void setRightText(String text, int icon) {
        rightSlot.setDisabled(false);

        if (icon == -1) {
            rightSlot.fillMode = 3;

            rightSlot.setLabel(text, 0);
            rightSlot.setLabel(text, 1);

            rightSlot.setImage(icon, 0);
            rightSlot.setImage(icon, 1);
        } else {
            rightSlot.setLabel("", 0);
            rightSlot.setLabel("", 1);
            rightSlot.fillMode = 2;

            rightSlot.setImage(icon, 0);
            rightSlot.setImage(icon, 1);
            rightSlot.setSize(16, 16);
        }
    }

    public void updateChildren() {
        // Inner width excludes the horizontal padding of 4 on each side: a 240 px bar gives 232.
        int width = getWidth() - paddingLeft - paddingRight;
        int height = getHeight();

        int centerWidth = 0;

        if (!centerSlot.disabled) {
            // A text centre is laid out to measure its natural width; an icon centre keeps its
            // current width, which is 16 after setCenterText.
            if (centerSlot.fillMode != 2) {
                centerSlot.onLayoutUpdate();
            }

            centerWidth = Math.min(centerSlot.getWidth(), width / 3);
        }

        // With width 232 and a centre measuring 100, centerWidth = min(100, 77) = 77 and oneThird
        // = (232 - 77) / 2 = 77.
        int oneThird = (width - centerWidth) / 2;

        // Left text is placed here only when the centre has width; otherwise the block at the end
        // handles it.
        if (leftSlot.fillMode == 2) {
            leftSlot.setBounds(paddingLeft, paddingTop, 16, 16);
        } else if (centerWidth > 0) {
            leftSlot.setBounds(paddingLeft, paddingTop, oneThird, height);
        }

        if (centerSlot.fillMode == 2) {
            // A centred icon is centred vertically: a 46 px bar gives y = (46 - 16) / 2 = 15.
            centerSlot.setBounds(paddingLeft + oneThird, (height - 16) / 2, 16, 16);
        } else {
            centerSlot.setBounds(paddingLeft + oneThird, paddingTop, centerWidth, height);
        }

        if (rightSlot.fillMode == 2) {
            rightSlot.setBounds(width - oneThird - paddingRight, paddingTop, 16, 16);
        } else if (centerWidth > 0) {
            // Layout runs first so getWidth returns the natural width used to right-align the
            // slot.
            rightSlot.onLayoutUpdate();

            rightSlot
                    .setBounds(paddingLeft + width - rightSlot.getWidth(), paddingTop, oneThird, height);
        }

        // This will allow us to crop either the left or right text if center is empty
        if (centerWidth == 0 && leftSlot.fillMode != 2
                && rightSlot.fillMode != 2) {
            leftSlot.onLayoutUpdate();
            rightSlot.onLayoutUpdate();

            // Leaves an 8 px gap between the halves: width 232 gives half = (232 - 8) / 2 = 112.
            int half = (width - 0x08) / 2;

            leftSlot.setBounds(paddingLeft, paddingTop, half, height);
            // The x position uses the width measured just above, before setBounds changes it to
            // half.
            rightSlot.setBounds(paddingLeft + width - rightSlot.getWidth(), paddingTop, half, height);
        }
    }

    public void paintBackground(Graphics g, Rect renderArea) {
        super.paintBackground(g, renderArea);

        Rect bounds = getBounds();

        // Draw a separator line at the top of this area
        g.setColor(0xFFAAAAAA);
        // The line is drawn after the superclass background so it stays on top, across the full
        // width at y 0.
        g.drawLine(0, 0, bounds.size.width, 0);
    }
}
