/*
 * Reconnects messaging to an existing session: it looks up the server info for sessionId and stops
 * if that info has an empty display name. Otherwise it sets the reader's server and waits for the
 * session. AppException is logged, not rethrown.
 */
package unnamed;

public final class SetMessagingServerCommand extends HttpRequestTask
{
	private long sessionId;
	
	public SetMessagingServerCommand(SsmImClient serviceClient, long sessionId)
	{
		super(serviceClient);
		this.sessionId = sessionId;
	}

	public final String toString() {
		return "SsmSetMessagingServerCommand";
	}
	
	public final void waitUntilReady() throws InterruptedException
	{
		try
		{
			MessageServerInfo info = new MessageServerInfo(this.owner,
					this.sessionId, true);
			if (!StringUtil.isNotEmpty(info.displayName))
			{
				return;
			}
			this.owner.messagingReader.setServer(info);
			this.owner.messagingReader.waitForSession(this.sessionId);
		} catch (AppException e)
		{
			Log.writeError("Could not reconnect to session.", e);
		}
	}
}
