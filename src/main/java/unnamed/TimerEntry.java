/*
 * One queued TimerThread task, due at absolute time in milliseconds; a period above zero makes it
 * repeat, and cancelled entries are skipped.
 */
package unnamed;

public final class TimerEntry
{
	public long time = 0L;
	public Runnable task = null;
	public long period = 0L; // used for repeating timers

	private boolean cancelled = false;

	public static final boolean isCancelled(TimerEntry tt)
	{
		return tt.cancelled;
	}

	public static final void setCancelled(TimerEntry tt, boolean val)
	{
		tt.cancelled = val;
	}
}
