/*
 * Holds a disconnect reason as an integer field whose only valid values are 0 and 1.
 */
package unnamed;

public final class DisconnectType extends IntField
{

    /**
     * Any value other than 0 or 1 yields "?" rather than an error.
     */
    public final String describe()
    {
        switch(value)
        {
        default:
            return "?";

        case 0: // '\0'
            return "TIMEOUT";

        case 1: // '\001'
            return "GROUPCHAT_END";
        }
    }

    /**
     * Only 0 and 1 are valid, matching the two named cases in describe.
     */
    public final void validate()
        throws MessagingIOException
    {
        if(value < 0 || value >= 2)
        {
            throw new MessagingIOException("Invalid DisconnectType enum");
        } else
        {
            return;
        }
    }
}
