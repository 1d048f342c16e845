package unnamed;

/**
 * A node of a PooledList, recycled through the list's ObjectPool.
 */
public final class ListNode {
    /**
     * prev and next link neighbouring nodes, and value is the stored element.
     */
    public ListNode prev;
    public ListNode next;
    public Object value;
}
