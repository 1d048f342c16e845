/*
 * Keeps a first-in, first-out queue of confirm dialogs, one per event id, and shows the head entry
 * while a TickListener is attached. addAlert appends an entry and calls playNextAlert. The shown
 * dialog stays at the head of pendingAlerts until its onRecordAdded callback removes it; that
 * callback may report onTimeout to the source and then shows the next entry. attachSource and
 * detachSource start and stop showing, and suspend and resume mute the alert sounds through a
 * nesting counter. Queue and current-dialog changes happen while holding lock.
 */
package unnamed;

import java.util.Vector;

/**
 * Queues alert screens and shows them one at a time; the queue only advances while a TickListener
 * source is attached.
 */
public class AlertViewManager implements RecordEventListener {

    public ChatApp screen;
    /**
     * Entries in arrival order; while a dialog is shown it is still element 0.
     */
    private Vector pendingAlerts;
    private Dialog currentAlert;
    private TickListener soundSource;
    /**
     * Nesting depth of suspend calls; sounds from playAlert and playMessageAlert are muted while
     * it is above zero.
     */
    private int suspendCount;
    private Lock lock;

    public AlertViewManager(int screenIndex) {
        pendingAlerts = new Vector(5);
        lock = new Lock("ImAlertViewManager.m_lock");
        currentAlert = null;
        suspendCount = 0;
        soundSource = null;
        pendingAlerts = new Vector(5);
        // screenIndex is resolved through Formatting.findInstance and must name a ChatApp, or the
        // cast fails.
        screen = (ChatApp) Formatting.findInstance(screenIndex);
    }

    /**
     * Removes and returns the first entry holding this exact dialog, compared by identity, or
     * returns null when none does.
     */
    private PendingAlert removeAlertFor(Dialog alert) {
        lock.lock();
        try {
            PendingAlert pending;

            int count = pendingAlerts.size();
            for (int idx = 0; idx < count; idx++) {
                if ((pending = (PendingAlert) pendingAlerts.elementAt(idx)).alert == alert) {
                    pendingAlerts.removeElementAt(idx);
                    return pending;
                }
            }
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Returns the queue index of the first entry with this id, or -1. It takes no lock itself, so
     * callers such as addAlert hold lock around it.
     */
    private int indexOfAlert(long id) {
        int count = pendingAlerts.size();
        for (int idx = 0; idx < count; idx++) {
            if (((PendingAlert) pendingAlerts.elementAt(idx)).alertId == id) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Only the currently shown dialog is taken off the queue, and the source hears onTimeout for
     * it only when index equals the dialog's own getIndex value. The next alert is tried in every
     * case.
     */
    public final void onRecordAdded(Dialog view, int index) {
        lock.lock();
        try {
            if (view == currentAlert) {
                currentAlert = null;

                PendingAlert pending;
                if ((pending = removeAlertFor(view)) != null && soundSource != null && index == view.getIndex()) {
                    soundSource.onTimeout(pending.alertId);
                }
            }

            playNextAlert();
        } finally {
            lock.unlock();
        }
    }

    public final void onRecordRemoved(Dialog view) {}

    // Shows the first pending alert the source does not skip
    private void playNextAlert() {
        // Does nothing while a dialog is already shown.
        if (currentAlert == null) {
            PendingAlert pending = null;
            if (soundSource != null) {
                boolean retry = true;

                // Each true from onTick drops the head, clears its dialog and tries the new head;
                // with no source attached the queue is left untouched.
                while (retry && pendingAlerts.size() > 0) {
                    retry = false;
                    pending = (PendingAlert) pendingAlerts.elementAt(0);
                    if (soundSource.onTick(pending.alertId)) {
                        pendingAlerts.removeElementAt(0);
                        pending.alert = null;
                        retry = true;
                    }
                }

                // If the loop dropped every entry, pending is the last dropped one with its alert
                // already cleared, so currentAlert becomes null here.
                if (pending != null) {
                    currentAlert = pending.alert;
                    // The sound plays even while suspended.
                    playAlertIf(true);
                }
            }

            if (currentAlert != null) {
                currentAlert.show();
            }
        }
    }

    public final void onRecordSelected(Dialog view) {}

    private void playAlertSound() {
        SoundAlert.playAlert(screen.getMode(), "/ssm_newmsg.mid", "audio/midi");
    }

    public final void playAlert() {
        playAlertIf(false);
    }

    /**
     * bypassSuspend plays the sound regardless of suspendCount.
     */
    public final void playAlertIf(boolean bypassSuspend) {
        if (suspendCount == 0 || bypassSuspend) {
            playAlertSound();
        }
    }

    public final void playMessageAlert() {
        playMessageAlertIf(false);
    }

    public final void playMessageAlertIf(boolean bypassSuspend) {
        if (suspendCount == 0 || bypassSuspend) {
            // Only app 10003 makes a sound for a sent message; every other app is silent.
            switch (screen.id) {
                case 10003: {
                    playAlertSound();
                    break;
                }
            }
        }
    }

    public final void suspend() {
        suspendCount++;
    }

    /**
     * Never goes below zero, so an unmatched resume has no effect; for example, two suspends and
     * one resume still leave sounds muted.
     */
    public final void resume() {
        if (suspendCount > 0) {
            suspendCount--;
        }
    }

    public void onAlertEvent(int type, String headerText, String bodyText, long timestamp) {}

    /**
     * Only the first source is kept, and attaching while another is attached is ignored. Attaching
     * shows any queued alert.
     */
    public final void attachSource(TickListener source) {
        lock.lock();
        try {
            if (soundSource == null) {
                soundSource = source;
                playNextAlert();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the attached source can detach. The shown dialog is hidden but left at the head of the
     * queue, so it is shown again after the next attachSource.
     */
    public final void detachSource(TickListener source) {
        lock.lock();
        try {
            if (soundSource == source) {
                soundSource = null;

                PendingAlert pending = null;
                if (pendingAlerts.size() > 0) {
                    pending = (PendingAlert) pendingAlerts.elementAt(0);
                }

                if (pending != null && pending.alert == currentAlert) {
                    currentAlert.hide();
                    currentAlert = null;
                }

                playNextAlert();
            }
        } finally {
            lock.unlock();
        }
    }

    public final void addAlert(long eventId, String screenName, String displayName) {
        lock.lock();
        try {
            // A repeated event id is ignored, so each id is queued at most once.
            if (indexOfAlert(eventId) >= 0) {
                return;
            }

            PendingAlert pending = new PendingAlert();
            pending.alertId = eventId;

            String userName = displayName;

            if (StringUtil.isEmpty(displayName)) {
                userName = screenName;
            }
            // The message is two string-table entries joined by a newline, formatted with the user
            // name; the name falls back to screenName when displayName is empty.
            userName = StringUtil.formatOne(new StringBuffer(String.valueOf(StringTable.getString(1193))).append("\n")
                                                                                                          .append(StringTable.getString(1194))
                                                                                                          .toString(),
                                            userName);

            // This manager is passed to the dialog, so the dialog's events come back to
            // onRecordAdded.
            pending.alert = new Dialog(null,
                                          userName,
                                          this,
                                          Dialog.CONFIRM);
            pendingAlerts.addElement(pending);

            playNextAlert();
        } finally {
            lock.unlock();
        }
    }
}
