package unnamed;

/**
 * Checked exception that carries an optional message.
 */
public class AppException2 extends Exception {
    public AppException2() {
    }

    public AppException2(String message) {
        super(message);
    }
}
