/*
 * Holds items in one FIFO linked list per priority index, with lower indexes served first, all
 * guarded by one lock. put appends to a list and blocks while that list's positive limit is
 * reached. Takers wait on a single notEmpty condition, and each list has its own notFull condition
 * that removals and clears signal. contains and remove compare items with equals.
 */
package unnamed;

public final class BoundedPriorityQueue {
	
   /**
    * Per-priority capacity; zero or a negative value leaves that priority unbounded, since put
    * waits only when the limit is positive.
    */
   private final int[] limits;
   private int[] counts;
   private QueueNode[] heads;
   private QueueNode[] tails;
   private final Lock lock;
   private final MonitorCondition notEmpty;
   private final MonitorCondition[] notFull;

   public BoundedPriorityQueue(int pri, int[] limits) {
      this.lock = new Lock("BoundedPriorityQueue.m_lock");
      this.notEmpty = this.lock.newCondition();

      // limits must have exactly one entry per priority, for example pri 3 needs three limits, or
      // construction throws.
      if(limits != null && limits.length == pri) {
         this.limits = new int[pri];
         this.counts = new int[pri];
         this.heads = new QueueNode[pri];
         this.tails = new QueueNode[pri];
         this.notFull = new MonitorCondition[pri];

         for(int i = 0; i < pri; ++i) {
            this.limits[i] = limits[i];
            this.counts[i] = 0;
            this.heads[i] = null;
            this.tails[i] = null;
            this.notFull[i] = this.lock.newCondition();
         }

      } else {
         throw new IllegalArgumentException("Limit array size does not match number of priorities.");
      }
   }

   public final boolean contains(Object object, int x) throws InterruptedException {
      QueueNode node = null;
      this.lock.lock();

      try {
         for(node = this.heads[x]; node != null; node = node.next) {
            if(node.item.equals(object)) {
               return true;
            }
         }

         return false;
      } finally {
         this.lock.unlock();
      }
   }

   public final void put(Object object, int x) throws InterruptedException {
      QueueNode node = new QueueNode(this, (QueueNode)null);
      node.item = object;
      this.lock.lock();

      try {
         // With limit 2 and two items queued, the caller waits on this priority's notFull until a
         // take, remove or clear frees a slot; the count is rechecked after each wake.
         if(this.limits[x] > 0) {
            while(this.counts[x] >= this.limits[x]) {
               this.notFull[x].await();
            }
         }

         if(this.counts[x] == 0) {
            this.heads[x] = node;
            this.tails[x] = node;
         } else {
            this.tails[x].next = node;
            this.tails[x] = node;
         }

         ++this.counts[x];
         // Wakes one thread blocked in takeWithTimeout, if any.
         this.notEmpty.signal();
      } finally {
         this.lock.unlock();
      }

   }

   public final boolean remove(Object object) throws InterruptedException {
      boolean removed = false;
      this.lock.lock();

      try {
         boolean empty = true;

         // Only the first equal item, searching from priority 0 upward, is unlinked; the outer
         // loop stops once removed is set.
         for(int x = 0; x < this.heads.length && !removed; ++x) {
            QueueNode prevNode = null;

            for(QueueNode currNode = this.heads[x]; currNode != null; currNode = currNode.next) {
               empty = false;
               if(currNode.item.equals(object)) {
                  removed = true;
                  if(prevNode == null) {
                     this.heads[x] = currNode.next;
                  } else {
                     prevNode.next = currNode.next;
                  }

                  // If the removed node was the tail, the tail moves back to its predecessor,
                  // which is null when the list becomes empty.
                  if(this.tails[x] == currNode) {
                     this.tails[x] = prevNode;
                  }

                  --this.counts[x];
                  this.notFull[x].signal();
                  break;
               }

               prevNode = currNode;
            }
         }

         // a queue with no entries at all reports the removal as done
         if(empty) {
            removed = true;
         }
      } finally {
         this.lock.unlock();
      }

      return removed;
   }

   public final Object take() throws InterruptedException {
      return this.takeWithTimeout(0L);
   }

   public final Object takeWithTimeout(long t) throws InterruptedException {
      this.lock.lock();

      Object item;
      try {
         item = this.pollNext();
         // Only one wait is made; if nothing is queued when it ends, null is returned.
         if(item == null) {
            this.notEmpty.awaitTimeout(t);
            item = this.pollNext();
         }
      } finally {
         this.lock.unlock();
      }

      return item;
   }

   private Object pollNext() {
      Object ret = null;
      for(int x = 0; x < this.counts.length && ret == null; ++x) {
         if(this.heads[x] != null) {
            ret = this.heads[x].item;
            this.heads[x] = this.heads[x].next;
            if(this.heads[x] == null) {
               this.tails[x] = null;
            }

            --this.counts[x];
            // notFull is signalled only when the count drops from the limit to one below it, the
            // one step that can unblock a waiting put.
            if(this.limits[x] > 0 && this.counts[x] == this.limits[x] - 1) {
               this.notFull[x].signal();
            }
         }
      }

      return ret;
   }

   public final void clear() throws InterruptedException {
      this.lock.lock();

      try {
         for(int i = 0; i < this.counts.length; ++i) {
            // Only priorities that were at their positive limit are signalled after being emptied.
            boolean flag = this.counts[i] >= this.limits[i] && this.limits[i] > 0;
            this.heads[i] = null;
            this.tails[i] = null;
            this.counts[i] = 0;
            if(flag) {
               this.notFull[i].signal();
            }
         }

      } finally {
         this.lock.unlock();
      }
   }
}
