/*
 * One line segment: chunk index or -1, character range, x position.
 */
package unnamed;

public final class TextRun {
	public int runIndex;
	public int start;
	public int length;
	public int xOffset;

	public TextRun() {
	}
}
