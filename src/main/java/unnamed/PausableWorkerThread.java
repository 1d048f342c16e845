package unnamed;

/**
 * A thread that subclasses drive through execute(). Subclasses call awaitResume() to block while
 * paused is true, and they stop once finishWork() has been called.
 */
public abstract class PausableWorkerThread extends Thread {

    private Lock stateLock;
    private Signal pausedSignal;
    private boolean finished;
    private boolean paused;
    public boolean enabled;
    public boolean stopRequested;

    public PausableWorkerThread(String name) {
        super(name);
        this.stateLock = null;
        this.pausedSignal = null;
        this.finished = false;
        this.paused = false;
        this.enabled = true;
        this.stopRequested = false;
        this.initLocks();
    }

    private void initLocks() {
        String name = this.getName();
        if (StringUtil.isEmpty(name)) {
            name = "WorkerThread";
        }

        // The lock and signal names come from the thread name, or "WorkerThread" when the name is
        // empty, so they can be told apart in diagnostics.
        this.stateLock = new Lock((new StringBuffer(String.valueOf(name))).append(".m_stateLock").toString(), true);
        this.pausedSignal = new Signal((new StringBuffer(String.valueOf(name))).append(".m_pausedSignal").toString());
    }

    public final void run() {
        TaskManager.registerTask(this);
        StringBuffer stringbuffer = (new StringBuffer("Starting WorkerThread ")).append(this.getName());
        Log.write(stringbuffer.toString());
        this.paused = false;
        this.finished = false;
        // execute() is not wrapped in try/finally. If it throws, finished stays false and the
        // thread is never unregistered.
        this.execute();
        this.finished = true;
        this.paused = false;
        stringbuffer = (new StringBuffer("Ending WorkerThread ")).append(this.getName());
        Log.write(stringbuffer.toString());
        TaskManager.unregisterTask(this);
    }

    public final void pauseWork() {
        this.stateLock.lock();

        try {
            if (!this.paused) {
                this.paused = true;
                this.onPause();
            }
        } finally {
            this.stateLock.unlock();
        }

    }

    public final void resumeWork() {
        this.stateLock.lock();

        try {
            if (this.paused) {
                this.paused = false;
                this.pausedSignal.notifyWaiters();
            }
        } finally {
            this.stateLock.unlock();
        }

    }

    /**
     * finishWork calls onPause so a subclass can wake its worker, then notifies any thread
     * waiting in awaitResume. It has effect only once.
     */
    public final void finishWork() {
        this.stateLock.lock();

        try {
            if (!this.finished) {
                this.finished = true;
                this.onPause();
                this.pausedSignal.notifyWaiters();
            }
        } finally {
            this.stateLock.unlock();
        }

    }

    public abstract void onPause();

    public final boolean isFinished() {
        this.stateLock.lock();

        boolean flag;
        try {
            flag = this.finished;
        } finally {
            this.stateLock.unlock();
        }

        return flag;
    }

    /**
     * Blocks while paused is true and not finished. Returns false once finished, which tells the
     * caller to exit its loop.
     */
    public final boolean awaitResume() {
        this.stateLock.lock();

        try{
            while (this.paused && !this.finished) {
                this.pausedSignal.awaitLock(this.stateLock);
            }
            return !this.finished;
        } finally {
            this.stateLock.unlock();
        }
    }

    public abstract void execute();

}
