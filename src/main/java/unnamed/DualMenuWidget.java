/*
 * Section holding two Panels that share one ItemListener. In dual mode (setDualText) they split
 * the body width side by side. In single mode (setSingleText) the primary fills the body and the
 * secondary is disabled. Focus and the action codes 2 and 3 move between the panels, and
 * owner.selectable records whether the secondary one has focus, so onAttach can restore the focus.
 * Action 4 is forwarded to whichever panel is attached.
 */
package unnamed;

public final class DualMenuWidget extends Section {
   private Panel primaryPanel = null;
   private Panel secondaryPanel = null;
   /**
    * True after setDualText and false after setSingleText; updateChildren, onAttach and handleKey
    * all branch on it.
    */
   private boolean useFirst = true;
   /**
    * owner.selectable is true exactly when the secondary panel was the last one chosen.
    */
   private MenuForm owner = null;

   public DualMenuWidget(String tag, MenuForm menu, ItemListener listener) {
      super(tag);
      Widget body = this.body;
      this.owner = menu;
      this.primaryPanel = new Panel();
      this.primaryPanel.setListener(listener);
      this.primaryPanel.fillMode = 2;
      this.primaryPanel.setImage(69, 0);
      this.primaryPanel.setImage(71, 1);
      this.primaryPanel.setImage(71, 3);
      this.primaryPanel.onLayoutUpdate();
      body.addChild(this.primaryPanel);
      this.secondaryPanel = new Panel();
      this.secondaryPanel.setListener(listener);
      this.secondaryPanel.fillMode = 2;
      this.secondaryPanel.setImage(72, 0);
      this.secondaryPanel.setImage(71, 1);
      this.secondaryPanel.setImage(71, 3);
      this.secondaryPanel.onLayoutUpdate();
      body.addChild(this.secondaryPanel);
   }

   public final void updateChildren() {
      super.updateChildren();
      // The primary panel's slot-0 image switches between ids 69 and 70 with the mode, and the
      // secondary panel is enabled only in dual mode.
      if (this.useFirst) {
         this.secondaryPanel.setDisabled(false);
         this.primaryPanel.setImage(69, 0);
      } else {
         this.secondaryPanel.setDisabled(true);
         this.primaryPanel.setImage(70, 0);
      }

      MarqueeLabel widget = this.body;
      Rect r = widget.getBounds();
      if (this.useFirst) {
         // Example: a body 240 wide gives each panel a width of 120 and places the secondary at x
         // 120. In single mode only the primary is resized, and the secondary keeps its old size
         // while disabled.
         this.primaryPanel.setSize(r.size.width / 2, r.size.height);
         this.secondaryPanel.setSize(r.size.width / 2, r.size.height);
         this.secondaryPanel.setPosition(r.size.width / 2, 0);
      } else {
         this.primaryPanel.setSize(r.size.width, r.size.height);
      }

   }

   public final void onAttach() {
      Panel panel;
      // The secondary panel gets focus only in dual mode when the owner flag is set. selectable is
      // then rewritten to match, so in single mode it is cleared.
      if (this.useFirst && this.owner.selectable) {
         panel = this.secondaryPanel;
      } else {
         panel = this.primaryPanel;
      }

      this.owner.selectable = this.secondaryPanel == panel;
      this.focus(panel);
   }

   public final void setSingleText(String text) {
      this.useFirst = false;
      this.primaryPanel.setLabel(text);
   }

   public final void setFirstPosition(int position) {
      this.primaryPanel.tag = position;
   }

   public final void setDualText(String leftText, String rightText) {
      this.useFirst = true;
      this.primaryPanel.setLabel(leftText);
      this.secondaryPanel.setLabel(rightText);
   }

   public final void setPositions(int first, int second) {
      this.primaryPanel.tag = first;
      this.secondaryPanel.tag = second;
   }

   public final boolean handleKey(int keyCode, int action) {
      boolean handled = false;
      // Action 2 activates the primary panel and action 3 the secondary, only in dual mode and
      // only if that panel is not already attached; each records the choice in owner.selectable.
      // Action 4 goes to the attached panel, and any other action returns false.
      switch(action) {
      case 2:
         if (this.useFirst && !this.primaryPanel.attached) {
            this.primaryPanel.activate(true);
            handled = true;
            this.owner.selectable = false;
         }
         break;
      case 3:
         if (this.useFirst && !this.secondaryPanel.attached) {
            this.secondaryPanel.activate(true);
            handled = true;
            this.owner.selectable = true;
         }
         break;
      case 4:
         if (this.primaryPanel.attached) {
            handled = this.primaryPanel.handleKey(keyCode, action);
         } else if (this.secondaryPanel.attached) {
            handled = this.secondaryPanel.handleKey(keyCode, action);
         }
      }

      return handled;
   }
}
