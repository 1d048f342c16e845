package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Shows alert events as platform popups when the application property allows it.
 */
public final class PopupNotifier extends AlertViewManager {
	
	public PopupNotifier(int appId) {
		super(appId);
	}
	
	public void onAlertEvent(int type, String headerText, String bodyText, long timestamp) {
		// The app property is read on every event, so popups follow its current value.
		String allowPopups = ((MIDlet)Config.midlet).getAppProperty(
			"umx-background-popup");
		if (Constants.trueText.equals(
			allowPopups)) {
			try {
				String url;
				url = "popup://im";
				url += ";";
				// type
				url += Formatting.getStringForId(type);
				url += ";";
				// headerText param 1
				url += headerText;
				url += ";";
				// timestamp
				url += Long.toString(System.currentTimeMillis() / 1000);
				url += ";";
				// bodyText param 2
				url += bodyText;
				url += ";";
				((MIDlet)Config.midlet).platformRequest(url);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
