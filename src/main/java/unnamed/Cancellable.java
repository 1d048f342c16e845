package unnamed;

public interface Cancellable
{

    /**
     * Returns a code for the cancellable item.
     */
    public abstract int getCode();
}
