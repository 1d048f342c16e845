package unnamed;

/**
 * List entry that can look up a value's index, returning notFound when there is no match.
 */
public interface ChoiceItem
{
	public void reset();

	public int findIndex(String value, int notFound);

    public int size();

    public Paintable getPaintable();

}
