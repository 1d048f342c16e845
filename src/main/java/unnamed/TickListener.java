/*
 * Receives periodic tick and timeout callbacks, each carrying a long id.
 */
package unnamed;

public interface TickListener {
    boolean onTick(long threadId);

    void onTimeout(long threadId);
}
