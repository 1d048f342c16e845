package unnamed;

/**
 * Modal dialog: a text with an optional title and icon, an optional body from a subclass, and a
 * row of buttons labelled by string ids. It is shown on the main layer above the screens. A button
 * hides the dialog and reports its id to the listener.
 */
public class Dialog extends Widget implements ItemListener {
    /**
     * Buttons 1086 and 1157, the no and yes answers the listeners test for.
     */
    public static final int[] CONFIRM = new int[]{1086, 1157};
    public boolean shown = false;
    private RecordEventListener listener;
    private String title;
    private String text;
    private int[] buttons;
    private int iconId;
    private NinePatch iconImage;
    private MarqueeLabel titleLabel = null;
    private MarqueeLabel textLabel = null;
    private ImageView icon = null;
    private Widget body = null;
    private Widget buttonRow = null;
    /**
     * The widget that had the key focus before the dialog took it; it gets it back on hide().
     */
    private Widget previousFocus = null;

    public Dialog(String title, String text, RecordEventListener listener, int button) {
        this(title, text, listener, new int[]{button}, -1, null);
    }

    public Dialog(String title, String text, RecordEventListener listener, int[] buttons) {
        this(title, text, listener, buttons, -1, null);
    }

    public Dialog(String title, String text, RecordEventListener listener, int button, int iconId) {
        this(title, text, listener, new int[]{button}, iconId, null);
    }

    public Dialog(String title, String text, RecordEventListener listener, int[] buttons, int iconId) {
        this(title, text, listener, buttons, iconId, null);
    }

    public Dialog(String title, String text, RecordEventListener listener, int[] buttons, NinePatch image) {
        this(title, text, listener, buttons, -1, image);
    }

    private Dialog(String title, String text, RecordEventListener listener, int[] buttons, int iconId,
            NinePatch image) {
        this.title = title;
        this.text = text;
        this.listener = listener;
        // A null button list becomes empty, so the loops and getIndex need no null check.
        this.buttons = buttons != null ? buttons : new int[0];
        this.iconId = iconId;
        this.iconImage = image;
        this.backgroundMode = 1;
        this.fillColor = 0xFFF0F0F0;
        this.borderColor = 0xFF404040;
        this.setPadding(6);
        // The body exists from the start, so callers can fill it before show (MenuScreen's field).
        this.createBody();
    }

    /**
     * Subclasses return an extra widget shown between the text and the buttons; the same one on
     * each call.
     */
    public Widget createBody() {
        return null;
    }

    /**
     * show calls this only while textLabel is null, so the children are built once and reused
     * after hide.
     */
    private void build() {
        if (this.title != null) {
            this.titleLabel = new MarqueeLabel();
            this.titleLabel.setFontSize(3);
            this.titleLabel.setWrapMode(-1);
            this.titleLabel.setText(this.title);
            this.addChild(this.titleLabel);
        }

        if (this.iconId != -1 || this.iconImage != null) {
            this.icon = new ImageView();
            this.icon.focusable = false;
            this.icon.setRecordId(this.iconId);
            this.icon.previewOverride = this.iconImage;
            this.addChild(this.icon);
        }

        this.textLabel = new MarqueeLabel();
        this.textLabel.setWrapMode(-1);
        this.textLabel.setText(this.text);
        this.addChild(this.textLabel);
        if ((this.body = this.createBody()) != null) {
            this.addChild(this.body);
        }

        this.buttonRow = new Widget();
        for (int i = 0; i < this.buttons.length; ++i) {
            Panel button = new Panel(this);
            button.tag = this.buttons[i];
            button.setLabel(StringTable.getString(this.buttons[i]));
            button.setPadding(4);
            button.fillColor = 0xFFD8D8D8;
            button.setValue(0xFF808080, 0);
            button.focusBorderColor = 0xFF2060C0;
            button.borderColor = 0xFF808080;
            this.buttonRow.addChild(button);
        }

        this.addChild(this.buttonRow);
    }

    /**
     * Lays the children out top to bottom over the width of the main layer less 12 pixels and
     * centres the dialog on the layer.
     */
    private void layout() {
        RootContainer layer = this.root;
        // Example: a 240-pixel layer gives a 228-pixel dialog, 6 pixels in from each side.
        int width = layer.getWidth() - 12;
        int inner = width - this.paddingLeft - this.paddingRight;
        int y = this.paddingTop;
        if (this.titleLabel != null) {
            this.titleLabel.setPosition(this.paddingLeft, y);
            this.titleLabel.setWidth(inner);
            y += this.titleLabel.getHeight() + 6;
        }

        int x = this.paddingLeft;
        int iconHeight = 0;
        if (this.icon != null) {
            this.icon.onLayoutUpdate();
            this.icon.setPosition(x, y);
            x += this.icon.getWidth() + 6;
            iconHeight = this.icon.getHeight();
        }

        this.textLabel.setPosition(x, y);
        // The text takes the inner width to the right of the icon.
        this.textLabel.setWidth(this.paddingLeft + inner - x);
        // This row is as tall as the taller of the icon and the text.
        y += Math.max(iconHeight, this.textLabel.getHeight()) + 6;
        if (this.body != null) {
            this.body.setPosition(this.paddingLeft, y);
            this.body.setWidth(inner);
            y += this.body.getHeight() + 6;
        }

        int count = this.buttonRow.children.size();
        int buttonHeight = TextRenderer.fontHeight(2) + 8;
        this.buttonRow.setBounds(this.paddingLeft, y, inner, count > 0 ? buttonHeight : 0);
        if (count > 0) {
            // Example: an inner width of 200 with 3 buttons gives (200 - 12) / 3 = 62 pixels each
            // with 6-pixel gaps, and the 2 pixels left over stay at the right.
            int buttonWidth = (inner - 6 * (count - 1)) / count;
            for (int i = 0; i < count; ++i) {
                ((Widget) this.buttonRow.children.elementAt(i)).setBounds(i * (buttonWidth + 6), 0, buttonWidth,
                        buttonHeight);
            }

            y += buttonHeight;
        }

        int height = y + this.paddingBottom;
        // Centred vertically; a dialog taller than the layer gets a negative y.
        this.setBounds(6, (layer.getHeight() - height) / 2, width, height);
    }

    /**
     * Focuses the default button when nothing inside the dialog has the focus yet.
     */
    public void onAttach() {
        int count = this.buttonRow.children.size();
        if (this.focusChild == null && count > 0) {
            // The default button is the last one, as in getIndex.
            this.focus((Widget) this.buttonRow.children.elementAt(count - 1));
        }
    }

    /**
     * Set by setFlags. With 0 every button closes the dialog.
     */
    private int flags;

    public final void show() {
        if (!this.shown) {
            if (this.textLabel == null) {
                this.build();
            }

            RootContainer layer = App.getInstance().getMainLayer();
            layer.addChild(this);
            // The layer is enabled while it holds a dialog; hide disables it again when the last
            // child leaves.
            layer.setDisabled(false);
            // layout reads this.root, so it runs only after the dialog is added to the layer.
            this.layout();
            this.shown = true;
            // Saved before activate moves the focus into the dialog.
            this.previousFocus = Widget.getFocused();
            this.activate();
            if (this.listener != null) {
                this.listener.onRecordSelected(this);
            }
        }
    }

    public final void hide() {
        if (this.shown) {
            this.shown = false;
            // The layer is read before removeFromParent.
            RootContainer layer = this.root;
            this.removeFromParent();
            if (layer != null && layer.children.size() == 0) {
                layer.setDisabled(true);
            }

            // The focus goes back only to a widget that is still in a tree and not already
            // attached.
            if (this.previousFocus != null && this.previousFocus.root != null && !this.previousFocus.attached) {
                this.previousFocus.activate();
            }

            this.previousFocus = null;
            if (this.listener != null) {
                this.listener.onRecordRemoved(this);
            }
        }
    }

    public final void setText(String text) {
        this.text = text;
        if (this.textLabel != null) {
            this.textLabel.setText(text);
            // The dialog is laid out again only while it is shown; otherwise show does it.
            if (this.shown) {
                this.layout();
            }
        }
    }

    /**
     * The id of the default button, the last one; -1 without buttons.
     */
    public final int getIndex() {
        return this.buttons.length > 0 ? this.buttons[this.buttons.length - 1] : -1;
    }

    /**
     * Bit i set: the button at index i reports its press but leaves the dialog open.
     */
    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * A button was pressed.
     */
    public void onItemAdded(Widget source) {
        // Example: flags 1 keeps the dialog open for the first button only. A source that is not
        // in the row has index -1, which Java shifts as 31, so bit 31 decides.
        if ((this.flags & (1 << this.buttonRow.children.indexOf(source))) == 0) {
            this.hide();
        }
        // The listener hears the press after the dialog is hidden, so it can show another dialog.
        if (this.listener != null) {
            this.listener.onRecordAdded(this, source.tag);
        }
    }

    /**
     * Left and right move the focus between the buttons.
     */
    public boolean handleKey(int key, int action) {
        // A screen painted after show() may have taken the focus: the default button gets it back.
        if (!this.attached) {
            this.activate();
            // While the dialog itself still holds the focus the key is not handled.
            return Widget.getFocused() != this && Widget.getFocused().onKey(key, action);
        }
        int count = this.buttonRow != null ? this.buttonRow.children.size() : 0;
        // Only with two or more buttons. At either end the key falls through to super.
        if ((action == 2 || action == 3) && count > 1) {
            int index = this.buttonRow.children.indexOf(this.buttonRow.focusChild) + (action == 2 ? -1 : 1);
            if (index >= 0 && index < count) {
                this.focus((Widget) this.buttonRow.children.elementAt(index));
                return true;
            }
        }

        return super.handleKey(key, action);
    }
}
