/*
 * Wraps Java's wait and notifyAll on the instance monitor. awaitWithLock can release a Lock while
 * waiting and take it back afterwards, so another thread can take the lock and call notifyWaiters.
 */
package unnamed;

public final class Signal {
    public String text = null;

    public Signal(String label) {
        text = (new StringBuffer()).append("Signal \"").append(label).append("\"").toString();
    }

    public final String toString() {
        return text;
    }

    public final void waitMillis(long delay) {
        awaitWithLock(delay, null);
    }

    public final void awaitLock(Lock lock) {
        awaitWithLock(0L, lock);
    }

    /**
     * A timeout of 0 means Object.wait blocks until notified. An interrupt is logged and
     * swallowed, so the caller returns as if it had been woken.
     */
    public final void awaitWithLock(long timeout, Lock lock) {
        synchronized (this) {
            if (lock != null) {
                // A single unlock would leave a lock held twice still locked, and the waiting
                // thread would keep the lock while waiting.
                if (lock.getHoldCount() > 1)
                    throw new IllegalMonitorStateException("Signal cannot unlock a re-entrant lock that has been locked more than once.");
                lock.unlock();
            }
            try {
                wait(timeout);
            } catch (InterruptedException e) {
                Log.write((new StringBuffer()).append(text).append(" interrupted.").toString());
            }
        }
        // The lock is taken back outside the synchronized block, so the thread does not hold the
        // monitor while it blocks on the lock.
        if (lock != null)
            lock.lock();
    }

    public final synchronized void notifyWaiters() {
        notifyAll();
    }

}
