package unnamed;

/** A condition bound to one Lock: waiting releases the lock, as Signal does. */
public final class MonitorCondition {
  private final Lock lock;
  private final Signal signal = new Signal("MonitorCondition");

  public MonitorCondition(Lock lock) {
    this.lock = lock;
  }

  public final void await() throws InterruptedException {
    signal.awaitLock(lock);
  }

  /** A timeout of 0 waits until signalled. */
  public final void awaitTimeout(long timeout) throws InterruptedException {
    signal.awaitWithLock(timeout, lock);
  }

  /**
   * Wakes waiting threads without taking the lock.
   */
  public final void signal() {
    signal.notifyWaiters();
  }
}
