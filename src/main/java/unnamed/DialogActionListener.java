package unnamed;

public interface DialogActionListener {

	public boolean onDialogAction(final BaseScreen2 dialog, final int responseCode);
}
