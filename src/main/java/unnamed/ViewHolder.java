/*
 * Keeps one static SsmImClient for all subclasses; finishParse defaults to nothing.
 */
package unnamed;

public abstract class ViewHolder extends MessageCodec {

  public static SsmImClient view;

  public static final void setView(SsmImClient view1) {
    view = view1;
  }

  public void finishParse() throws MessagingIOException {
  }

}
