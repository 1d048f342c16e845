/*
 * Shows a one-section table with three rows: a code entry field, a submit button and a footer
 * note. initComponents creates the table and adds it to the header panel, and onChildAdded sizes
 * it. Later callbacks find it again by containerViewId. Submitting hands the result to the
 * continueButton listener: tapping row 1 calls onDone and the left soft key passes the typed code
 * to onText. The right soft key clears the pending flag in SsmSettings and pops the screen. Key
 * types 0, 1 and 4 go to the table, and 7, 8 and 9 open the exit dialog.
 */
package unnamed;

/**
 * Handles SMS verification
 */
public final class SmsVerificationScreen extends GameScreen implements SelectionHandler,
        GestureHandler, TableDataSource, ItemEventHandler {
    /**
     * Cached the first time row 0 is built, so the same field instance is returned every time.
     * onLeftPressed reads the code from it, so row 0 must already exist when that runs.
     */
    private ListItem verificationCodeCell = null;

    /**
     * The hash of a fixed string serves as the table's tag, and each lookup through findById
     * relies on it.
     */
    private static final int containerViewId = "smsVerificationContainerViewId".hashCode();

    /**
     * Must be set before the user submits; it receives onDone from row 1 and onText from the left
     * soft key.
     */
    public SmsVerificationListener continueButton = null;
    /**
     * Built once in initComponents and returned for row 2 on every call, never taken from the
     * table's reusable pool.
     */
    private Section footerCell;

    // ===========================================================================================================//
    // construction
    /**
     * Initialize
     */
    public SmsVerificationScreen() {
        setTitle(StringTable.getString(1149));

    }

    // ========================================================
    public int[] getLeftButtonLabels() {
        return null;
    }

    public boolean initComponents() {
        super.initComponents();

        Widget headerPanel = getHeaderPanel();

        TableView containerTable = new TableView(this, this);
        containerTable.tag = containerViewId;
        containerTable.setDisplayMode(0);
        containerTable.m_cellsFocusable = true;
        containerTable.m_fillColor = 0xFFEDE7DE;

        headerPanel.addChild(containerTable);

        footerCell = new Section("Footer");
        footerCell.setTextStyle(-1);
        // String 1242 is formatted with "2" as its single argument.
        String text = StringUtil.formatOne(StringTable.getString(1242), "2");
        footerCell.setText(text);
        footerCell.setTextStyle(4);
        footerCell.lineColor = 0;
        footerCell.compact = true;

        // Layout is deferred here; onChildAdded sets the size and refresh calls relayout.
        containerTable.m_layoutDeferred = true;

        return true;
    }

    public void onChildAdded(Widget child) {
        TableView table = (TableView) child.findById(containerViewId);
        // The table takes the full size of the child it was found in.
        table.setSize(child.getSize());
    }

    // ===========================================================================================================//

    public Widget getFocusedPanel() {
        // A focus panel is returned only in non-touch mode; touch mode gets null.
        if (!Config.touchMode) {
            Widget headerPanel = getHeaderPanel();
            Widget containerView = headerPanel.findById(containerViewId);

            return containerView;
        }

        return null;
    }

    public void layoutBody() {
        // onRightPressed and onCancelKey act only while the right button code is 1167.
        setLeftButton(1170);
        setRightButton(1167);

        if (Config.touchMode) {
            Panel centerButton = getCenterButton();
            centerButton.setDisabled(true);
        } else {
            TableView containerView = (TableView) getHeaderPanel().findById(containerViewId);
            // The centre label follows the focused row: offsetY 1 gives 1121, anything else 0x02.
            // With no selection the centre button is left unchanged.
            if (containerView.hasSelection()) {
                Section itemCell = containerView.getFocusedCell();
                if (itemCell != null && itemCell.offsetY == 1) {
                    setCenterButton(1121);
                } else {
                    setCenterButton(0x02);
                }
            }
        }
    }

    public void refresh() {
        super.refresh();

        // The search starts at the frame, and the null check covers a frame that does not yet hold
        // the table.
        Widget headerPanel = getFrame().findById(containerViewId);
        if (headerPanel != null) {
            TableView containerView = (TableView) headerPanel;
            containerView.relayout();
        }
    }

    public void onHide() {
        super.onHide();
    }

    public Section createCell(TableView parent, int section, int row) {
        ListItem insComponent;
        Section cell = null;

        switch (row) {
        case 0:
            // Row 0 takes the cached cell first, then a pooled one, then a new one. Its
            // constraints, length limit and caption are applied only when it is first cached.
            insComponent = verificationCodeCell;
            if (insComponent == null) {
                insComponent = (ListItem) parent.findReusableCell("VerificationCodeTableViewCell");
            }
            if (insComponent == null) {
                insComponent = new ListItem("VerificationCodeTableViewCell", this);
            }

            if (verificationCodeCell == null) {
                TextFieldItem contentWidget = insComponent.content;
                contentWidget.constraints = 7;
                contentWidget.maxLength = 32;
                insComponent.setCaption(StringTable.getString(1247));
                verificationCodeCell = insComponent;
            }
            cell = insComponent;
            break;
        case 1:
            // A pooled button cell keeps whatever configuration it had. Only a newly created one
            // gets alignment, style and mode here.
            Section submitButton = parent.findReusableCell("ButtonTableViewCell");
            if (submitButton == null) {
                submitButton = new Section("ButtonTableViewCell");
                submitButton.setTextAlign(1);
                submitButton.highlightImage = 0x32;
                submitButton.setTextStyle(16);
                submitButton.setBackgroundMode(2);
                submitButton.setMode(3);
            }
            // The label is set outside the creation branch, so a recycled cell also shows this
            // text.
            submitButton.setText(StringTable.getString(1248));

            cell = submitButton;
            break;
        case 2:
            cell = footerCell;
            break;
        default:
            break;
        }
        return cell;
    }

    public boolean onDragStart(Section button, TableView parent, int section, int row) {
        // Only row 1 triggers submission; every row returns true.
        if (row == 1) {
            // The button row submits the code
            continueButton.onDone();
        }

        return true;
    }

    public int getRowHeight(TableView b, int idx) {
        return 0;
    }

    public int getCellBackground(TableView sender, int section, int row) {
        // Row 1 gets background 49; every other row gets -1.
        return (row == 1) ? 49 : -1;
    }

    public int getSectionCount(TableView sender) {
        return 0x01;
    }

    public int getRowCount(TableView sender, int section) {
        // Verification Code, button and the footer text
        return 0x03;
    }

    public int getCellHeight(TableView table, int section, int row) {
        if (row == 1) {
            return 52;
        } else if (row == 2) {
            // The footer width is set before its height is read, so wrapped text is measured at
            // the table's cell width.
            footerCell.setWidth(table.getCellWidth());
            return footerCell.getHeight();
        }

        // Row 0 and any unexpected row use 57; row 1 uses 52.
        return 57;
    }

    public String getTitle(TableView view, int section) {
        return null;
    }

    public boolean hasHeaders() {
        return false;
    }

    // ===========================================================================================================//
    // handle events
    // ========================================================
    public void onLeftPressed() {
        String result = verificationCodeCell.getContent();
        continueButton.onText(result);
    }

    public void onRightPressed() {
        // The pending flag is cleared and saved before the screen is popped.
        if (getRightButtonCode() == 1167) {
            // The pending verification is cleared before leaving so it is not resumed on the next start.
            SsmSettings manager = (SsmSettings) displayInfo.getState();
            manager.setPending(false);
            manager.save();

            popChild();
        }
    }

    public void onCenterPressed() {
    }

    public void onCancelKey() {
        // Unlike onRightPressed, this pops the screen without clearing the pending flag.
        if (getRightButtonCode() == 1167) {
            popChild();
        }
    }

    public boolean handleKeyEvent(int kc, int event_type) {
        boolean handled = false;

        switch (event_type) {
        case 0:
        case 1:
        // These key types are passed to the table, and refreshLayout runs afterwards so the layout
        // follows the table's new state.
        case 4:
            // Pass the key to the table
            Widget headerPanel = getHeaderPanel();
            Widget containerView = headerPanel.findById(containerViewId);
            if (containerView != null) {
                handled = containerView.handleKey(kc, event_type);
                refreshLayout();
            }

            break;
        case 7:
        case 8:
        case 9:
            // These key types open the exit dialog and are always consumed.
            showExitDialog(this);
            handled = true;
            break;
        }

        if (!handled) {
            // Anything not handled above falls through to the superclass.
            handled = super.handleKeyEvent(kc, event_type);
        }

        return handled;
    }

    public void handle(AppEvent event) {
        if (event == null) {
            return;
        }

        boolean handled = false;
        int commandCode = event.type;

        switch (commandCode) {
        case 46:
            // Type 46 is consumed without any action, so the superclass never sees it.
            handled = true;
            break;
        }

        if (!handled) {
            super.handle(event);
        }
    }

    public void onSelect(TextFieldItem sender) {
        refreshLayout();
    }

    public boolean isEditable(TextFieldItem sender) {
        refreshLayout();
        // Every text field is editable; the layout is refreshed each time this is asked.
        return true;
    }

    public void onOrientationChanged(int oldOrientation) {
        super.onOrientationChanged(oldOrientation);

        if (TextFieldItem.getInstance() != null) {
            // After a rotation, the active text field is scrolled back into view.
            updateFieldState(TextFieldItem.getInstance());
        }
    }

    private void updateFieldState(TextFieldItem field) {
        if (nativePanelVisible) {
            Widget headerPanel = getFrame().findById(containerViewId);
            // Scrolls only while nativePanelVisible is set and the field lies inside this screen's
            // table.
            if (headerPanel != null && headerPanel.isAncestorOf(field)) {
                TableView containerTable = (TableView) headerPanel;
                containerTable.scrollToWidget(field);
            }
        }
    }

    public void onRecordAdded(Dialog addedChild, int childIndex) {
        super.onRecordAdded(addedChild, childIndex);
    }

    public void visit(MenuForm menu, int item) {
        super.visit(menu, item);
    }

    public Widget getCellChild(TableView sender, int section) {
        return null;
    }

    public Widget getChildAt(TableView sender, int section, int cellIndex, int index) {
        return null;
    }

    public void onSelect(TableView sender, int section, int row) {
        refreshLayout();
    }

    public boolean onScroll(TableView sender, int section, int row) {
        // Scrolling is allowed for every row.
        return true;
    }
}
