/*
 * Declares two boolean checks: accept, given an IntVector and an int, and isReady.
 */
package unnamed;

public interface Validator
{

    public abstract boolean accept(IntVector intvector, int i);

    public abstract boolean isReady();
}
