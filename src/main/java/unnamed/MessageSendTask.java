/*
 * Reports the result of sending a chat message to the UI: a notice if the task was cancelled, the
 * code and message if errorCode is set, otherwise success. On success it also stores target on the
 * account profile, flushes the settings, and queues a BuddyImageCommand.
 */
package unnamed;

public final class MessageSendTask extends ErrorReporter
{

    private String target;
    private MessageDetails message;

    public MessageSendTask(SsmImClient context, String target, MessageDetails message)
    {
        super(context);
        this.target = null;
        this.target = target;
        this.message = message;
    }

    public final void update()
    {
    	LoggingListener listener = context.uiHandler;
        // Cancellation comes before any error code.
        if(cancelled)
        {
        listener.onChatNotice(target, message);
        } else
        if(errorCode != 0)
        {
        	context.uiHandler.onChatMessageWithId(target, message, errorCode, errorMessage);
        } else
        {
           UserProfile profile = context.account;
           // Inform the UI about  successfully sent
           context.uiHandler.onChatMessage(target, message);
           
           profile.setDeviceModel(target);
           profile.flushSettings();
           context.addCommand(new BuddyImageCommand(context,null),3,true);
           
        }
    }
}
