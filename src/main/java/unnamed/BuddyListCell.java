/*
 * A list cell showing one contact group: an image panel on the left, a name line, and a status
 * line built from the group's member count. setBuddy stores the group and refreshes the text only
 * when a different object is passed. onLayoutUpdate refreshes the text again and fixes the cell
 * height at 46. updateChildren centres the panel vertically at x=1 and stacks the name and status
 * text to its right. Panel item events go to onItemAdded, which forwards the click to the
 * ContactSelectScreen. onEnter and onExit start and stop marquee scrolling unless Config.lowMemory
 * is set.
 */
package unnamed;

public final class BuddyListCell extends Section implements ItemListener
{
        /**
         * Computed once from a fixed string's hashCode; it is stored as the panel's tag.
         */
        public static final int CELL_TYPE = "BuddyViewGroupTableViewCell".hashCode();
        // -----------------------------------------------------------
        // members
        private Panel layout2 = new Panel();

        private MarqueeLabel nameText = new MarqueeLabel();
        private MarqueeLabel statusText = new MarqueeLabel();

        // -----------------------------------------------------------
        public ContactGroup buddy = null;

        // -----------------------------------------------------------
        // listener
        private ContactSelectScreen listener = null;

        // -----------------------------------------------------------
        // constructor
        public BuddyListCell(String footnote_, ContactSelectScreen listener)
        {
                super(footnote_);
                this.listener = listener;

                // name label
                nameText.setFontSize(2);
                nameText.setAllColors(0xFF000000);

                // status label
                statusText.setFontSize(0);
                statusText.setAllColors(0xFF000000);

                body.addChild((Widget)statusText);

                layout2.fillMode = 2;
                layout2.tag = CELL_TYPE;
                layout2.setImage(3, 0);
                layout2.setImage(4, 1);
                layout2.setImage(4, 3);
                layout2.setSize(layout2.getWidth(), 54);
                // The cell itself listens to the panel, so panel item events arrive in
                // onItemAdded.
                layout2.setItemListener(this);

                layout2.image = null;

                body.setVerticalPadding(2);
                body.setHorizontalPadding(0);

                body.addChild(layout2);
                body.addChild((Widget)nameText);
        }

        public final void onLayoutUpdate()
        {
                Rect rc = getBounds();
                // The text is refreshed before the labels measure themselves, so their heights
                // reflect the current group.
                updateStatusText();

                nameText.onLayoutUpdate();
                statusText.onLayoutUpdate();
                layout2.onLayoutUpdate();
                // Only the height is forced to 46; the width and position come from the current
                // bounds.
                rc.size.height = 46;

                body.setBounds(rc);
                this.setBounds(rc);
        }

        public final void updateChildren()
        {
                super.updateChildren();

                Rect containerRc = body.getBounds();

                int py = 0;
                int px = 0;
                int wid = 0;

                layout2.onLayoutUpdate();

                px = 1;
                // The panel is centred in the body. For example, a 46-pixel body and a 40-pixel
                // panel give py = (46 - 40) / 2 = 3.
                py = (containerRc.size.height - layout2.getHeight()) / 2;

                layout2.setPosition(px, py);
                px += layout2.getWidth();

                // gap before text
                px += 6;

                nameText.onLayoutUpdate();

                py = 6;
                // Text takes all width right of the panel. With a 40-pixel panel, px = 1 + 40 + 6
                // = 47, so a 240-pixel body leaves wid = 193.
                wid = containerRc.size.width - px;

                nameText.setBounds(px, py, wid, nameText.getHeight());

                statusText.onLayoutUpdate();
                // The status line sits 2 pixels below the name. With a 14-pixel name label, it
                // starts at 6 + 14 + 2 = 22.
                py += (nameText.getHeight() + 2); // string height + string inner gap

                statusText.setBounds(px, py, wid, statusText.getHeight());
        }

        private void updateStatusText()
        {
                if (this.buddy != null)
                {
                        int count;

                        // More than one member shows the count through format string 1228, so 3
                        // members pass "3". Exactly one uses string 1229, and zero or fewer uses
                        // string 1087.
                        if ((count = this.buddy.getMemberCount()) > 1)
                        {
                                this.setStatusText(Integer.toString(this.buddy.getMemberCount()));
                        }
                        else if (count == 1)
                        {
                                this.statusText.setText(StringTable.getString(1229));
                        }
                        else
                        {
                                this.statusText.setText(StringTable.getString(1087));
                        }

                        this.setNameText(this.buddy.getName());
                }

                // Runs even when no group is set, so a repaint is still requested after the group
                // is cleared.
                markDirty();
        }

        public final void onBlur()
        {
                super.onBlur();
                // Clearing the group means the next setBuddy call, even with the same group,
                // counts as a change and refreshes the text.
                buddy = null;
        }

        public final void setBuddy(ContactGroup buddy)
        {
                // The check compares references, not equals. Passing the same object after its
                // data changed skips the refresh here; only onLayoutUpdate will pick up the
                // change.
                final boolean dirty = (buddy != this.buddy);
                this.buddy = buddy;

                if (dirty)
                {
                        updateStatusText();
                }
        }

        private void setNameText(String nameText_)
        {
                nameText.setText(nameText_);
        }

        private void setStatusText(String status)
        {
                String status2 = StringUtil.formatOne(StringTable.getString(1228), status);
                this.statusText.setText(status2);
        }

        public final void onItemAdded(Widget widgetInst)
        {
                if (listener != null)
                {
                        // Passes parent2 along with this cell so the screen receives both.
                        listener.onGroupCellClick(parent2, this);
                }
        }

        public final void onEnter()
        {
                // In low-memory mode, marquee scrolling is never started; onExit skips stopping it
                // in the same way.
                if (!Config.lowMemory)
                {
                        if (nameText != null)
                        {
                                nameText.startScrolling();
                        }

                        if (statusText != null)
                        {
                                statusText.startScrolling();
                        }
                }
        }

        public final void onExit()
        {
                if (!Config.lowMemory)
                {
                        if (nameText != null)
                        {
                                nameText.stopScrolling();
                        }

                        if (statusText != null)
                        {
                                statusText.stopScrolling();
                        }
                }
        }
}
