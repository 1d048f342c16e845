/*
 * Focusable checkbox control made of an image label and a marquee text, with six states in two
 * mirrored groups: 0-2 and 3-5, where 0 and 3 are unchecked and the rest checked. stateSizes maps
 * each state to the image record shown in the label, and setState is the one place that changes
 * state2, reporting to the listener through onItemRemoved unless the move is only to the mirrored
 * state. Key 4, action type 3 and setChecked flip the check, choosing the group from Control's
 * getState(); onStateChanged moves between the groups. onLayoutUpdated sets the height, and
 * updateChildren places label and text, reversing them for right-to-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ToggleField extends Control {
    private byte state2 = (byte) 0;
    private ImageView label;
    public MarqueeLabel inputField;
    public ToggleFieldListener listener;
    /**
     * Image record id for each state 0 to 5, applied to the label by setState.
     */
    private int[] stateSizes = new int[6];
    public int gap = 6;
    public boolean debounce = false;

    public ToggleField() {
        this(null);
    }

    public ToggleField(ToggleFieldListener listener) {
        this(listener, 0);
    }

    public ToggleField(ToggleFieldListener listener, int mode) {
        focusable = true;
        this.listener = listener;
        label = new ImageView();
        inputField = new MarqueeLabel();
        addChild(label);
        addChild(inputField);
        label.focusable = false;
        inputField.focusable = false;
        inputField.setWrapMode(-1);

        // Defaults are fixed ids; modes 1 and 2 take a pair from ImageResources and use it for
        // both groups. Unchecked states 0 and 3 get the second value (sizeB or sizeD), checked
        // states the first, and the label starts on sizeB to match state 0.
        int sizeA = 20;
        int sizeB = 18;
        int sizeC = 21;
        int sizeD = 19;
        if (mode == 1) {
            sizeA = ImageResources.getInstance().getUpIndex();
            sizeB = ImageResources.getInstance().getDownIndex();
            sizeC = sizeA;
            sizeD = sizeB;
        } else if (mode == 2) {
            sizeA = ImageResources.getInstance().getLeftIndex();
            sizeB = ImageResources.getInstance().getRightIndex();
            sizeC = sizeA;
            sizeD = sizeB;
        }

        stateSizes[0] = sizeB;
        stateSizes[1] = sizeA;
        stateSizes[2] = sizeA;
        stateSizes[3] = sizeD;
        stateSizes[4] = sizeC;
        stateSizes[5] = sizeC;
        label.setRecordId(sizeB);
    }

    public final void setText(String text) {
        inputField.setText(text);
        markDirty();
    }

    public final void setMaxLength(int length) {
        inputField.setFontSize(length);
        markDirty();
    }

    public final void setState(byte state, boolean notify) {
        byte previous;
        // Values outside 0 to 5 and repeats of the current state are ignored, with no redraw and
        // no notice.
        if (state >= 0 && state < 6 && (previous = state2) != state) {
            state2 = state;
            label.setRecordId(stateSizes[state]);
            if (listener != null && notify) {
                // states 0-2 and 3-5 mirror each other; switching to the mirrored state is not reported
                int changed = 0;
                switch (previous) {
                    case 0:
                        if (state != 3) {
                            changed = 1;
                        }
                        break;
                    case 1:
                        if (state != 4) {
                            changed = 1;
                        }
                        break;
                    case 2:
                        if (state != 5) {
                            changed = 1;
                        }
                        break;
                    case 3:
                        if (state != 0) {
                            changed = 1;
                        }
                        break;
                    case 4:
                        if (state != 1) {
                            changed = 1;
                        }
                        break;
                    case 5:
                        if (state != 2) {
                            changed = 1;
                        }
                        break;
                }

                if (changed != 0) {
                    listener.onItemRemoved(this);
                }
            }

            invalidate();
        }
    }

    public final void setChecked(boolean checked) {
        setCheckedState(checked, true);
    }

    /**
     * Group choice goes by getState() from Control, not by state2: with getState() 3, checked
     * gives 4 and unchecked 3, otherwise 1 or 0.
     */
    public final void setCheckedState(boolean checked, boolean notify) {
        int newState;
        if (getState() == 3) {
            newState = checked ? 4 : 3;
        } else {
            newState = checked ? 1 : 0;
        }

        setState((byte) newState, notify);
    }

    /**
     * Key 4 flips the check only while focusable; any key not handled here goes to the superclass.
     */
    public final boolean handleKey(int arg, int keyCode) {
        boolean handled = false;
        if (focusable) {
            switch (keyCode) {
                case 4:
                    setChecked(!isChecked());
                    handled = true;
                    break;
            }
        }

        if (!handled) {
            handled = super.handleKey(arg, keyCode);
        }

        return handled;
    }

    public final boolean isChecked() {
        if (state2 != 0 && state2 != 3) {
            return true;
        }

        return false;
    }

    private void toggle() {
        // States 1 and 4 become unchecked; 0, 2, 3 and 5 become checked (1 or 4), with the group
        // again taken from getState().
        if (state2 != 0 && state2 != 2 && state2 != 3 && state2 != 5) {
            if (getState() == 3) {
                setState((byte) 3, true);
            } else {
                setState((byte) 0, true);
            }
        } else if (getState() == 3) {
            setState((byte) 4, true);
        } else {
            setState((byte) 1, true);
        }

        label.invalidate();
    }

    public final void onEventReceived(ItemGroup group) {
        super.onEventReceived(group);
        // Reads the first item of the group as an Action; only type 3 toggles.
        switch (((Action) group.items.elementAt(0)).type) {
            case 3:
                toggle();
                break;
        }
    }

    public final void onStateChanged(int i) {
        super.onStateChanged(i);
        // Acts only when i and getState() are 0 and 3 in either order; state2 then moves to its
        // mirror, e.g. 2 becomes 5, which setState does not report to the listener.
        if (i == 0 && getState() == 3 || i == 3 && getState() == 0) {
            int next = 0;
            switch (state2) {
                case 0:
                    next = 3;
                    break;
                case 1:
                    next = 4;
                    break;
                case 2:
                    next = 5;
                    break;
                case 3:
                    next = 0;
                    break;
                case 4:
                    next = 1;
                    break;
                case 5:
                    next = 2;
                    break;
            }
            setState((byte) next, true);
            if (getState() == 3) {
                tryShow();
            }
            label.invalidate();
        }
    }

    /**
     * The text is laid out only when non-empty, its width being what the paddings, gap and label
     * leave: 200 wide with padding 4 and 4, gap 6 and label 24 gives 162. Text taller than the
     * inner height is clipped, and the shorter of label and text is centred vertically. Left to
     * right, the label sits 2 pixels left of the padding and the text follows it directly; right
     * to left, the text starts at the padding and the label follows after the gap.
     */
    public final void updateChildren() {
        Rect bounds;
        bounds = this.getBounds();
        int paddingLeft;
        paddingLeft = this.paddingLeft;
        int paddingRight;
        paddingRight = this.paddingRight;
        int paddingTop;
        paddingTop = this.paddingTop;
        int paddingBottom;
        paddingBottom = this.paddingBottom;
        label.onLayoutUpdate();
        Rect labelBounds;
        (labelBounds = label.getBounds()).position.x = paddingLeft;
        labelBounds.position.y = paddingTop;
        if (inputField.text != null && inputField.text.length() > 0) {
            int width;
            width = bounds.size.width - paddingLeft - paddingRight - gap
                    - labelBounds.size.width;
            inputField.setWidth(width);
            Rect textBounds;
            if ((textBounds = inputField.getBounds()).size.height + paddingTop
                    + paddingBottom > bounds.size.height) {
                textBounds.size.height = bounds.size.height - paddingTop - paddingBottom;
            }
            textBounds.position.x = paddingLeft;
            textBounds.position.y = paddingTop;
            if (labelBounds.size.height > textBounds.size.height) {
                textBounds.position.y += (labelBounds.size.height - textBounds.size.height) / 2;
            } else {
                labelBounds.position.y += (textBounds.size.height - labelBounds.size.height) / 2;
            }
            if (Config.rightToLeft) {
                inputField.setBounds(textBounds);
                labelBounds.position.x = textBounds.position.x
                        + textBounds.size.width + gap;
            } else {
                labelBounds.position.x = textBounds.position.x - 2;
                textBounds.position.x = labelBounds.position.x
                        + labelBounds.size.width;
                inputField.setBounds(textBounds);
            }
        }
        label.setBounds(labelBounds);
    }

    public final void onAttach() {
    }

    /**
     * Height is the vertical padding plus the taller of text and label, e.g. 4 + 4 + max(30, 24) =
     * 38; the width is kept.
     */
    public final void onLayoutUpdated() {
        int padding;
        padding = paddingTop + paddingBottom;
        label.onLayoutUpdate();
        int textHeight;
        textHeight = 0;
        if (inputField.text != null && inputField.text.length() > 0) {
            int textWidth;
            textWidth = getWidth() - paddingLeft - paddingRight - gap
                    - label.getWidth();
            inputField.setWidth(textWidth);
            textHeight = inputField.getHeight();
        }
        int height;
        height = padding + Math.max(textHeight, label.getHeight());
        setSize(getWidth(), height);
    }

    public final void paintBackground(Graphics graphics, Rect bounds) {
        super.paintBackground(graphics, bounds);
    }

    /**
     * The listener hears onItemAdded before the superclass handles deactivation.
     */
    public final void onDeactivate(boolean notifyListener) {
        if (notifyListener && listener != null) {
            listener.onItemAdded(this);
        }
        super.onDeactivate(notifyListener);
    }
}
