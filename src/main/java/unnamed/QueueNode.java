/*
 * A singly linked node for BoundedPriorityQueue; both constructors ignore their arguments.
 */
package unnamed;

public final class QueueNode {
   public Object item;
   public QueueNode next;

   private QueueNode(BoundedPriorityQueue queue) {
   }

   public QueueNode(BoundedPriorityQueue queue, QueueNode unused) {
      this(queue);
   }
}
