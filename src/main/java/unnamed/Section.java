/*
 * A table cell widget. It is a Control holding a MarqueeLabel body, with an optional index label
 * on the left and an accessory image on the right that is shown while the cell is active.
 * updateChildren places the label, accessory and body inside the padding, and onLayoutUpdated sets
 * the cell height from the body. The mode picks the body text colour and the highlight drawn
 * behind a focused cell or a cell in state 1. For type 3 with no controller, the accessory
 * switches between two ImageResources indices as the selection changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Section extends Control
{
  /**
   * The owning table. When set, onDetach reports offsetX and offsetY to its data provider, and
   * updateChildren reads its m_enumCount.
   */
  public TableView      parent2        = null;
  public int            offsetX        = 0;
  public int            offsetY        = 0;
  public String         title          = null;
  public MarqueeLabel   body           = new MarqueeLabel();
  /**
   * Image drawn along the top or bottom line; -1 means none.
   */
  public int            iconImage      = -1;
  public int            lineColor      = -1;
  public boolean        drawLines      = false;
  private boolean       hasTopLine     = false;
  public boolean        hasBottomLine  = false;
  public boolean        compact        = false;
  /**
   * Ranges from 0 to 3, and setMode ignores other values. It chooses the text colour and the focus
   * highlight.
   */
  private int           mode           = 1;
  /**
   * Background image used in mode 3 while the cell is highlighted; -1 keeps the normal image.
   */
  public int            highlightImage = -1;
  public boolean        active         = false;
  /**
   * While non-null, the type-3 accessory changes in setSelected, setType, toggleSelected and
   * onBlur are skipped.
   */
  private Widget        controller     = null;
  public Widget         accessory      = null;
  private MarqueeLabel  labelBody      = null;
  /**
   * Ranges from 0 to 3; only type 3 gets an accessory image that toggles.
   */
  private int           type           = 0;
  public boolean        selected       = false;
  public boolean        focusLocked    = false;
  public int            activeColumn   = -1;
  public int            pendingIndex   = -1;
  private String        label          = null;
  
  public Section(String t)
  {
    title = t;
    addChild(this.body);
  }
  
  public MarqueeLabel getBody()
  {
    return body;
  }
  
  public final void setSelected(boolean select)
  {
    // Does nothing when the value is unchanged, so the image is swapped only on a real change.
    if (selected == select)
      return;
    selected = select;
    if (controller == null)
      switch (type)
      {
      case 3: 
        if ((accessory instanceof ImageView))
          if (selected)
            ((ImageView)this.accessory)
              .setRecordId(ImageResources.getInstance().getLeftIndex());
          else
            ((ImageView)this.accessory)
              .setRecordId(ImageResources.getInstance().getRightIndex());
        break;
      }
  }
  
  public final void setLabel(String s)
  {
    label = s;
    // A null label leaves any existing labelBody as it is.
    if (label != null)
    {
      if (labelBody == null)
        labelBody = new MarqueeLabel();
      addChild(labelBody);
      labelBody.setDisabled(false);
    }
  }
  
  /**
   * Tells the table's gesture handler which cell took the focus.
   */
  public final void onDetach()
  {
    super.onDetach();
    // Reported only when the cell knows its table and that table has a data provider.
    if ((parent2 != null) && (parent2.m_dataProvider != null))
      parent2.m_dataProvider.onSelect(parent2, offsetX, offsetY);
  }
  
  public final void setType(int type2)
  {
    if (type != type2)
    {
      // Values outside 0 to 3 are ignored; type 3 builds a new accessory that starts on the
      // right-index image.
      if ((type2 < 0) || (type2 > 3))
        return;
      type = type2;
      if (controller == null)
      {
        switch (type)
        {
        case 3: 
          accessory = new ImageView();
          ((ImageView)this.accessory).setRecordId(ImageResources.getInstance().getRightIndex());
          accessory.onLayoutUpdate();
          break;
        }
      }
      invalidate();
    }
  }
  
  public void setActive(boolean active2)
  {
    if (active != active2)
    {
      active = active2;
      if (accessory != null)
      {
        // The accessory is a child only while the cell is active; becoming active resets it to the
        // right-index image, and any change clears the selection.
        if (active)
        {
          addChild(accessory);
          ((ImageView)this.accessory).setRecordId(ImageResources
            .getInstance().getRightIndex());
        }
        else
        {
          accessory.removeFromParent();
        }
      }
      setSelected(false);
      invalidate();
    }
  }
  
  public final void toggleSelected()
  {
    if (controller == null)
    switch (type)
    {
    case 3: 
      if ((accessory instanceof ImageView)) {
        // Flips between the two images by comparing the current record id; the selected flag is
        // not changed here.
        if (((ImageView)this.accessory).recordId == ImageResources.getInstance().getRightIndex())
          ((ImageView)this.accessory)
            .setRecordId(ImageResources.getInstance().getLeftIndex());
        else
          ((ImageView)this.accessory)
            .setRecordId(ImageResources.getInstance().getRightIndex());
      }
      break;
    case 0: 
    case 1: 
    case 2: 
    default: 
      return;
    }
  }
  
  public void onEnter()
  {
    // Outside touch mode, the body scrolls its text while the cell is entered.
    if (! Config.touchMode)
      body.startScrolling();
  }
  
  public void onExit()
  {
    if (! Config.touchMode)
      body.stopScrolling();
  }
  
  public void onEventReceived(ItemGroup r)
  {
    super.onEventReceived(r);
    Action action = (Action)r.items.elementAt(0);
    // Types 0, 3 and 4 repaint the cell; any other type gets only Control's handling.
    switch (action.type)
    {
    case 0: 
      invalidate();
      break;
    case 4: 
      invalidate();
      break;
    case 3: 
      invalidate();
    case 1: 
    case 2: 
    default: 
      return;
    }
  }
  
  public void setMode(int mode2)
  {
    if ((mode2 < 0) || (mode2 > 3))
      return;
    mode = mode2;
    // Mode 0 gives the body one state-3 colour, and every other mode gives a different one.
    if (mode == 0) {
      body.setColor(-16777216, 3);
    } else {
      body.setColor(-1, 3);
    }
  }
  
  public final void setOffset(int vx, int vy)
  {
    offsetY = vy;
    offsetX = vx;
  }
  
  public void paintBackground(Graphics g, Rect r)
  {
    int oldColor = fillColor;
    int oldImageIndex = imageIndex;
    // The highlight applies when the cell is focused in modes 1 to 3, or when it is in state 1 in
    // any mode. Modes 1 and 2 swap in a fill colour, and mode 3 swaps in an image.
    if (((focused) && (mode != 0)) || (getState() == 1)) {
      if (mode == 2)
        fillColor = -5592406;
      else if (mode == 1)
        fillColor = -820732;
      else if ((mode == 3) && (highlightImage != -1)) {
        imageIndex = highlightImage;
      }
    }
    // fillColor and imageIndex are restored right after painting, so the highlight never stays in
    // the control's settings.
    super.paintBackground(g, r);
    fillColor = oldColor;
    imageIndex = oldImageIndex;
    Rect bounds = getBounds();
    // Lines run across the full width at y 0 and at the last pixel row.
    if (hasTopLine)
    {
      if (drawLines)
      {
        g.setColor(lineColor);
        g.drawLine(0, 0, bounds.size.width, 0);
      }
      if (iconImage != -1)
        GraphicsUtil.drawNinePatch(g, iconImage, 0, 0);
    }
    if (hasBottomLine)
    {
      if (drawLines)
      {
        g.setColor(lineColor);
        g.drawLine(0, bounds.size.height - 1, bounds.size.width, bounds.size.height - 1);
      }
      if (iconImage != -1)
        GraphicsUtil.drawNinePatch(g, iconImage, 0, bounds.size.height - 1);
    }
  }
  
  public void updateChildren()
  {
    int x2 = paddingLeft;
    int usedWidth = 0;
    if (label != null)
    {
      // size the label for the widest index number it may show
      String num;
      if (parent2 != null)
      {
        // An enum count below 9 measures "9", a count from 9 to 19 measures "19", and 20 or more
        // measures "99"; with no table, "99" is used.
        int index = parent2.m_enumCount;
        if ((index >= 9) && (index < 20)) {
          num = "19";
        } else if (index < 9) {
          num = "9";
        } else {
          num = "99";
        }
      }
      else {
        num = "99";
      }
      labelBody.setText(num);
      labelBody.onLayoutUpdate();
      // The width is measured with the sample text and then the real label is set, so all rows of
      // one table get the same label width.
      labelBody.setText(label);
      labelBody.setTextAlignment(2);
      Rect bounds = labelBody.getBounds();
      bounds.position.x = x2;
      bounds.position.y = (paddingTop + (getInnerHeight() - bounds.size.height) / 2);
      labelBody.setBounds(bounds);
      // Leaves a 6-pixel gap after the label.
      x2 += bounds.size.width + 6;
      usedWidth += bounds.size.width + 6;
    }
    if ((active) && (accessory != null))
    {
      Rect accessoryBounds = accessory.getBounds();
      // The accessory is right-aligned 4 pixels inside the inner width and centred vertically.
      accessoryBounds.position.x = (getInnerWidth() - accessory.getWidth() - 4);
      accessoryBounds.position.y = (paddingTop + (getInnerHeight() - accessoryBounds.size.height) / 2);
      accessory.setBounds(accessoryBounds);
      usedWidth += accessoryBounds.size.width;
    }
    // The body gets the remaining width; for example, inner width 200, a 14-wide label and a
    // 16-wide accessory give a body width of 200 - 20 - 16 = 164 at paddingLeft + 20.
    body.setBounds(x2, paddingTop, getInnerWidth() - usedWidth, getInnerHeight());
    if (body.dirty)
      body.update();
  }
  
  public void onBlur()
  {
    if (controller == null)
      switch (type)
      {
      case 3: 
        if ((accessory instanceof ImageView))
        {
          selected = false;
          ((ImageView)this.accessory)
            .setRecordId(ImageResources.getInstance().getRightIndex());
        }
        break;
      }
    // Leaving the cell returns a type-3 accessory to unselected and hides the label.
    if (labelBody != null)
      labelBody.setDisabled(true);
  }
  

  public boolean onEvent(ItemGroup r)
  {
    boolean result = false;
    Action action = (Action)r.items.elementAt(0);
    switch (action.type)
    {
    // Type 0 is consumed only when the cell is enabled, and types 3 and 4 only when tryShow
    // succeeds.
    case 0: 
      result = enabled;
      break;
    case 4: 
    case 3: 
      if (tryShow()) {
        result = true;
      }
      break;
    case 1: 
    case 2: 
    default: 
      break;
    }
    return result;
  }
  
  public final boolean canScroll(int axis, int direction)
  {
    boolean result = false;
    return result;
  }
  
  public void onLayoutUpdated()
  {
    // The body width is set first so its wrapped height is known; the cell height is that height
    // plus the vertical padding.
    body.setWidth(getInnerWidth());
    setSize(getWidth(), paddingTop + paddingBottom + body.getHeight());
  }
  
  public void setText(String s)
  {
    body.setText(s);
  }
  
  public final void setTextPair(String text, String raw)
  {
    body.setTextWithRaw(text, raw);
  }
  
  /**
   * Sets the body's text colour for every state.
   */
  public final void setTextColor(int color)
  {
    body.setAllColors(color);
  }
  
  public final void setTextSize(int s)
  {
    body.setFontSize(s);
  }
  
  public final void setTextAlign(int a)
  {
    body.setTextAlignment(a);
  }
  
  public final void setTextStyle(int a)
  {
    body.setWrapMode(a);
  }
  
  public boolean blocksKey(int key)
  {
    boolean result = false;
    // Keys 1 and 3 are blocked while the cell is focused or in state 1 or 3.
    if ((key == 3) || (key == 1))
      if ((getState() == 3) || (getState() == 1) || (focused)) {
        result = true;
      }
    return result;
  }
}
