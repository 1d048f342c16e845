/*
 * Shows the contact groups from the app's group store as a table, and lets the user add, rename
 * and delete them through the menu, the soft keys and text dialogs. The table takes its rows from
 * groupIds, a list of record ids that refreshGroups reloads. It adds one extra last row, backed by
 * a group fetched or created by name. Any action on an existing group first calls updateSelection,
 * which copies the focused row's group into selectedGroup. The rename dialog and the delete
 * confirmation read that field when their answer reaches onRecordAdded, and onDialogAction checks
 * a typed name before onRecordAdded stores it.
 */
package unnamed;

import java.util.Hashtable;

public final class GroupListScreen extends BaseScreen implements RecordEventListener, DialogActionListener {
   /**
    * Maps rows to records: entry n is the record id shown in row n. refreshGroups replaces the
    * whole list rather than editing it.
    */
   private IntVector groupIds;
   /**
    * The group that rename and delete act on. It stays null until updateSelection finds a focused
    * group cell, and keeps its last value when that lookup finds nothing.
    */
   private ContactGroup selectedGroup;
   /**
    * Menu entries for non-touch mode, each handled by a case in visit: add, rename, delete and
    * create.
    */
   private static final int[] MENU_BUTTON_IDS = new int[]{1045, 1114, 1047, 1050};

   public GroupListScreen() {
      this.groupIds = new IntVector(10, 10, false);
      this.selectedGroup = null;
      this.setTitle(StringTable.getString(1055));
   }

   public final Widget getFocusedPanel() {
      TableView table;
      return table = (TableView)super.getFocusedPanel();
   }

   /**
    * Touch mode labels the left key 1045, which onLeftPressed turns into the add dialog. The key
    * set chosen here depends only on Config.touchMode.
    */
   public final void layoutBody() {
      if(Config.touchMode) {
         this.setLeftButton(1045);
         this.setRightButton(1047);
         this.setRightButtonState(1);
      } else {
         this.setLeftButton(1097);
         this.setRightButton(1016);
         this.setCenterButton(1143);
      }

   }

   public final int[] getCommandIds() {
      // Only event types 26 and 15 are delivered to handle.
      return new int[]{26, 15};
   }

   /**
    * Event 15 causes a reload only when it concerns a group that is shown, so changes to other
    * groups cost nothing. Event 26 always reloads.
    */
   public final void handle(AppEvent event) {
      super.handle(event);
      boolean refresh = false;
      Hashtable properties = event.properties;
      switch(event.type) {
      case 15:
         Object groupId = null;
         if(properties != null) {
            groupId = properties.get("NOTI_PROP_CONTACT_GROUP_ID");
         }

         // A missing property table, or a value that is not an Integer, leaves refresh false.
         if(groupId instanceof Integer && IntVector.containsIn(this.groupIds, ((Integer)groupId).intValue())) {
            refresh = true;
         }
      // Case 15 falls through to here and only leaves the switch, so refresh keeps whatever value
      // was set above.
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      default:
         break;
      case 26:
         refresh = true;
      }

      if(refresh) {
         this.refreshGroups();
      }

   }

   public final void onClose() {
      super.onClose();
   }

   public final void refresh() {
      super.refresh();
      this.refreshLayout();
   }

   public final void onHide() {
      super.onHide();
   }

   public final Section createCell(TableView table, int section, int row) {
      String cellId = "GroupListTableViewCell";
      Section cell;
      // Reuses a cached cell with the same id when the table offers one, and sets the text style
      // only on a new cell.
      if((cell = table.findReusableCell(cellId)) == null) {
         (cell = new Section(cellId)).setTextStyle(4);
      }

      ContactGroup group = this.getGroup(row);
      String countSuffix = StringUtil.format(" (%s)", new String[]{String.valueOf(group.getMemberCount())});
      String fullText = new StringBuffer(String.valueOf(group.getName())).append(countSuffix).toString();
      // maxLength holds the body font of the cell, which both the width measurement and the wrap
      // below use.
      int maxLength = cell.getBody().font;
      int suffixWidth = TextRenderer.textWidth(countSuffix, maxLength);
      int contentWidth;
      // Example: a table 240 wide with padding 6 and 6 gives contentWidth 228; a suffix 30 wide
      // then leaves 198 for the name.
      int nameWidth = (contentWidth = table.getWidth() - (cell.paddingLeft + cell.paddingRight)) - suffixWidth;
      // shorten the name so that the member count still fits on the line
      TextWrapper wrapped = TextWrapper.wrap(group.getName(), nameWidth, 1, maxLength, true, null, 0);
      // The shown text is the name cut to one line plus the count; the second value keeps the full
      // uncut text.
      cell.setTextPair(new StringBuffer(String.valueOf(wrapped.text)).append(countSuffix).toString(), fullText);
      return cell;
   }

   /**
    * Dragging a row opens the member editor for that row's group, including the extra last row,
    * and always returns true.
    */
   public final boolean onDragStart(Section cell, TableView table, int section, int row) {
      EditGroupMembersController controller = ObjectFactory.createEditGroupMembersController(this.screenId);
      ContactGroup group = this.getGroup(row);
      controller.setTitle(group.getName());
      controller.setGroup(group);
      this.push((Screen)controller);
      return true;
   }

   /**
    * Rows below groupIds.size map to stored ids. The one row past them, counted in getRowCount,
    * gets the group named by string 1175 through getOrCreateGroupRecord.
    */
   private ContactGroup getGroup(int row) {
      ContactStore groups = ((ChatApp)this.displayInfo).groupDb;
      return row < this.groupIds.size?groups.getRecordById(this.groupIds.get(row)):groups.getOrCreateGroupRecord(StringTable.getString(1175));
   }

   /**
    * One more than the number of ids, for the extra group row, so an empty store still shows one
    * row.
    */
   public final int getRowCount(TableView table, int section) {
      return this.groupIds.size + 1;
   }

   public final void onLeftPressed() {
      if(Config.touchMode) {
         this.openAddDialog();
      }
   }

   public final void onRightPressed() {
      this.popChild();
   }

   public final void onCenterPressed() {
      // In compact mode the centre key opens the create screen through openGroupEditor instead of
      // running the base behaviour.
      if(Config.compactMode) {
         this.openGroupEditor();
      } else {
         super.onCenterPressed();
      }

   }

   private void openGroupEditor() {
      this.openCreateDialog();
   }

   public final void refreshContainer() {
      this.refreshGroups();
   }

   public final void onSelect(TableView table, int section, int row) {
      // Only non-touch mode refreshes the layout when a row is selected.
      if(!Config.touchMode) {
         this.refreshLayout();
      }

   }

   public final int[] getLeftButtonLabels() {
      // Touch mode offers just 1050, or no labels at all in compact mode; other modes get the full
      // four-entry menu.
      return Config.touchMode?(Config.compactMode?null:new int[]{1050}):MENU_BUTTON_IDS;
   }

   /**
    * Uses the focused cell's offsetY as the row passed to getGroup. The id check skips cells that
    * are not group cells, and touch mode never changes selectedGroup here.
    */
   private void updateSelection() {
      if(!Config.touchMode) {
         TableView table;
         Section cell;
         if((table = this.getTableView()).hasSelection() && (cell = table.getFocusedCell()) != null && cell.title.equals("GroupListTableViewCell")) {
            this.selectedGroup = this.getGroup(cell.offsetY);
         }
      }
   }

   /**
    * Runs only after the user confirms the 1003 dialog. It re-reads the selection and removes the
    * record only for a user group, then shows a notice and reloads the ids. A non-user group, or
    * no selection, each get their own message, and nothing is removed.
    */
   private void deleteSelectedGroup() {
      this.updateSelection();
      ContactStore groups = ((ChatApp)this.displayInfo).groupDb;
      if(this.selectedGroup != null) {
         if(this.selectedGroup.isUserGroup()) {
            groups.removeRecord(this.selectedGroup);
            Dialog notice;
            (notice = new Dialog(null, StringTable.getString(1051), this, 1094)).show();
            this.refreshGroups();
         } else {
            (new Dialog(null, StringTable.getString(1212), this, 1094)).show();
         }
      } else {
         (new Dialog(null, StringTable.getString(1147), this, 1094)).show();
      }
   }

   public final void visit(MenuForm form, int button) {
      super.visit(form, button);
      switch(button) {
      case 1045:
         this.openAddDialog();
         break;
      case 1047:
         // Delete asks first: a confirmation tagged 1003 names the group, and onRecordAdded
         // handles the answer. With no selection nothing is shown.
         this.updateSelection();
         if(this.selectedGroup != null) {
            if(this.selectedGroup.isUserGroup()) {
               String message = StringUtil.formatOne(StringTable.getString(1196), this.selectedGroup.getName());
               Dialog confirm;
               (confirm = new Dialog(null, message, this, Dialog.CONFIRM)).tag = 1003;
               confirm.show();
            } else {
               (new Dialog(null, StringTable.getString(1212), this, 1094)).show();
            }
         }
         break;
      case 1050:
         this.openCreateDialog();
         break;
      case 1114:
         this.openRenameDialog();
         break;
      default:
         // Any other button id is only logged.
         Log.write(new StringBuffer("ERROR: Unhandeled button(").append(button).append(")").toString());
      }

   }

   /**
    * Dispatches on the dialog tag: 1001 creates a group, 1002 renames selectedGroup, and 1003 with
    * button 1157 deletes it. Other buttons change nothing here.
    */
   public final void onRecordAdded(Dialog dialog, int button) {
      int dialogId;
      if((dialogId = dialog.tag) == 1001) {
         if(button == 1118) {
            MenuScreen input = (MenuScreen)dialog;
            ContactStore groups;
            ContactGroup group = (groups = ((ChatApp)this.displayInfo).groupDb).newRecord();
            // onDialogAction is set as this dialog's validator and checks the same trimmed text
            // for empty or duplicate names.
            group.setName(input.contentItem.getText().trim());
            groups.saveGroup(group);
            this.refreshGroups();
            // Non-touch mode also invalidates the table after the reload.
            if(!Config.touchMode) {
               this.getTableView().invalidate();
            }
         }
      } else if(dialogId == 1002) {
         if(button == 1118) {
            MenuScreen input = (MenuScreen)dialog;
            ContactStore groups = ((ChatApp)this.displayInfo).groupDb;
            // Relies on selectedGroup still holding the group chosen when openRenameDialog opened
            // this dialog.
            this.selectedGroup.setName(input.contentItem.getText().trim());
            groups.saveGroup(this.selectedGroup);
            this.refreshGroups();
            if(!Config.touchMode) {
               this.getTableView().invalidate();
            }
         }
      } else if(dialogId == 1003 && button == 1157) {
         this.deleteSelectedGroup();
      }

   }

   /**
    * Checks names from the add (1001) and rename (1002) dialogs when button 1118 is pressed.
    * Returning false rejects the input after a message, and true lets it through; other dialogs
    * and buttons always pass.
    */
   public final boolean onDialogAction(Dialog dialog, int button) {
      int dialogId;
      if(((dialogId = dialog.tag) == 1001 || dialogId == 1002) && button == 1118) {
         MenuScreen input;
         String name;
         if(StringUtil.isEmpty(name = (input = (MenuScreen)dialog).contentItem.getText().trim())) {
            this.showInfoDialog(1218);
            return false;
         }

         // entering the unlock code as a group name turns on debug mode
         if(!Config.debugMode) {
            App.initUnlockCode();
            // Debug mode is set only when the loop reaches position 7 with every earlier character
            // matching. The method then returns false, as it does for rejected names.
            if(name.length() == App.unlockCode.length) {
               for(int pos = 0; pos < App.unlockCode.length && name.charAt(pos) == (char)App.unlockCode[pos]; ++pos) {
                  if(pos == 7) {
                     Config.debugMode = true;
                     Log.write("Debug enabled via edit group");
                     return false;
                  }
               }
            }
         }

         ContactStore groups;
         ContactGroup existing;
         // A name already used by another group is refused, but a rename may keep its own name. If
         // selectedGroup is "Work" and the text stays "Work", findByName returns the same record
         // id and the check passes. Adding a new "Work" would fail.
         if((existing = (groups = ((ChatApp)this.displayInfo).groupDb).findByName(name)) != null && (dialogId == 1001 || existing.recordId != this.selectedGroup.recordId)) {
            this.showInfoDialog(1180);
            return false;
         }
      }

      return true;
   }

   /**
    * Reloads the ids with getIds(true) and relays out the table, so getRowCount and createCell see
    * the new list.
    */
   public final void refreshGroups() {
      this.groupIds = ((ChatApp)this.displayInfo).groupDb.getIds(true);
      this.getTableView().relayout();
   }

   private void openCreateDialog() {
      this.push((Screen)ObjectFactory.createSelectableListScreen(this.screenId));
   }

   /**
    * Opens the rename dialog filled with the selected group's name; tag 1002 routes its result to
    * onRecordAdded. A non-user group, or no selection, gets a message instead.
    */
   private void openRenameDialog() {
      this.updateSelection();
      if(this.selectedGroup != null) {
         if(this.selectedGroup.isUserGroup()) {
            int[] buttons;
            // Non-touch mode adds a third button, 1054.
            if(!Config.touchMode) {
               buttons = new int[]{1033, 1118, 1054};
            } else {
               buttons = new int[]{1033, 1118};
            }

            MenuScreen dialog;
            (dialog = new MenuScreen(StringTable.getString(1114), null, this, buttons)).tag = 1002;
            TextFieldItem textField;
            (textField = dialog.contentItem).maxLength = 30;
            dialog.validator = this;
            textField.setText(this.selectedGroup.getName());
            dialog.show();
         } else {
            (new Dialog(null, StringTable.getString(1213), this, 1094)).show();
         }
      } else {
         (new Dialog(null, StringTable.getString(1147), this, 1094)).show();
      }
   }

   /**
    * The same dialog as rename, but empty and tagged 1001, so onRecordAdded creates a new record.
    */
   private void openAddDialog() {
      int[] buttons;
      if(!Config.touchMode) {
         buttons = new int[]{1033, 1118, 1054};
      } else {
         buttons = new int[]{1033, 1118};
      }

      MenuScreen dialog;
      (dialog = new MenuScreen(StringTable.getString(1045), null, this, buttons)).tag = 1001;
      TextFieldItem textField;
      (textField = dialog.contentItem).maxLength = 30;
      dialog.validator = this;
      dialog.show();
   }

   /**
    * No section has a child widget.
    */
   public final Widget getCellChild(TableView table, int section) {
      return null;
   }
}
