/*
 * Integer enum for message kinds that maps values 0 to 3 to short labels for logs and rejects any
 * other value on validation.
 */
package unnamed;

public final class MsgType extends IntField
{
    public static final int MSG_TEXT = 0;
    public static final int MSG_MEDIA = 1;
    public static final int MSG_NOTI = 2;
    public static final int MSG_ANS = 3;
    
    public final String describe()
    {
        switch (value)
        {
            case MSG_TEXT:
                return "TEXT";
            case MSG_MEDIA:
                return "MEDIA";
            case MSG_NOTI:
                return "NOTI";
            case MSG_ANS:
                return "ANS";
            default:
                return "?";
        }
    }
    
    public final void validate()
        throws MessagingIOException
    {
        // Accepts exactly 0 to 3; for example 4 fails because it is not below MSG_ANS + 1.
        if (value < MSG_TEXT || value >= MSG_ANS + 1)
            throw new MessagingIOException("Invalid MsgType enum");
    }
}
