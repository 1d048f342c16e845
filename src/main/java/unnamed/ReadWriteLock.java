/*
 * Reentrant read-write lock built on this object's monitor: many threads may hold it for reading,
 * one for writing, and each thread's nested holds are counted. Readers and their counts sit in two
 * parallel lists at the same index, while writer, writeHolds and pendingWriter track the writing
 * side. A writer that must wait for other readers sets pendingWriter, which stops new readers, and
 * releaseRead interrupts it once the last other reader leaves. Waits are bounded by a timeout and
 * retried in a loop, logging a warning when one blocking thread persists past 4000 ms, and dead
 * threads are purged on each attempt.
 */
package unnamed;

import java.util.Vector;

public final class ReadWriteLock
{
    /**
     * holdCounts keeps each reader's nesting count at the same index, so both lists must always be
     * changed together.
     */
    public Vector readers;
    public IntVector holdCounts;
    /**
     * A writer waiting for other readers to leave; while set, acquireRead admits no reader that
     * does not already hold the lock.
     */
    public Thread pendingWriter;
    public Thread writer;
    public int writeHolds;
    public String lockName;
    
    public ReadWriteLock(String lockName)
    {
        readers = new Vector(5);
        holdCounts = new IntVector(5, 5, false);
        pendingWriter = null;
        writer = null;
        writeHolds = 0;
        this.lockName = lockName;
    }
    
    
    /**
     * Removes all threads that have been killed in an aborted state.
     *
     * MUST BE CALLED WITHIN exclusive synchronized block.
     */
    private void removeDeadThreads()
    {
        if(writer != null && !writer.isAlive())
        {
            writer = null;
            writeHolds = 0;
        }
        if(pendingWriter != null && !pendingWriter.isAlive())
        {
            pendingWriter = null;
            writeHolds = 0;
        }
        Thread reader;
        int size = readers.size();
        // Scanning from the end keeps indices still to be checked valid as dead readers are
        // removed.
        for(int i = size -1; i >= 0; --i)
        {
            reader = (Thread) readers.elementAt(i);
            if(!reader.isAlive())
            {
                readers.removeElementAt(i);
                holdCounts.removeAt(i);
            }
        }
    }
    

    public final synchronized boolean acquireWrite()
    {
        return acquireWrite(false, 0);
    }
    
    public final synchronized boolean acquireWrite(boolean fBail, long timeout)
    {
        Thread caller;
        boolean acquired;
        caller = Thread.currentThread();
        acquired = false;
        long lastUpdate = System.currentTimeMillis();
        Object owner = null;
        
        // A zero or negative timeout becomes 2000 ms; it is only the poll interval, since the loop
        // keeps retrying until the lock is held.
        if(timeout <= 0) timeout = 2000L;
        
        while(!acquired)
        {
            removeDeadThreads();
            int readersSize = readers.size();
            if(writer == caller) 
            {
                //we already have the write lock, recursive lock acquisition
                acquired = true;
                ++writeHolds;
            }
            else if(readersSize == 0
                ||          // No readers at all
                (readersSize == 1 && readers.firstElement() == caller))
            {               // Single reader which is us - upgrade to write lock
                // With no other readers, the caller clears its own pending mark and takes the lock
                // once no other thread is writer.
                if(pendingWriter == caller)
                {
                    pendingWriter = null;
                }
                if(writer == null || writer == caller)
                {
                    acquired = true;
                    writer = caller;
                    ++writeHolds;
                }
            }
            else if(fBail) 
                return false;               //Can't acquire lock and caller is not willing to wait
            else
            {
                // resource is held by readers other than the caller
                if(pendingWriter == null || pendingWriter == caller)
                {
                    // Only one thread may be pending; it blames the first other reader as owner
                    // for the warning, resetting the timer whenever that owner changes.
                    pendingWriter = caller;
                    boolean waitOnReader = false;
                    for(int i = 0; !waitOnReader && i < readersSize; i++)
                    {
                        if(readers.elementAt(i) != caller)
                        {// We will wait on any readers that are not us
                            if(owner != readers.elementAt(i))
                            {
                                owner = readers.elementAt(i);
                                lastUpdate = System.currentTimeMillis();
                            }
                            waitOnReader = true;
                        }
                    }
                }
                else
                {
                    // another thread is already waiting for the write lock; a thread
                    // holding a read lock must not wait for it as well.
                    if(readers.contains(caller))
                        throw new IllegalArgumentException("Thread cannot acquire write lock while holding a non-exclusive read lock.");
                    // A second writer holding no read lock just keeps waiting, blaming the pending
                    // writer.
                    if(pendingWriter != owner)
                    {
                        owner = pendingWriter;
                        lastUpdate = System.currentTimeMillis();
                    }
                }
            }
            if(!acquired)
            {
                try
                {
                    // InterruptedException is swallowed because releaseRead uses interrupt to wake
                    // the pending writer, after which the loop re-checks the state.
                    wait(timeout);
                }
                catch(InterruptedException e)
                {}

                // Example: blocked by the same owner since lastUpdate, the first wake-up more than
                // 4000 ms later logs the warning, and every later wake-up logs again until the
                // owner changes.
                if(System.currentTimeMillis() - lastUpdate > 4000L 
                    && owner != null)
                {
                    String t1 = caller.toString();
                    String t2 = owner.toString();
                    Log.write("Deadlock Warning: Thread \"" + t1 + "\" trying to acquire Write Lock \"" + lockName + "\".  Currently blocked by Thread \"" + t2 + "\"");
                }
            }
        }        
        return true;            
    }

    public final synchronized void releaseWrite()
    {
        Thread caller = Thread.currentThread();
    
        // Calls from any thread that is not the writer are ignored; at zero holds the writer is
        // cleared and all waiters are woken.
        if(caller == writer)
        {
            if(writeHolds > 0) 
                --writeHolds;                
            if(writeHolds == 0)
            {
                writer = null;
                notifyAll();
            }
        }
    }


    public final synchronized boolean acquireRead()
    {
        return acquireRead(false, 0);
    }

    
    public final synchronized boolean acquireRead(boolean fBail, long timeout)
    {
        Thread caller = Thread.currentThread();
        boolean acquired = false;
        long lastUpdate = System.currentTimeMillis();
        Thread owner = null;
        int idx;
        
        if(timeout <= 0) timeout = 2000L;
        
        while(!acquired)
        {
            removeDeadThreads();
            if((idx = readers.indexOf(caller)) >= 0)
            {
                // Caller is already a reader, so nested holding it simply increments the hold count
                acquired = true;
                // Nested read: the count at the caller's index goes up by one, for example 2
                // becomes 3.
                holdCounts.setAt(1 + holdCounts.get(idx), idx);                
            }
            else if((writer == null || writer == caller) && pendingWriter == null)
            {
                // No writer trying to access - OK to grab the read lock
                acquired = true;
                // The current writer may also take a read lock here, provided no writer is
                // pending.
                readers.addElement(caller);
                holdCounts.append(1);
            }
            else if(fBail) 
            {
                // Something's in the way and the caller is not willing to wait, so bail out.
                return false;
            }
            else
            {
                // Blame goes to the active writer if there is one, otherwise to the pending
                // writer.
                if(writer != null)
                {
                    if(writer != owner)
                    {
                        owner = writer;
                        lastUpdate = System.currentTimeMillis();
                    }
                }
                else if(pendingWriter != owner)
                {
                    owner = pendingWriter;
                    lastUpdate = System.currentTimeMillis();
                }
            }
            if(!acquired)
            {
                try
                {
                    wait(timeout);
                }
                catch(InterruptedException e)
                {
                }
                if(System.currentTimeMillis() - lastUpdate > 4000L 
                    && owner != null)
                {
                    String t1 = caller.toString();
                    String t2 = owner.toString();
                    Log.write("Deadlock Warning: Thread \"" + t1 + "\" trying to acquire Read Lock \"" + lockName + "\".  Currently blocked by Thread \"" + t2 + "\"");
                }
            }
        }
        return true;
    }


    public final synchronized void releaseRead()
    {
        Thread caller = Thread.currentThread();
        int idx;
        int holds;
        int size;
        // A thread that holds no read lock returns without any change.
        if((idx = readers.indexOf(caller)) >= 0)
        {
            if((holds = holdCounts.get(idx)) == 1)
            {
                holdCounts.removeAt(idx);
                readers.removeElementAt(idx);
                // A thread that is also the writer wakes no one here, leaving that to
                // releaseWrite.
                if(caller != writer)
                {
                    size = readers.size();
                
                    if(pendingWriter != null)
                    {
                        // if a writer is pending, wake it if all readers are gone (or
                        // if the only reader left is the pending writer itself).
                    
                        if(size == 0 || (size == 1 && readers.firstElement() == pendingWriter))
                        {
                            pendingWriter.interrupt();
                            pendingWriter = null;
                        }
                    }
                    else if(size == 0) notifyAll();
                }
            }
            else
            {   // Was a nested read lock
                // A count above 1 only drops by one, for example 3 becomes 2, and the thread stays
                // a reader.
                holdCounts.setAt(holds - 1, idx);
            }
        }
    }
}
