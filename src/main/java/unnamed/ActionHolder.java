/*
 * Shows a confirmation dialog for a message and keeps an action until the dialog answers. The
 * dialog reports back through onRecordAdded, and show must be called before anything happens.
 */
package unnamed;

public final class ActionHolder implements RecordEventListener
{
	private final Dialog dialog;
	private final BuddyCellCallback callback;
	private final Object action;

	public ActionHolder(String msg, Object action, BuddyCellCallback callback)
	{
		this.dialog = new Dialog(null, msg, this, Dialog.CONFIRM);
		this.action = action;
		this.callback = callback;
	}

	public final void show()
	{
		this.dialog.show();
	}

	public final void onRecordAdded(Dialog dialog, int result)
	{
		// Only this result code hands the stored action to the callback; any other result drops it
		// without notice.
		if(result == 1157)
		{
			callback.onConfirm(this.action);
		}
	}

	public final void onRecordRemoved(Dialog dialog){}

	public final void onRecordSelected(Dialog dialog){}
}
