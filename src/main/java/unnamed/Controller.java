/*
 * Abstract base holding a state (initially -1), a busy flag, a host client and a PushGate store;
 * subclasses supply createModel.
 */
package unnamed;

public abstract class Controller {

	public int state;
	public boolean busy;
	public SsmImClient host;
	public PushGate store;

	public Controller() {
		state = -1;
		busy = false;
		host = null;
		store = null;
		// Overridable and called from the constructor, so a subclass override runs before that
		// subclass's field initializers.
		initStore();
	}

	public void initStore() {
		store = new PushGate();
	}

	public SsmImClient getHost() {
		return host;
	}

	public void reset() {
		busy = false;
	}

	public abstract Formatting createModel();
}
