/*
 * Runs Runnables at set times on a single thread. Callers add or re-time entries in the tasks
 * vector under lock; an entry is found by the identity of its Runnable, so scheduling the same
 * task again only moves its time. scheduleWake finds the earliest entry and notifies sleepMonitor
 * when it is earlier than before. The run loop collects due entries under the lock, runs them
 * outside it, re-times the repeating ones, then waits until the next due time or a wake. shutdown
 * uses the static instance set by the last constructor call.
 */
package unnamed;

import java.util.Vector;

public final class TimerThread extends Thread
{
	public Vector tasks = null;

	private Lock lock = null;
	private TimerEntry nextTask = null;
	private long nextTime = Long.MAX_VALUE;
	private Object sleepMonitor = new Object();
	/** Set under sleepMonitor when a wake is requested; the sleeper clears it. */
	private boolean wakePending = false;
	private boolean terminated = false;
	private static TimerThread instance = null;
	public static Class timerClass;

	public TimerThread()
	{
		super(loadTimerClass().getName());
		instance = this;
		tasks = new Vector();
		lock = new Lock("BaseTimer.m_timerTaskLock");
	}

	/**
	 * Caches the class object in timerClass; it is used only to name the thread
	 * "unnamed.TimerThread".
	 */
	private static Class loadTimerClass()
	{
		Class rcls = timerClass;
		if (rcls == null)
		{
			try
			{
				rcls = Class.forName("unnamed.TimerThread");
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
			timerClass = rcls;
		}
		return rcls;
	}

	/**
	 * Skips cancelled entries, and on equal times keeps the earliest in the vector. Returns
	 * Long.MAX_VALUE and sets nextTask to null when nothing is pending.
	 */
	private long computeNextTime()
	{
		lock.acquire();
		try
		{
			long nt = Long.MAX_VALUE;
			TimerEntry e = null;
			TimerEntry e2 = null;
			for (int i = 0, j = tasks.size(); i < j; i++)
			{
				e = (TimerEntry) tasks.elementAt(i);
				if (TimerEntry.isCancelled(e))
					continue;
				if (e.time < nt)
				{
					nt = e.time;
					e2 = e;
				}
			}
			nextTask = e2;
			nextTime = nt;
			return nt;
		}
		finally
		{
			lock.release();
		}
	}

	/**
	 * Wakes the sleeper only if the earliest time moved earlier; for example, a task added for
	 * 2000 while the next one is due at 5000 triggers a notify.
	 */
	private void scheduleWake()
	{
		long oldNextTime = nextTime;
		long newNextTime = computeNextTime();
		if (newNextTime < oldNextTime)
		{
			synchronized (sleepMonitor)
			{
				wakePending = true;
				sleepMonitor.notify();
			}
		}
	}

	/**
	 * A delay of zero or less calls fire right away on the caller's thread and returns null.
	 * Otherwise the returned Runnable is the handle for cancel or isScheduled.
	 */
	public final Runnable scheduleCall(final TimerCallback target, final int arg, long delay)
	{
		Runnable rr = null;
		if (target != null)
		{
			if (delay > 0L)
			{
				rr = new Runnable()
				{
					private int   argValue    = 0;
					private TimerCallback targetValue = null;

                    public final void run()
					{
						try
						{
							if (targetValue == null)
								return; // don't bother
                            targetValue.fire(argValue);
						}
						catch (Exception ee)
						{
							Log.writeError("BaseTimer:RunMethodTimerTask: Exception: ", ee);
						}
					}
					{ // instance initializer
						argValue = arg;
						targetValue = target;
					}
				};
				schedule(rr, delay);
			}
			else
			{
				target.fire(arg);
			}
		}
		return rr;
	}

	/**
	 * An existing entry for the same Runnable gets its new time and stays uncancelled; its period
	 * is not changed here, so a repeating entry keeps repeating. After shutdown, calls are
	 * ignored.
	 */
	public final void schedule(Runnable task, long delayMills)
	{
		if (task == null)
		{
			Log.write("Error: null timer task");
			return;
		}
		if (terminated)
			return;
		TimerEntry e = null;
		lock.acquire();
		try
		{
			// now find the existing task in the timer queue
			int i = 0, j = tasks.size();
			for (; i < j; i++)
			{
				e = (TimerEntry) tasks.elementAt(i);
				if (e.task == task) // set new time
					break;
			}
			if (i == j) // didn't find it, so append it
			{
				e = new TimerEntry();
				e.time = System.currentTimeMillis() + delayMills;
				e.task = task;
				TimerEntry.setCancelled(e, false);
				tasks.addElement(e);
			}
			else if (e != null) // have existing timer event
			{ // update time of execution
				e.time = System.currentTimeMillis() + delayMills;
				TimerEntry.setCancelled(e, false);
			}
			scheduleWake();
		}
		finally
		{
			lock.release();
		}
	}

	/**
	 * Like schedule, but also sets the period; the first run comes after delayMills, and later
	 * runs come periodMills after each run finishes.
	 */
	public final void scheduleRepeating(Runnable task, long delayMills, long periodMills)
	{
		if (task == null)
		{
			Log.write("Error: null timer task");
			return;
		}
		if (terminated)
			return;
		TimerEntry e = null;
		lock.acquire();
		try
		{
			// now find the existing task in the timer queue
			int i = 0, j = tasks.size();
			for (; i < j; i++)
			{
				e = (TimerEntry) tasks.elementAt(i);
				if (e.task == task) // set new time
					break;
			}
			if (i == j) // didn't find it, so append it
			{
				e = new TimerEntry();
				e.time = System.currentTimeMillis() + delayMills;
				e.period = periodMills;
				e.task = task;
				TimerEntry.setCancelled(e, false);
				tasks.addElement(e);
			}
			else if (e != null) // have existing timer event
			{ // update time of execution
				e.time = System.currentTimeMillis() + delayMills;
				e.period = periodMills;
				TimerEntry.setCancelled(e, false);
			}
			scheduleWake();
		}
		finally
		{
			lock.release();
		}
	}

	/**
	 * Removes only the first matching entry. If it was the next due task, the next task and time
	 * are recomputed so the sleeper reads the next remaining entry when it wakes.
	 */
	public final boolean cancel(Runnable task)
	{
		if (task == null)
			return false;
		int i = 0, j = 0;
		TimerEntry e = null;
		boolean found = false;
		lock.acquire();
		try
		{
			for (i = 0, j = tasks.size(); i < j; i++)
			{
				e = (TimerEntry) tasks.elementAt(i);
				if (e.task == task)
				{
					tasks.removeElementAt(i);
					found = true;
					if (e == nextTask)
					{
						scheduleWake();
					}
					break;
				}
			}
		}
		finally
		{
			lock.release();
		}
		return found;
	}

	public final boolean isScheduled(Runnable task)
	{
		if (task == null)
			return false;
		lock.acquire();
		try
		{
			int i = 0, j = 0;
			TimerEntry e = null;
			for (i = 0, j = tasks.size(); i < j; i++)
			{
				e = (TimerEntry) tasks.elementAt(i);
				if (e.task == task)
				{
					return true;
				}
			}
			return false;
		}
		finally
		{
			lock.release();
		}
	}

	public final void run()
	{
		Log.write("Starting Timer Task Thread");
		while (Config.running && !terminated)
		{
			try
			{
				runDueTasks();
			}
			catch (Exception e)
			{
				Log.writeError("Exception in BaseTimer.run", e);
			}
		}
	}

	/**
	 * Loops until Config.running is false or shutdown is called, so a single call from run
	 * normally never returns.
	 */
	public final void runDueTasks()
	{
		TimerEntry e = null;
		Vector executeTasks = new Vector();
		long sleepTime = 0L;
		long current, nextTime;
		int i, j;
		while (Config.running && !terminated)
		{
			sleepTime = 0L;
			current = System.currentTimeMillis();
			executeTasks.removeAllElements();
			lock.acquire(); // control access to timer task queue
			try
			{
				// Goes backwards so that removeElementAt does not shift entries not yet visited.
				// One-shot entries leave the queue before they run, so a task that schedules
				// itself again is added as a new entry.
				for (i = tasks.size() - 1; i >= 0; i--)
				{
					e = (TimerEntry) tasks.elementAt(i);
					if (TimerEntry.isCancelled(e))
						continue;
					if (current >= e.time)
					{
						executeTasks.addElement(e);
						if (e.period <= 0)
						{
							tasks.removeElementAt(i);
						}
					}
				}
			}
			finally
			{
				lock.release();
			}

			// due tasks have been collected, now execute them
			// and reschedule the repeating ones
			for (i = 0, j = executeTasks.size(); i < j; i++)
			{
				e = (TimerEntry) executeTasks.elementAt(i);
				try
				{
					e.task.run();
				}
				catch (RuntimeException re)
				{
					Log.writeError("Exception in BaseTimer task", re);
				}
				if (e.period > 0)
					e.time = System.currentTimeMillis() + e.period;
			}

			// compute next execution time
			computeNextTime();

			// wait until the next task is due or the queue changes
			while (sleepTime >= 0 && !terminated)
			{
				nextTime = Long.MAX_VALUE;
				lock.acquire();
				if (nextTask != null)
				{
					nextTime = nextTask.time;
				}
				lock.release();
				if (nextTime < Long.MAX_VALUE)
				{
					sleepTime = nextTime - System.currentTimeMillis();
					// a zero wait would block until notified, so run the due task instead
					if (sleepTime == 0L)
						sleepTime = -1L;
				}
				else
				{
					sleepTime = 0L;
				}
				if (sleepTime >= 0L)
				{
					synchronized (sleepMonitor)
					{
						try
						{
							if (!wakePending)
								sleepMonitor.wait(sleepTime);
						}
						catch (Exception ee)
						{
						}
						// Cleared after each wake so that one request causes only one extra pass.
						wakePending = false;
					}
				}
			}
		}
	}

	/**
	 * Sets terminated and wakes the sleeper so both loops end; later schedule calls are ignored.
	 */
	public static final void shutdown()
	{
		if (instance != null)
		{
			Log.write("BaseTimer terminating");
			instance.terminated = true;
			synchronized (instance.sleepMonitor)
			{
				instance.wakePending = true;
				instance.sleepMonitor.notify();
			}
		}
	}
}
