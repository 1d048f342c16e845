package unnamed;

public final class ActionHolder implements RecordEventListener
{
	private final BaseScreen2 dialog;
	private final BuddyCellCallback callback;
	private final Object action;

	/**
	 * Confirmation dialog that passes the action to the callback.
	 */
	public ActionHolder(String msg, Object action, BuddyCellCallback callback)
	{
		this.dialog = new BaseScreen2(null, msg, this, BaseScreen2.CONFIRM);
		this.action = action;
		this.callback = callback;
	}

	public final void show()
	{
		this.dialog.show();
	}

	public final void onRecordAdded(BaseScreen2 dialog, int result)
	{
		// Only result 1157 counts as confirmation; any other result does nothing.
		if(result == 1157)
		{
			callback.onConfirm(this.action);
		}
	}

	public final void onRecordRemoved(BaseScreen2 dialog){}

	public final void onRecordSelected(BaseScreen2 dialog){}
}
