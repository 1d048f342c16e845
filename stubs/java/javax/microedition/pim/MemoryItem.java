// Stand-in for a JSR 75 PIM item: the field values of one contact or event, held in memory (see MemoryPim).
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

class MemoryItem implements PIMItem {
    // The store of the list this item belongs to; null for an item parsed from serial format.
    Vector store;
    private final Vector fields = new Vector();
    private final Hashtable values = new Hashtable();
    private final Hashtable attributes = new Hashtable();

    final void addValue(int field, int attrs, Object value) {
        Integer key = new Integer(field);
        Vector v = (Vector) values.get(key);
        if (v == null) {
            v = new Vector();
            values.put(key, v);
            attributes.put(key, new Vector());
            fields.addElement(key);
        }
        v.addElement(value);
        ((Vector) attributes.get(key)).addElement(new Integer(attrs));
    }

    final Object getValue(int field, int index) {
        Vector v = (Vector) values.get(new Integer(field));
        if (v == null) {
            throw new IndexOutOfBoundsException("No value for field " + field);
        }
        return v.elementAt(index);
    }

    final int getAttributes(int field, int index) {
        return ((Integer) ((Vector) attributes.get(new Integer(field))).elementAt(index)).intValue();
    }

    final void copyTo(MemoryItem item) {
        for (int i = 0; i < fields.size(); i++) {
            int field = ((Integer) fields.elementAt(i)).intValue();
            for (int j = 0; j < countValues(field); j++) {
                item.addValue(field, getAttributes(field, j), getValue(field, j));
            }
        }
    }

    public int[] getFields() {
        int[] result = new int[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) fields.elementAt(i)).intValue();
        }
        return result;
    }

    public int countValues(int field) {
        Vector v = (Vector) values.get(new Integer(field));
        return v == null ? 0 : v.size();
    }

    public String getString(int field, int index) {
        return (String) getValue(field, index);
    }

    public long getDate(int field, int index) {
        return ((Long) getValue(field, index)).longValue();
    }

    public int getInt(int field, int index) {
        return ((Integer) getValue(field, index)).intValue();
    }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) getValue(field, index)).booleanValue();
    }

    public byte[] getBinary(int field, int index) {
        return (byte[]) getValue(field, index);
    }

    /**
     * commit adds the item to its list's store once and returns; it does not check whether that
     * list was closed, while JSR 75's commit throws PIMException on a closed list.
     */
    public void commit() throws PIMException {
        if (store == null) {
            throw new PIMException("The item does not belong to a list");
        }
        synchronized (store) {
            if (!store.contains(this)) {
                store.addElement(this);
            }
        }
    }
}
