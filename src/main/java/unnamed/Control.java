/*
 * Base for input widgets whose look follows a numeric state. Values, colors and images are each
 * kept in four slots indexed by state, and the slot for the current state supplies the border
 * color and the background image. State becomes 1 on an incoming type-0 action, 3 while focused
 * and 2 while disabled, and each change is reported to onStateChanged with the previous state. A
 * single static focusOwner is shared by every Control, so taking focus in one control releases it
 * in whichever control held it before.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Control extends Widget {
    public boolean enabled;
    public int state;
    /**
     * Per-state image ids; -1 means no image for that state, and paintBackground then draws only
     * what the superclass draws.
     */
    private int[] images;
    private int[] values;
    private int[] colors;
    /**
     * Shared by all instances; takeFocus and releaseFocus keep it pointing at the one control
     * holding focus, or at null.
     */
    private static Control focusOwner = null;

    /**
     * Each control starts enabled, in state 0 and with no images; handlesInput is set so the
     * superclass treats it as taking input.
     */
    public Control() {
	this.enabled = true;
	this.state = 0;
	this.images = new int[4];
	this.values = new int[4];
	this.colors = new int[4];
	final int length2 = this.images.length;
	for (int i = 0; i < length2; ++i) {
	    this.images[i] = -1;
	}
	final int length3 = this.colors.length;
	for (int j = 0; j < length3; ++j) {
	    this.colors[j] = -16777216;
	}
	this.handlesInput = true;
    }

    /**
     * Stores value n in state slot n2; an index outside 0..3 is ignored and nothing is
     * invalidated.
     */
    public final void setValue(final int n, final int n2) {
	if (n2 >= 0 && n2 < this.values.length) {
	    this.values[n2] = n;
	    this.invalidate();
	}
    }

    public final int getValue(final int n) {
	if (n >= 0 && n < this.values.length) {
	    return this.values[n];
	}
	return 0;
    }

    /**
     * A disabled control stops taking input even when the superclass would accept it.
     */
    final public boolean isHandlesInput() {
	return super.isHandlesInput() && this.enabled;
    }

    public final void setAllColors(final int c) {
	final int length = this.colors.length;
	for (int i = 0; i < length; ++i) {
	    this.colors[i] = c;
	}
	this.invalidate();
    }

    public void setColor(final int n, final int n2) {
	if (n2 >= 0 && n2 < this.colors.length) {
	    this.colors[n2] = n;
	    this.invalidate();
	}
    }

    final public int getColor(final int n) {
	if (n >= 0 && n < this.colors.length) {
	    return this.colors[n];
	}
	return 0;
    }

    final public void setImage(final int n, final int n2) {
	if (n2 >= 0 && n2 < this.images.length) {
	    this.images[n2] = n;
	    this.invalidate();
	}
    }

    final public void setAllImages(final int n) {
	for (int i = 0; i < this.images.length; ++i) {
	    this.images[i] = n;
	    this.invalidate();
	}
    }

    final public int getImage(final int n) {
	if (n >= 0 && n < this.images.length) {
	    return this.images[n];
	}
	return -1;
    }

    public void paintBackground(final Graphics g, final Rect rect) {
	super.paintBackground(g, rect);
	final int image;
	if ((image = this.getImage(this.state)) != -1) {
	    final NinePatch imageE;
	    if ((imageE = ImageResources.getInstance().getImage(image)) != null) {
		// The image is painted as is only when its size matches exactly; for example, a 40x20
		// image on a 60x20 control goes through paintScaled.
		if (this.getWidth() == imageE.getWidth() && getHeight() == imageE.getHeight()) {
		    imageE.paint(g, 0, 0);
		} else {
		    imageE.paintScaled(g, 0, 0, this.getWidth(), getHeight());
		}
	    }
	}
    }

    public final int getState() {
	return this.state;
    }

    /**
     * Enabling a disabled control restores 3 if it is focused, else 0. Disabling always sets 2,
     * and enabling an already enabled control keeps its state. onStateChanged runs only when the
     * state actually changed.
     */
    public final void setEnabled(final boolean enabled) {
	final int state = this.state;
	if (!this.enabled && enabled) {
	    if (this.focused) {
		this.state = 3;
	    } else {
		this.state = 0;
	    }
	} else if (!enabled) {
	    this.state = 2;
	}
	this.enabled = enabled;
	final boolean b = this.state != state;
	if (b) {
	    this.onStateChanged(state);
	}
    }

    public final boolean hasFocus() {
	return Control.focusOwner == this;
    }

    /**
     * The first action in the group decides acceptance: type 0 is accepted only when enabled,
     * types 3 and 4 only when hasEvent(0), and any other type is refused.
     */
    public boolean onEvent(final ItemGroup itemGroup) {
	boolean b = false;
	switch (((Action) itemGroup.items.elementAt(0)).type) {
	    case 0: {
		b = this.enabled;
		break;
	    }
	    case 3:
	    case 4: {
		if (this.hasEvent(0)) {
		    b = true;
		    break;
		}
		break;
	    }
	}
	return b;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    /**
     * With no focusChild the control takes focus itself and then runs onEnter; otherwise it gives
     * focus up.
     */
    public void onDetach() {
	if (this.focusChild == null) {
	    this.takeFocus();
	    this.onEnter();
	    return;
	}
	this.releaseFocus(true);
    }

    /**
     * Only states 0 and 1 become 3. A disabled control in state 2 keeps 2 but is still marked
     * focused and made focusOwner. The previous owner is released after this control's own state
     * change.
     */
    private void takeFocus() {
	final int state = this.state;
	if (this.state == 0 || this.state == 1) {
	    this.state = 3;
	}
	final boolean b = this.state != state;
	this.focused = true;
	if (b) {
	    this.invalidate();
	    this.onStateChanged(state);
	}
	if (Control.focusOwner != null && Control.focusOwner != this) {
	    Control.focusOwner.releaseFocus(true);
	}
	Control.focusOwner = this;
    }

    /**
     * Only a focused control in state 3 drops to 0. focusOwner is cleared only when it is this
     * control, so releasing a non-owner leaves the real owner alone.
     */
    private void releaseFocus(final boolean b) {
	if (this.focused) {
	    final int state = this.state;
	    if (this.state == 3) {
		this.state = 0;
	    }
	    final boolean b2 = this.state != state;
	    this.focused = false;
	    if (b2) {
		this.onStateChanged(state);
		this.invalidate();
	    }
	}
	if (Control.focusOwner == this) {
	    Control.focusOwner = null;
	}
    }

    public void onDeactivate(final boolean b) {
	this.onExit();
	this.releaseFocus(b);
    }

    /**
     * Type 0 sets state 1; types 3 and 4 return to 3 or 0 depending on whether the control is
     * focused.
     */
    public void onEventReceived(final ItemGroup itemGroup) {
	final int kind;
	switch (kind = ((Action) itemGroup.items.elementAt(0)).type) {
	    case 0: {
		final int state = this.state;
		this.state = 1;
		if (this.state != state) {
		    this.onStateChanged(state);
			}
		break;
	    }
	    case 3:
	    case 4: {
		final int state2 = this.state;
		this.state = (this.focused ? 3 : 0);
		if (this.state != state2) {
		    this.onStateChanged(state2);
			}
		break;
	    }
	}
    }

    /**
     * borderColor comes from the values slot of the new state, so setValue drives border colors.
     * Leaving state 3 dismisses a focusable control; the releaseFocus inside dismiss then finds
     * the state is not 3, so no second state change follows.
     */
    public void onStateChanged(final int n) {
	this.borderColor = this.getValue(this.state);
	if (this.state != 3 && this.focusable) {
	    this.dismiss();
	}
    }

    /**
     * The result is focusable whether or not root granted focus.
     */
    public boolean tryShow() {
	if (this.root != null && this.root.requestFocus(this)) {
	    super.tryShow();
	    this.invalidate();
	}
	return this.focusable;
    }

    public boolean isEnabled() {
	return this.enabled;
    }

    public boolean dismiss() {
	final boolean b2;
	if ((b2 = (this.focusable && this.canDismiss()))) {
	    if (this.root != null) {
		this.root.clearFocus(this);
	    }
	    // Released before the flag is cleared, so a focused state 3 falls back to 0.
	    this.releaseFocus(true);
	    super.dismiss();
	}
	return b2;
    }

    public boolean blocksKey(final int i) {
	return false;
    }

    /**
     * Walks the ancestors from parent upward, asking each Control among them; the first one whose
     * blocksKey returns true ends the walk.
     */
    public final boolean anyChildBlocks(final int n) {
	for (Widget parent = this.parent; parent != null; parent = parent.parent) {
	    if (parent instanceof Control && ((Control)parent).blocksKey(n)) {
		return true;
	    }
	}
	return false;
    }

}
