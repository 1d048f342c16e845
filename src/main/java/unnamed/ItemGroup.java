/*
 * Groups Actions delivered together, with a timestamp and with a mode and level each kept to 0 or
 * 1; itemsFor picks out the actions aimed at one widget.
 */
package unnamed;

import java.util.Vector;

public final class ItemGroup {
    public Vector items;
    public int mode = 0;
    public int level = 0;
    public long timestamp = System.currentTimeMillis();

    public ItemGroup(final int mode, final int level, final long timestamp,
	    final Action action) {

	items = new Vector(1, 2);
	this.setMode(mode);
	this.setLevel(level);
	this.timestamp = timestamp;

	// The constructor's action always lands at index 0, which is the element Control's event
	// handlers read to get the event type.
	this.addItem(action);
    }
    /**
     * Out-of-range values are ignored, leaving the field at its initial 0; setLevel works the same
     * way.
     */
    private void setMode(final int mode) {
	if (mode >= 0 && mode <= 1) {
	    this.mode = mode;
	}
    }
    
    private void setLevel(final int level) {
	if (level >= 0 && level <= 1) {
	    this.level = level;
	}
     
    }


    /**
     * Add an item to be processed
     */
    public final void addItem(final Action ai) {
	items.addElement(ai);
    }

    /**
     * Get items for a specific receiver
     */
    public final Vector itemsFor(final Widget receiver) {
	// Returns null for a null receiver or an empty group; otherwise it returns a possibly empty
	// vector, matching target by identity.
	Vector ret = null;
	final int size = this.items.size();
	if (receiver != null && size > 0) {
	    Action ai;
	    ret = new Vector(1, size - 1);

	    for (int i = 0; i < size; i++) {
		ai = (Action) this.items.elementAt(i);
		if (ai.target == receiver) {
		    ret.addElement(ai);
		}
	    }
	}

	return ret;
    }

}
