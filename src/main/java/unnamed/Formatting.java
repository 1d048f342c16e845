/*
 * Base for per-service app objects, each known by an integer id and registered in a static list
 * that findInstance searches under a lock. Name, host and password come from getState(); title,
 * mode, recording, lock and other options go through getSettings(); per-id status flags live in
 * ServiceFlags. Error codes pass through formatMessage, which picks a string-table text, may reset
 * the id's Controller and may send the text. showError also posts event 21 and may open a dialog.
 * The record store opens lazily through isDatabaseOpen and is reopened by reset if it was open.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public abstract class Formatting implements AppEventHandler, SessionListener, RecordEventListener {
    /**
     * The id alone defines identity: hashCode, equals, toString and findInstance use nothing else.
     */
    public int id = 0;
    private static Lock instancesLock = new Lock("BaseApp.m_appInstancesLock");
    private static Vector instances = new Vector();
    public boolean opened = false;

    /**
     * The name argument is not stored. The object joins the static list so that findInstance can
     * return it by id.
     */
    public Formatting(String name, int sid) {
        this.id = sid;
        instances.addElement(this);
    }

    public abstract Settings getSettings();

    public abstract Settings getState();

    /**
     * The account name, the address that goes with it and the stored login live in the state.
     */
    public final String getName() {
        return this.getState().getName();
    }

    public final void setName(String name) {
        this.getState().setName(name);
    }

    public final String getAddress() {
        return this.getState().getHost();
    }

    public final void setAddress(String address) {
        this.getState().setHost(address);
    }

    public final boolean hasStoredLogin() {
        return StringUtil.isNotEmpty(this.getState().getPassword());
    }

    public final void setVerified(boolean verified) {
        this.getState().setVerified(verified);
    }

    public final boolean isEmpty() {
        return StringUtil.isEmpty(this.getName());
    }

    public final static String getStringForId(int sid) {
        // The sid argument is ignored, so every id gets string 1037.
        return StringTable.getString(1037);
    }

    /**
     * Marks this id as the active service and, when settings are locked, also marks it eleven. It
     * then queues events 4 and 5 in that order.
     */
    public final void activate() {
        ServiceFlags.setService(this.id);
        if (this.isPersistent()) {
            ServiceFlags.markEleven(this.id);
        }
        EventQueue.post(this, 4, null);
        EventQueue.post(this, 5, null);
    }

    public final boolean isSeven() {
        return ServiceFlags.isSevenFlag(this.id);
    }

    public final boolean isFlagSet() {
        return ServiceFlags.isFlag(this.id);
    }

    public final boolean isEleven() {
        return ServiceFlags.isEleven(this.id);
    }

    public final boolean isNineOrTen() {
        return ServiceFlags.isNineOrTen(this.id);
    }

    /**
     * Every failure, out-of-memory included, leaves opened false, so the next isDatabaseOpen call
     * tries again. An SsmException also sets Config.corrupted.
     */
    private void openDatabase() {
        try {
            this.openStore();
            this.opened = true;
            return;
        } catch (OutOfMemoryError e) {
            Log.write("BaseApp.dbOpen outOfMemoryError = " + e.getMessage());
            this.opened = false;
            return;
        } catch (VirtualMachineError e) {
            Log.write("BaseApp.dbOpen VirtualMachineError = " + e.getMessage());
            this.opened = false;
            return;
        } catch (SsmException e) {
            Log.writeError("BaseApp.dbOpen CorruptedRecordStoreException = ", e);
            Config.corrupted = true;
            this.opened = false;
            return;
        } catch (RecordStoreException e) {
            Log.writeError("BaseApp.dbOpen RecordStoreException = ", e);
            this.opened = false;
            return;
        } catch (Exception e) {
            Log.writeError("BaseApp.dbOpen", e);
            this.opened = false;
        }
    }

    /**
     * The first call, and each call after a failed open, runs openDatabase.
     */
    public final boolean isDatabaseOpen() {
        if (!this.opened) {
            this.openDatabase();
        }

        return this.opened;
    }

    /**
     * Virtual machine errors while closing are swallowed, so opened is still cleared.
     */
    public final void closeDatabase() {
        if (this.opened) {
            try {
                this.closeStore();
            } catch (OutOfMemoryError e) {
            } catch (VirtualMachineError e) {
            }

            this.opened = false;
        }
    }

    /**
     * Opens nothing by default, so the first open succeeds at once unless a subclass overrides
     * this.
     */
    public void openStore() throws RecordStoreException, IOException {
    }

    public abstract void onReset();

    public void closeStore() {
        this.getSettings().close();
    }

    /**
     * Linear search that returns the first match or null. The finally block releases instancesLock
     * on both return paths.
     */
    public static final Formatting findInstance(int id) {
        instancesLock.lock();
        try {
            int size = instances.size();
            for (int i = 0; i < size; i++) {
                Formatting app = (Formatting) instances.elementAt(i);
                if (app.id == id) {
                    return app;
                }
            }
            return null;
        } finally {
            instancesLock.unlock();
        }
    }

    /**
     * opened is read before onReset runs, so a store that was open before the reset is opened
     * again afterwards.
     */
    public void reset() {
        boolean wasOpen = this.opened;
        this.onReset();
        if (wasOpen) {
            this.openDatabase();
        }

    }

    public abstract boolean isReady();
    
    public final int hashCode() {
        return this.id;
    }

    public final String toString() {
        return (new Integer(this.id)).toString();
    }

    public final boolean equals(Object other) {
        return other instanceof Formatting && ((Formatting)other).id == this.id;
    }

    /**
     * Event 35 calls showError with code MAX_VALUE and an empty caption. That code neither resets
     * nor sends, and the empty text opens no dialog, so the effect is clearing busy and the flag
     * and posting event 21. Event 36 clears state when the id is marked seven. A null event or any
     * other type is ignored.
     */
    public final void handle(AppEvent event) {
        if (event != null) {
            switch(event.type)
            {
                case 35:
                    if (ServiceFlags.isFlag(this.id)) {
                        this.showError(Integer.MAX_VALUE, "");
                    }
                    
                    break;
                case 36:
                    if (this.isSeven()) {
                        this.clearState(12);
                    }
                    break;             
            }
        }
    }
    
    public final boolean isPersistent() {
        return this.getSettings().isLocked();
    }

    /**
     * The sid argument is unused; the Controller for this id is reset and its flag cleared.
     */
    public void clearState(int sid) {
        ObjectFactory.getBase(this.id).reset();
        ServiceFlags.clearFlag(this.id);
    }

    public final void setRecording(boolean rec) {
        this.getSettings().setRecording(rec);
    }

    public final void setShowing(boolean err) {
        this.getSettings().setShowing(err);
    }

    public final void setMode(int mode) {
        this.getSettings().setMode(mode);
    }

    public final void setTitle(String s) {
        this.getSettings().setTitle(s);
    }

    public final String getTitle() {
        return this.getSettings().getTitle();
    }

    public final String getSubtitle() {
        return this.getSettings().getSubtitle();
    }
    
    public final void setSubtitle(String s) {
        this.getSettings().setSubtitle(s);
    }

    public final boolean isRecording() {
        return this.getSettings().isRecording();
    }

    public final int getMode() {
        return this.getSettings().getMode();
    }

    public final void setLocked(boolean locked) {
        this.getSettings().setLocked(locked);
    }

    public void setAutoSave(boolean b) {
        this.getSettings().setAutoSave(b);
    }

    public boolean needsCheck() {
        return this.getSettings().isShowing(false);
    }

    public final boolean isMuted() {
        return this.getSettings().isMuted();
    }

    /**
     * Because && binds tighter than ||, persistent counts only together with the flag. If not
     * seven, eleven, nine-or-ten or both persistent and flagged give 6. If seven, the result is 3;
     * otherwise 0. For example, persistent without the flag and no other marks gives 0.
     */
    public int getLevel() {
        int result=0;
        
        if(!isSeven() && (isEleven() || isNineOrTen() || isPersistent() && isFlagSet()))
        {
            result=6;
        }else if(isSeven())
        {
            result=3;
        }

        return result;

    }

    public final boolean isLevelThree() {
        return this.getLevel() == 3;
    }

    /**
     * Busy and the flag are cleared before formatting. report is false, so the text is never sent;
     * it is only shown in a dialog when non-empty. Event 21 is posted either way.
     */
    public final void showError(int code, String caption) {
        ObjectFactory.getBase(this.id).busy = false;
        ServiceFlags.clearFlag(this.id);
        String msg = this.formatMessage(code, caption, false);
        AppEvent event  = new AppEvent(21, this,null);
        EventQueue.post(event);
        if (StringUtil.isNotEmpty(msg)) {
            Dialog dlg = new Dialog(null, msg, this, 1094);
            dlg.show();
        }
    }

    public final void reportError(int code, String msg) {
        Log.write("ErrorType(" + code + ") message \"" + msg + "\"");
        // report is true here, so the text may be sent but no dialog is shown. The returned text
        // is dropped.
        this.formatMessage(code, msg, true);
    }

    public final void showTextError(int code, int textId) {

        this.reportError(code, StringTable.getString(textId));
    }

    public final String getText() {
        return this.getSettings().getStatusText();
    }

    public final boolean isAvailable(String name) {
        return this.getSettings().checkName(name);
    }

    /**
     * Maps an error code to a string-table entry and says whether to reset the controller and send
     * the text. Codes not listed keep both flags and the caller's msg, for example code 11 returns
     * msg and resets.
     */
    public final String formatMessage(int code, String msg, boolean report) {

        int stringId = -1;
        boolean resetController = true;
        boolean sendText = report;

        switch (code) {

            case 1:
                stringId = 1089;
                break;
            case 2:
            case 5:
            case 19:
            case 21:
                stringId = 1043;
                break;
            case 3:
            case 10:
                stringId = 1031;
                resetController = false;
                break;
            case 4:
                stringId = 1071;
                resetController = false;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 14:
            case 16:
            case 17:
            case 18:
            case 20:
                resetController = false;
                break;
            case 12:
                stringId = 1042;
                break;
            case 13:
                stringId = 1250;
                break;
            case 15:
                stringId = 1183;
                resetController = false;
                break;
            case 22:
                sendText = false;
                resetController = false;
                break;
            case 24:
                stringId = 1092;
                resetController = false;
                break;
            case 25:
                stringId = 1145;
                break;
            case 28:
                sendText = false;
                break;
            case 32:
                stringId = 1231;
                break;
            case 33:
                stringId = 1092;
                break;
            // No break is needed as this is the last case; nothing is reset or sent, and msg comes
            // back unchanged.
            case Integer.MAX_VALUE:
                sendText = false;
                resetController = false;

        }

        if (resetController) {
            Controller ctrl = ObjectFactory.getBase(this.id);
            ctrl.reset();
        }

        String text = msg;
        // stringId > 0 skips the -1 default, so listed codes without a string, such as 6 or 22,
        // keep the caller's msg.
        if (stringId > 0) {
            text = StringTable.getString(stringId);
        }

        // Sending needs both the flag and non-empty text; codes 22, 28 and MAX_VALUE never send.
        if (sendText && !StringUtil.isEmpty(text)) {
            DataUtil.sendMessage(text);
        }

        return text;
    }

    public void onStart() {
        // Runs only when this id's flag is set: busy is cleared, the id is marked seven, and event
        // 20 is posted, which pairs with event 21 from showError.
        if (ServiceFlags.isFlag(this.id)) {
            ObjectFactory.getBase(this.id).busy = false;
            ServiceFlags.markSeven(this.id);

            AppEvent event = new AppEvent(20, this,null);

            EventQueue.post(event);

        }
    }

    public final void onDone() {
        // The dialog needs both Config.showDialogs and settings reporting isShowing(false).
        if (Config.showDialogs && this.needsCheck()) {
            Dialog dlg = new Dialog(null, StringTable.getString(1061), this, 1094);
            dlg.show();
        }
    }

    public void onToggle(boolean value) {
    }

    /**
     * A failed sign-in is shown like any other error; onStart is the success counterpart.
     */
    public final void onResult(int code, String message) {
        this.showError(code, message);
    }

    public final void onError(int code, String message) {
        this.reportError(code, message);
    }

    public abstract void onRecordSelected(Dialog dialog);

    public abstract void onRecordAdded(Dialog dialog, int action);

    public abstract void onRecordRemoved(Dialog dialog);
}
