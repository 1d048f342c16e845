/*
 * Node of LruCache's list; both constructors ignore their arguments.
 */
package unnamed;

public final class LruEntry {
   public int key;
   public Object value;
   public LruEntry prev;
   public LruEntry next;

   private LruEntry(LruCache cache) {
   }

   public LruEntry(LruCache cache, LruEntry ignored) {
      this(cache);
   }
}
