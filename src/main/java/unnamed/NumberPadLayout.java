/*
 * A 3x4 keypad of ten digit keys that passes each key press to the BoundedPanel as typeDigit. Each
 * key's tag is its digit: updateChildren uses it to place the key in its grid cell, and
 * onItemAdded uses it as the digit to type.
 */
package unnamed;

import java.util.Vector;

public final class NumberPadLayout extends Widget implements ItemListener {
    private final BoundedPanel gridListener;

    public NumberPadLayout(BoundedPanel fieldHolder) {
        this.gridListener = fieldHolder;
        for (int i = 0; i <= 9; i++) {
            Panel key = new Panel();
            key.setListener(this);
            key.setLabel(String.valueOf(i));
            key.fillMode = 2;
            key.setImage(28, 0);
            key.setImage(29, 1);
            key.tag = i;
            addChild(key);
        }
    }

    @Override
    public void updateChildren() {
        // Each cell is a third of the width and a quarter of the height; integer division leaves
        // any remainder pixels unused.
        int width = getBounds().size.width / 3;
        int height = getBounds().size.height / 4;
        Vector vector = this.children;
        for (int i = 0; i < vector.size(); i++) {
            Widget child = (Widget) vector.elementAt(i);
            int row;
            int id = child.tag;
            // Digits 1 to 9 fill the rows left to right, as on a phone keypad. Digit 5 gives row
            // 1, column 1, so in a 240x320 layout it sits at (80, 80) with size 80x80. Children
            // with other tags keep their bounds.
            if (id >= 1 && id <= 9) {
                row = (id - 1) / 3;
                id = (id - 1) % 3;
            } else if (id != 0) {
                continue;
            } else {
                // the zero key sits in the middle of the bottom row
                row = 3;
                id = 1;
            }
            child.setBounds(id * width, row * height, width, height);
        }
    }

    public void onItemAdded(Widget widget) {
        int i = widget.tag;
        // Only digit tags reach the panel.
        if (i >= 0 && i <= 9) {
            this.gridListener.typeDigit(i);
        }
    }
}
