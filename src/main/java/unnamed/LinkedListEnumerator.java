/*
 * Walks a pooled linked list node by node and takes the list's read lock whenever it follows a
 * next link.
 */
package unnamed;

import java.util.Enumeration;

public final class LinkedListEnumerator implements Enumeration {
    public PooledList list;
    public ListNode current;

    public LinkedListEnumerator(PooledList list) {
        this.list = list;
        // Starts on the head node, and nextElement advances before returning a value, so the
        // head's value is reachable only through currentValue.
        this.current = this.list.head;
    }

    public final Object currentValue() {
        return this.current != null ? this.current.value : null;
    }

    public final boolean hasCurrent() {
        return this.current != null;
    }

    public final boolean hasNext() {
        this.list.listLock.acquireRead();
        try {
            if (this.current != null) {
                // Reports whether a node follows the current one, not whether the current one
                // exists; on an empty list it returns false.
                return this.current.next != null;
            } else {
                return false;
            }
        } finally {
            this.list.listLock.releaseRead();
        }
    }

    public final boolean hasMoreElements() {
        return this.hasNext();
    }

    public final Object nextElement() {
        this.list.listLock.acquireRead();

        try {
            if (this.current != null) {
                this.current = this.current.next;
            }

            return this.currentValue();
        } finally {
            this.list.listLock.releaseRead();
        }
    }
}
