package unnamed;

/**
 * Base of everything that takes key input: widgets, screens and the canvas. A key goes to the
 * focused target first and then up through getContainer() until one component handles it.
 */
public abstract class Component {

    public boolean handleKey(int key, int action) {
        // false passes the key on to the container.
        return false;
    }

    public boolean handleKeyEvent(int key, int action) {
        // Subclasses override handleKey; onKey and handleKeyEvent only pass the key through to it.
        return this.handleKey(key, action);
    }

    public boolean onKey(int key, int action) {
        return this.handleKeyEvent(key, action);
    }

    public boolean onPress(int key, int action) {
        return false;
    }

    public boolean onRelease(int key, int action) {
        return false;
    }

    public Component getContainer() {
        // null ends the passing of a key up the chain.
        return null;
    }

    /**
     * Whether this component lets another one take the touch focus from it.
     */
    public boolean canDismiss() {
        return true;
    }

    public boolean dismiss() {
        return false;
    }
}
