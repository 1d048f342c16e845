/*
 * Keeps pending events in two parallel Vectors, events and dueTimes, both guarded by the events
 * monitor. The first post starts a single worker thread, and later posts reuse it. That thread
 * loops on next, which takes the first entry whose due time has passed. It then looks up matching
 * subscriptions under the subscriptions lock and calls each handler after releasing it, so a
 * handler may subscribe, unsubscribe or post without holding either lock.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Static event queue: events are delivered in order, on the queue's own thread, to every handler
 * subscribed to their type whose source filter is null or the event's source.
 */
public final class EventQueue implements Runnable {
  private static final Vector subscriptions = new Vector();
  private static final Vector events = new Vector();
  /**
   * Entry i holds the due time in milliseconds of event i, so every add or remove touches both
   * Vectors at the same index.
   */
  private static final Vector dueTimes = new Vector();
  private static Thread thread = null;

  public static void subscribe(AppEventHandler handler, int type, Object source) {
    CacheKey key = new CacheKey(handler, type, source);
    synchronized (subscriptions) {
      if (!subscriptions.contains(key)) {
        subscriptions.addElement(key);
      }
    }
  }

  public static void unsubscribe(AppEventHandler handler, int type, Object source) {
    synchronized (subscriptions) {
      subscriptions.removeElement(new CacheKey(handler, type, source));
    }
  }

  public static void post(AppEvent event) {
    post(event, 0L);
  }

  public static void post(Object source, int type, Hashtable properties) {
    post(new AppEvent(type, source, properties), 0L);
  }

  /** A delayed event replaces a pending one of the same type and source. */
  public static void post(AppEvent event, long delay) {
    synchronized (events) {
      if (delay > 0L) {
        // Only delayed posts replace an existing entry; immediate posts with the same type and
        // source simply queue up. Sources are matched by identity.
        remove(event.source, event.type);
      }
      events.addElement(event);
      dueTimes.addElement(new Long(System.currentTimeMillis() + delay));
      // The thread is created under the events lock, so concurrent first posts start only one.
      if (thread == null) {
        thread = new Thread(new EventQueue(), "EventQueue");
        thread.start();
      }
      // Wakes next so it rescans and recomputes its wait with the new entry included.
      events.notifyAll();
    }
  }

  public static void cancel(Object source, int type, Hashtable properties) {
    synchronized (events) {
      remove(source, type);
    }
  }

  private static void remove(Object source, int type) {
    // Walks backwards so removing an entry does not shift the indices still to be visited.
    for (int i = events.size() - 1; i >= 0; i--) {
      AppEvent pending = (AppEvent) events.elementAt(i);
      if (pending.type == type && pending.source == source) {
        events.removeElementAt(i);
        dueTimes.removeElementAt(i);
      }
    }
  }

  private static AppEvent next() throws InterruptedException {
    synchronized (events) {
      while (true) {
        long now = System.currentTimeMillis();
        long wait = 0L;
        // The first due entry in list order is taken, not the one with the earliest time. The scan
        // also keeps the shortest remaining wait: at now=1000 with entries due at 1500 and 1200,
        // wait becomes 200.
        for (int i = 0; i < events.size(); i++) {
          long due = ((Long) dueTimes.elementAt(i)).longValue();
          if (due <= now) {
            AppEvent event = (AppEvent) events.elementAt(i);
            events.removeElementAt(i);
            dueTimes.removeElementAt(i);
            return event;
          }
          if (wait == 0L || due - now < wait) {
            wait = due - now;
          }
        }
        // With nothing queued, wait stays 0, and wait(0) blocks until a post notifies.
        events.wait(wait);
      }
    }
  }

  public void run() {
    while (true) {
      AppEvent event;
      try {
        event = next();
      }
      catch (InterruptedException ex) {
        // Interruption is the only way the delivery loop ends.
        return;
      }
      Vector targets = new Vector();
      synchronized (subscriptions) {
        for (int i = 0; i < subscriptions.size(); i++) {
          CacheKey key = (CacheKey) subscriptions.elementAt(i);
          // The source filter is compared by identity, and a null filter matches every source.
          if (key.index == event.type && (key.value == null || key.value == event.source)) {
            targets.addElement(key.handler);
          }
        }
      }
      for (int i = 0; i < targets.size(); i++) {
        try {
          ((AppEventHandler) targets.elementAt(i)).handle(event);
        }
        catch (Throwable ex) {
          // Each handler is called in its own try, so one failure is logged without skipping the
          // rest or stopping the thread.
          Log.writeError("Exception delivering event " + event.type, ex);
        }
      }
    }
  }
}
