/*
 * Doubly linked list whose nodes are borrowed from an ObjectPool and given back on removal. add
 * pushes at the head, so walking from head yields the newest item first; when threadSafe is set,
 * add refuses an item already present. size and links are read under the read lock and changed
 * under the write lock, with lookup and unlinking taking the lock separately.
 */
package unnamed;

public final class PooledList {
    public int size;
    public boolean threadSafe;
    public ListNode head;
    public ListNode tail;
    public ObjectPool nodePool;
    public ReadWriteLock listLock;
    /**
     * Static cache of the ListNode class, shared by every list and handed to each pool.
     */
    public static Class entryClass;

    public PooledList() {
        this(false, 0);
    }

    public PooledList(boolean safe, int maxNodes) {
        size = 0;
        head = null;
        tail = null;
        threadSafe = safe;
        listLock = new ReadWriteLock("LinkedList.m_lock");

        // The node class is looked up once and cached
        Class cls = entryClass;
        if (cls == null) {
            try {
                cls = Class.forName("unnamed.ListNode");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }

            entryClass = cls;
        }

        // create supplies new ListNode instances to the pool.
        nodePool = new ObjectPool(cls, maxNodes) {
            public final PooledList owner;

            {
                owner = PooledList.this;
            }

            public final Object create() {
                return new ListNode();
            }
        };
    }

    public final int size() {
        listLock.acquireRead();
        try {
            return size;
        } finally {
            listLock.releaseRead();
        }
    }

    /**
     * Returns false only when threadSafe is set and an equal item is already in the list.
     */
    public final boolean add(Object item) {
        if (threadSafe && contains(item)) {
            return false;
        }

        ListNode node = (ListNode) nodePool.acquire();
        node.value = item;

        listLock.acquireWrite();
        try {
            if (size > 0) {
                node.next = head;
                head.prev = node;
                head = node;
            } else {
                tail = node;
                head = node;
            }

            size++;
        } finally {
            listLock.releaseWrite();
        }

        return true;
    }

    public final Object remove(Object item) {
        ListNode node = findNode(item);
        return removeNode(node);
    }

    public final boolean contains(Object item) {
        ListNode node;
        return (node = findNode(item)) != null;
    }

    /**
     * Walks from head and returns the first node whose value equals searchFor, or null; equals is
     * called on the stored value.
     */
    public final ListNode findNode(Object searchFor) {
        listLock.acquireRead();
        try {
            for (ListNode node = head; node != null; node = node.next) {
                if (node.value.equals(searchFor)) {
                    return node;
                }
            }

        } finally {
            listLock.releaseRead();
        }
        return null;
    }

    /**
     * A null node, which remove passes for an absent item, returns null without touching the list.
     */
    public final Object removeNode(ListNode node) {
        Object removed = null;

        if (node != null) {
            removed = node.value;

            listLock.acquireWrite();
            try {
                // A single node clears both ends; otherwise each neighbour links past the node, or
                // head or tail moves.
                if (size == 1) {
                    head = null;
                    tail = null;
                } else {
                    if (head != node) {
                        node.prev.next = node.next;
                    } else {
                        head = node.next;
                    }

                    if (tail != node) {
                        node.next.prev = node.prev;
                    } else {
                        tail = node.prev;
                    }
                }

                // Links and value are cleared so the pooled node keeps no reference into the list
                // or to the item.
                node.next = null;
                node.prev = null;
                node.value = null;
                size--;
            } finally {
                listLock.releaseWrite();
            }

            // The node is returned to the pool after the write lock is released.
            nodePool.release(node);
        }

        return removed;
    }

    public final LinkedListEnumerator enumerator() {
        return new LinkedListEnumerator(this);
    }
}
