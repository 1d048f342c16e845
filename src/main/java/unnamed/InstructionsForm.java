/*
 * Shows a screen with a text entry row and an instructions row, served to a TableView through the
 * cell callbacks. The text cell accepts up to 30 characters. The left button hands the cell's
 * content, or null if the cell was never created, to the listener, and the right button shows the
 * exit dialog. refresh relayouts the focused table so the instructions height is measured again.
 */
package unnamed;

public final class InstructionsForm extends BaseScreen {

   public InstructionsForm(PhoneEntryListener listener, int captionId) {
      this.textCell = null;
      this.instructionsCell = null;
      this.callback = listener;
      this.setTitle(StringTable.getString(1058));
      this.setScreenId(captionId);
   }

   public final Widget createRootPanel() {
      TableView table = (TableView)super.createRootPanel();
      // Layout is deferred because the instructions cell's height depends on the table width.
      // getCellHeight measures it, and refresh relayouts.
      table.m_layoutDeferred = true;
      this.instructionsCell = new Section("UserInstructions");
      this.instructionsCell.setText(StringTable.getString(1059));
      this.instructionsCell.setInsets(4, 4, 2, 0);
      this.instructionsCell.setTextStyle(-1);
      this.instructionsCell.lineColor = 0;
      this.instructionsCell.compact = true;
      return table;
   }

   public final int[] getCommandIds() {
      return null;
   }

   public final void layoutBody() {
      // In compact mode only the left command is active, and the right and center buttons are
      // disabled.
      if(Config.compactCommands) {
         this.setLeftButton(1085);
         this.getRightButton().setDisabled(true);
         this.getCenterButton().setDisabled(true);
      } else {
         this.setLeftButton(1085);
         this.setRightButton(1016);
      }

   }

   public final void refresh() {
      super.refresh();
      TableView table;
      if((table = (TableView)this.getFocusedPanel()) != null) {
         table.relayout();
      }

   }

   public final boolean onScroll(TableView table, int row, int column) {
      // Returns false only for the instructions cell at row 0, column 1, and true for every other
      // position.
      return row == 0 && column == 1?false:true;
   }

   public final int getRowCount(TableView table, int row) {
      return 2;
   }

   public final Section createCell(TableView table, int row, int column) {
      Section cell = null;
      if(row == 0) {
         if(column == 0) {
            ListItem item;
            // The text cell is reused across calls, then taken from the table's reusable cells,
            // and built new only when neither exists; its caption and limits are set again each
            // time.
            if((item = this.textCell) == null) {
               item = (ListItem)table.findReusableCell("SetNameTableTextCell");
            }

            if(item == null) {
               item = new ListItem("SetNameTableTextCell", this);
            }

            item.setCaptionId(1082);
            item.content.constraints = 1048576;
            item.content.maxLength = 30;
            this.textCell = item;
            cell = item;
         } else if(column == 1) {
            cell = this.instructionsCell;
         }
      }

      return cell;
   }

   public final Widget getCellChild(TableView table, int row) {
      return null;
   }

   public final int getCellHeight(TableView table, int row, int column) {
      if(row == 0 && column == 1) {
         // The instructions cell is given the current cell width first, so its height reflects its
         // wrapped text; every other cell is 58 high.
         this.instructionsCell.setWidth(table.getCellWidth());
         return this.instructionsCell.getHeight();
      } else {
         return 58;
      }
   }

   public final void onLeftPressed() {
      String s = null;
      if(this.textCell != null) {
         s = this.textCell.getContent();
      }

      this.callback.onPhoneEntered(s);
   }

   public final void onRightPressed() {
      this.showExitDialog(this);
   }

   public final boolean handleKeyEvent(int key, int type) {
      boolean handled = false;
      // Key types 0, 1 and 4 go to the focused panel first; anything it leaves unhandled, and
      // every other type, falls back to the base screen.
      switch(type) {
      case 0:
      case 1:
      case 4:
         Widget focused;
         if((focused = this.getFocusedPanel()) != null) {
            handled = focused.handleKey(key, type);
         }
         break;
      default:
         break;
      }

      if(!handled) {
         handled = super.handleKeyEvent(key, type);
      }

      return handled;
   }

   private final PhoneEntryListener callback;
   private ListItem textCell;
   private Section instructionsCell;
}
