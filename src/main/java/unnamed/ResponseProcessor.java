/*
 * Worker thread that blocks on queue, runs update on each item in turn, and records its stage in
 * state for describeState. Pausing empties the queue. An interrupt ends the loop, while any other
 * throwable from an item is logged and the loop goes on. queue must be set before the thread runs,
 * because execute uses it without a check.
 */
package unnamed;

/**
 * Worker thread that takes queued responses and runs them one by one.
 */
public final class ResponseProcessor  extends PausableWorkerThread
{
    public BoundedPriorityQueue queue;
    /**
     * -1 not started, 0 looping, 1 waiting for an item, 2 processing currentItem, 5 ended.
     */
    private int state = -1;
    private Updatable currentItem = null;

    public final String describeState()
    {
        String description;
        switch (state)
        {
            case -1:
                description = "Not started.";
                break;
            case 0:
                description = "Looping.";
                break;
            case 1:
                description = "Waiting for item.";
                break;
            case 2:
                description = new StringBuffer("Processing item: ").append(currentItem).toString();
                break;
            case 5:
                description = "Thread ENDED!";
                break;
            default:
                description = "UNKNOWN STATE";
        }
        return description;
    }

    public ResponseProcessor()
    {
        super("ResponseProcessor");
        enabled = false;
        stopRequested = false;
    }

    public final void execute()
    {
        while (!isFinished())
        {
            state = 0;
            // When awaitResume returns false, the loop goes back to the isFinished check without
            // taking an item.
            if(!awaitResume()) continue;
            Updatable item = null;
            try
            {
                state = 1;
                // Blocks until an item is available; a null item is skipped.
                item = (Updatable) queue.take();
                if(item != null)
                {
                    state = 2;
                    currentItem = item;
                    item.update();
                    // If update throws, currentItem and state 2 remain until the next pass sets
                    // state to 0.
                    currentItem = null;
                    state = 0;

                }
            }
            catch(InterruptedException e)
            {
                // Restores the interrupt flag before leaving the loop, so code running afterwards
                // can see it.
                Thread.currentThread().interrupt();
                break;
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                Log.write("Oops! exception caught in ResponseProcessor::runLoop");
                Log.writeException(e);
            }
        }
        state = 5;
    }

    /**
     * Drops queued responses when the worker pauses, so items queued before a pause are never run.
     */
    public final void onPause()
    {
        if(queue != null)
        {
            try
            {
                // An interrupt while clearing is ignored, and the flag is not restored.
                queue.clear();
            }
            catch(InterruptedException e)
            {
            }    
        }
    }
}
