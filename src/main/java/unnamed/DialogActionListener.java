/*
 * Defines the callback a dialog uses to report which response the user chose.
 */
package unnamed;

public interface DialogActionListener {

	public boolean onDialogAction(final Dialog dialog, final int responseCode);
}
