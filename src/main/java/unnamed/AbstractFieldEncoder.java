/*
 * Base for encoders that collect text in a buffer with a start/end range (-1 when unset), a depth,
 * a colour and a style; subclasses implement resolve and createSpan.
 */
package unnamed;

public abstract class AbstractFieldEncoder implements ChoiceItem {
  public StringBuffer buffer;
  public int          start;
  public int          end;
  public int          depth;
  public int          color;
  public int          style;
  
  public AbstractFieldEncoder() {
    buffer = new StringBuffer();
    start  = -1;
    end    = -1;
    depth  = 1;
    color  = 0xFF0000FF;
    style  = 2;
  }
  
  public AbstractFieldEncoder(int style) {
    this();
    this.style = style;
  }
  
  public final int getDepth() {
    return depth;
  }
  
  /**
   * Empties the buffer and restores depth and range defaults but leaves color and style unchanged.
   */
  public void reset() {
    buffer.delete(0, buffer.length());
    depth = 1;
    start = -1;
    end   = -1;
  }
  
  public abstract int resolve(String value, int cc);
  
  public abstract Paintable createSpan();
}
