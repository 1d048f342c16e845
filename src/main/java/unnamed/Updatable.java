/*
 * Declares one no-argument update callback for implementing classes.
 */
package unnamed;

public interface Updatable {
    void update();
}
