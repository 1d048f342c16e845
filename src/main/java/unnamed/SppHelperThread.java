/*
 * Runs push registration or deregistration for an IM client on its own numbered thread. To
 * register, it calls the helper only when not already registered, then stores the registration id
 * and session data and queues the client's IM command. To deregister, it acts only if currently
 * registered. The command is always handed back through addResponse, carrying error 1 if
 * registration failed.
 */
package unnamed;

public final class SppHelperThread extends Thread
{

	public SppHelperThread(SsmImClient client, boolean register, String sessionId)
	{
		super((new StringBuffer()).append("SppHelperThread").append(threadCounter++).toString());
		this.register = register;
		this.sessionId = sessionId;
		this.client = client;
	}

	public final void run()
	{
		ErrorReporter command = new ToggleCommand(client, register);
		if(register)
		{
			if(!SamsungPushHelper.isPushRegistered() && !SamsungPushHelper.registerPush())
			{
				command.setError(1, "Failed to register with SPP Daemon");
			} else
			{
				client.setRegId(SamsungPushHelper.getRegistrationId());
				SamsungPushHelper.setUserData(sessionId);
				client.pushHandler.markRegistered(0L);
				client.addCommand(client.imCommand);
			}
		} else
		if(SamsungPushHelper.isPushRegistered())
		{
			SamsungPushHelper.deregisterPush();
			client.setRegId(null);
			client.pushHandler.markUnregistered(0L);
			client.addCommand(client.imCommand);
		}
		client.addResponse(command);
	}

	private static int threadCounter = 1;
	private boolean register;
	private String sessionId;
	private SsmImClient client;

}
