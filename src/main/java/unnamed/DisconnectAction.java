/*
 * An int field with two valid values, 0 "CLOSE" and 1 "HOLD_ON". describe returns "?" for any
 * other value, and validate throws MessagingIOException for any value outside 0 to 1.
 */
package unnamed;

public final class DisconnectAction extends IntField
{
        public final String describe()
        {
                switch (value)
                {
                case 0:
                        return "CLOSE";

                case 1:
                        return "HOLD_ON";
                }

                return "?";
        }

        public final void validate()
                throws MessagingIOException
        {
                if (value < 0 || value >= 2)
                {
                        throw new MessagingIOException("Invalid DisconnectActionType enum");
                }
        }
}
