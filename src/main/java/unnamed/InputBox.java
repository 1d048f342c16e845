/*
 * Section whose body shows an optional icon followed by a ToggleField. updateChildren places both,
 * centred vertically, with the input filling the remaining width.
 */
package unnamed;

public final class InputBox extends Section
{
    public ToggleField input = null;
    private ImageView header = null;
    public int padding = 4;

    public InputBox(String title, ToggleFieldListener listener){
        // An icon of -1 fails the icon > 0 test, so this form never adds an icon.
        this(title, listener, -1, 0);
    }

    public InputBox(String title, ToggleFieldListener listener, int icon, int mode) {
        super(title);
        Widget body = this.body;

        // icon
        if(icon > 0){
            header = new ImageView();
            header.setRecordId(icon);
            // Run before addChild so the icon's size is known when updateChildren centres it.
            header.onLayoutUpdate();
            body.addChild(header);
        }

        // input
        input = new ToggleField(listener, mode);
        input.setPaddingTop(4);
        input.setPaddingBottom(4);
        input.setMaxLength(2);
        body.addChild(input);

        setMode(1);
    }

    public final void onAttach(){
        // Gives the field focus as soon as the box is attached, so key presses reach it through
        // handleKey.
        focus(input);
    }

    public final boolean onEvent(ItemGroup item){
        return false;
    }

    public final boolean handleKey(int key, int action){
        return input.handleKey(key, action);
    }

    public final void updateChildren(){
        super.updateChildren();

        // cache variables
        MarqueeLabel body = this.body;
        Rect b = body.getBounds();
        // x is the left edge for the next child. It starts at the left padding.
        int h, w, x = padding;

        // header
        if(header != null){
            h = header.getHeight();
            header.setPosition(x, (b.size.height - h) / 2);
            // Moves past the icon with a 4-pixel gap. Example: padding 4 and icon width 16 give x
            // = 24.
            x += header.getWidth() + 4;
        }

        // input
        w = (b.size.width - x - padding);
        h = (TextRenderer.descent + 2 + 4 + 4);
        input.setSize(w, h);
        input.setWidth(w);
        h = input.getHeight();
        // If the field grew beyond the single-line height requested above, the limit and width are
        // applied again.
        if(h > (TextRenderer.descent + 2 + 4 + 4)) {
            input.setMaxLength(2);
            input.setWidth(w);
        }
        // Vertical centring, e.g. body height 30 and input height 20 put the input at y = 5.
        input.setPosition(x, (b.size.height - input.getHeight()) / 2);
    }

    public final void setInputText(String text){
        input.setText(text);
    }

    public final void setEditable(boolean enabled){
        // Editability is expressed through the ToggleField's checked state.
        input.setChecked(enabled);
    }
}
