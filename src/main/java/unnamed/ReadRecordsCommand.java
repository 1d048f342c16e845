/*
 * Delivers a finished read to the UI handler: a non-zero errorCode is passed on with the keys and
 * store name. Otherwise the named account is handed over and, if it auto-logs in, a
 * BuddyImageCommand is queued. An unknown store name reports nothing.
 */
package unnamed;

public final class ReadRecordsCommand extends ErrorReporter
{
	private String[] keys;
	private String storeName;
	
	public ReadRecordsCommand(SsmImClient serviceClient, String[] keys,
			String storeName)
	{
		super(serviceClient);
		this.keys = keys;
		this.storeName = storeName;
	}
	
	public final void update()
	{
		LoggingListener handler = this.context.uiHandler;
		if (this.errorCode != 0)
		{
			handler.handleListEntry(this.keys, this.storeName, this.errorCode,
					this.errorMessage);
		} else
		{
			AccountSettings account = this.context.settings
					.findByName(this.storeName);
			if (account != null)
			{
				handler.handleList(this.keys, account);
				if (account.isAutoLogin())
				{
					this.context.addCommand(new BuddyImageCommand(
							this.context, account), 3, true);
				}
			}
		}
	}
}
