/*
 * Presents a sync settings screen with two rows: the last sync time and an auto-sync checkbox.
 * Dragging the first row opens a confirmation dialog tagged 301. Confirming it with command 1157
 * starts a client session, marks the session dirty and shows a message. The left button saves the
 * checkbox as a sync time of 0 or -1 and closes the screen, and the right button closes without
 * saving. Events 22 and 45 from the same app refresh the rows.
 */
package unnamed;

public final class SynchronizeForm extends BaseScreen implements ToggleFieldListener {

   public SynchronizeForm() {
      this.synchCell = null;
      this.autoSynchCell = null;
      this.toggleCell = null;
      // toggleState is always a string-table id, either 1171 or 1168, and onDragStart flips
      // between the two.
      this.toggleState = 1171;
      this.setTitle(StringTable.getString(1131));
   }
   
   public final Widget createRootPanel() {
      TableView table = (TableView)super.createRootPanel();
      return table;
   }

   public final void layoutBody() {
      // Compact mode shows only the left command. Otherwise the center label defaults to 2 and
      // then follows the selected cell's offsetY: 1130 for 0, 1034 for 1.
      if(Config.compactCommands) {
         this.setLeftButton(1118);
         this.setRightButtonState(1);
      } else {
         this.setLeftButton(1118);
         TableView table = (TableView)this.getFocusedPanel();
         this.setCenterButton(2);
         if(table != null) {
            Section cell;
            if((cell = table.getSelectedCell()) != null) {
               if(cell.offsetY == 0) {
                  this.setCenterButton(1130);
               } else if(cell.offsetY == 1) {
                  this.setCenterButton(1034);
               }
            }
         }

         this.setRightButton(1016);
      }
   }
   
   public final void onChildAdded(Widget widget) {
      super.onChildAdded(widget);
      ((TableView)widget).relayout();
   }

   /**
    * The listeners for events 22 and 45 are registered only while the screen is shown. onClose
    * removes the same pair, so both methods must stay in step.
    */
   public final void refresh() {
      this.refreshContainer();
      super.refresh();
      EventQueue.subscribe(this, 22, (ChatApp)this.displayInfo);
      EventQueue.subscribe(this, 45, this.displayInfo);
   }

   /**
    * The cells are dropped on hide, so createCell builds them again on the next show.
    */
   public final void onClose() {
      super.onClose();
      EventQueue.unsubscribe(this, 22, (ChatApp)this.displayInfo);
      EventQueue.unsubscribe(this, 45, this.displayInfo);
      this.refreshContainer();
      this.autoSynchCell = null;
      this.toggleCell = null;
      this.synchCell = null;
   }

   public final int[] getCommandIds() {
      return new int[]{9, 11};
   }

   public final Section createCell(TableView table, int row, int column) {
      Section cell = null;
      if(row == 0) {
         switch(column) {
         case 0:
            if(this.synchCell == null) {
               this.synchCell = new DetailCell("SynchronizeCell", true, true, this);
               this.synchCell.setTitle(StringTable.getString(1133));
               this.synchCell.setIndicatorIndex(4);
               this.synchCell.titleView.setPaddingLeft(2);
               this.synchCell.titleView.setTextColor(-16777216);
            }

            // The secondary text is rebuilt on every call, so a new sync time shows after a
            // relayout; a time of 0 or less shows string 1083 instead of a formatted date.
            long v = ((SsmIm)this.displayInfo).getSyncTime();
            String s;
            if(v > 0L) {
               s = DateFormatter.format(StringTable.getString(1078), v, LabelProvider.getInstance());
            } else {
               s = StringTable.getString(1083);
            }

            this.synchCell.setSecondaryText(s);
            cell = this.synchCell;
            break;
         case 1:
            if(this.autoSynchCell == null) {
               // The checkbox is built once and is editable only when the pending time is 0 or
               // greater.
               this.autoSynchCell = new InputBox("AutoSynchCell", this, -1, 0);
               this.autoSynchCell.setEditable(((SsmIm)this.displayInfo).getPendingTime() >= 0L);
               this.autoSynchCell.setInputText(StringTable.getString(1132));
            }

            cell = this.autoSynchCell;
         }
      }

      return cell;
   }

   public final boolean onDragStart(Section cell, TableView table, int row, int column) {
      if(column == 0) {
         long v = ((SsmIm)this.displayInfo).getSyncTime();
         String s;
         if(v > 0L) {
            s = DateFormatter.format(StringTable.getString(1078), v, LabelProvider.getInstance());
         } else {
            s = StringTable.getString(1083);
         }

         // The confirmation text joins strings 1216 and 1217 with a newline and substitutes the
         // formatted sync time into it.
         String s1 = StringUtil.formatOne(new StringBuffer(String.valueOf(StringTable.getString(1216))).append("\n").append(StringTable.getString(1217)).toString(), s);
         Dialog dialog = new Dialog(null, s1, this, Dialog.CONFIRM);
         dialog.tag = 301;
         dialog.show();
      } else if(column == 1 && this.toggleCell != null) {
         if(this.toggleState == 1168) {
            this.toggleState = 1171;
         } else {
            this.toggleState = 1168;
         }

         this.toggleCell.setSecondaryText(StringTable.getString(this.toggleState));
      }

      // Always returns true, so the drag is reported handled for every column.
      return true;
   }

   public final int getSectionCount(TableView table) {
      return 1;
   }

   public final int getRowCount(TableView table, int row) {
      return 2;
   }

   public final int getCellHeight(TableView table, int row, int column) {
      return 58;
   }

   public final int getRowHeight(TableView table, int row) {
      return 0;
   }

   public final String getTitle(TableView table, int row) {
      return null;
   }

   /**
    * Drops the cached cells so createCell rebuilds them the next time the table asks.
    */
   private void clearCells() {
      this.synchCell = null;
      if(this.autoSynchCell != null) {
         this.autoSynchCell = null;
      }

      this.toggleCell = null;
   }

   public final void onLeftPressed() {
      // The state is saved and the screen popped before the cells are dropped.
      this.saveSyncState();
      this.clearCells();
   }

   public final void onRightPressed() {
      this.popChild();
      this.clearCells();
   }

   private void saveSyncState() {
      SsmIm ssm = (SsmIm)this.displayInfo;
      if(this.autoSynchCell != null) {
         // A checked box stores 0 and an unchecked one stores -1; the state is then saved even
         // when the checkbox was never created.
         ssm.setSyncTime((long)(this.autoSynchCell.input.isChecked()?0:-1));
      }

      ssm.getState().save();
      this.popChild();
   }

   public final void handle(AppEvent event) {
      if(event != null) {
         super.handle(event);
         int type;
         switch(type = event.type) {
         case 22:
         case 45:
            // Only events whose source is this screen's own app trigger a refresh; types 22 and 45
            // share one branch.
            if(event.source == (ChatApp)this.displayInfo) {
               this.refreshContainer();
               this.refreshLayout();
            }
         default:
         }
      }
   }

   public final void onItemRemoved(ToggleField toggle) {
   }

   public final void onItemAdded(ToggleField toggle) {
      // Adding an item to the toggle disables the right button; removing one leaves it as it is.
      this.getRightButton().setDisabled(true);
   }

   public final void onRecordAdded(Dialog dialog, int command) {
      super.onRecordAdded(dialog, command);
      // Only the confirmation dialog tagged 301, answered with command 1157, starts the session.
      if(dialog.tag == 301 && command == 1157) {
         ((Messenger)ObjectFactory.getBase(this.screenId)).getClient().startSession(true);
         ((Messenger)this.screenSession).dirty = true;
         this.showMessageDialog(StringTable.getString(1164), 0, 1053);
      }
   }
   
   public final Widget getCellChild(TableView table, int row) {
      return null;
   }

   /**
    * Cached row widgets, null until createCell first builds them and again after onClose or a
    * button press.
    */
   private DetailCell synchCell = null;
   private InputBox autoSynchCell = null;
   private DetailCell toggleCell = null;
   private int toggleState = 1171;
}
