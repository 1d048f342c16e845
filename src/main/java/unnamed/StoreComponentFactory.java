/*
 * Resolves components for ObjectFactory callers; every method ignores its id, four return shared
 * instances from their holders, and findPrimary reuses one DisclaimerScreen through a weak
 * reference, building a new one once it is collected.
 */
package unnamed;

import java.lang.ref.WeakReference;

public final class StoreComponentFactory extends ObjectFactory {
	private WeakReference cache = null;

	public final Controller findBase(int id) {
		return ConnectionCommandHolder.get();
	}

	public final Screen findSubItem(int id) {
		return ConversationViewControllerHolder.get();
	}

	public final Screen findPrimary(int id) {
		Screen screen = null;
		if (this.cache != null)
			screen = (Screen) this.cache.get();
		if (screen == null) {
			screen = new DisclaimerScreen();
			this.cache = new WeakReference<>(screen);
		}
		return screen;
	}

	public final Screen findSecondary(int id) {
		return KeyValueStoreHolder.get();
	}

	public final AlertViewManager findGroup(int id) {
		return PopupNotifierHolder.get();
	}
}
