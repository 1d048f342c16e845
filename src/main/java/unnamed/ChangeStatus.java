package unnamed;

/**
 * Member change action of an AnnounceChange: 0 a member was added, 1 a member was removed.
 */
public final class ChangeStatus extends IntField
{
    public final String describe()
    {
        switch (value)
        {
            case 0:
                return "ADD";
            case 1:
                return "REMOVE";
            default:
                return "?";
        }
    }

    public final void validate()
        throws MessagingIOException
    {
        // Only 0 and 1 are valid; describe's "?" covers values that fail this check.
        if (value < 0 || value >= 2)
            throw new MessagingIOException("Invalid ChangeStatus enum");
    }
}
