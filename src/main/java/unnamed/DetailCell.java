package unnamed;

public final class DetailCell extends Section {
   private MarqueeLabel primaryView = null;
   public MarqueeLabel titleView = null;

   private MarqueeLabel secondaryView = null;
   private ImageView indicator = null;

   public DetailCell(final String key, final ItemListener listener) {
      this(key, true, false, listener);
   }

   /**
    * Child order is title (if shown), primary, secondary, then indicator; layout depends on which
    * of them exist.
    */
   public DetailCell(final String key, final boolean promptVisible,
         final boolean choiceRequired, final ItemListener listener) {
      super(key);
      final Widget layer = body;
      setVerticalPadding(2);
      setTextStyle(4);

      // Widget to display the title text
      if (promptVisible) {
         this.titleView = new MarqueeLabel();
         titleView.setFontSize(2);
         titleView.setAllColors(0xFF000000);
         layer.addChild(titleView);
      }

      // Widget to display the primary text.
      this.primaryView = new MarqueeLabel();
      primaryView.setAllColors(0xFF000000);
      layer.addChild(primaryView);
      if (promptVisible) {
         primaryView.setFontSize(0);
      }
      else {
         primaryView.setFontSize(2);
      }

      // Widget to display the secondary text.
      this.secondaryView = new MarqueeLabel();
      secondaryView.setAllColors(0xFF000000);
      secondaryView.setFontSize(0);
      layer.addChild(secondaryView);

      if (choiceRequired) {
         this.indicator = new ImageView();
         layer.addChild(indicator);
      }

      setMode(1);
   }

   @Override
   public final void setMode(final int mode) {
      super.setMode(mode);
      // In mode 0, reset the colors of the text views.
      if (mode == 0) {
         if (titleView != null) {
            titleView.setColor(0xFF000000, 3);
         }
         primaryView.setColor(0xFF000000, 3);
         if (secondaryView != null) {
            secondaryView.setColor(0xFF000000, 3);
         }
      }
   }

   @Override
   public final void updateChildren() {
      super.updateChildren();

      final Widget layer = body;

      // Set the width, position and height of the children
      final Rect bounds = layer.getBounds();
      int _x, _y, _width;
      _x = 0;
      _y = 0;
      _width = bounds.size.width;

      // Update the title visibility/position (if enabled)
      if (this.titleView != null) {
         this.titleView.setDisabled(false);
         this.titleView.setWidth(_width);
         this.titleView.setPosition(0, 0);
         _y += this.titleView.getHeight();
      }

      // Width of the indicator view
      if (indicator != null) {
         indicator.onLayoutUpdate();
         // The indicator is centred vertically, and the text is shifted right by its width plus 2.
         indicator.setPosition(0, (bounds.size.height - indicator.getHeight()) / 2);

         // If the indicator is displayed, set the X offset of the text and
         // adjust the width
         _x += indicator.getWidth() + 2;
         _width -= (indicator.getWidth() + (2));
      }

      // No extra offset is applied when the title is shown.
      if (this.titleView != null) {
         _x += 0;
         _width += 0;
      }

      // Set the width/position of the primary view
      primaryView.setWidth(_width);

      // If the secondary view is populated, set the width
      if (secondaryView.text != null) {
         secondaryView.setWidth(_width);
      }

      // Note that we increase the Y offset a little since there is a little bit
      // of padding between lines.
      _y += 2;

      // Determine the proper vertical position based on if we have the secondary
      // view or not.
      int _yPadding = 0;
      // Without secondary text, the primary view is centred in the space left below the title.
      if (secondaryView.text == null) {
         _yPadding = (bounds.size.height - _y - primaryView.getHeight()) / 2;
      }

      // Position primary view
      primaryView.setPosition(_x, _y + _yPadding);

      if (secondaryView.text != null) {
         secondaryView.setPosition(_x, primaryView.getBottom() + 2);
      }
   }

   /**
    * Throws if the cell was built without a title view.
    */
   public final void setTitle(final String title) {
      titleView.setText(title);
   }

   @Override
   public final void setText(final String primary) {
      primaryView.setText(primary);
   }

   public final void setSecondaryText(final String secondary) {
      secondaryView.setText(secondary);
   }

   /**
    * Throws if the cell was built without choiceRequired.
    */
   public final void setIndicatorIndex(final int pos) {
      indicator.setRecordId(pos);
   }

   @Override
   public final MarqueeLabel getBody() {
      // Returns the title view, which is null when the prompt is hidden.
      return titleView;
   }

   @Override
   public final void onLayoutUpdated() {
      // Set the height of the cell based on the dimensions of the primary view.
      int _width = getInnerWidth(), _height = 0;

      if (titleView != null) {
         titleView.setWidth(_width);
         _height += titleView.getHeight();
      }

      primaryView.setWidth(_width);
      _height += primaryView.getHeight();

      // Add in some y padding
      _height += 2;
      _height += (this.paddingTop + this.paddingBottom);

      // Adjust for a secondary view. It must exist in order to be displayed.
      if (secondaryView != null) {
         secondaryView.setWidth(_width);
         _height += secondaryView.getHeight();
      }
      setSize(getWidth(), _height);
   }

   public final void onEnter() {
      // Scrolling is skipped in restricted mode.
      if (!Config.restricted) {
         if (primaryView != null) {
            primaryView.startScrolling();
         }

         if (secondaryView != null) {
            secondaryView.startScrolling();
         }
      }
   }

   public final void onExit() {
      if (!Config.restricted) {
         if (primaryView != null) {
            primaryView.stopScrolling();
         }

         if (secondaryView != null) {
            secondaryView.stopScrolling();
         }
      }
   }
}
