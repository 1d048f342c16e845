/*
 * Lists the device's PIM contacts in a list screen and hands the chosen one, exported as a vCard,
 * to listener. startLoading holds loadLock while it creates fresh names, details and contacts
 * vectors, then starts a LoaderThread that fills those same vectors from every named contact list,
 * or from the default list when none is named. A progress dialog shows while the thread runs. When
 * the thread finishes, it clears the dialog, shows the rows or an empty-list notice, clears
 * loaderThread and wakes waiters on loadGate. Opened lists collect in openLists until
 * closeOpenLists runs. onClose drops the vectors so the next startLoading reloads.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public final class ContactListPicker extends ListScreen {
    /**
     * Receives the chosen contact's vCard. When it is null, a drag start only pops the screen.
     */
    public ConversationViewController listener = null;
    /**
     * names, details and contacts are parallel vectors: loadList appends to all three together, so
     * one index names, labels and holds the same contact. A null names means nothing is loaded.
     */
    public Vector names = null;
    private Vector details = null;
    private Vector contacts = null;
    /**
     * Every list the loader opens is added here, whether or not reading it succeeded, so
     * closeOpenLists can close it later.
     */
    private Vector openLists = new Vector(3);
    /**
     * Non-null while a loader runs. It is read and cleared under loadLock.
     */
    private LoaderThread loaderThread = null;
    private Lock loadLock = new Lock("PimContactListPickerViewController");
    /**
     * Notified by a finishing loader so a waiting startLoading can go ahead.
     */
    private Signal loadGate = new Signal("PimContactListPickerViewController");

    /**
     * Closes each opened list and ignores errors, so one failing close does not stop the rest,
     * then forgets them all. The callers in this class call it while holding loadLock.
     */
    private void closeOpenLists() {
        int count = this.openLists.size();
        PIMList list = null;
        for (int loop = 0; loop < count; loop++) {
            list = (ContactList) this.openLists.elementAt(loop);
            try {
                list.close();
            } catch (Exception exc) {
            }
        }
        this.openLists.removeAllElements();
    }

    /**
     * Starts loading only when names is null; onClose sets it back to null so the next
     * activation reloads.
     */
    public final void startLoading() {
        this.loadLock.lock();
        try {
            // Each wake-up rechecks loaderThread, because the loop only proceeds once the previous
            // loader has cleared it in its finally block.
            if (this.names == null) {
                // Wait until a previous loader has finished before starting a new one.
                while (this.loaderThread != null) {
                    this.loadGate.awaitLock(this.loadLock);
                }
                // New vectors are made rather than reusing the old ones, because a stopped loader
                // keeps its own references to the old vectors and may still append to them.
                this.contacts = new Vector();
                this.details = new Vector();
                this.names = new Vector();
                // Created after the vectors, because its constructor captures whichever vectors
                // the fields hold at that moment.
                this.loaderThread = new LoaderThread();
                // These dialog codes are the same pair that onAction checks, so that result pops
                // this screen.
                this.showDialogWithType(1260, 1033);
                this.loaderThread.start();
            }
        } finally {
            this.loadLock.unlock();
        }
    }

    /**
     * Loads first if nothing is loaded yet, then runs the base refresh.
     */
    public final void refresh() {
        this.startLoading();
        super.refresh();
    }

    public final void onAction(int taskCode, int resultCode) {
        super.onAction(taskCode, resultCode);
        if (taskCode == 1260 && resultCode == 1033) {
            this.popChild();
        }
    }

    /**
     * A running loader is only flagged; it closes the lists itself when it finishes. With no
     * loader running, the lists are closed here straight away.
     */
    public final void stopLoading() {
        this.loadLock.lock();
        try {
            if (this.loaderThread != null) {
                this.loaderThread.requestStop();
            } else {
                this.closeOpenLists();
            }
        } finally {
            this.loadLock.unlock();
        }
    }

    /**
     * Runs on the loader thread once loading ends. It does nothing unless the screen sits in a
     * frame that has a parent. With no rows it shows a notice tagged 301, and onRecordAdded pops
     * the screen when that notice reports back.
     */
    private void showContacts() {
        if (this.hasFrame() && this.getFrame().parent != null) {
            if (this.names == null || this.names.size() == 0) {
                Dialog popup = new Dialog(null, StringTable.getString(1191), this, 1094);
                popup.tag = 301;
                popup.show();
                return;
            }
            this.getTableView().relayout();
        }
    }

    public final void onRecordAdded(Dialog source, int resultCode) {
        super.onRecordAdded(source, resultCode);
        if (source.tag == 301) {
            this.popChild();
        }
    }

    /**
     * Every row reports the same fixed value, 43.
     */
    public final int getRowValue(int row) {
        return 43;
    }

    /**
     * rowIndex indexes contacts and names in parallel. Any exception, such as a failed vCard
     * export, is logged and keeps the screen open. Otherwise the screen pops, even when listener
     * is null. The method returns true in every case.
     */
    public final boolean onDragStart(Section section, TableView tableView, int sectionIndex, int rowIndex) {
        Exception pimException = null;
        try {
            if (this.listener != null) {
                Contact pimContact = null;
                pimContact = (Contact) this.contacts.elementAt(rowIndex);
                if (pimContact != null) {
                    String vcardData = PimSerializer.exportVcard(pimContact);
                    this.listener.onVCardChosen(vcardData, (String) this.names.elementAt(rowIndex), PimSerializer.contactName(pimContact));
                }
            }
        } catch (Exception exc) {
            pimException = exc;
            Log.writeException(exc);
        }
        if (pimException == null) {
            this.popChild();
        }
        return true;
    }

    /**
     * Returns the live vector that the loader is still filling, not a copy.
     */
    public final Vector getItems() {
        return this.names;
    }

    /**
     * The label at the same index as the name. It returns null before loading or after onClose.
     */
    public final String getSubtitle(int index) {
        if (this.details != null) {
            return (String) this.details.elementAt(index);
        }
        return null;
    }

    /**
     * Stops the loader before dropping the vectors; the loader may still be running, since
     * stopLoading only sets a flag, and then closes the lists itself.
     */
    public final void onClose() {
        super.onClose();
        this.stopLoading();
        this.names = null;
        this.details = null;
        this.contacts = null;
        System.gc();
    }

    /**
     * Only sets the title; loading waits for startLoading or refresh.
     */
    public ContactListPicker() {
        this.setTitle(StringTable.getString(1070));
    }

    /**
     * Worker that reads the contact lists into the three vectors captured when it was constructed,
     * so later field changes in the outer class do not redirect it.
     */
    private final class LoaderThread extends Thread {
        /**
         * Checked before each list and before and after each contact is fetched, so a stop takes
         * effect within one item.
         */
        public boolean stopRequested;
        private final Vector names;
        private final Vector details;
        private final Vector contacts;

        LoaderThread() {
            super("PimContactListPickerViewController");
            this.stopRequested = false;
            this.names = ContactListPicker.this.names;
            this.details = ContactListPicker.this.details;
            this.contacts = ContactListPicker.this.contacts;
        }

        public final synchronized void requestStop() {
            this.stopRequested = true;
        }

        public final void run() {
            boolean showError = false;
            int listCount = 0;
            String[] lists = null;
            try {
                names.removeAllElements();
                details.removeAllElements();
                contacts.removeAllElements();
                int index = 0;
                PIM pimInstance = PIM.getInstance();
                // Type 1 is PIM.CONTACT_LIST; the openPIMList calls below use mode 1,
                // PIM.READ_ONLY.
                lists = pimInstance.listPIMLists(1);
                while (index < lists.length && !this.stopRequested) {
                    Log.write(new StringBuffer().append("Loading contact types: ").append(lists[index]).toString());
                    // Empty names are skipped and not counted. For example, lists "" and "Phone"
                    // open only "Phone" and leave listCount at 1.
                    if (!StringUtil.isEmpty(lists[index])) {
                        listCount++;
                        System.gc();
                        ContactList pimList = (ContactList) pimInstance.openPIMList(1, 1, lists[index]);
                        loadList(pimList);
                    }
                    index++;
                }
                // No named lists: fall back to the default contact list.
                if (listCount == 0) {
                    Log.write("Loading contact type: default");
                    System.gc();
                    loadList((ContactList) pimInstance.openPIMList(1, 1));
                }
            } catch (OutOfMemoryError oom) {
                Log.writeError("OutOfMemoryError during contact list enumeration.", oom);
                showError = true;
            } catch (PIMException exc) {
                Log.writeError("PimException", exc);
            } finally {
                // Runs on success, stop and error alike, so the progress dialog always goes away
                // and whatever was loaded is shown.
                clearDialog();
                showContacts();
                loadLock.lock();
                try {
                    // Clears the loader slot only if this thread is still the registered loader.
                    // Lists are closed here only on a stop; after a normal finish they stay in
                    // openLists until stopLoading closes them.
                    if (loaderThread == this) {
                        loaderThread = null;
                        if (this.stopRequested) {
                            closeOpenLists();
                        }
                        loadGate.notifyWaiters();
                    }
                } finally {
                    loadLock.unlock();
                }
                System.gc();
            }
            // The error dialog is shown after loadLock is released.
            if (showError) {
                Dialog popup = new Dialog("", StringTable.getString(1261), null, 1094);
                popup.show();
            }
        }

        /**
         * Appends each contact that has a name to all three vectors together and skips contacts
         * without a name. Garbage collection runs after every fifth contact processed, counting
         * skipped ones. The finally block registers the list even when reading stops early or
         * throws.
         */
        private void loadList(ContactList pimList) throws PIMException {
            Enumeration enumeration = ((PIMList) pimList).items();
            int processed = 0;
            try {
                while (enumeration.hasMoreElements() && !this.stopRequested) {
                    Contact pimItem = (Contact) enumeration.nextElement();
                    // Re-checks after the fetch so a stop requested during nextElement adds
                    // nothing more.
                    if (this.stopRequested) {
                        return;
                    }
                    String name = null;
                    name = PimSerializer.contactName(pimItem);
                    if (name != null) {
                        names.addElement(name);
                        details.addElement(PimSerializer.contactLabel(pimItem));
                        contacts.addElement(pimItem);
                    }
                    processed++;
                    if (processed % 5 == 0) {
                        System.gc();
                    }
                }
            } finally {
                openLists.addElement(pimList);
            }
        }
    }
}
