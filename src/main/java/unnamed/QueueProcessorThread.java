/*
 * A worker thread that takes Waiter items from queue one at a time and blocks on each until it is
 * ready, recording its progress in state for describeState. queue must be assigned before the
 * thread runs. Each pause empties the queue.
 */
package unnamed;

public final class QueueProcessorThread extends PausableWorkerThread {
    public BoundedPriorityQueue queue;
    /**
     * Values are -1 not started, 0 looping, 1 waiting for an item, 2 processing, and 5 ended.
     */
    private int state;
    private String currentDescription;

    public final String describeState() {
        String res = null;
        switch (this.state) {
            case -1:
                res = "Not started.";
                break;
            case 0:
                res = "Looping.";
                break;
            case 1:
                res = "Waiting for item.";
                break;
            case 2:
                res = new StringBuffer().append("Processing an item: ").append(this.currentDescription).toString();
                break;
            case 5:
                res = "Thread ENDED!";
                break;
            default:
                res = "UNKNOWN STATE";
                break;
        }
        return res;
    }

    public QueueProcessorThread() {
        super("RequestProcessor");
        this.state = -1;
        this.currentDescription = null;
    }

    /**
     * Any throwable other than an interrupt is logged and the loop continues. An interrupt
     * restores the thread's interrupt flag and leaves the loop, and in both exit paths the final
     * state is 5.
     */
    public final void execute() {
        if (this.queue == null) {
            throw new RuntimeException("queue must be set before starting processor");
        }
        while (!this.isFinished()) {
            this.state = 0;
            // When awaitResume returns false, this pass processes nothing and the loop checks
            // isFinished again.
            if (this.awaitResume()) {
                try {
                    this.processNext();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Throwable t) {
                    Log.write("Oops! exception caught in RequestProcessor::runLoop");
                    Log.writeException(t);
                }
            }
        }
        this.state = 5;
    }

    /**
     * Each pause drops all queued items, so waiters queued before a pause are never handled.
     */
    public final void onPause() {
        if (this.queue != null) {
            try {
                // An interruption while clearing is ignored.
                this.queue.clear();
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * take may block. A null item is skipped. The item's description is recorded before
     * waitUntilReady, so describeState shows it for the whole wait.
     */
    private void processNext() throws InterruptedException {
        this.state = 1;
        Object base_obj = this.queue.take();
        Waiter waiter;
        if ((waiter = (Waiter) base_obj) != null) {
            this.state = 2;
            this.currentDescription = waiter.toString();
            waiter.waitUntilReady();
        }
    }
}
