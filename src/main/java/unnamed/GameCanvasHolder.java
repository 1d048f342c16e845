/*
 * Holds the one App instance, created when this class is loaded.
 */
package unnamed;

public final class GameCanvasHolder {
    private static final App instance = new App();

    private GameCanvasHolder() {
    }

    public static final App getInstance() {
        return instance;
    }
}
