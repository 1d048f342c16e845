/*
 * Maps int keys to values in a doubly linked list kept in recency order, with the most recently
 * used entry at head and the eviction candidate at tail. get and put move the entry to the head,
 * and put evicts the tail once size exceeds maxSize. trimToSize evicts until the new limit is met.
 * Each evicted pair goes to listener.save when a listener is set. Lookups walk the list, so their
 * cost grows with size, and remove and clear drop entries without telling the listener.
 */
package unnamed;

public final class LruCache {
   public int size;
   public int maxSize;
   public NodeSaver listener = null;
   private LruEntry head = null;
   private LruEntry tail = null;

   public LruCache(int maxSize) {
      this.size = 0;
      this.maxSize = maxSize;
   }

   /**
    * Detaches the first entry with the key and returns it, or returns null. The detached entry's
    * own links are left as they were, so callers must reset them.
    */
   private LruEntry unlink(int key) {
      for(LruEntry entry = this.head; entry != null; entry = entry.next) {
         if(entry.key == key) {
            if(entry == this.head) {
               this.head = entry.next;
            } else {
               entry.prev.next = entry.next;
            }

            if(entry == this.tail) {
               this.tail = entry.prev;
            } else {
               entry.next.prev = entry.prev;
            }

            return entry;
         }
      }

      return null;
   }

   public final Object get(int key) {
      LruEntry entry = this.unlink(key);
      if(this.head != null && this.head.key == key) {
         return this.head.value;
      } else if(entry != null) {
         entry.next = this.head;
         if(this.head != null) {
            this.head.prev = entry;
         } else {
            this.tail = entry;
         }

         entry.prev = null;
         this.head = entry;
         return entry.value;
      } else {
         return null;
      }
   }

   public final void put(int key, Object value) {
      LruEntry entry = this.unlink(key);
      if(this.head != null && this.head.key == key) {
         this.head.value = value;
      } else {
         if(entry == null) {
            entry = new LruEntry(this, null);
            entry.key = key;
            ++this.size;
         }

         entry.value = value;
         entry.next = this.head;
         if(this.head != null) {
            this.head.prev = entry;
         } else {
            this.tail = entry;
         }

         entry.prev = null;
         this.head = entry;
         LruEntry evicted;
         // Each put evicts at most one entry. Example: with maxSize 2, putting keys 1, 2 and 3
         // leaves the list 3, 2, 1 with size 3, so key 1 is removed and saved. With maxSize 0 the
         // entry just inserted is itself evicted.
         if(this.size > this.maxSize && (evicted = this.tail) != null) {
            if(this.head == evicted) {
               this.tail = null;
               this.head = null;
            } else {
               this.tail.prev.next = null;
               this.tail = this.tail.prev;
            }

            --this.size;
            if(this.listener != null) {
               this.listener.save(evicted.key, evicted.value);
            }

         }
      }
   }

   public final void growBy(int growSize) {
      if(growSize > 0) {
         // Raising the limit evicts nothing here; trimToSize only stores the larger maxSize.
         this.trimToSize(this.maxSize + growSize);
      } else {
         throw new IllegalArgumentException("growSize must be > 0");
      }
   }

   public final void remove(int key) {
      LruEntry removed;
      if((removed = this.unlink(key)) != null) {
         --this.size;
      }

   }

   public final void clear() {
      this.head = null;
      this.tail = null;
      this.size = 0;
   }

   public final void trimToSize(int newSize) {
      // The limit never drops below 1, so trimToSize(0) keeps one entry; eviction starts at the
      // tail, the least recently used entry.
      int limit = Math.max(1, newSize);
      while(limit < this.size) {
         LruEntry evicted;
         if((evicted = this.tail) != null) {
            if(this.head == evicted) {
               this.tail = null;
               this.head = null;
            } else {
               this.tail.prev.next = null;
               this.tail = this.tail.prev;
            }

            --this.size;
            if(this.listener != null) {
               this.listener.save(evicted.key, evicted.value);
            }
         }
      }

      this.maxSize = limit;
   }

   private LruEntry getEntryAt(int index) {
      // Index 0 is the most recently used entry; an index at or past size returns null.
      int position = 0;

      for(LruEntry entry = this.head; entry != null; entry = entry.next) {
         if(position == index) {
            return entry;
         }

         ++position;
      }

      return null;
   }

   public final boolean containsValue(Object value) {
      for(LruEntry entry = this.head; entry != null; entry = entry.next) {
         if(entry.value.equals(value)) {
            return true;
         }
      }

      return false;
   }

   public final boolean containsKey(int key) {
      // Unlike get, checking for a key leaves the order unchanged.
      for(LruEntry entry = this.head; entry != null; entry = entry.next) {
         if(entry.key == key) {
            return true;
         }
      }

      return false;
   }

   public final Object valueAt(int index) {
      LruEntry entry;
      return (entry = this.getEntryAt(index)) != null?entry.value:null;
   }
}
