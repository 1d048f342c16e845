/*
 * Extends PushGate with an int handed from one thread to another under the inherited lock.
 */
package unnamed;

public final class PendingChatGate extends PushGate
{
  public long timestamp;
  public boolean active;
  private int pendingValue;

  public PendingChatGate()
  {
    this.timestamp = 0L;
    this.pendingValue = 0;
  }

  /**
   * Publishes the value, marks the gate closed and no longer waiting, then wakes waiters, all
   * while holding the lock.
   */
  public final void setPendingValue(int value)
  {
    this.lock.acquire();

    try
    {
      this.pendingValue = value;

      this.closed = true;

      this.waiting = false;

      this.condition.notifyWaiters();
    }
    finally
    {
      this.lock.release();
    }
  }

  public final int takePendingValue(boolean resetFlag)
  {
    this.lock.acquire();

    try
    {
      int value = this.pendingValue;

      if (resetFlag)
      {
        this.pendingValue = 0;
      }
      return value;
    }
    finally
    {
      this.lock.release();
    }
  }
}
