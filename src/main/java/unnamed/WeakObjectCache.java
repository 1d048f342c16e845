/*
 * Hashtable that, unless strong, wraps each value stored by putValue in a WeakReference. get
 * unwraps the value and drops entries whose referent is gone. putValue counts inserts and sweeps
 * all keys once the count reaches maxSize. An overflow LruCache, when set, is consulted by key
 * hash code and also decides size and isEmpty.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

public final class WeakObjectCache extends Hashtable {
   private int maxSize;
   private int pendingCount = 0;
   private boolean strong = false;
   private Lock monitor = null;
   private LruCache overflow = null;

   public WeakObjectCache(int initialCapacity, boolean strong) {
      super(initialCapacity);
      this.strong = strong;
      this.monitor = new Lock("ObjectCache.m_lock");
      if (!strong) {
         // Example: capacity 20 gives 15 and then a threshold of 14; capacity 12 gives 9, which is
         // raised to 10. Strong mode uses 0 and never sweeps.
         int maxSize = initialCapacity * 3 / 4;
         this.maxSize = maxSize > 10 ? maxSize - 1 : 10;
      } else {
         this.maxSize = 0;
      }

   }

   public WeakObjectCache(int initialCapacity) {
      this(initialCapacity, false);
   }

   public WeakObjectCache() {
      this(20);
   }

   /**
    * Cleared entries are purged before the table grows, so only live entries are rehashed.
    */
   public final void rehash() {
      this.purgeWeakRefs();
      super.rehash();
   }

   private void purgeWeakRefs() {
      this.monitor.acquire();

      try {
         Enumeration keys = this.keys();

         while(keys.hasMoreElements()) {
            // get is called only for its side effect of removing entries whose referent is gone.
            this.get(keys.nextElement());
         }

         this.pendingCount = 0;
      } finally {
         this.monitor.release();
      }

   }

   public final Object get(Object key) {
      this.monitor.acquire();

      Object newValue;
      try {
         Object value = super.get(key);
         WeakReference ref;
         // A weak entry returns its referent; if that has been collected, the entry is removed and
         // null is returned. Values stored through the inherited put are not wrapped and come back
         // as they are.
         if (value instanceof WeakReference) {
            newValue = null;
            ref = (WeakReference)value;
            if (ref == null) {
               return null;
            }

            value = ref.get();
            if (value == null) {
               this.remove(key);
            }
         } else if (value == null && this.overflow != null) {
            newValue = this.overflow.get(key.hashCode());
            return newValue;
         }

         newValue = value;
      } finally {
         this.monitor.release();
      }

      return newValue;
   }

   public final Object putValue(Object key, Object value) {
      this.monitor.acquire();

      Object result;
      try {
         result = null;
         if (this.strong) {
            super.put(key, value);
            result = value;
         } else {
            // Weak mode returns the previous referent, which is null if it was absent or
            // collected; strong mode returns the new value itself.
            WeakReference previous = (WeakReference)super.put(key, new WeakReference(value));
            this.countAndMaybePurge();
            if (previous != null) {
               result = previous.get();
            }
         }
      } finally {
         this.monitor.release();
      }

      return result;
   }

   /**
    * Each weak insert counts toward the sweep; when the count reaches maxSize, purgeWeakRefs runs
    * and resets it to 0.
    */
   public final void countAndMaybePurge() {
      if (this.maxSize > 0) {
         this.monitor.acquire();

         try {
            ++this.pendingCount;
            if (this.pendingCount >= this.maxSize) {
               this.purgeWeakRefs();
            }
         } finally {
            this.monitor.release();
         }
      }

   }

   public final Object remove(Object key) {
      Object removed = super.remove(key);
      if (this.overflow != null) {
         this.overflow.remove(key.hashCode());
      }

      return removed;
   }

   public final void clear() {
      super.clear();
      if (this.overflow != null) {
         this.overflow.clear();
      }

   }

   /**
    * In weak mode, value.equals is called against each referent, so value must not be null; a
    * collected referent compares against null.
    */
   public final boolean contains(Object value) {
      boolean found = false;
      if (this.strong) {
         found = super.contains(value);
      } else {
         Enumeration values = super.elements();

         while(!found && values.hasMoreElements()) {
            Object element = values.nextElement();
            if (element instanceof WeakReference) {
               element = ((WeakReference)element).get();
            }

            found = value.equals(element);
         }
      }

      if (!found && this.overflow != null) {
         found = this.overflow.containsValue(value);
      }

      return found;
   }

   public final boolean containsKey(Object key) {
      boolean found = false;
      found = super.containsKey(key);
      if (!found && this.overflow != null) {
         found = this.overflow.containsKey(key.hashCode());
      }

      return found;
   }

   /**
    * When an overflow exists, it alone decides isEmpty and size, and entries in the table itself
    * are ignored.
    */
   public final boolean isEmpty() {
      boolean empty = false;
      if (this.overflow != null) {
         empty = this.overflow.size < 1;
      } else {
         empty = super.isEmpty();
      }

      return empty;
   }

   public final int size() {
      int count = 0;
      if (this.overflow != null) {
         count = this.overflow.size;
      } else {
         count = super.size();
      }

      return count;
   }

   /**
    * Always throws; iterate with keys() and get() instead.
    */
   public final Enumeration elements() {
      throw new RuntimeException("This method is not allowed");
   }

}
