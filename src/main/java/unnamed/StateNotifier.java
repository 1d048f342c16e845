package unnamed;

import java.util.Hashtable;

/**
 * Timeout task for a SessionTimer; posts event 3 carrying the session id when the delay runs out.
 */
public final class StateNotifier implements Runnable {
	// The timer this task belongs to
    public final SessionTimer owner;

    StateNotifier(SessionTimer sessionTimer) {
        owner = sessionTimer;
    }

    // Runnable's run
    public final void run()
    {
        // Failures while posting are dropped so the scheduler thread never sees an exception from
        // this task.
        try
        {
            sendNotification();
        }
        catch(Exception e)
        {

        }
    }

    // Check the current state in the timer and post a notification
    // carrying the service id
    private void sendNotification()
    {
        // Read when the task fires, not when it was scheduled; a session that left the timed
        // states in the meantime posts nothing.
        int state = owner.state;
        // Only notify while the session is still in one of the timed states
        if(state==2||state==5||state==3||state==6||state==1||state==4||state==9||state==10||state==13||state==14)
        {
            // Create the event data
            Hashtable eventData = new Hashtable();
            eventData.put("NOTI_PROP_SERVICE_ID", new Integer(owner.sessionId));
            // Create the event and post it
            AppEvent event = new AppEvent(3, null, eventData);
            EventQueue.post(event);
        }
    }
}
