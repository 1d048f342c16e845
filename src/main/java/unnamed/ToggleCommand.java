/*
 * Reports the result to the UI: on success it passes the requested visibility to onToggle; on an
 * error it calls onDone, and only when showing.
 */
package unnamed;

public final class ToggleCommand
        extends ErrorReporter {
  private boolean visible;

  public ToggleCommand(SsmImClient ctx, boolean show) {
    super(ctx);
    this.visible = show;
  }

  public final void update() {
    LoggingListener ui = this.context.uiHandler;
    if (this.errorCode != 0) {
      if (this.visible) {
        ui.onDone();
      }
    } else {
      ui.onToggle(this.visible);
    }

  }
}
