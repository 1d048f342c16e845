/*
 * Fills three parallel Vectors (names, details, events) on a LoaderThread that refresh starts
 * under loadLock. The loader captures the Vectors when it is built and records every PIM list it
 * opens in openLists. When it finishes, it clears the loading notice and shows the rows. onClose
 * nulls the Vectors and either flags the running loader to stop or closes the lists itself.
 * loadGate lets a new refresh wait until a previous loader has cleared loaderThread.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * Lists the phone's calendar events from all named PIM event lists on a background thread; the
 * chosen event goes to the chat as a vCalendar. Names, details and events stay aligned by index.
 */
public final class ItemScreen extends ListScreen {
    public ConversationViewController listener = null;
    private Vector names = null;
    private Vector details = null;
    private Vector events = null;
    /**
     * The opened lists stay open after loading so chosen events can still be exported; only
     * closeOpenLists closes them.
     */
    private Vector openLists = new Vector(3);
    /**
     * Non-null while a loader runs; only that loader sets it back to null, under loadLock.
     */
    private LoaderThread loaderThread = null;
    private Lock loadLock = new Lock("PimEventListPickerViewController");
    private Signal loadGate = new Signal("PimEventListPickerViewController");

    public ItemScreen() {
        this.setTitle(StringTable.getString(1070));
    }

    private void closeOpenLists() {
        for (int i = 0; i < this.openLists.size(); i++) {
            // Each list is closed in its own try, so one failing close does not leave the others
            // open.
            try {
                ((PIMList) this.openLists.elementAt(i)).close();
            } catch (Exception exc) {
            }
        }
        this.openLists.removeAllElements();
    }

    /**
     * Starts loading only when names is null; onClose sets it back to null so the next showing
     * reloads.
     */
    public final void refresh() {
        this.loadLock.lock();
        try {
            if (this.names == null) {
                // Waits until a previous loader, for example one that onClose asked to stop, has
                // cleared loaderThread and signalled loadGate, so two loaders never share
                // openLists.
                while (this.loaderThread != null) {
                    this.loadGate.awaitLock(this.loadLock);
                }
                // The new Vectors must be assigned before the thread is built, because
                // LoaderThread's field initialisers capture them.
                this.events = new Vector();
                this.details = new Vector();
                this.names = new Vector();
                this.loaderThread = new LoaderThread();
                this.showDialogWithType(1138, 1033);
                this.loaderThread.start();
            }
        } finally {
            this.loadLock.unlock();
        }
        super.refresh();
    }

    /**
     * Cancelling the loading notice closes the picker.
     */
    public final void onAction(int id, int action) {
        super.onAction(id, action);
        // This pair is the loading notice opened in refresh.
        if (id == 1138 && action == 1033) {
            this.popChild();
        }
    }

    /**
     * With no events a notice with tag 301 appears, and closing it closes the picker.
     */
    private void showEvents() {
        if (this.hasFrame()) {
            // names is null here when onClose ran before the loader finished.
            if (this.names == null || this.names.size() == 0) {
                Dialog popup = new Dialog(null, StringTable.getString(1191), this, 1094);
                popup.tag = 301;
                popup.show();
                return;
            }
            this.getTableView().relayout();
        }
    }

    public final void onRecordAdded(Dialog source, int action) {
        super.onRecordAdded(source, action);
        if (source.tag == 301) {
            this.popChild();
        }
    }

    public final int getRowValue(int row) {
        return 43;
    }

    public final boolean onDragStart(Section section, TableView tableView, int sectionIndex, int rowIndex) {
        try {
            if (this.listener != null) {
                // rowIndex addresses events, names and details alike, since loadList appends to
                // all three together.
                Event event = (Event) this.events.elementAt(rowIndex);
                this.listener.onVCalendarChosen(PimSerializer.exportVcal(event),
                        (String) this.names.elementAt(rowIndex), (String) this.details.elementAt(rowIndex));
            }
            // The picker closes even with no listener; a failing export is logged and still
            // returns true.
            this.popChild();
        } catch (Exception exc) {
            Log.writeException(exc);
        }
        return true;
    }

    public final Vector getItems() {
        return this.names;
    }

    public final String getSubtitle(int index) {
        if (this.details != null) {
            return (String) this.details.elementAt(index);
        }
        return null;
    }

    /**
     * Asks a running loader to stop, which then closes the lists itself; otherwise closes them here.
     */
    public final void onClose() {
        super.onClose();
        this.loadLock.lock();
        try {
            if (this.loaderThread != null) {
                // The thread is not interrupted; it checks the flag between lists and between
                // events.
                this.loaderThread.stopRequested = true;
            } else {
                this.closeOpenLists();
            }
        } finally {
            this.loadLock.unlock();
        }
        // Nulling names makes the next refresh reload. A loader still running keeps writing into
        // its own captured Vectors, which the screen no longer reaches.
        this.names = null;
        this.details = null;
        this.events = null;
        System.gc();
    }

    private final class LoaderThread extends Thread {
        public boolean stopRequested = false;
        /**
         * Captured at construction so later changes to the screen's fields do not change where
         * this loader writes.
         */
        private final Vector names = ItemScreen.this.names;
        private final Vector details = ItemScreen.this.details;
        private final Vector events = ItemScreen.this.events;

        LoaderThread() {
            super("PimEventListPickerViewController");
        }

        public final void run() {
            boolean showError = false;
            try {
                int listCount = 0;
                PIM pim = PIM.getInstance();
                String[] lists = pim.listPIMLists(PIM.EVENT_LIST);
                // Lists with empty names are skipped and not counted toward the fallback.
                for (int i = 0; i < lists.length && !this.stopRequested; i++) {
                    if (!StringUtil.isEmpty(lists[i])) {
                        listCount++;
                        loadList((EventList) pim.openPIMList(PIM.EVENT_LIST, PIM.READ_ONLY, lists[i]));
                    }
                }
                // No named lists: fall back to the default event list.
                if (listCount == 0) {
                    loadList((EventList) pim.openPIMList(PIM.EVENT_LIST, PIM.READ_ONLY));
                }
            } catch (OutOfMemoryError oom) {
                Log.writeError("OutOfMemoryError during event list enumeration.", oom);
                // The error notice waits until cleanup and garbage collection in finally have run.
                showError = true;
            } catch (PIMException exc) {
                Log.writeError("PimException", exc);
            } finally {
                clearDialog();
                showEvents();
                loadLock.lock();
                try {
                    // The identity check lets only the current loader clear the field. It closes
                    // the lists only when a stop was asked, otherwise they stay open for export.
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
            if (showError) {
                new Dialog("", StringTable.getString(1261), null, 1094).show();
            }
        }

        private void loadList(EventList list) throws PIMException {
            // The list is recorded before it is enumerated, so it is closed later even if
            // enumeration throws.
            openLists.addElement(list);
            String format = StringTable.getString(1079);
            Enumeration items = list.items();
            while (items.hasMoreElements() && !this.stopRequested) {
                Event event = (Event) items.nextElement();
                String name = PimSerializer.eventSummary(list, event);
                // Events with no summary are left out of all three Vectors, which keeps their
                // indices aligned.
                if (name != null) {
                    names.addElement(name);
                    details.addElement(PimSerializer.pickEventField(list, event, format, LabelProvider.getInstance()));
                    events.addElement(event);
                }
            }
        }
    }
}
