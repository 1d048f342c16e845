/*
 * Mutual-exclusion lock built on this object's monitor. th holds the owning thread and depth
 * counts its nested acquires; re-entry throws when the lock was made non-reentrant. A waiting
 * acquire loops on wait and logs a deadlock warning from the third pass on. unlock releases
 * ownership and notifies one waiter when depth reaches zero. An owner whose thread has died is
 * dropped on the next acquire.
 */
package unnamed;

public final class Lock {
	
	private Thread th=null;
	private int depth = 0;
	private String name="";
	private boolean reentrant=true;
	
	public Lock(String name)
	{
		this.name=name;
	}
	
	public Lock(String name,boolean reentrant)
	{
		this.name=name;
		this.reentrant=reentrant;
	}
	
	public final String toString()
	{
	
		StringBuffer sb= new StringBuffer("Semaphore ");
		sb.append('\"');
		sb.append(this.name);
		sb.append('\"');
		return sb.toString();
	}
	
	public final boolean tryLock()
	{
		return tryLock(0);
	}
	
	public final boolean tryLock(long timeout)
	{
		return acquireLock(true,timeout);
	}
	
	public final void lock()
	{
		acquireLock(false,0);
	}
	
	/**
	 * lock waits in 2000 ms slices until the lock is free. tryLock(0) never waits. tryLock with a
	 * positive timeout waits once for up to that long and then gives up if the lock is still held.
	 * Interrupts are ignored.
	 */
	private synchronized boolean acquireLock(boolean tryLock,long timeout) 
	{	
		Thread caller = Thread.currentThread();
		
		int count=0;
		int maxWait = 2000;
		boolean result=false;
		
		
		// A dead owner would otherwise hold the lock forever, so it is cleared and depth reset.
		if(this.th !=null && !this.th.isAlive())
		{
			Log.write("Semaphore " + this.name + " has a dead thread: " + this.th.getName());
			this.th = null;
			this.depth=0;
		}
		
		if (this.th == caller)		
		{
			if (!this.reentrant)
			{
				StringBuffer sb = new StringBuffer("Re-entry into non-reentrant Semaphore ");
				sb.append(this.name);
		        sb.append(" by thread "); 
		        sb.append(this.th.getName());
		        throw new IllegalMonitorStateException(sb.toString());
			}
			this.depth++;
			result=true;
		}else
		{
			if (!tryLock || (tryLock &&timeout>0))
			{
				while(this.th !=null)
				{
					if (count>1)
					{
						 String src = caller.getName();
				         String dst = this.th.getName();
				         if (src == null || src.length() == 0)
				         {
				        	 src = caller.toString();
				         }
				         if (dst == null|| dst.length() == 0)
				         {
				        	 dst = this.th.toString();
				         }
				         StringBuffer msg = new StringBuffer("Deadlock Warning: Thread \"");
				         msg.append(src);
				         msg.append("\" trying to acquire Semaphore \"") ;
				         msg.append(this.name);
				         msg.append("\".  Currently owned by Thread \"");
				         msg.append(dst) ;
				         msg.append("\"");
				         Log.write(msg.toString());
				         
					}
					try {
						// lock passes 0, so each of its waits lasts up to 2000 ms before it checks
						// th again.
						if (timeout <=0)
						{
							timeout = maxWait;
						}
						this.wait(timeout);
					}catch(InterruptedException ignore)
					{
						
					}
					count++;
					if (tryLock)
					{
						break;
					}
					
				}
			}
			// For tryLock(0) this is the only check, and result stays false while another thread
			// owns the lock.
			if (this.th ==null)
			{
				this.th = Thread.currentThread();
				this.depth=1;
				result=true;
			}
		}
		
		return result;
				
	}
	
	public final void acquire()
	{
		lock();
	}

	public final void release()
	{
		unlock();
	}

	public final MonitorCondition newCondition()
	{
		return new MonitorCondition(this);
	}

	/**
	 * Threads that do not own the lock get 0.
	 */
	public final synchronized int getHoldCount()
	{
		int depth = 0;
		if (this.th == Thread.currentThread())
		{
			depth = this.depth;
		}
		return depth;
	}
	
	/**
	 * Calls from a thread that does not own the lock do nothing. notify wakes one waiter, which
	 * checks th again in its loop.
	 */
	public final synchronized void unlock()
	{
		if (this.th == Thread.currentThread())
		{
			if (this.depth>0)
			{
				this.depth--;
			}
			if (this.depth == 0)
			{
				this.th=null;
				this.notify();
			}
		}
	}

}
