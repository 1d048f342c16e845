package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Extends ScrollView, so scroll position, content size, isRectVisible and scrollToRect come from
 * the base class; visible cells are children of the inherited contentView.
 */
public final class TableView extends ScrollView {
    /**
     * Cleared on every press, release and cancel; a release activates the pressed cell only while
     * this is false.
     */
    private boolean m_dragActive = false;
    /**
     * Section count reported by the data source at the last reload, with negative values clamped
     * to zero.
     */
    private int m_sectionCount = 0;
    // One Vector per section; element 0 describes the section header, the rest its rows.
    private Vector m_rowItems = null;
    /**
     * Cells for the entries now in view, in top-to-bottom order; its add and remove methods also
     * update contentView and the recycle pool, so cells must go through them.
     */
    private VisibleItems m_visibleItems = new VisibleItems();
    /**
     * Pool of released cells; releaseCell adds to it, findReusableCell looks cells up by id, and
     * attach removes a cell again once it is shown.
     */
    private KeyedPool m_widgetStore = new KeyedPool();
    /**
     * Supplies section and row counts, row heights, row cells, header titles and header widgets.
     */
    private TableDataSource m_dataSource = null;
    /**
     * Supplies header heights, decides through onScroll whether an entry can be selected, and is
     * told about activations (onDragStart) and loss of focus (onSelect with -2, -2).
     */
    public GestureHandler m_dataProvider = null;
    /**
     * Optional; decides which sections can collapse, their initial state and their icons, and is
     * told when a section collapses or expands.
     */
    public ResultCallback m_contactSelect = null;
    /**
     * When set, decides which headers and rows receive a number, counting up from its getCount().
     */
    private RecordFilter m_recordFilter = null;
    /**
     * After a reload, the highest number handed out, or -1 when none was; handleKey uses it to
     * choose between single-key and multi-digit entry.
     */
    public int m_enumCount = -1;
    /**
     * Copied into the pendingIndex of each row cell that createCell builds.
     */
    private int m_pendingIndex = -1;
    /**
     * Copied into row cells built in display mode 0.
     */
    public int m_activeColumn = -1;
    public int m_dividerColor = -5592406;
    /**
     * Applied to row cells in display mode 0 unless the cell has locked its own focusability.
     */
    public boolean m_cellsFocusable = false;
    private Widget m_header = null;
    /**
     * Height of m_header as last laid out; every entry's y includes it, so updateChildren shifts
     * all entries when the header's height changes.
     */
    private int m_headerHeight = 0;
    /**
     * When 1, header titles are centred horizontally.
     */
    private int m_alignMode = 0;
    private Widget m_footer = null;
    /**
     * 0 or 1, as setDisplayMode allows; mode 1 adds 10 to header heights, insets rows by 4 on each
     * side, gives rows image backgrounds and makes them neither focusable nor enabled.
     */
    public int m_displayMode = 0;
    /**
     * Section index of the selection, or -2 for none.
     */
    public int m_selectedRow = -2;
    /**
     * Row of the selection within its section, -1 for the header, or -2 for none.
     */
    private int m_selectedColumn = -2;
    /**
     * True once a selectable cell was chosen; a disabled cell reached by moveFocus scrolls into
     * view without setting it.
     */
    private boolean m_selectionValid = false;
    /**
     * Cell under the current press; cleared by drag and cancel, so a release activates it only
     * when it lands on the same cell.
     */
    private Section m_pressedCell = null;
    /**
     * Passed to setActive on each row cell, and when turned on it clears every stored checked
     * flag.
     */
    public boolean m_checkMode = false;
    /**
     * Direction of the last focus move; onAttach and updateVisibleItems search for a new focus
     * from the matching end of the visible list.
     */
    private boolean m_focusReverse = false;
    /**
     * Time of the last digit in multi-digit entry; 0 means no entry is pending, which also ends
     * the timer thread.
     */
    private long m_lastKeyTime = 0L;
    /**
     * Digits typed so far for a multi-digit number, guarded by m_enumLock together with
     * m_lastKeyTime.
     */
    private String m_typedDigits = null;
    private Lock m_enumLock = new Lock("TableView.m_matchedEnumerationLock");
    /**
     * Header fill colour used while m_backgroundImage is -1.
     */
    public int m_fillColor = Colors.HIGHLIGHT_COLOR;
    /**
     * Header title colour in display mode 0; mode 1 uses a fixed colour instead.
     */
    public int m_textColor = -16777216;
    public int m_fontSize = 2;
    /**
     * Image index for header backgrounds, or -1 to fill them with m_fillColor.
     */
    private int m_backgroundImage = -1;
    /**
     * When set, a view scrolled to the end with no selection stays at the end across resizes and
     * reloads.
     */
    private boolean m_keepAtBottom = false;
    /**
     * When set, setSize reloads the layout instead of resizing through the base class.
     */
    public boolean m_layoutDeferred = false;

    /** Layout data of one header or row of the table. */
    private static final class CellInfo {
        /**
         * Top of the entry in content coordinates, header height included; rows of a collapsed
         * section all share the y of where their first row would start.
         */
        public int y = 0;
        public int height = 0;
        /**
         * Selection state kept for the entry so that a recreated cell shows it again.
         */
        public boolean checked = false;
        /**
         * Set on the header and on every row of a collapsed section; collapsed rows take no height
         * in the layout.
         */
        public boolean collapsed = false;
        /**
         * Number shown on the cell and matched by number keys, or -1 for none.
         */
        public int index = -1;

        CellInfo(int y, int height) {
            this.y = y;
            this.height = height;
        }
    }

    /** The cells currently created for the visible part of the table, kept in sync with the content view. */
    private final class VisibleItems extends Vector {
        VisibleItems() {
            super(5, 5);
        }

        /**
         * Takes the cell out of the list and contentView and hands it to the pool; both
         * collections must keep the same cells in the same order.
         */
        public final void removeItem(int index) {
            Section cell = (Section) super.elementAt(index);
            super.removeElementAt(index);
            cell.removeFromParent();
            releaseCell(cell);
        }

        public final void appendItem(Section cell) {
            super.addElement(cell);
            contentView.addChild(cell);
            attach(cell);
        }

        /**
         * The same index is used for the list and for contentView, which only works while both
         * hold the same cells in the same order.
         */
        public final void insertItem(Section cell, int index) {
            super.insertElementAt(cell, index);
            contentView.insertChild(cell, index);
            attach(cell);
        }

        /**
         * A cell coming back into view leaves the pool so it cannot be handed out a second time,
         * and is marked dirty so it is laid out again.
         */
        private void attach(Section cell) {
            m_widgetStore.remove(cell);
            cell.markDirty();
        }
    }

    /**
     * m_rowItems stays null until the first reloadData, so methods that read it need a reload
     * first.
     */
    public TableView(TableDataSource dataSource, GestureHandler dataProvider) {
        m_dataSource = dataSource;
        m_dataProvider = dataProvider;
        handlesInput = true;
    }

    /**
     * Headers are skipped because only row cells take the check mode; turning the mode on also
     * clears the stored checked flag of every header and row entry, so cells built later start
     * unselected.
     */
    public final void setCheckMode(boolean checkMode) {
        if (m_checkMode != checkMode) {
            m_checkMode = checkMode;
            int size = m_visibleItems.size();
            for (int i = 0; i < size; i++) {
                if (!(m_visibleItems.elementAt(i) instanceof DividerItem)) {
                    ((Section) m_visibleItems.elementAt(i)).setActive(checkMode);
                }
            }
            if (checkMode && m_rowItems != null) {
                int sections = m_rowItems.size();
                for (int section = 0; section < sections; section++) {
                    int count = ((Vector) m_rowItems.elementAt(section)).size();
                    for (int j = 0; j < count; j++) {
                        ((CellInfo) ((Vector) m_rowItems.elementAt(section)).elementAt(j)).checked = false;
                    }
                }
            }
        }
    }

    public final boolean setSize(int i, int i2) {
        // The bottom test uses the current height before resizing, so a view pinned to the bottom
        // stays pinned after the size change.
        boolean z = m_keepAtBottom && !hasSelection() && getScrollY() == Math.max(0, getContentHeight() - getHeight());
        boolean changed = false;
        // In deferred mode the base size is left untouched and the layout is rebuilt instead, and
        // the method reports no change.
        if (m_layoutDeferred) {
            if (z) {
                moveContent(0, Math.max(0, getContentHeight() - getHeight()));
            }
            relayout();
        } else {
            changed = super.setSize(i, i2);
            if (z) {
                moveContent(0, Math.max(0, getContentHeight() - getHeight()));
            }
        }
        // Keeps the content as wide as the view after any size change.
        setContentSize(getWidth(), getContentHeight());
        return changed;
    }

    public final int getItemCount() {
        // One element per section, so this is the section count.
        return m_rowItems.size();
    }

    public final int getRowCount(int section) {
        // A section's vector holds its header entry first; for a header and 3 rows the size is 4
        // and this returns 3.
        return ((Vector) m_rowItems.elementAt(section)).size() - 1;
    }

    /**
     * Linear search of visible cells by section (offsetX) and row (offsetY, -1 for a header);
     * returns null for an entry whose cell has scrolled out of view.
     */
    private Section findCell(int row, int col) {
        int numVisibleItems = m_visibleItems.size();
        Section found = null;
        for (int i = 0; i < numVisibleItems; i++) {
            Section current;
            if ((current = (Section) m_visibleItems.elementAt(i)) != null && current.offsetX == row && current.offsetY == col) {
                found = current;
                break;
            }
        }
        return found;
    }

    /**
     * The new header becomes a direct child of the view; its height enters the layout only at the
     * next reloadData or updateChildren.
     */
    public final void setHeader(Widget header) {
        if (header != m_header) {
            if (m_header != null) {
                m_header.removeFromParent();
            }
            m_header = header;
            addChild(m_header);
            markDirty();
        }
    }

    public final void setFooter(Widget footer) {
        if (m_footer != footer) {
            if (m_footer != null) {
                m_footer.removeFromParent();
            }
            m_footer = footer;
            addChild(m_footer);
            markDirty();
        }
    }

    /**
     * Values other than 0 and 1 are ignored; nothing is relaid, so the mode applies from the next
     * reload and to cells built later.
     */
    public final void setDisplayMode(int mode) {
        if (mode >= 0 && mode <= 1) {
            m_displayMode = mode;
        }
    }

    public final void onLayoutUpdate() {
        // Passes the content size to setSize, which applies the bottom pinning and resets the
        // content width.
        setSize(getContentWidth(), getContentHeight());
    }

    public final void relayout() {
        // Keeps the pool and carries collapse states over.
        reload(false);
    }

    public final void reload(boolean force) {
        // With force set, the pool is emptied so every cell is built fresh.
        reloadData(force, true);
    }

    public final void reloadData(boolean forceUpdate, boolean preserveLayout) {
        // Released in the finally block, also when the sources are missing and nothing is done.
        App.getLock().lock();
        try {
            // Without both sources the existing entries and cells are left as they are.
            if (m_dataSource != null && m_dataProvider != null) {
                int currentY = 0;
                int totalHeight = 0;
                // The header sits at the top of the content, so entries start directly below it.
                if (m_header != null) {
                    m_header.setWidth(getWidth());
                    m_header.setPosition(0, 0);
                    m_headerHeight = m_header.getHeight();
                    totalHeight = 0 + m_headerHeight;
                    currentY = 0 + m_headerHeight;
                }
                m_sectionCount = m_dataSource.getSectionCount(this);
                if (m_sectionCount < 0) {
                    m_sectionCount = 0;
                }
                Vector previous = null;
                // Old entries are kept only to carry collapse states over, and only when the
                // section count is unchanged; otherwise sections start expanded unless
                // m_contactSelect says otherwise.
                if (preserveLayout && m_rowItems != null && m_rowItems.size() == m_sectionCount) {
                    previous = m_rowItems;
                }
                m_rowItems = new Vector(m_sectionCount);
                // Drops any partly typed number, since numbering may change with the reload.
                m_typedDigits = "";
                m_enumCount = -1;
                int firstEnum = -1;
                // firstEnum records where numbering starts, so an unchanged counter after the loop
                // means nothing was numbered.
                if (m_recordFilter != null) {
                    firstEnum = m_enumCount = m_recordFilter.getCount();
                }
                ResultCallback contactSelectScreen;
                // A disabled m_contactSelect is ignored only for this reload's collapse states;
                // other methods still consult it.
                if ((contactSelectScreen = m_contactSelect) != null && !contactSelectScreen.isEnabled(this)) {
                    contactSelectScreen = null;
                }
                for (int section = 0; section < m_sectionCount; section++) {
                    int headerHeight = m_dataProvider.getRowHeight(this, section);
                    if (m_displayMode == 1) {
                        headerHeight += 10;
                    }
                    // The header's height always counts toward the total, collapsed or not.
                    totalHeight += headerHeight;
                    int cellCount = m_dataSource.getRowCount(this, section);
                    Vector entries = new Vector(cellCount + 1);
                    m_rowItems.addElement(entries);
                    boolean currentCollapsed = false;
                    if (previous != null) {
                        currentCollapsed = ((CellInfo) ((Vector) previous.elementAt(section)).firstElement()).collapsed;
                    }
                    if (contactSelectScreen != null) {
                        currentCollapsed = contactSelectScreen.isCollapsed(this, section, currentCollapsed);
                    }
                    CellInfo headerInfo = new CellInfo(currentY, headerHeight);
                    if (m_recordFilter != null && m_recordFilter.accepts(this, section)) {
                        headerInfo.index = m_enumCount++;
                    }
                    headerInfo.collapsed = currentCollapsed;
                    entries.addElement(headerInfo);
                    currentY += headerHeight;
                    // Rows of a collapsed section still get entries at the current y but advance
                    // neither y nor the total; isEntryDisplayed later keeps them off screen.
                    for (int row = 0; row < cellCount; row++) {
                        int rowHeight = m_dataSource.getCellHeight(this, section, row);
                        CellInfo rowInfo = new CellInfo(currentY, rowHeight);
                        if (m_recordFilter != null && m_recordFilter.acceptsRange(this, section, row)) {
                            rowInfo.index = m_enumCount++;
                        }
                        rowInfo.collapsed = currentCollapsed;
                        entries.addElement(rowInfo);
                        if (!rowInfo.collapsed) {
                            currentY += rowHeight;
                            totalHeight += rowHeight;
                        }
                    }
                }
                // The counter stands one past the last number given; with getCount() 0 and three
                // accepted entries it ends at 3 and is lowered to 2.
                if (m_enumCount > firstEnum) {
                    m_enumCount--;
                } else {
                    m_enumCount = -1;
                }
                // With fewer than twelve entries the numbering follows the keypad: 1..9, then 0.
                if (firstEnum == 0 && m_enumCount >= 0 && m_enumCount < 12) {
                    int size = m_rowItems.size();
                    for (int section = 0; section < size; section++) {
                        int count = ((Vector) m_rowItems.elementAt(section)).size();
                        for (int j = 0; j < count; j++) {
                            CellInfo info;
                            // Numbers 0 to 8 become 1 to 9 and 9 becomes 0; a number above 9 ends
                            // the pass over its section, so 10 and 11 stay, and createCell shows
                            // 0, 10 and 11 as "10", "11" and "12" to read 1 to 12 in order.
                            if ((info = (CellInfo) ((Vector) m_rowItems.elementAt(section)).elementAt(j)).index == 9) {
                                info.index = 0;
                            } else {
                                if (info.index > 9) {
                                    break;
                                }
                                if (info.index >= 0) {
                                    info.index++;
                                }
                            }
                        }
                    }
                }
                // The footer follows the last laid-out entry and adds its height to the content.
                if (m_footer != null) {
                    m_footer.setWidth(getWidth());
                    m_footer.setPosition(0, totalHeight);
                    totalHeight += m_footer.getHeight();
                }
                if (forceUpdate) {
                    m_widgetStore.clear();
                }
                // Checked against the old content height, before setContentSize changes it.
                boolean scrollAtBottom = false;
                if (m_keepAtBottom && !hasSelection() && getScrollY() == Math.max(0, getContentHeight() - getHeight())) {
                    scrollAtBottom = true;
                }
                setContentSize(getBounds().size.width, totalHeight);
                if (scrollAtBottom) {
                    moveContent(0, Math.max(0, totalHeight - getHeight()));
                }
                // Every visible cell is released and the visible range is rebuilt against the new
                // entries.
                clearVisibleItems();
                updateVisibleItems();
                markDirty();
                invalidate();
                return;
            }
        } finally {
            App.getLock().unlock();
        }
    }

    /**
     * Keeps a selection whose cell is visible and enabled; otherwise takes the first visible cell,
     * from the end matching the last focus direction, whose entry rectangle isRectVisible accepts
     * and that is enabled. With no such cell the selection is left unchanged.
     */
    public final void onAttach() {
        Section target;
        if ((target = getSelectedCell()) == null || !isCellEnabled(target.offsetX, target.offsetY)) {
            target = null;
            int end;
            int step;
            int index;
            if (m_focusReverse) {
                end = -1;
                step = -1;
                index = m_visibleItems.size() - 1;
            } else {
                end = m_visibleItems.size();
                step = 1;
                index = 0;
            }
            for (; index != end; index += step) {
                target = (Section) m_visibleItems.elementAt(index);
                if (revealCell(getCellData(target.offsetX, target.offsetY)) && isCellEnabled(target.offsetX, target.offsetY)) {
                    break;
                }
            }
            // The loop ends with index equal to end only when no cell qualified.
            if (index == end) {
                target = null;
            }
        }
        if (target != null) {
            // offsetY holds the row and offsetX the section, matching the two selection fields.
            m_selectedColumn = target.offsetY;
            m_selectedRow = target.offsetX;
            m_selectionValid = true;
            focus(target);
        }
    }

    private void clearVisibleItems() {
        if (m_dataSource != null && m_dataProvider != null) {
            // Releases from the back; each cell leaves contentView and goes to the pool.
            for (int index = m_visibleItems.size() - 1; index >= 0; index--) {
                m_visibleItems.removeItem(index);
            }
            markDirty();
        }
    }

    private boolean intersects(CellInfo info, int topY, int bottomY) {
        // cellBottom is the entry's last pixel row, so a 40-high entry at y 90 covers 90 to 129.
        int cellBottom = info.y + info.height - 1;
        // True when the top or bottom pixel row lies in [topY, bottomY) or the entry spans the
        // whole range; with a window of 100 to 200, the entry at 90 to 129 intersects through its
        // bottom row.
        return info.y >= topY && info.y < bottomY || cellBottom >= topY && cellBottom < bottomY || info.y < topY && cellBottom >= bottomY;
    }

    private boolean revealCell(CellInfo info) {
        // Tests the entry's full-width rectangle with isRectVisible; nothing is scrolled.
        return isRectVisible(new Rect(0, info.y, getWidth(), info.height));
    }

    /**
     * Tests only the one-pixel top or bottom row of the entry; handleKey and moveFocus use it to
     * tell whether the far side of a cell is already in view.
     */
    private boolean revealEdge(CellInfo info, boolean isTopEdge) {
        int edgeY;
        if (isTopEdge) {
            edgeY = info.y;
        } else {
            edgeY = info.y + info.height - 1;
        }
        return isRectVisible(new Rect(0, edgeY, getWidth(), 1));
    }

    /**
     * Zero-height entries, and in mode 1 headers with an empty title, have no content;
     * findNextData skips them and moveFocus does not treat them as the edge cell.
     */
    private boolean hasContent(CellInfo info, int section, int row) {
        boolean z = true;
        if (info.height <= 0) {
            z = false;
        } else {
            if (m_displayMode == 1 && row == -1 && StringUtil.isEmpty(m_dataSource.getTitle(this, section))) {
                z = false;
            }
        }
        return z;
    }

    public final int getChildCount() {
        // Counts only row cells; header cells are DividerItems and are left out.
        int visibleItemCount = m_visibleItems.size();
        int cellCount = visibleItemCount;
        for (int i = 0; i < visibleItemCount; i++) {
            if (m_visibleItems.elementAt(i) instanceof DividerItem) {
                cellCount--;
            }
        }
        return cellCount;
    }

    /**
     * Visible row cells in top-to-bottom order, or null when no cells are visible.
     */
    public final Section[] getCells() {
        int size = m_visibleItems.size();
        Section[] cellArray = null;
        if (size > 0) {
            cellArray = new Section[getChildCount()];
        }
        int z = 0;
        for (int i = 0; i < size; i++) {
            if (!(m_visibleItems.elementAt(i) instanceof DividerItem)) {
                cellArray[z++] = (Section) m_visibleItems.elementAt(i);
            }
        }
        return cellArray;
    }

    /**
     * Builds the cell for section row and row col, where col -1 means the header; headers come
     * from createHeaderCell and rows from the data source, then are placed at the entry's y and
     * height and get back their stored selection and number.
     */
    private Section createCell(int row, int col, int yOffset, int height) {
        Section newCell = null;
        if (m_dataSource != null) {
            if (col == -1) {
                Section result;
                if ((result = createHeaderCell(row, null, yOffset, height)) != null) {
                    result.state = 0;
                }
                return result;
            }
            if ((newCell = m_dataSource.createCell(this, row, col)) != null) {
                newCell.state = 0;
                Rect cellRect = newCell.getBounds();
                if (m_displayMode == 1) {
                    // Counts the header entry too, so 2 means a single row and colCount - 2 is the
                    // last row's index.
                    int colCount = ((Vector) m_rowItems.elementAt(row)).size();
                    newCell.focusable = false;
                    newCell.enabled = false;
                    newCell.setBackgroundMode(2);
                    int imageId;
                    int bgId;
                    // Picks one of four image pairs by position: first row of a multi-row section,
                    // only row, last row, or a middle row; with 3 rows (colCount 4) row 0 is
                    // first, row 2 last and row 1 middle.
                    if (col == 0 && colCount > 2) {
                        imageId = 53;
                        bgId = 52;
                    } else if (col == 0 && colCount == 2) {
                        imageId = 50;
                        bgId = 49;
                    } else if (col == colCount - 2) {
                        imageId = 46;
                        bgId = 45;
                    } else {
                        imageId = 48;
                        bgId = 47;
                    }
                    newCell.highlightImage = imageId;
                    newCell.imageIndex = bgId;
                    cellRect.position.x = 4;
                    // Inset by 4 on each side, matching getCellWidth.
                    cellRect.size.width = getWidth() - 8;
                } else {
                    newCell.imageIndex = m_dataSource.getCellBackground(this, row, col);
                    if (!newCell.focusLocked) {
                        newCell.focusable = m_cellsFocusable;
                    }
                    newCell.activeColumn = m_activeColumn;
                    newCell.enabled = true;
                    cellRect.position.x = 0;
                    cellRect.size.width = getWidth();
                }
                cellRect.position.y = yOffset;
                cellRect.size.height = height;
                newCell.pendingIndex = m_pendingIndex;
                newCell.setOffset(row, col);
                newCell.parent2 = this;
                newCell.setBounds(cellRect);
                // Row cells follow the current check mode; headers are not given it.
                newCell.setActive(m_checkMode);
                CellInfo matchingCell;
                if ((matchingCell = getCellData(row, col)) != null) {
                    // A cell that already reports itself selected keeps that; otherwise the stored
                    // checked flag is restored.
                    if (!newCell.selected) {
                        newCell.setSelected(matchingCell.checked);
                    }
                    String labelText = null;
                    // Shows the entry's number; under the keypad numbering 0, 10 and 11 are shown
                    // as 10, 11 and 12.
                    if (matchingCell.index >= 0) {
                        labelText = String.valueOf(matchingCell.index);
                        if (m_enumCount < 12) {
                            if (matchingCell.index == 0) {
                                labelText = "10";
                            } else if (matchingCell.index == 10) {
                                labelText = "11";
                            } else if (matchingCell.index == 11) {
                                labelText = "12";
                            }
                        }
                    }
                    newCell.setLabel(labelText);
                }
            }
        }
        return newCell;
    }

    public final int getBorderWidth() {
        return 2;
    }

    public final int getCellWidth() {
        // In mode 1 rows lose 4 pixels on each side.
        int width = getWidth();
        if (m_displayMode == 1) {
            width -= 8;
        }
        return width;
    }

    /**
     * Width left for a header title: the view width less 4 on each side, and for a collapsible
     * section also less the current state icon's width plus a 6 gap; width 240 with a 16-wide icon
     * gives 240 - 8 - 22 = 210. The section must have an entry.
     */
    public final int getTitleWidth(int section) {
        int width = getWidth() - 4 - 4;
        if (m_contactSelect != null && m_contactSelect.isCollapsible(this, section)) {
            int iconId;
            if (getCellData(section, -1).collapsed) {
                iconId = m_contactSelect.getCollapsedIcon(this, section);
            } else {
                iconId = m_contactSelect.getExpandedIcon(this, section);
            }
            width -= ImageResources.getInstance().getWidth(iconId) + 6;
        }
        return width;
    }

    /**
     * A data-source widget, when given, is wrapped in a new DividerItem built with a null id;
     * otherwise a title cell is taken from the pool under the shared id or built new, and its
     * label, state icon and accessory are laid out across the cell.
     */
    private Section createHeaderCell(int rowIndex, String labelText, int yOffset, int height) {
        Section result = null;
        if (m_dataSource != null) {
            Widget headerWidget;
            // The data source may supply a whole widget sized to the cell; only when it gives none
            // is the section title fetched.
            if ((headerWidget = m_dataSource.getChildAt(this, rowIndex, getWidth(), height)) == null && labelText == null) {
                labelText = m_dataSource.getTitle(this, rowIndex);
            }
            if (headerWidget != null) {
                result = new DividerItem(null, m_displayMode);
                applyBackground(result);
                result.body.addChild(headerWidget);
                Rect resultBounds = result.getBounds();
                resultBounds.position.x = 0;
                resultBounds.position.y = yOffset;
                resultBounds.size.width = getWidth();
                resultBounds.size.height = height;
                result.setBounds(resultBounds);
                result.setOffset(rowIndex, -1);
                result.parent2 = this;
                result.setMode(0);
            } else if (labelText != null) {
                // Header cells without a custom widget are recycled through the cache under this id.
                String headerId = "inTeRnAlcElLREUsEIdEnTIFieRreserved";
                // A pooled cell under this id that is not a DividerItem is not used, and the new
                // cell then gets a null id.
                if ((result = findReusableCell(headerId)) != null && !(result instanceof DividerItem)) {
                    result = null;
                    headerId = null;
                }
                if (result == null) {
                    result = new DividerItem(headerId, m_displayMode);
                }
                applyBackground(result);
                Rect cellBounds = result.getBounds();
                cellBounds.position.x = 0;
                cellBounds.position.y = yOffset;
                cellBounds.size.width = getWidth();
                cellBounds.size.height = height;
                result.setBounds(cellBounds);
                result.setOffset(rowIndex, -1);
                result.parent2 = this;
                MarqueeLabel labelField = null;
                ImageView imageView = null;
                // A reused cell already holds a label and maybe an icon; they are found here so
                // that only what is missing gets created.
                int childCount = result.body.children.size();
                for (int j = 0; j < childCount; j++) {
                    Widget widget;
                    if ((widget = (Widget) result.body.children.elementAt(j)) instanceof MarqueeLabel) {
                        (labelField = (MarqueeLabel) widget).setBounds(new Rect());
                    } else if (widget instanceof ImageView) {
                        imageView = (ImageView) widget;
                    }
                }
                boolean newLabelField = false;
                if (labelField == null) {
                    labelField = new MarqueeLabel();
                    newLabelField = true;
                }
                labelField.setFontSize(m_fontSize);
                if (m_displayMode == 1) {
                    // Mode 1 uses a fixed title colour in place of m_textColor.
                    labelField.setTextColor(-16777216);
                } else {
                    labelField.setTextColor(m_textColor);
                }
                // When the data source reports headers, the label also gets the section title as
                // its raw text.
                if (m_dataSource.hasHeaders()) {
                    labelField.setTextWithRaw(labelText, m_dataSource.getSectionTitle(this, rowIndex));
                } else {
                    labelField.setText(labelText);
                }
                labelField.setHorizontalPadding(4);
                labelField.onLayoutUpdate();
                // Only collapsible sections show the state icon; a reused cell whose section
                // cannot collapse hides its old icon and goes back to mode 0.
                if (m_contactSelect != null && m_contactSelect.isCollapsible(this, rowIndex)) {
                    if (imageView == null) {
                        imageView = new ImageView();
                    }
                    imageView.setDisabled(false);
                    if (getCellData(rowIndex, -1).collapsed) {
                        imageView.setRecordId(m_contactSelect.getCollapsedIcon(this, rowIndex));
                    } else {
                        imageView.setRecordId(m_contactSelect.getExpandedIcon(this, rowIndex));
                    }
                    imageView.setDisabled(false);
                    imageView.onLayoutUpdate();
                    result.setMode(1);
                } else if (imageView != null) {
                    imageView.setDisabled(true);
                    result.setMode(0);
                }
                if (m_contactSelect != null && m_contactSelect.isCollapsible(this, rowIndex)) {
                    labelField.hasIcon = true;
                } else {
                    labelField.hasIcon = false;
                }
                // A reused cell's previous accessory is detached when the data source now gives a
                // different widget or none.
                Widget containedWidget = m_dataSource.getCellChild(this, rowIndex);
                if (((DividerItem) result).accessory != null && ((DividerItem) result).accessory != containedWidget) {
                    ((DividerItem) result).accessory.removeFromParent();
                }
                ((DividerItem) result).accessory = containedWidget;
                int gapTotal = 0;
                Rect containedWidgetBounds;
                if (containedWidget == null) {
                    containedWidgetBounds = new Rect();
                } else {
                    containedWidgetBounds = containedWidget.getBounds();
                    // The 6-pixel gap between accessory and label applies only when there is an
                    // accessory.
                    gapTotal = 6;
                    // The accessory is clamped to the cell's size and centred vertically.
                    containedWidgetBounds.size.width = Math.min(cellBounds.size.width, containedWidgetBounds.size.width);
                    containedWidgetBounds.size.height = Math.min(cellBounds.size.height, containedWidgetBounds.size.height);
                    containedWidgetBounds.position.y = (cellBounds.size.height - containedWidgetBounds.size.height) / 2;
                }
                Rect imageBounds = null;
                // From getIconPosition: 0 puts the icon before the label and the accessory at the
                // right edge, 1 puts the accessory at the left and the icon at the right.
                int gapType = 0;
                if (m_contactSelect != null) {
                    gapType = m_contactSelect.getIconPosition();
                }
                Rect labelRect;
                (labelRect = labelField.getBounds()).position.x = 4;
                if (imageView != null && !imageView.disabled) {
                    imageBounds = imageView.getBounds();
                    switch (gapType) {
                        case 0:
                            // Width 240, icon 16 and accessory 40 give a label at x 26 that is 240
                            // - 26 - 6 - 40 - 4 = 164 wide, with the accessory at x 196.
                            labelRect.position.x = 4 + imageView.getWidth() + 6;
                            labelRect.size.width = cellBounds.size.width - labelRect.position.x - gapTotal - containedWidgetBounds.size.width - 4;
                            if (containedWidget != null) {
                                containedWidgetBounds.position.x = cellBounds.size.width - containedWidgetBounds.size.width - 4;
                            }
                            break;
                        case 1:
                            if (containedWidget != null) {
                                // Accessory 40 and icon 16 put the accessory at x 4 and the label
                                // at x 50, 240 - 4 - 40 - 6 - 6 - 16 - 4 = 164 wide.
                                containedWidgetBounds.position.x = 4;
                                labelRect.position.x = 4 + containedWidgetBounds.size.width + gapTotal;
                            }
                            labelRect.size.width = cellBounds.size.width - 4 - containedWidgetBounds.size.width - gapTotal - 6 - imageBounds.size.width - 4;
                            break;
                        default:
                            break;
                    }
                }
                if (m_alignMode == 1) {
                    // Centring overrides any x set above.
                    labelRect.position.x = (cellBounds.size.width - labelField.getWidth()) / 2;
                }
                // Centred vertically and shifted by the label's top padding, never above 0; a
                // 20-high label in a 30-high cell with no padding lands at y 5.
                labelRect.position.y = labelField.paddingTop + (cellBounds.size.height - labelRect.size.height) / 2;
                if (labelRect.position.y < 0) {
                    labelRect.position.y = 0;
                }
                labelField.setBounds(labelRect);
                if (imageView != null && !imageView.disabled) {
                    switch (gapType) {
                        case 0:
                            if (containedWidget == null) {
                                imageBounds.position.x = 4;
                                break;
                            }
                            imageBounds.position.x = containedWidgetBounds.position.x + containedWidgetBounds.size.width + gapTotal;
                            break;
                        case 1:
                            // In case 1 the icon sits 4 pixels from the right edge.
                            imageBounds.position.x = cellBounds.size.width - imageBounds.size.width - 4;
                            break;
                        default:
                            break;
                    }
                    imageBounds.position.y = imageView.paddingTop + (cellBounds.size.height - imageBounds.size.height) / 2;
                    if (imageBounds.position.y < 0) {
                        imageBounds.position.y = 0;
                    }
                    imageView.setBounds(imageBounds);
                    result.body.addChild(imageView);
                }
                if (containedWidget != null) {
                    containedWidget.setBounds(containedWidgetBounds);
                    result.body.addChild(containedWidget);
                }
                // A reused label is already a child, so only a new one is added.
                if (newLabelField) {
                    result.body.addChild(labelField);
                }
            }
        }
        if (result != null) {
            // Every header returned is enabled.
            result.setDisabled(false);
        }
        return result;
    }

    private void applyBackground(Section cell) {
        // Without a background image the header is filled with a colour; otherwise the image is
        // drawn with background mode 2.
        if (m_backgroundImage == -1) {
            cell.fillColor = m_fillColor;
            return;
        }
        cell.imageIndex = m_backgroundImage;
        cell.setBackgroundMode(2);
    }

    /**
     * Also open to the data source, so row cells can be reused by id; attach takes a cell out of
     * the pool once it is shown again.
     */
    public final Section findReusableCell(String id) {
        return m_widgetStore.peek(id);
    }

    private void releaseCell(Section item) {
        // The cell is blurred only when the pool accepts it.
        if (m_widgetStore.add(item)) {
            item.onBlur();
        }
    }

    public final void paintBackground(Graphics g, Rect clipRect) {
        super.paintBackground(g, clipRect);
    }

    public final void onChildEvent(Widget widget, ItemGroup itemGroup) {
        // Only the first action of the group is looked at; types 0, 1, 3 and 4 go to the press,
        // drag, release and cancel handlers.
        Action action = (Action) itemGroup.items.elementAt(0);
        switch (action.type) {
            case 0:
                // Headers only take part in presses when their section can collapse.
                if (widget instanceof DividerItem
                        && (m_contactSelect == null || !m_contactSelect.isCollapsible(this, ((DividerItem) widget).offsetX))) {
                    // A press on a header of a section that cannot collapse is dropped and does
                    // not reach onPressEvent.
                    break;
                }
                // Only cells in the visible list are remembered; presses on other children still
                // go to onPressEvent.
                if (m_visibleItems.contains(widget)) {
                    m_pressedCell = (Section) widget;
                }
                m_dragActive = false;
                onPressEvent(action);
                return;
            case 1:
                m_pressedCell = null;
                onDragEvent(action);
                break;
            case 3:
                // A tap activates only when press and release land on the same cell with no drag
                // in between.
                if (m_pressedCell != null && widget == m_pressedCell && !m_dragActive) {
                    activateCell(m_pressedCell);
                }
                onReleaseEvent(action);
                m_dragActive = false;
                return;
            case 4:
                m_pressedCell = null;
                onCancelEvent(action);
                m_dragActive = false;
                return;
            default:
                break;
        }
    }

    private void toggleSection(int section) {
        CellInfo info;
        // The header's y is not changed by setCollapsed, so the scroll target below is still
        // correct after toggling.
        if ((info = getCellData(section, -1)).collapsed) {
            expandSection(section);
        } else {
            collapseSection(section);
        }
        scrollToRect(new Rect(0, info.y, getWidth(), info.height));
    }

    public final void onEventReceived(ItemGroup itemGroup) {
        // Events aimed at the view itself are dispatched like child events, but without the
        // pressed-cell tracking.
        Action action = (Action) itemGroup.items.elementAt(0);
        switch (action.type) {
            case 0:
                m_dragActive = false;
                onPressEvent(action);
                return;
            case 1:
                onDragEvent(action);
                break;
            case 3:
                onReleaseEvent(action);
                m_dragActive = false;
                return;
            case 4:
                onCancelEvent(action);
                m_dragActive = false;
                return;
            default:
                break;
        }
    }

    public final void onReleaseEvent(Action action) {
        super.onReleaseEvent(action);
    }

    public final void setChecked(int rowIndex, int colIndex, boolean checkedState) {
        CellInfo cell;
        if ((cell = getCellData(rowIndex, colIndex)) != null) {
            // Only the entry changes; a cell already on screen keeps its state until createCell
            // builds it again.
            cell.checked = checkedState;
        }
    }

    /**
     * Row j maps to entry j + 1 because entry 0 is the header: (2, -1) is section 2's header and
     * (2, 0) its first row; anything out of range gives null.
     */
    private CellInfo getCellData(int i, int j) {
        if (i >= 0 && i < m_rowItems.size() && j >= -1 && j + 1 < ((Vector) m_rowItems.elementAt(i)).size()) {
            return (CellInfo) ((Vector) m_rowItems.elementAt(i)).elementAt(j + 1);
        }
        return null;
    }

    private boolean isEntryDisplayed(CellInfo info, int col) {
        // Zero-height entries are never shown; a collapsed section still shows its header but not
        // its rows.
        return info.height > 0 && (!info.collapsed || col == -1);
    }

    /**
     * Trims cells at both ends whose entries are hidden or outside the window, then fills upward
     * from the first remaining cell and downward from the last, so the list stays one unbroken run
     * of displayed entries in order.
     */
    private void updateVisibleItems() {
        Section first = null;
        Section last = null;
        int top;
        // The window runs from the scroll offset down one view height.
        int bottom = (top = getScrollY()) + getHeight();
        if (m_dataProvider != null && m_rowItems != null) {
            // Drop cells that scrolled out at the top.
            boolean done = false;
            while (!done) {
                if (m_visibleItems.size() == 0) {
                    done = true;
                    continue;
                }
                Section cell = (Section) m_visibleItems.firstElement();
                CellInfo info;
                if ((info = getCellData(cell.offsetX, cell.offsetY)) != null && isEntryDisplayed(info, cell.offsetY) && intersects(info, top, bottom)) {
                    first = cell;
                    done = true;
                    continue;
                }
                m_visibleItems.removeItem(0);
            }
            // Drop cells that scrolled out at the bottom.
            done = false;
            while (!done) {
                if (m_visibleItems.size() == 0) {
                    done = true;
                    continue;
                }
                Section cell = (Section) m_visibleItems.lastElement();
                CellInfo info;
                if ((info = getCellData(cell.offsetX, cell.offsetY)) != null && isEntryDisplayed(info, cell.offsetY) && intersects(info, top, bottom)) {
                    last = cell;
                    done = true;
                    continue;
                }
                m_visibleItems.removeItem(m_visibleItems.size() - 1);
            }
            Vector vector = null;
            // Fill in cells above the first visible one.
            if (first != null) {
                // Starts just above the first cell: above a header that is the last row of the
                // previous section, above a row it is the row before, which may be the header
                // (-1).
                int section = first.offsetX;
                int row;
                if ((row = first.offsetY) == -1) {
                    section--;
                }
                row--;
                boolean stop = false;
                while (!stop) {
                    if (section >= 0 && section < m_rowItems.size()) {
                        vector = (Vector) m_rowItems.elementAt(section);
                        // Row -2 means the search crossed into a new section, so it continues from
                        // that section's last row.
                        if (row < -1) {
                            row = vector.size() - 2;
                        }
                    } else {
                        stop = true;
                    }
                    // Walks upward, skipping entries that are not displayed, and stops at the
                    // first displayed entry outside the window; inserting at 0 keeps the list in
                    // order.
                    for (; row >= -1 && !stop; row--) {
                        CellInfo info;
                        if ((info = (CellInfo) vector.elementAt(row + 1)) != null && isEntryDisplayed(info, row)) {
                            if (intersects(info, top, bottom)) {
                                Section cell;
                                if ((cell = createCell(section, row, info.y, info.height)) != null) {
                                    m_visibleItems.insertItem(cell, 0);
                                }
                            } else {
                                stop = true;
                            }
                        }
                    }
                    section--;
                }
            }
            // Fill in cells below the last visible one.
            int section = 0;
            // With no cells left, filling starts at section 0's header.
            int row = -1;
            boolean stop = false;
            if (last != null) {
                section = last.offsetX;
                row = last.offsetY + 1;
            }
            while (!stop) {
                if (section >= 0 && section < m_rowItems.size()) {
                    vector = (Vector) m_rowItems.elementAt(section);
                } else {
                    stop = true;
                }
                // Before any cell is placed, entries above the window are skipped without
                // stopping; after that the first displayed entry below the window ends the fill.
                for (; !stop && row + 1 < vector.size(); row++) {
                    CellInfo info;
                    if ((info = (CellInfo) vector.elementAt(row + 1)) != null && isEntryDisplayed(info, row)) {
                        if (intersects(info, top, bottom)) {
                            Section cell;
                            if ((cell = createCell(section, row, info.y, info.height)) != null) {
                                last = cell;
                                m_visibleItems.appendItem(cell);
                            }
                        } else if (last != null) {
                            stop = true;
                        }
                    }
                }
                section++;
                // Each next section starts at its header.
                row = -1;
            }
            if (attached) {
                Widget selected;
                if ((selected = getSelectedCell()) != null) {
                    // A selected cell still on screen is activated again; with no visible selected
                    // cell focus moves on in the last direction, and if nothing is found the
                    // selection is cleared.
                    if (m_selectionValid) {
                        selected.activate();
                    } else {
                        contentView.activate();
                    }
                } else if (!moveFocus(m_focusReverse)) {
                    resetSelection();
                }
                if (getFocusedCell() == null && m_dataProvider != null) {
                    // The provider hears -2, -2 whenever no cell holds focus.
                    m_dataProvider.onSelect(this, -2, -2);
                }
            }
        }
    }

    /**
     * Event types 0 and 1 move focus forward and backward, 21 selects an entry by its number, and
     * every other key goes to the focused cell, which can activate it.
     */
    public final boolean handleKey(int keyCode, int eventType) {
        boolean flag = false;
        if (isShown()) {
            switch (eventType) {
                case 0:
                case 1: {
                    Section sel = getSelectedCell();
                    CellInfo cell = null;
                    if (sel != null) {
                        cell = getCellData(sel.offsetX, sel.offsetY);
                    }
                    // While the selected cell's edge in the direction of travel is off screen, the
                    // key goes to the inherited ScrollView handling and then to the focused cell;
                    // otherwise focus moves to the next cell.
                    if (cell != null && !revealEdge(cell, eventType == 1)) {
                        flag = super.handleKey(keyCode, eventType);
                        Widget resultWidget;
                        if ((resultWidget = getFocusedCell()) != null) {
                            resultWidget.onKey(keyCode, eventType);
                        }
                    } else {
                        Widget resultWidget;
                        // The key is passed on only when focus actually reached a different cell.
                        if ((flag = moveFocus(eventType == 1)) && (resultWidget = getFocusedCell()) != null && resultWidget != sel) {
                            resultWidget.onKey(keyCode, eventType);
                        }
                    }
                    if (!flag) {
                        flag = super.handleKey(keyCode, eventType);
                    }
                    return flag;
                }
                case 21: {
                    int enumChar = keyCode;
                    boolean validInput = false;
                    // Accepts the character codes '0' to '9', '*' and '#', either directly or
                    // after mapping through KeyMap.
                    if (enumChar >= 48 && enumChar <= 57 || enumChar == 42 || enumChar == 35) {
                        validInput = true;
                    } else if ((enumChar = KeyMap.getKeyCode(keyCode)) >= 48 && enumChar <= 57 || enumChar == 42 || enumChar == 35) {
                        validInput = true;
                    }
                    // '*' and '#' are taken only when the highest number is 10 or 11, that is for
                    // eleven or twelve numbered entries.
                    if (validInput && (enumChar == 35 || enumChar == 42) && (m_enumCount < 10 || m_enumCount > 11)) {
                        validInput = false;
                    }
                    if (validInput) {
                        int enumId = -1;
                        // Under the keypad numbering '*' selects entry 10 (shown as 11) and '#'
                        // entry 11 (shown as 12).
                        if (m_enumCount < 12) {
                            if (enumChar == 35) {
                                enumId = 11;
                            } else if (enumChar == 42) {
                                enumId = 10;
                            }
                        }
                        if (enumId == -1) {
                            // Turns the digit's character code into its value, so '7' gives 7.
                            enumId = Integer.parseInt(String.valueOf((char) enumChar));
                        }
                        boolean readyForCall;
                        if (m_enumCount >= 12) {
                            // Multi-digit numbers: collect keys until enough digits are typed or the timer fires.
                            m_enumLock.lock();
                            try {
                                // A pause of more than 600 ms throws away the digits typed before.
                                if (System.currentTimeMillis() - m_lastKeyTime > 600L) {
                                    m_typedDigits = "";
                                }
                                m_lastKeyTime = System.currentTimeMillis();
                                if (m_typedDigits == null) {
                                    m_typedDigits = String.valueOf(enumId);
                                } else {
                                    m_typedDigits = new StringBuffer(String.valueOf(m_typedDigits)).append(String.valueOf(enumId)).toString();
                                }
                                int typedLength;
                                // Selects once as many digits are typed as the highest number has;
                                // with a highest number of 150, typing 0, 4, 2 selects 42.
                                if ((typedLength = m_typedDigits.length()) == String.valueOf(m_enumCount).length()) {
                                    readyForCall = true;
                                    enumId = Integer.parseInt(m_typedDigits);
                                    m_typedDigits = null;
                                    m_lastKeyTime = 0L;
                                } else {
                                    // Only the first digit starts a timer thread; later digits
                                    // just extend the buffer and push the deadline back.
                                    if (typedLength == 1) {
                                        new Thread("TableView EnumKeyMatchTimerThread") {
                                            public TableView table = TableView.this;

                                            public final void run() {
                                                try {
                                                    // Runs while digits are pending and the view is
                                                    // shown, checking every 150 ms; once 600 ms pass
                                                    // after the last key, it selects the number typed so
                                                    // far and clears the buffer, which ends the loop.
                                                    while (TableView.this.m_lastKeyTime > 0L && !StringUtil.isEmpty(TableView.this.m_typedDigits) && this.table != null) {
                                                        if (!this.table.isShown()) {
                                                            return;
                                                        }
                                                        Thread.sleep(150L);
                                                        TableView.this.m_enumLock.lock();
                                                        try {
                                                            if (TableView.this.m_lastKeyTime > 0L
                                                                    && System.currentTimeMillis() - TableView.this.m_lastKeyTime >= 600L) {
                                                                TableView.this.selectByMatch(Integer.parseInt(TableView.this.m_typedDigits));
                                                                TableView.this.m_lastKeyTime = 0L;
                                                                TableView.this.m_typedDigits = null;
                                                            }
                                                        } finally {
                                                            TableView.this.m_enumLock.unlock();
                                                        }
                                                    }
                                                    return;
                                                } catch (Exception localException) {
                                                    Log.write("TableView EnumKeyMatchTimerThread exception");
                                                    return;
                                                }
                                            }
                                        }.start();
                                    }
                                    // Waits for more digits or for the timer without passing the
                                    // key on.
                                    return flag;
                                }
                            } finally {
                                m_enumLock.unlock();
                            }
                        } else {
                            readyForCall = true;
                        }
                        // An unmatched number falls through to the focused cell.
                        if (readyForCall && selectByMatch(enumId)) {
                            return flag;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            Section currentCell;
            // When the focused cell does not handle the key itself, event type 4, or a key the
            // cell blocks, activates it.
            if ((currentCell = getFocusedCell()) != null && !(flag = currentCell.onKey(keyCode, eventType))
                    && (eventType == 4 || currentCell.blocksKey(eventType))) {
                flag = activateCell(currentCell);
            }
        }
        return flag;
    }

    /**
     * A header toggles its section when collapsible and always reports handled; a row flips its
     * selected state and returns what the provider's onDragStart returns. In both cases the cell's
     * state is stored in its entry.
     */
    private boolean activateCell(Section cell) {
        boolean flag = false;
        if (m_dataProvider != null && cell != null) {
            flag = true;
            cell.invalidate();
            int section = cell.offsetX;
            if (cell instanceof DividerItem) {
                if (m_contactSelect != null && m_contactSelect.isCollapsible(this, section)) {
                    toggleSection(section);
                }
            } else {
                cell.setSelected(!cell.selected);
                flag = m_dataProvider.onDragStart(cell, this, section, cell.offsetY);
            }
            CellInfo targetCell;
            if ((targetCell = getCellData(section, cell.offsetY)) != null) {
                targetCell.checked = cell.selected;
            }
        }
        return flag;
    }

    public final boolean hasSelection() {
        // A header selection (column -1) counts, but only once marked valid.
        return m_selectedRow >= 0 && m_selectedColumn > -2 && m_selectionValid;
    }

    private boolean isCellEnabled(int i, int j) {
        // Rows below -1 never qualify and headers qualify only for collapsible sections;
        // everything else is left to the provider's onScroll answer, for example a header of a
        // section that cannot collapse is refused without asking the provider.
        if (j <= -1 && (m_contactSelect == null || j != -1 || !m_contactSelect.isCollapsible(this, i))
                || m_dataProvider == null || !m_dataProvider.onScroll(this, i, j)) {
            return false;
        }
        return true;
    }

    public final void clearSelection(boolean clearFocus) {
        if (clearFocus) {
            resetSelection();
        }
    }

    private void resetSelection() {
        m_selectedColumn = -2;
        m_selectedRow = -2;
        m_selectionValid = false;
    }

    public final Section getSelectedCell() {
        Section localCell = null;
        // Null when nothing is selected or when the selected entry has no visible cell.
        if (m_selectedRow >= 0 && m_selectedColumn >= -1) {
            localCell = findCell(m_selectedRow, m_selectedColumn);
        }
        return localCell;
    }

    public final boolean scrollBy(int dx, int dy) {
        boolean flag;
        // Only a scroll that actually happened refreshes the visible cells.
        if (flag = super.scrollBy(dx, dy)) {
            updateVisibleItems();
            markDirty();
        }
        return flag;
    }

    /**
     * Picks the next enabled visible cell after the selection in the given direction, or from the
     * start of the list when nothing is selected, scrolls to it and focuses it; when the visible
     * list runs out, findNextData searches the entries beyond it. Returns whether anything was
     * reached.
     */
    private boolean moveFocus(boolean reverse) {
        boolean found = false;
        int count;
        int edgeIndex = (count = m_visibleItems.size()) - 1;
        Section selected;
        int focusIndex;
        if ((selected = getSelectedCell()) == null) {
            if (reverse) {
                edgeIndex = 0;
                focusIndex = count - 1;
            } else {
                focusIndex = 0;
                edgeIndex = count - 1;
            }
        } else {
            focusIndex = m_visibleItems.indexOf(selected);
            if (reverse) {
                focusIndex--;
                edgeIndex = 0;
            } else {
                focusIndex++;
            }
        }
        // The edge cell may take focus even when disabled while it is only partly shown.
        if (edgeIndex >= 0 && edgeIndex < count) {
            Section edgeCell = (Section) m_visibleItems.elementAt(edgeIndex);
            CellInfo edgeInfo = getCellData(edgeCell.offsetX, edgeCell.offsetY);
            if (revealEdge(edgeInfo, reverse) || !hasContent(edgeInfo, edgeCell.offsetX, edgeCell.offsetY)) {
                edgeIndex = -2;
            }
        } else {
            edgeIndex = -2;
        }
        Rect moveBounds = null;
        while (focusIndex >= 0 && focusIndex < count) {
            Section localCell = (Section) m_visibleItems.elementAt(focusIndex);
            boolean rowEnabled;
            if (!(rowEnabled = isCellEnabled(localCell.offsetX, localCell.offsetY)) && edgeIndex != focusIndex) {
                if (reverse) {
                    focusIndex--;
                    continue;
                }
                focusIndex++;
                continue;
            }
            // A disabled edge cell only scrolls and leaves the selection unchanged.
            if (rowEnabled) {
                m_selectedRow = localCell.offsetX;
                m_selectedColumn = localCell.offsetY;
                m_selectionValid = true;
            }
            found = true;
            // A cell taller than the view scrolls to a single pixel row, its top going forward and
            // its bottom going backward; with a 500-high cell in reverse the target is y + 499.
            if ((moveBounds = localCell.getBounds()).size.height > getHeight()) {
                if (reverse) {
                    moveBounds.position.y += moveBounds.size.height - 1;
                }
                moveBounds.size.height = 1;
            }
            break;
        }
        if (!found) {
            CellInfo item;
            if ((item = findNextData(reverse)) != null) {
                found = true;
                int k;
                if (reverse) {
                    // Scrolls at most one view height into the entry: y 1000, height 500 and a 300
                    // view give max(1000, 1200) = 1200 going back, and y 1000, height 50 give
                    // min(1049, 1300) = 1049 going forward.
                    k = Math.max(item.y, item.y + item.height - getHeight());
                } else {
                    k = Math.min(item.y + item.height - 1, item.y + getHeight());
                }
                moveBounds = new Rect(0, k, getWidth(), 1);
            } else if (reverse) {
                moveBounds = new Rect(0, 0, getWidth(), 1);
            } else {
                moveBounds = new Rect(0, getContentHeight(), getWidth(), 1);
            }
        }
        if (moveBounds != null) {
            scrollToRect(moveBounds);
        }
        if (found) {
            invalidate();
            scrollEnabled = true;
            m_focusReverse = reverse;
            // Without a valid selection the content view takes focus and the provider hears that
            // no cell is focused.
            if (m_selectionValid) {
                getSelectedCell().activate();
            } else {
                contentView.activate();
                if (m_dataProvider != null) {
                    m_dataProvider.onSelect(this, -2, -2);
                }
            }
        }
        return found;
    }

    /**
     * Searches entries past the visible cells for the next displayed, non-empty, enabled one and
     * selects it as a side effect; colIndex here is the entry index, 0 being the header, not the
     * row. With no visible cells it returns null.
     */
    private CellInfo findNextData(boolean selectReverse) {
        int rowIndex = -1;
        int colIndex = 0;
        Section currentCell = null;
        int visibleItemSize;
        if ((visibleItemSize = m_visibleItems.size()) > 0) {
            if (selectReverse) {
                currentCell = (Section) m_visibleItems.elementAt(0);
            } else {
                currentCell = (Section) m_visibleItems.elementAt(visibleItemSize - 1);
            }
        }
        if (currentCell != null) {
            rowIndex = currentCell.offsetX;
            // The last visible cell at section 1, row 2 is entry 3, so a forward search starts at
            // entry 4 and a backward one at entry 2 below the first visible cell.
            colIndex = currentCell.offsetY + 1;
            if (selectReverse) {
                if (--colIndex < 0 && --rowIndex >= 0) {
                    colIndex = ((Vector) m_rowItems.elementAt(rowIndex)).size() - 1;
                }
            } else {
                colIndex++;
                if (colIndex >= ((Vector) m_rowItems.elementAt(rowIndex)).size()) {
                    colIndex = 0;
                    rowIndex++;
                }
            }
        }
        while (rowIndex >= 0 && rowIndex < m_rowItems.size() && colIndex >= 0 && colIndex < ((Vector) m_rowItems.elementAt(rowIndex)).size()) {
            CellInfo localCell;
            // Collapsed rows are skipped while headers of collapsed sections remain candidates.
            if ((localCell = getCellData(rowIndex, colIndex - 1)) != null && (!localCell.collapsed || colIndex == 0)
                    && hasContent(localCell, rowIndex, colIndex - 1) && isCellEnabled(rowIndex, colIndex - 1)) {
                m_selectedRow = rowIndex;
                m_selectedColumn = colIndex - 1;
                m_selectionValid = true;
                return localCell;
            }
            if (selectReverse) {
                if (--colIndex < 0 && --rowIndex >= 0) {
                    colIndex = ((Vector) m_rowItems.elementAt(rowIndex)).size() - 1;
                }
                continue;
            }
            colIndex++;
            if (colIndex >= ((Vector) m_rowItems.elementAt(rowIndex)).size()) {
                colIndex = 0;
                rowIndex++;
            }
        }
        return null;
    }

    public final boolean tryShow() {
        // Returns the resulting focus state even when the root refuses focus.
        if (root != null && root.requestFocus(this)) {
            super.tryShow();
        }
        return focused;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final boolean dismiss() {
        boolean parentRevoked;
        // Focus is released through the parent only while focused and attached.
        if (parentRevoked = focused && attached) {
            super.dismiss();
        }
        return parentRevoked;
    }

    public final Section getFocusedCell() {
        Section localCell;
        // The selected visible cell counts only while it really has focus.
        if ((localCell = getSelectedCell()) != null && !localCell.focused) {
            localCell = null;
        }
        return localCell;
    }

    public final void collapseSection(int i) {
        // Only a real change rebuilds the visible cells, since entry positions moved, and notifies
        // m_contactSelect.
        if (setCollapsed(i, true)) {
            clearVisibleItems();
            updateVisibleItems();
            if (m_contactSelect != null) {
                m_contactSelect.onSectionCollapsed(this, i);
            }
        }
    }

    public final void expandSection(int i) {
        if (setCollapsed(i, false)) {
            clearVisibleItems();
            updateVisibleItems();
            if (m_contactSelect != null) {
                m_contactSelect.onSectionExpanded(this, i);
            }
        }
    }

    /**
     * Flips the collapse flags of the given section and shifts every later entry by the total
     * height of its rows, the header excluded, then grows or shrinks the content by that amount;
     * collapsing rows of 30 and 40 moves later entries up 70. Returns true when a flag changed.
     */
    public final boolean setCollapsed(int section, boolean collapse) {
        boolean activeFlag = false;
        int scrollOffsetY = 0;
        int i3 = m_rowItems.size();
        for (int i2 = section; i2 < i3; i2++) {
            int j2 = ((Vector) m_rowItems.elementAt(i2)).size();
            for (int k2 = 0; k2 < j2; k2++) {
                CellInfo item = (CellInfo) ((Vector) m_rowItems.elementAt(i2)).elementAt(k2);
                if (collapse) {
                    // Within the section each row moves by the heights of the rows before it, so
                    // collapsed rows end up sharing the first row's y, and expanding puts them
                    // back.
                    item.y -= scrollOffsetY;
                } else {
                    item.y += scrollOffsetY;
                }
                if (i2 == section && item.collapsed != collapse) {
                    activeFlag = true;
                    item.collapsed = collapse;
                    if (k2 > 0) {
                        scrollOffsetY += item.height;
                    }
                }
            }
        }
        if (scrollOffsetY > 0) {
            int scrollContentX = getContentWidth();
            int scrollContentY = getContentHeight();
            int newContentY;
            if (collapse) {
                newContentY = scrollContentY - scrollOffsetY;
            } else {
                newContentY = scrollContentY + scrollOffsetY;
            }
            setContentSize(scrollContentX, newContentY);
            activeFlag = true;
        }
        return activeFlag;
    }

    /**
     * Lays out again without asking the data source: a changed header height shifts all entries,
     * visible cells are refreshed, resized to the current width and updated when dirty, and the
     * content height is set from the last entry's bottom plus the footer.
     */
    public final void updateChildren() {
        int i3 = 0;
        if (m_header != null) {
            m_header.setWidth(getWidth());
            i3 = m_header.getHeight();
            m_header.setPosition(0, 0);
        }
        if (i3 != m_headerHeight) {
            shiftEntries(i3 - m_headerHeight);
            m_headerHeight = i3;
        }
        int i1 = m_headerHeight;
        updateVisibleItems();
        int j = m_visibleItems.size();
        for (int l = 0; l < j; l++) {
            Widget item;
            if ((item = (Section) m_visibleItems.elementAt(l)) != null) {
                int k;
                // Row cells in mode 1 keep the 8-pixel inset; headers span the full width.
                if (!(item instanceof DividerItem) && m_displayMode != 0) {
                    k = getWidth() - 8;
                } else {
                    k = getWidth();
                }
                if (item.getWidth() != k) {
                    Rect k1;
                    (k1 = item.getBounds()).size.width = k;
                    item.setBounds(k1);
                }
                if (item.dirty) {
                    item.update();
                }
            }
        }
        Vector vector;
        // With no sections, content ends below the header.
        if (getItemCount() > 0 && (vector = (Vector) m_rowItems.lastElement()).size() > 0) {
            CellInfo item;
            i1 = (item = (CellInfo) vector.lastElement()).y + item.height;
        }
        if (m_footer != null) {
            m_footer.setWidth(getWidth());
            m_footer.setPosition(0, i1);
            i1 = m_footer.getBottom();
        }
        if (i1 != getContentHeight() || getContentWidth() != getWidth()) {
            setContentSize(getWidth(), i1);
        }
    }

    /**
     * Moves every entry and every visible cell by the same amount, so cells stay on their entries.
     */
    private void shiftEntries(int i) {
        if (i != 0) {
            for (int j = 0; j < m_rowItems.size(); j++) {
                Vector vector = (Vector) m_rowItems.elementAt(j);
                for (int k = 0; k < vector.size(); k++) {
                    CellInfo item = (CellInfo) vector.elementAt(k);
                    item.y += i;
                }
            }
            for (int l = 0; l < m_visibleItems.size(); l++) {
                Widget widget;
                (widget = (Section) m_visibleItems.elementAt(l)).setPosition(widget.getX(), widget.getY() + i);
            }
        }
    }

    /**
     * Scans the entries in order for the given number and builds a new cell for the first match; k
     * - 1 turns the entry index into a row, and the cell is not added to the visible list.
     */
    private Section findCellByEnum(int enumId) {
        int sections = m_rowItems.size();
        for (int j = 0; j < sections; j++) {
            int count = ((Vector) m_rowItems.elementAt(j)).size();
            for (int k = 0; k < count; k++) {
                CellInfo enumCell;
                if ((enumCell = (CellInfo) ((Vector) m_rowItems.elementAt(j)).elementAt(k)).index == enumId) {
                    return createCell(j, k - 1, enumCell.y, enumCell.height);
                }
            }
        }
        return null;
    }

    public final boolean isSectionCollapsed(int rowIndex) {
        CellInfo cell;
        // An unknown section counts as expanded.
        if ((cell = getCellData(rowIndex, -1)) != null && cell.collapsed) {
            return true;
        }
        return false;
    }

    /**
     * Selects an enabled entry that is not collapsed, which rules out the header of a collapsed
     * section, and scrolls to it; returns true only when a cell for it is visible afterwards,
     * though the selection fields are set either way.
     */
    public final boolean selectCell(int row, int column) {
        boolean foundRow = false;
        CellInfo cell;
        if (isCellEnabled(row, column) && (cell = getCellData(row, column)) != null && !cell.collapsed) {
            Rect rect = new Rect(0, cell.y, getWidth(), cell.height);
            m_selectedRow = row;
            m_selectedColumn = column;
            m_selectionValid = true;
            scrollToRect(rect);
            Widget focusedCell;
            if ((focusedCell = getSelectedCell()) != null) {
                focusedCell.activate();
                foundRow = true;
            }
        }
        return foundRow;
    }

    /**
     * The visible cell that holds widget, or null.
     */
    private Section findCellOf(Widget widget) {
        for (int i = 0; i < m_visibleItems.size(); i++) {
            Section cell = (Section) m_visibleItems.elementAt(i);
            // The first visible cell whose subtree contains the widget.
            if (cell.isAncestorOf(widget)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * True when widget sits in a visible cell that can take the selection.
     */
    public final boolean canSelect(Widget widget) {
        Section cell = findCellOf(widget);
        return cell != null && isCellEnabled(cell.offsetX, cell.offsetY);
    }

    /**
     * Selects the visible cell that holds widget.
     */
    public final void selectItem(Widget widget) {
        Section cell;
        if ((cell = findCellOf(widget)) != null) {
            selectCell(cell.offsetX, cell.offsetY);
        }
    }

    /**
     * Activates the matched entry as a tap would; returns false when no entry carries that number.
     */
    private boolean selectByMatch(int enumId) {
        boolean flag = false;
        Section cell;
        if ((cell = findCellByEnum(enumId)) != null) {
            flag = activateCell(cell);
        }
        return flag;
    }
}
