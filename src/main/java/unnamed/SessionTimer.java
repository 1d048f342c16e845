package unnamed;

/**
 * Drives one session's timeout: each change of state cancels the pending StateNotifier and, for
 * timed states, schedules a new one.
 */
public final class SessionTimer {
    // Default timer delay for states 1 to 6 (1 min)
    public static long defaultIdleDelay = 60*1000;

    // Default timer delay for states 13 and 14
    public static long defaultAckDelay = 35*1000;

    // Default timer delay for states 9 and 10
    public static long defaultRetryDelay = 35*1000;

    /**
     * Copied from the static defaults at construction, so later changes to the defaults affect
     * only timers created afterwards.
     */
    private long idleDelay;
    private long ackDelay;
    private long retryDelay;

    // State of the active session
    public int state;
    // Service mode
    public int mode;
    // Session id
    public int sessionId;
    
    private Runnable pendingTask;

    // Constructor
    public SessionTimer(int sessionId) {
        this.idleDelay = defaultIdleDelay;
        this.ackDelay = defaultAckDelay;
        this.retryDelay = defaultRetryDelay;
        this.state=0;
        this.mode=0;
        // Overwritten on the next line, so the session id is always the constructor argument.
        this.sessionId=-1;
        this.sessionId = sessionId;
    }

    // Set the new session state
    public void setState(int newstate)
    {
        // Ignore a new state if it is the same
        if(state!=newstate)
        {
            // States 1-6 use idleDelay, 9-10 retryDelay, 13-14 ackDelay; any other state only
            // cancels the pending task.
            switch(newstate)
            {
                // Set a timer and start it
                case 2:
                case 5:
                case 3:
                case 6:
                case 1:
                case 4:
                {
                    // Going from 2 to 5, 3 to 6 or 1 to 4 keeps the running timer
                    if((newstate==5 && state==2) || (newstate==6 && state==3) || (newstate==4 && state==1))
                        break;

                    // Cancel any pending jobs
                    if(pendingTask!=null)
                        Config.scheduler.cancel(pendingTask);
                    
                    // If the delay is not positive don't set a timer
                    if(idleDelay>0)
                    {
                        // Start a new task that will send a notification msg
                        pendingTask = new StateNotifier(this);
                        // The notifier re-reads state when it fires, so it only posts if the
                        // session is still in a timed state by then.
                        Config.scheduler.schedule(pendingTask, idleDelay);
                    }
                    break;
                }
                // Set a timer and cancel an ALREADY started one
                case 10:
                case 9:
                {
                    // Cancel any pending jobs
                    if(pendingTask!=null)
                        Config.scheduler.cancel(pendingTask);

                    // If the delay is not positive don't set a timer
                    if(retryDelay>0)
                    {
                        // Start a new task that will send a notification msg
                        pendingTask = new StateNotifier(this);
                        // Re-entering 9 from 10, or 10 from 9, restarts the full retry delay;
                        // unlike states 1-6 there is no carry-over pair.
                        Config.scheduler.schedule(pendingTask, retryDelay);
                    }
                    break;
                }
                // Set a timer and cancel an ALREADY started one
                case 14:
                case 13:
                {
                    // Cancel any pending jobs
                    if(pendingTask!=null)
                        Config.scheduler.cancel(pendingTask);

                    // If the delay is not positive don't set a timer
                    if(ackDelay>0)
                    {
                        // Start a new task that will send a notification msg
                        pendingTask = new StateNotifier(this);
                        Config.scheduler.schedule(pendingTask, ackDelay);
                    }
                    break;
                }
                // Cancel an ALREADY started one
                default:
                {
                    // Cancel any pending jobs
                    if(pendingTask!=null)
                        Config.scheduler.cancel(pendingTask);
                    break;
                }
            }
            // Assigned after scheduling, so the notifier sees the new state only once setState
            // returns.
            state=newstate;
        }
    }

    // Set the new service mode
    public void setMode(int newmode)
    {
        // Ignore a new mode if it is the same
        if(mode!=newmode)
        {
            mode = newmode;
        }
    }
}
