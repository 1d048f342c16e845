/*
 * Lets a task be cancelled and lets callers ask whether it was.
 */
package unnamed;

public interface Cancellable
{

    public abstract boolean isCancelled();

    public abstract void cancel();
}
