package unnamed;

/**
 * Callback for periodic ticks and scheduled timeouts, both given a long value.
 */
public interface TickListener {
    boolean onTick(long p0);

    void onTimeout(long p0);
}
