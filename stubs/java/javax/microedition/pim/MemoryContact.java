// Stand-in for a JSR 75 PIM contact held in memory (see MemoryPim).
package javax.microedition.pim;

class MemoryContact extends MemoryItem implements Contact {
    public int getPreferredIndex(int field) {
        for (int i = 0; i < countValues(field); i++) {
            if ((getAttributes(field, i) & ATTR_PREFERRED) != 0) {
                return i;
            }
        }
        return -1;
    }
}
