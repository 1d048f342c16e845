/*
 * Callback run with the prompt's subject object when the user confirms.
 */
package unnamed;

public interface BuddyCellCallback
{

    void onConfirm(Object obj);
}
