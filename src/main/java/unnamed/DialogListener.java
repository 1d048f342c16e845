package unnamed;

/**
 * Listener for the help dialog shown by {@link GameScreen}.
 */
public final class DialogListener implements RecordEventListener
{
	/**
	 * Owning screen.
	 */
	private final GameScreen owner;

	/**
	 * Construct the listener.
	 */
	DialogListener(GameScreen p_owner)
	{
		owner = p_owner;
	}

	/**
	 * Handle a dialog action.
	 */
	public final void onRecordAdded(Dialog screen, int action)
	{
		// 1086 cancels on the screen that showed the help; 1157 saves the checkbox choice; any other action
		// (1054 in the soft-menu dialog) toggles the checkbox.
		if (action == 1086)
		{
			owner.onCancelKey();
		}
		else if (action == 1157)
		{
			ToggleField checkBox = ((AlertDialog)screen).getButtonRow();
			SsmSettings help = (SsmSettings)((SsmIm)owner.displayInfo).getSettings();
			// The setting is written with the current checkbox value and saved, so a checked box
			// stops the help dialog in later runs.
			help.setHelpShown(checkBox.isChecked());
			help.save();
		}
		else
		{
			ToggleField checkBox = ((AlertDialog)screen).getButtonRow();
			checkBox.setChecked(!checkBox.isChecked());
		}
	}

	/**
	 * Dialog is selected.
	 */
	public final void onRecordSelected(Dialog screen)
	{
	}

	/**
	 * Dialog is closed.
	 */
	public final void onRecordRemoved(Dialog screen)
	{
	}
}
