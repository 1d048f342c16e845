/*
 * Checks that EventQueue delivers events by type and source. A null source in subscribe matches
 * any source, while a given source matches only itself. Recorder collects events under its own
 * lock and lets the test wait for a count, capped at 5 s. The second test shows a delayed post
 * replacing a pending one of the same type and source, and cancel dropping a pending post before
 * delivery.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

public class EventQueueTest {

  static class Recorder implements AppEventHandler {
    final Vector seen = new Vector();

    public synchronized void handle(AppEvent evt) {
      seen.addElement(evt);
      notifyAll();
    }

    /**
     * Returns at the deadline even if too few events arrived, so the assertions that follow report
     * the shortfall instead of hanging.
     */
    synchronized void awaitCount(int count) throws InterruptedException {
      long end = System.currentTimeMillis() + 5000;
      while (seen.size() < count && System.currentTimeMillis() < end) {
        wait(50);
      }
    }
  }

  @Test
  public void deliversToSubscribersOfTheTypeAndSourceOnly() throws Exception {
    Object source = new Object();
    Recorder anySource = new Recorder();
    Recorder otherType = new Recorder();
    Recorder otherSource = new Recorder();
    Recorder sameSource = new Recorder();
    EventQueue.subscribe(anySource, 1001, null);
    EventQueue.subscribe(otherType, 1002, null);
    EventQueue.subscribe(otherSource, 1001, new Object());
    EventQueue.subscribe(sameSource, 1001, source);

    AppEvent event = new AppEvent(1001, source, null);
    EventQueue.post(event);
    EventQueue.post(new AppEvent(1002, source, null));
    anySource.awaitCount(1);
    sameSource.awaitCount(1);
    otherType.awaitCount(1);

    assertEquals(1, anySource.seen.size());
    assertSame(event, anySource.seen.elementAt(0));
    assertEquals(1, sameSource.seen.size());
    assertEquals(0, otherSource.seen.size());
    assertEquals(1, otherType.seen.size());
    assertEquals(1002, ((AppEvent) otherType.seen.elementAt(0)).type);

    EventQueue.unsubscribe(anySource, 1001, null);
    EventQueue.post(new AppEvent(1001, source, null));
    sameSource.awaitCount(2);
    assertEquals(1, anySource.seen.size());
  }

  @Test
  public void delayedEventReplacesPendingOneAndCancelDropsIt() throws Exception {
    Object source = new Object();
    Recorder recorder = new Recorder();
    EventQueue.subscribe(recorder, 1003, source);
    EventQueue.post(new AppEvent(1003, source, null), 200L);
    AppEvent last = new AppEvent(1003, source, null);
    EventQueue.post(last, 200L);
    recorder.awaitCount(1);
    // The extra 300 ms outlasts the first post's 200 ms delay, so a second delivery would show up
    // had the replacement not happened.
    Thread.sleep(300);
    assertEquals(1, recorder.seen.size());
    assertSame(last, recorder.seen.elementAt(0));

    EventQueue.post(new AppEvent(1003, source, null), 200L);
    EventQueue.cancel(source, 1003, null);
    Thread.sleep(400);
    assertEquals(1, recorder.seen.size());
  }
}
