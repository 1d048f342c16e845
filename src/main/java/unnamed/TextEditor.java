/*
 * Screen that shows a title, an optional subtext and a main text of parsed items inside a scroll
 * view. Up to two commands are reported to an EventListener as (type, command, this). setCommands
 * picks the soft keys, initComponents adds both fields to the scroll view, and onChildAdded lays
 * them out from the panel's width. Links in the main text open a confirmation through App.openUrl,
 * either as a web address or as a tel: number.
 */
package unnamed;

public final class TextEditor extends GameScreen implements CellActionListener {
  private final ScrollView editor = new ScrollView();
  private final ParsedTextItem subField = new ParsedTextItem();
  private final ParsedTextItem mainField = new ParsedTextItem();
  private EventListener listener;
  private String sender = null;
  /**
   * type is the first argument of every listener event. In leftKey and rightKey, the value 2 means
   * no button.
   */
  public int type = 2;
  private int rightKey = 2;
  private int leftCommand = 0;
  private int leftKey = 2;
  private int rightCommand = 0;

  public TextEditor(int screenId, EventListener listener) {
    setScreenId(screenId);
    setTitle("");
    this.listener = listener;
  }

  public final void addItem(ChoiceItem item) {
    mainField.addItem(item);
  }

  public final void clearItems() {
    mainField.clearItems();
  }

  /**
   * Address of the account the shown text is viewed from.
   */
  public final void setSender(String sender) {
    this.sender = sender;
  }

  /**
   * The right command is offered here, as a one-entry list, only in touch mode without a center
   * soft key; visit then reports it when it is chosen.
   */
  public final int[] getLeftButtonLabels() {
    IntVector v = null;
    if ((Config.touchMode) && (!Config.centerSoftKey) && (this.rightKey != 2)) {
      v = new IntVector(1, 1, false);
      v.append(this.rightKey);
      return v.toArray();
    }
    return null;
  }

  public final void layoutBody() {
    if (Config.touchMode) {
      if (this.leftKey == 2) {
        getLeftButton().setDisabled(true);
      } else {
        setLeftButton(this.leftKey);
      }

      if (this.rightKey == 2) {
        getCenterButton().setDisabled(true);
      } else if (Config.centerSoftKey) {
        setCenterButton(this.rightKey);
      }

      setRightButtonState(1);
    } else {
      if (this.leftKey == 2) {
        getLeftButton().setDisabled(true);
      } else {
        setLeftButton(this.leftKey);
      }

      // In key mode, a selected LabelledItem or LabeledSpan replaces the center key with 1169 or
      // 1030.
      int actionKey = this.rightKey;
      Paintable selected = this.mainField.getSelectedItem();
      if ((selected instanceof LabelledItem)) {
        actionKey = 1169;
      } else if ((selected instanceof LabeledSpan)) {
        actionKey = 1030;
      }
      if (actionKey == 2) {
        getCenterButton().setDisabled(true);
      } else {
        setCenterButton(actionKey);
      }

      setRightButton(1016);
    }
  }

  public final void setContent(String title, String text, String content) {
    // Scheduled work is cancelled before the texts change. Layout is redone here only once the
    // panel has its width (before that the frame's first layout does it), and the view returns to
    // the top. A download thread calls this, so it holds the lock that painting holds.
    App.getLock().acquire();
    this.editor.cancelScheduled();
    setTitle(title);
    this.subField.setText(text);
    this.mainField.setText(content);
    if (getHeaderPanel().getWidth() > 0) {
      onChildAdded(getHeaderPanel());
    }
    this.editor.moveContent(0, 0);
    App.getLock().release();
  }

  /**
   * A negative command hides its key: setCommands(5, -1, 7, 3) leaves leftKey 2 and rightKey 7.
   */
  public final void setCommands(int left, int leftCommand, int right, int rightCommand) {
    if (leftCommand < 0) {
      left = 2;
    }
    this.leftKey = left;
    this.leftCommand = leftCommand;
    if (rightCommand < 0) {
      right = 2;
    }
    this.rightKey = right;
    this.rightCommand = rightCommand;
    refreshLayout();
  }

  public final boolean initComponents() {
    boolean ready = super.initComponents();
    if (ready) {
      Widget header = getHeaderPanel();
      header.addChild(this.editor);
      // subField gets the same setup as mainField plus mode 3, and it is added to the content
      // first, above mainField.
      this.subField.setCookingType(-1);
      this.subField.listener = this;
      this.subField.setAlignment(16);
      this.subField.setPadding(12);
      this.subField.setMode(3);
      this.editor.addToContent(this.subField);
      this.mainField.setCookingType(-1);
      this.mainField.listener = this;
      this.mainField.setAlignment(16);
      this.mainField.setPadding(12);
      this.editor.addToContent(this.mainField);
    }
    return ready;
  }

  public final void onChildAdded(Widget child) {
    int width = child.getWidth();
    this.editor.cancelScheduled();
    this.subField.setWidth(width);
    this.mainField.setWidth(width);
    int yOffset = 0;
    if ((Config.touchMode) && (!Config.centerSoftKey)) {
      yOffset = this.bottomBarHeight;
    }
    boolean subEmpty = StringUtil.isEmpty(this.subField.text);
    if (!subEmpty) {
      yOffset += this.subField.getHeight() + 8;
    }
    this.editor.setSize(width, child.getHeight());
    // Content height is 8 plus the main text height plus yOffset. A main text of 200 and a subtext
    // of 40, with no bottom bar, give 8 + 200 + 48 = 256.
    this.editor.setContentSize(width, 6 + (2 + this.mainField.getHeight()) + yOffset);
    this.subField.setPosition(0, 2);
    int yPos = this.subField.getY();
    // An empty subtext is disabled and mainField takes its place at y 2; otherwise mainField
    // starts 8 below the subtext.
    if (!subEmpty) {
      this.subField.setDisabled(false);
      yPos = this.subField.getBottom() + 8;
    } else {
      this.subField.setDisabled(true);
    }
    this.mainField.setPosition(0, yPos);
  }

  public final Widget getFocusedPanel() {
    if (!Config.touchMode) {
      return this.editor;
    }
    return null;
  }

  public final void onLeftPressed() {
    if ((this.listener != null) && (this.leftKey != 2)) {
      this.listener.onEvent(this.type, this.leftCommand, this);
    }
  }

  public final void onBackPressed() {
    onLeftPressed();
  }

  /**
   * In touch mode without a center soft key, the center press is left to the base screen;
   * otherwise rightCommand is sent when a right key is set.
   */
  public final void onCenterPressed() {
    if ((Config.touchMode) && (!Config.centerSoftKey)) {
      super.onCenterPressed();
    } else {
      if ((this.listener != null) && (this.rightKey != 2)) {
        this.listener.onEvent(this.type, this.rightCommand, this);
      }
    }
  }

  public final void onSelectKey() {
    onCenterPressed();
  }

  public final void onRightPressed() {
    popChild();
  }

  public final void onCancelKey() {
    onRightPressed();
  }

  public final void visit(MenuForm source, int key) {
    super.visit(source, key);
    if (key == this.rightKey) {
      this.listener.onEvent(this.type, this.rightCommand, this);
    }
  }

  public final void onAction(int keyCode, int command) {
    super.onAction(keyCode, command);
    if (command == 1033) {
      popChild();
    }
  }

  /**
   * mainField gets the key first. Actions 0 and 1 scroll by the height from createLayoutInfo,
   * upward for action 1, and then update the selection; 7, 8 and 9 close the screen.
   */
  public final boolean handleKeyEvent(int keyCode, int action) {
    boolean ret = this.mainField.handleKey(keyCode, action);
    if (ret) {
      return true;
    }

    Size size;
    switch (action) {
      case 0:
      case 1:
        if ((this.editor == null) || (this.mainField == null)) {
          break;
        }
        if ((size = this.mainField.createLayoutInfo()) != null) {
          if (action == 1) {
            size.height *= -1;
          }
          this.editor.scrollBy(0, size.height);
        }
        ret = true;
        this.mainField.updateSelection();
        break;
      case 7:
      case 8:
      case 9:
        onCancelKey();
        ret = true;
    }
    if (!ret) {
      ret = super.handleKeyEvent(keyCode, action);
    }
    return ret;
  }

  /**
   * A LabelledItem's label is opened as a web address; a LabeledSpan dials its label, with its
   * text as the title.
   */
  public final void onLinkAction(Paintable component, Point point) {
    if ((component instanceof LabelledItem)) {
      openUrl(((LabelledItem) component).getLabel(), point);
    } else {
      if ((component instanceof LabeledSpan)) {
        LabeledSpan span = (LabeledSpan) component;
        dialNumber(span.text, span.label, point);
      }
    }
  }

  public final void onTextSelected(Paintable component) {
    refreshLayout();
  }

  private void dialNumber(String title, String number, Point point) {
    String url = new StringBuffer().append("tel:").append(number).toString();
    launchAction(1095, title, url);
  }

  private void openUrl(String title, Point point) {
    String url = title;
    if (!title.toLowerCase().startsWith("http")) {
      url = new StringBuffer().append("http://").append(title).toString();
    }
    launchAction(1096, title, url);
  }

  /**
   * The string table entry for type, filled in with title, becomes the confirmation text passed
   * along with the URL.
   */
  private void launchAction(int type, String title, String url) {
    String value = StringTable.getString(type);
    String confirmMessage = StringUtil.formatOne(value, title);
    App.getInstance().openUrl(url, confirmMessage);
  }
}
