/*
 * Adds a NumberPadLayout to the DatePicker root panel and sizes it to each added child's content
 * bounds; createRootPanel must run before onChildAdded, since binder is null until then.
 */
package unnamed;

public final class BoundedPanel extends DatePicker {
  
  private NumberPadLayout binder;
  
  public BoundedPanel(int mode, DatePickerListener vf) {
    super(mode, vf);
  }
  
  public final Widget createRootPanel() {
    final Widget root = super.createRootPanel();
    binder = new NumberPadLayout(this);
    root.addChild(binder);
    return root;
  }

  public final void onChildAdded(Widget child) {
    super.onChildAdded(child);
    binder.setBounds(getContentBounds(child));
  }
}
