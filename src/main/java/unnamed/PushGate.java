/*
 * Coordinates a waiting flag with a close. close blocks until waiting is false, then marks the
 * gate closed. Once closed, setWaiting stores false and returns false, and any call that leaves
 * waiting false wakes threads blocked in close.
 */
package unnamed;

public class PushGate {
    public boolean unused;
    public boolean waiting;
    public boolean closed;
    public Lock lock;
    public Signal condition;

    public PushGate() {
        this.unused = false;
        this.waiting = false;
        this.closed = false;
        this.lock = new Lock("PushContext", false);
        this.condition = new Signal("PushContext");
    }

    public final void close() {
        this.lock.lock();
        try {
            for(; this.waiting; this.condition.awaitLock(this.lock));
            this.closed = true;
        } finally {
            this.lock.unlock();
        }
    }

    public final boolean setWaiting(boolean isAnswered) {
        this.lock.lock();
        try {
            if(this.closed) {
                isAnswered = false;
            }
            this.waiting = isAnswered;
            if(!this.waiting) {
                this.condition.notifyWaiters();
            }
            // Returns the stored value, which after close differs from a true argument.
            return this.waiting;
        } finally {
            this.lock.unlock();
        }
    }
}
