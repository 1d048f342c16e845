/*
 * Screen with two text rows, a country prefix (at most 4 characters) and a number (at most 32),
 * used to invite a contact. onLeftPressed validates both fields, joins them and normalizes the
 * result. It then rejects the user's own number and existing contacts with notify enabled, and
 * otherwise sends an invite and shows a dialog. App events 61, 62, 65 and 66 replace that dialog
 * with a result message. A success dialog carries successTag, so dismissing it closes the screen.
 */
package unnamed;

public final class SignInScreen extends BaseScreen {

	private final ListItem primaryMenu;
	private final ListItem secondaryMenu;
	/**
	 * Derived from the class name, so the value is the same on every run and can be compared with
	 * a dialog's tag.
	 */
	private static final int successTag = (SignInScreen.class.getName() + "_Success").hashCode();

	public SignInScreen(int argKind) {
		setScreenId(argKind);
		setTitle(StringTable.getString(1005));
		primaryMenu = new ListItem(null, this);
		primaryMenu.setCaption(StringTable.getString(1150));
		primaryMenu.content.maxLength = 4;
		primaryMenu.content.constraints = 6;
		// The prefix row starts with the user's own country code, or "+1" when none is known.
		primaryMenu.setText(defaultPrefix());
		secondaryMenu = new ListItem(null, this);
		secondaryMenu.setCaption(StringTable.getString(1099));
		secondaryMenu.content.maxLength = 32;
		secondaryMenu.content.constraints = 7;
	}

	/**
	 * Returns the uppercased address, or null if it contains '.', '#', '*' or 'P' (so a lowercase
	 * 'p' is also rejected) or does not start with '+'; for example, "+4930" passes and "4930" is
	 * rejected.
	 */
	private String normalizeAddress(String address) {
		String addrUpper = address.toUpperCase();
		for (int i = 0; i < ".#*P".length(); ++i) {
			if (addrUpper.indexOf(".#*P".charAt(i)) >= 0)
				return null;
		}
		int index = addrUpper.indexOf('+');
		if (index != 0)
			return null;
		return addrUpper;
	}

	@Override
	public final int getCellHeight(TableView table, int section, int row) {
		return 58;
	}

	@Override
	public final int getRowCount(TableView table, int section) {
		return 2;
	}

	@Override
	public final Section createCell(TableView table, int section, int row) {
		switch (row) {
		case 0:
			return primaryMenu;
		case 1:
			return secondaryMenu;
		}
		return null;
	}

	@Override
	public final int[] getCommandIds() {
		return (new int[] {
			62, 61, 65, 66
		});
	}

	@Override
	public final void layoutBody() {
		setLeftButton(1004);
		setRightButton(1033);
	}

	public final void onLeftPressed() {
		// The prefix is lowercased before the 'p' check, so it must be non-empty, start with '+'
		// and contain no '#', '*' or 'p'.
		String country = primaryMenu.getContent().toLowerCase();
		if (StringUtil.isEmpty(country) || country.indexOf('#') >= 0
				|| country.indexOf('*') >= 0 || country.indexOf('p') >= 0
				|| country.indexOf('+') != 0) {
			showInfoDialog(1215);
			return;
		}
		String area = getSecondaryValue();
		if (StringUtil.isEmpty(area)) {
			showInfoDialog(1219);
			return;
		}
		String msisdn = getPrimaryValue() + area;
		msisdn = normalizeAddress(msisdn);
		if (msisdn == null || !((ChatApp) displayInfo).hasText(msisdn)) {
			showInfoDialog(1219);
			return;
		}
		String number = msisdn;
		// The leading '+' is dropped, so contact lookup and the self-check use bare digits.
		if (msisdn.startsWith("+"))
			number = msisdn.substring(1);
		AccountSettings peer = ((ChatApp) displayInfo).getContactStore().findByName(number);
		// Case-insensitive comparison with the user's own name stops an invite to oneself.
		if (number.toLowerCase().equals(displayInfo.getName().toLowerCase())) {
			showInfoDialog(1032);
			return;
		}
		// A contact found with notify enabled counts as already added, so no invite is sent.
		if ((peer != null) && peer.isNotifyEnabled()) {
			showInfoDialog(1031);
			return;
		}
		((Messenger) screenSession).getClient()
				.sendInvite(null, number, null, null);
		showDialog(1138);
	}

	public final void onRightPressed() {
		popChild();
	}

	public final String getPrimaryValue() {
		return primaryMenu.getContent();
	}

	public final String getSecondaryValue() {
		return secondaryMenu.getContent();
	}

	@Override
	public final Widget getCellChild(TableView table, int section) {
		return null;
	}

	/**
	 * Falls back to "+1" when there is no phone number or it has no country code.
	 */
	private String defaultPrefix() {
		PhoneNumber mPhoneNum = ServiceLocator.getInstance().getPhoneNumber();
		if ((mPhoneNum == null)
				|| StringUtil.isEmpty(mPhoneNum.getCountryCode()))
			return "+1";
		return "+" + mPhoneNum.getCountryCode();
	}

	@Override
	public final void onStateChanged(TextFieldItem field, boolean committed) {
		// Every edit is reduced to digits only; for example, "+44a" in the prefix row becomes "44"
		// and is written back as "+44".
		String contents = StringUtil.isEmpty(field.getText()) ? field.getText()
				: stripNonDigits(field.getText());
		if (field.equals(primaryMenu.content)) {
			// Clearing the prefix row restores the default prefix, so the field never stays empty.
			if (StringUtil.isEmpty(contents))
				field.setText(defaultPrefix());
			else
				field.setText("+" + contents);
		} else
			field.setText(contents);
	}

	/**
	 * Keeps only the ASCII digits 0 to 9, in order; null or empty input is returned unchanged.
	 */
	private String stripNonDigits(String input) {
		if (StringUtil.isEmpty(input))
			return input;

		final String digits = "1234567890";
		StringBuffer output = new StringBuffer();
		int index = 0;
		while (index < input.length()) {
			char c = input.charAt(index);
			if (digits.indexOf(c) >= 0) {
				output.append(c);
			}
			index++;
		}
		return (output.toString());
	}

	@Override
	public final void handle(AppEvent event) {
		switch (event.type) {
		case 61: {
			clearDialog();
			Dialog addSuccess = new Dialog(null,
					StringTable.getString(1008), this, 1094);
			// The tag lets onRecordAdded tell this dialog apart from others and close the whole
			// screen when it is dismissed.
			addSuccess.tag = successTag;
			addSuccess.show();
		}
			break;

		case 62:
			clearDialog();
			showInfoDialog(1007);
			break;

		case 65:
			clearDialog();
			showInfoDialog(1031);
			break;

		case 66:
			clearDialog();
			showInfoDialog(1032);
			break;

		default:
			super.handle(event);
		}
	}

	@Override
	public final void onRecordAdded(Dialog dialog, int reaction) {
		// Only the tagged success dialog closes the screen; any other dialog is passed to the base
		// class.
		if (dialog.tag == successTag) {
			popChild();
		} else
			super.onRecordAdded(dialog, reaction);
	}
}
