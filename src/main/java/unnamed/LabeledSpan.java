/*
 * Passes label, start and end to BaseItem and stores value in its label field.
 */
package unnamed;

public final class LabeledSpan extends BaseItem {
  public String label;
  
  public LabeledSpan(String label, String value, int start, int end) {
    super(label, start, end);
    this.label   = value;
  }
}
