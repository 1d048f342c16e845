/*
 * A labelled text-entry row. It is a Section whose body holds an icon, a caption and a
 * TextFieldItem below the caption, plus a hint to the right of the field when that hint is
 * non-null and has text. The constructor builds the children and adds them to the body, and
 * updateChildren lays them out from top to bottom. Keys and events move focus into the field and
 * open it, and the field reports to the handler given to the constructor.
 */
package unnamed;

public final class ListItem extends Section
{
  public TextFieldItem  content   = null;
  private MarqueeLabel  caption   = null;
  private MarqueeLabel  hint      = null;
  private ImageView     icon      = null;
  /**
   * When true, handleKey no longer moves focus or opens the field, and onEventReceived drops every
   * event before Section sees it.
   */
  private boolean       disabled2 = false;
  
  public ListItem(String caption, ItemEventHandler runtime)
  {
    super(caption);
    // The children go into the inherited body label rather than into the row itself, so Section's
    // own layout sizes them as one block.
    Widget marqueeLabel = body;
    this.icon = new ImageView();
    this.caption = new MarqueeLabel();
    this.caption.setFontSize(2);
    this.caption.setAllColors(-16777216);
    this.content = new TextFieldItem();
    this.content.setHorizontalPadding(4);
    this.content.setPaddingTop(4);
    this.content.setPaddingBottom(4);
    this.content.setFont(2);
    this.content.setColor(-16777216, 3);
    this.content.setColor(-16777216, 1);
    this.content.setImage(51, 0);
    this.content.setImage(51, 2);
    // In touch mode all four image slots share image 51; otherwise slots 1 and 3 use image 91, so
    // those states look different from slots 0 and 2.
    if (Config.touchMode)
    {
      this.content.setImage(51, 1);
      this.content.setImage(51, 3);
    }
    else
    {
      this.content.setImage(91, 1);
      this.content.setImage(91, 3);
    }
    this.content.listener = runtime;
    marqueeLabel.addChild(this.icon);
    marqueeLabel.addChild(this.content);
    marqueeLabel.addChild(this.caption);
    // Mode 1 is applied explicitly so Section.setMode sets the body colour for state 3; the extra
    // recolouring in this class runs only for mode 0.
    setMode(1);
  }
  
  public final void setMode(int mode)
  {
    super.setMode(mode);
    // Only mode 0 recolours the caption, the field and the hint; other modes keep the colours set
    // in the constructor.
    if (mode == 0)
    {
      this.caption.setColor(-16777216, 3);
      this.content.setColor(-16777216, 3);
      if (this.hint != null) {
        this.hint.setColor(-16777216, 3);
      }
    }
  }
  
  public final void onAttach()
  {
    focus(this.content);
  }
  
  public final void onStateChanged(int old)
  {
    super.onStateChanged(old);
    // In state 3 the row opens itself unless it is already focused; in state 2 a focused row is
    // dismissed; any other state gets only Section's handling.
    if (getState() == 3)
    {
      if (!focused) {
        tryShow();
      }
    }
    else if ((getState() == 2) && 
      (focused)) {
      dismiss();
    }
  }
  
  public final void updateChildren()
  {
    super.updateChildren();
    MarqueeLabel marqueeLabel = body;
    Rect bounds = marqueeLabel.getBounds();
    int contentX = 0;
    int heightFieldLabel = 0;
    int heightField = 0;
    this.icon.onLayoutUpdate();
    // The icon is centred vertically; for example, a body height of 40 and an icon height of 16
    // give y = 12.
    this.icon.setPosition(0, (bounds.size.height - this.icon.getHeight()) / 2);
    // Text starts 4 pixels right of the icon.
    contentX = this.icon.getWidth() + 4;
    int heightCaption = 2;
    heightFieldLabel = TextRenderer.fontHeight(this.caption.font);
    // This keeps a 4-pixel right margin; for example, width 200 and a 16-pixel icon give contentX
    // 20 and contentWidth 176.
    int contentWidth = bounds.size.width - contentX - 4;
    this.caption.onLayoutUpdate();
    this.caption.setBounds(contentX, heightCaption, contentWidth, this.caption
      .getHeight());
    // The field sits under the caption: a top offset of 2, plus the caption font height, plus a
    // 2-pixel gap.
    int contentY = heightCaption + (heightFieldLabel + 2);
    this.content.onLayoutUpdate();
    heightField = this.content.getHeight();
    if (this.hint != null) {
      // An empty hint is disabled and takes no width from the field.
      if (StringUtil.isEmpty(this.hint.text))
      {
        this.hint.setDisabled(true);
      }
      else
      {
        this.hint.setDisabled(false);
        this.hint.onLayoutUpdate();
        // The field and the hint share the taller of their two heights.
        heightField = Math.max(heightField, this.hint.getHeight());
        // The hint takes at most half the width; for example, contentWidth 176 and hint width 120
        // give 88, so the field keeps 88 and the hint starts at contentX + 88.
        int wLabelNew = Math.min(contentWidth / 2, 
          this.hint.getWidth());
        contentWidth -= wLabelNew;
        this.hint.setBounds(contentX + contentWidth, contentY, wLabelNew, 
          heightField);
      }
    }
    contentX += 0;
    contentWidth += 0;
    this.content.setBounds(contentX, contentY, contentWidth, 
      heightField);
  }
  
  public final void setCaptionId(int id)
  {
    setCaption(StringTable.getString(id));
  }
  
  public final void setCaption(String caption)
  {
    this.caption.setText(caption);
    this.content.title = caption;
  }
  
  public final void setText(String text)
  {
    this.content.setText(text);
  }
  
  public final String getContent()
  {
    return this.content.getText();
  }
  
  /**
   * Actions 4 and 21 first focus the field, and on a second press open it; disabled rows still
   * consume the key.
   */
  public final boolean handleKey(int keyCode, int action)
  {
    boolean result = false;
    switch (action)
    {
    case 4: 
    case 21: 
      if ((!this.disabled2) && 
        (!this.content.focused)) {
        if (focusChild != this.content) {
          focus(this.content);
        } else {
          this.content.tryShow();
        }
      }
      // This check runs even when the row is disabled or the field is already focused, as long as
      // alignment is 10 and native input is on.
      if ((this.content.alignment == 10) && 
        (Config.nativeTextInput)) {
        this.content.listener
          .isEditable(this.content);
      }
      result = true;
    case 1: 
    case 2: 
    case 3: 
    default: 
      break;
    }
    return result;
  }
  
  public final void onEventReceived(ItemGroup r)
  {
    if (this.disabled2) {
      return;
    }
    super.onEventReceived(r);
    // Only the first item of the group is read; an empty group makes elementAt throw.
    Action action = (Action)r.items.elementAt(0);
    switch (action.type)
    {
    case 3: 
      // Type 3 opens the text box only when tryShow on the field reports success.
      boolean flag = this.content.tryShow();
      if (flag) {
        this.content.showTextBox();
      }
      break;
    case 0: 
    case 1: 
    case 2: 
    default: 
      break;
    }
  }
}
