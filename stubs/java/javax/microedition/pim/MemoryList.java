// Stand-in for an open JSR 75 PIM list: a view on one of MemoryPim's in-memory stores.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

class MemoryList implements PIMList {
    private final int type;
    private final String name;
    private final Vector store;
    private boolean closed;

    MemoryList(int type, String name, Vector store) {
        this.type = type;
        this.name = name;
        this.store = store;
    }

    public String getName() {
        return name;
    }

    public void close() throws PIMException {
        closed = true;
    }

    public Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("The list is closed");
        }
        Vector copy = new Vector();
        synchronized (store) {
            for (int i = 0; i < store.size(); i++) {
                copy.addElement(store.elementAt(i));
            }
        }
        return copy.elements();
    }

    public int getFieldDataType(int field) {
        // Here every field but an event's START or END reports STRING, where JSR 75 throws for a
        // field the list lacks.
        if (type == PIM.EVENT_LIST && (field == Event.START || field == Event.END)) {
            return PIMItem.DATE;
        }
        return PIMItem.STRING;
    }

    // A copy of the item that belongs to this list; commit() adds it to the store.
    final MemoryItem bind(PIMItem item, MemoryItem copy) {
        ((MemoryItem) item).copyTo(copy);
        copy.store = store;
        return copy;
    }
}
