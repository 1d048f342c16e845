/*
 * Shows an about screen: a scroll view holding one image and a centred label with the application
 * version. createRootPanel builds the content once. The scroll view then reports back through
 * onChildAdded, which centres both widgets vertically and sets the scrollable size. layoutBody
 * sets the soft keys according to Config.offline. The right soft key and key event types 7, 8 and
 * 9 all close the screen through popChild.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AboutScreen extends GameScreen {

	private ScrollView content;
	private ImageView button;
	private MarqueeLabel versionLabel;

	public AboutScreen(int screenId) {
		content = new ScrollView();
		button = new ImageView();
		versionLabel = new MarqueeLabel();
		setScreenId(screenId);
		setTitle(StringTable.getString(1002));
	}

	public final Widget createRootPanel() {
		content.fillColor = -7293515;
		// Registers this screen on the scroll view; onChildAdded later casts the widget it
		// receives to ScrollView.
		content.updater = this;
		button.setRecordId(110);
		button.tag = 101;
		button.onLayoutUpdate();
		content.addToContent(button);
		Settings appInfo = displayInfo.getSettings();
		versionLabel.setWrapMode(-1);
		versionLabel.setFontSize(2);
		versionLabel.setAllColors(-1);
		String title = appInfo.getTitle();
		// The revision property may be missing from the descriptor, so it falls back to "0" and
		// the version still ends with a number segment.
		String appProperty = ((MIDlet) Config.midlet).getAppProperty("umx-svn-revision-number");
		if (appProperty == null) {
			appProperty = "0";
		}
		String s = "\n";
		String s2 = ": ";
		// Builds "<label>: <MIDlet-Version>.<revision>"; for example, version 1.2 with revision
		// 345 gives "<label>: 1.2.345".
		String text = new StringBuffer(String.valueOf(StringTable.getString(1046))).append(s2).append(((MIDlet) Config.midlet).getAppProperty("MIDlet-Version")).append(".").append(appProperty).toString();
		// A second line with the settings title is added only when the title is non-empty and
		// differs from MIDlet-Version, so the same value is never shown twice.
		if (title != null && title.length() != 0 && !((MIDlet) Config.midlet).getAppProperty("MIDlet-Version").equals(title)) {
			text = new StringBuffer(String.valueOf(text)).append(s).append(StringTable.getString(1084)).append(s2).append(title).toString();
		}
		versionLabel.setText(text);
		versionLabel.setTextAlignment(1);
		content.addToContent(versionLabel);
		return content;
	}

	public final void onChildAdded(Widget child) {
		int fullWidth = child.getWidth();
		// The label is clamped 8 px narrower than the view, which leaves room for a 4 px margin on
		// each side once it is centred.
		int width = fullWidth - 8;
		button.onLayoutUpdate();
		versionLabel.setWidthClamped(width);
		// Centres the image and label as one block. For example, view height 300, image 100 and
		// label 40 give (300 - 156) / 2 = 72, and the label then sits at 72 + 108 = 180.
		int top = (child.getHeight() - ((button.getHeight() + 16) + versionLabel.getHeight())) / 2;
		button.setPosition((fullWidth - button.getWidth()) / 2, top);
		top += button.getHeight() + 8;
		versionLabel.setPosition((fullWidth - versionLabel.getWidth()) / 2, top);
		((ScrollView) child).setContentSize(fullWidth, (top + 2) + 6);
	}

	public final void layoutBody() {
		// When offline, the left key is disabled and the right key is only given state 1;
		// otherwise the right key gets label 1016.
		if (Config.offline) {
			getLeftButton().setDisabled(true);
			setRightButtonState(1);
			return;
		}
		setRightButton(1016);
	}

	public final void onRightPressed() {
		popChild();
	}

	public final boolean handleKeyEvent(int keyCode, int type) {
		// Types 7, 8 and 9 all close the screen just as the right soft key does; any other type
		// goes to the superclass.
		switch (type) {
			case 9: {
				onRightPressed();
				return true;
			}
			case 8: {
				onRightPressed();
				return true;
			}
			case 7: {
				onRightPressed();
				return true;
			}
			default:
		}
		return super.handleKeyEvent(keyCode, type);
	}
}
