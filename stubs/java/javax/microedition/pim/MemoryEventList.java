// Stand-in for a JSR 75 PIM event list: the in-memory calendar (see MemoryPim).
package javax.microedition.pim;

import java.util.Vector;

class MemoryEventList extends MemoryList implements EventList {
    MemoryEventList(String name, Vector store) {
        super(PIM.EVENT_LIST, name, store);
    }

    public Event importEvent(Event item) {
        return (Event) bind(item, new MemoryEvent());
    }
}
