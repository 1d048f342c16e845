package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Callback receiving the Displayable whose command fired; App reacts only to its own text box.
 */
public abstract interface TextBoxListener {

    public void onCommand(Displayable d);
}
