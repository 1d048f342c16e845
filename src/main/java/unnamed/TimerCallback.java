/*
 * Target of TimerThread.scheduleCall, which invokes fire with the int argument given when
 * scheduling.
 */
package unnamed;

public interface TimerCallback
{
	public void fire(int arg);
}
