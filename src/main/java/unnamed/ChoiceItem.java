package unnamed;

/**
 * Text matcher fed one character at a time (state 1 matching, 2 matched, 0 given up); a match
 * becomes a span.
 */
public interface ChoiceItem
{
	public void reset();

	public int resolve(String value, int index);

    public int getDepth();

    public Paintable createSpan();

}
