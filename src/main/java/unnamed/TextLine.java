/*
 * One laid-out line: ordered runs, pixel size and baseline offset.
 */
package unnamed;

import java.util.Vector;

public final class TextLine {
	public Vector runs = new Vector(3);
	public int height = 0;
	public int baseline = 0;
	public int width = 0;

	public TextLine() {
	}
}
