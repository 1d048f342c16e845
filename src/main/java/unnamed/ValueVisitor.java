/*
 * Declares a visit callback taking a MenuForm and int, plus an int test.
 */
package unnamed;

public interface ValueVisitor {

    void visit(MenuForm menuForm, int value);

    boolean accept(int value);

}
