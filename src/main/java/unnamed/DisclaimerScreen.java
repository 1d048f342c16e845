/*
 * Screen with three table sections: a wrapped disclaimer text cell and two button rows whose
 * labels come from buttonLabelIds. Choosing a button row pushes a TextEditor and fills it from a
 * background download thread, which shows page counts and paging commands when the document has
 * more than one page. refresh either shows a reset Dialog tagged 16 or refreshes the layout.
 * onRecordAdded reacts to that tag by clearing the settings store. The left button pushes a
 * PhoneVerificationForm and the right button shows the exit dialog.
 */
package unnamed;

public final class DisclaimerScreen extends BaseScreen implements EventListener {
   public DisclaimerScreen() {
      this.setTitle(StringTable.getString(1052));

      // Built once and returned for section 0 by createCell. getCellHeight also measures its body
      // to size that row.
      disclaimerCell = new Section("DisclaimerCell");

      final StringBuffer disclaimer = new StringBuffer();
      // The two disclaimer strings are joined with a line break, a blank line and another line
      // break between them.
      disclaimer.append(StringTable.getString(1038))
            .append("\n \n ")
            .append(StringTable.getString(1128));

      disclaimerCell.setTextColor(0xFF000000);
      disclaimerCell.setVerticalPadding(10);
      disclaimerCell.setTextStyle(4);
      disclaimerCell.setTextSize(0);
      disclaimerCell.setMode(0);
      disclaimerCell.body.setWrapMode(-1);
      disclaimerCell.setText(disclaimer.toString());
      disclaimerCell.body.setVerticalPadding(10);
   }

   /**
    * Section indices. They double as indices into buttonLabelIds.
    */
   private static final int DISCLAIMER = 0;
   private static final int TERMS_OF_USE = 1;
   private static final int PRIVACY_POLICY = 2;

   @Override
   public final void layoutBody() {
      setLeftButton(1003);
      // In restricted mode the center and right buttons are disabled instead of being given
      // labels.
      if (Config.restricted) {
         getCenterButton().setDisabled(true);
         getRightButton().setDisabled(true);
      }
      else {
         setCenterButton(1121);
         setRightButton(1016);
      }
   }

   @Override
   public final void onChildAdded(final Widget child) {
      setTitle(StringTable.getString(1052));
      super.onChildAdded(child);
   }

   @Override
   public final int getSectionCount(final TableView tv) {
      // One section per label id, so three sections with one row each.
      return buttonLabelIds.length;
   }

   @Override
   public final Widget getCellChild(final TableView tv, final int section) {
      return null;
   }

   @Override
   public final int getRowCount(final TableView tv, final int section) {
      return 1;
   }

   @Override
   public final int getCellHeight(final TableView tv, final int section,
         final int row) {
      // This is the only cell that has differing cell heights.
      switch (section) {
         // The disclaimer row height follows its wrapped text. For example, with a root width of
         // 240 the body wraps to 232 pixels, and a 300-pixel body height gives a 310-pixel row.
         case DISCLAIMER:
            final int width = App.getInstance().rootLayer.getWidth();
            final MarqueeLabel body = disclaimerCell.body;
            body.setWidth(width - 8);
            return 10 + body.getHeight();
         case TERMS_OF_USE:
         case PRIVACY_POLICY:
            return 52;
      }
      return 52;
   }

   @Override
   public final int[] getCommandIds() {
      return null;
   }

   @Override
   public final Section createCell(final TableView tv, final int section, final int row) {
      Section cell = null;

      switch (section) {
         case DISCLAIMER:
            cell = disclaimerCell;
            break;
         case TERMS_OF_USE:
         case PRIVACY_POLICY:
            // Button cells are shared under one reuse key and configured only when first created.
            // Their text is set on every call from the label id at the section index.
            cell = tv.findReusableCell("ButtonTableViewCell");
            if (cell == null) {
               cell = new Section("ButtonTableViewCell");
               cell.setTextAlign(1);
               cell.highlightImage = 50;
               cell.setTextStyle(16);
               cell.setBackgroundMode(2);
               cell.setMode(3);
            }
            cell.setText(StringTable.getString(buttonLabelIds[section]));
            break;
      }

      return cell;
   }

   @Override
   public final int getCellBackground(final TableView tv, final int section,
         final int row) {
      // Button rows use background 49 and the disclaimer row uses -1.
      if (section == TERMS_OF_USE || section == PRIVACY_POLICY) {
         return 49;
      }
      return -1;
   }

   @Override
   public final boolean onScroll(final TableView tv, final int section,
         final int row) {
      // Returns false only for the disclaimer row.
      return section != DISCLAIMER;
   }

   @Override
   public final boolean onDragStart(final Section cell, final TableView tv,
         final int section, final int row) {
      // Only label ids 1129 and 1104 open a download prompt. Section 0 returns true without doing
      // anything else.
      if (buttonLabelIds[section] == 1129
            || buttonLabelIds[section] == 1104)
         this.showDownloadPrompt(buttonLabelIds[section]);

      return true;
   }

   private void showDownloadPrompt(final int titleId) {
      // The editor's type records the title id, and the first page is requested as soon as the
      // editor is pushed.
      final TextEditor eventLayer = new TextEditor(screenId, this);
      eventLayer.createFrame();
      eventLayer.addItem(new UrlDetector());
      eventLayer.setTitle(StringTable.getString(titleId));
      eventLayer.type = titleId;
      push(eventLayer);
      onEvent(titleId, 1, eventLayer);
   }

   /**
    * Shows a message dialog on the editor and then starts the download thread for the given page.
    * The thread clears that dialog whether it succeeds or fails.
    */
   public final void onEvent(final int code, final int page, final TextEditor layer) {
      layer.showMessageDialog(StringTable.getString(1138), 0, 1033);
      downloadPageAsync(code, page, layer);
   }

   @Override
   public final void onRecordAdded(final Dialog dialog, final int action) {
      super.onRecordAdded(dialog, action);
      // Action 16 marks the reset prompt set in refresh. Confirming it clears the settings store
      // even if beginBatch fails.
      if (dialog.tag == 16) {
         try {
            FileRecordStore.beginBatch();
         }
         catch (final Exception e) {
            Log.writeError("Could not delete all RecordStores", e);
         }

         // Runs after the try/catch, so the store is purged whether or not beginBatch threw.
         SettingsHolder.get().store.purge();
      }
   }

   private void downloadPageAsync(final int code, final int page, final TextEditor layer) {
      // The instance initializer copies the parameters into fields before start() runs the thread.
      new Thread("disclaimerDownload") {
         private final int itemId;
         private final int pageNumber;
         private final TextEditor target;

         {
            this.itemId = code;
            this.pageNumber = page;
            this.target = layer;
         };

         @Override
         public final void run() {
            try {
               final FaqDownloader downloader = new FaqDownloader();

               final String pageText;
               // Id 1129 calls fetchTermsPage. Any other id calls fetchPrivacyPage.
               if (this.itemId == 1129) {
                  pageText = downloader.fetchTermsPage(this.pageNumber);
               }
               else {
                  pageText = downloader.fetchPrivacyPage(this.pageNumber);
               }

               // totalPages is read after the fetch. For page 2 of 3 the header is "[ 2 / 3 ]",
               // the next command gets 3 and the previous command gets 1. On the first page the
               // previous command gets -1, and on the last page the next command gets -1.
               final int count = downloader.totalPages;
               if (count > 1) {
                  this.target.setContent(StringTable.getString(this.itemId),
                        "[ " + String.valueOf(this.pageNumber) + " / "
                              + String.valueOf(count) + " ]", pageText);
                  if (Config.restricted && !Config.autoDownload) {
                     this.target.setCommands(1085,
                           this.pageNumber < count
                                 ? (this.pageNumber + 1) : -1,
                           1167, this.pageNumber > 1
                                 ? (this.pageNumber - 1) : -1);
                  }
                  else {
                     this.target.setCommands(1085,
                           this.pageNumber < count
                                 ? (this.pageNumber + 1) : -1,
                           1167, this.pageNumber > 1
                                 ? (this.pageNumber - 1) : -1);
                  }
               }
               else {
                  // With one page or fewer, no page header or paging commands are set.
                  this.target.setContent(StringTable.getString(this.itemId), null, pageText);
               }

               this.target.clearDialog();
            }
            catch (final Exception e) {
               Log.writeError("Trouble downloading disclaimer", e);
               this.target.clearDialog();
               // On failure the dialog is still cleared, and a status using string 1249 is shown
               // instead of content.
               this.target.updateStatus(StringTable.getString(1249), -1, 1);
            }
         }
      }.start();
   }


   private final Section disclaimerCell;

   /**
    * Indexed by the section constants above.
    */
   private int[] buttonLabelIds = new int[] { 1038, 1129, 1104 };

   @Override
   public final void onLeftPressed() {
      // Looks up the secondary record for this screen id and casts it to the form that is pushed.
      final PhoneVerificationForm form =
         (PhoneVerificationForm) ObjectFactory.getSecondaryRecord(screenId);
      push(form);
   }

   @Override
   public final void refresh() {
      super.refresh();
      // The dialog tag 16 is what onRecordAdded checks for. The layout refresh runs only when no
      // reset prompt is shown.
      if (Config.promptReset) {
         final Dialog show =
            new Dialog(
                  null,
                  StringTable.getString(1259),
                  this,
                  1094);
         show.tag = 16;
         show.show();
      }
      else {
         refreshLayout();
      }
   }

   @Override
   public final void onRightPressed() {
      showExitDialog(this);
   }
}
