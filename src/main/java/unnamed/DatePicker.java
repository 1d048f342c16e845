/*
 * Provides a date entry screen with year, month and day fields, placed in the order the localized
 * date format string gives. createRootPanel builds the labels and value panels and fills
 * fieldOrder; mode names the selected field (0 year, 1 month, 2 day). Typed digits and arrow keys
 * collect in typedDigits, and commitInput clamps that text and writes it into the shared calendar,
 * which refreshFields then displays. Pending digits must be committed before mode changes, because
 * commitInput picks the calendar field from mode. The listener gets onSave or onCancel with this
 * screen.
 */
package unnamed;

import java.util.Calendar;

public class DatePicker extends GameScreen {
	
	// State
	
	private final DatePickerListener factory;
	/**
	 * Null until setCalendar is called or the first commit happens; commitInput and adjustField
	 * then create a default one.
	 */
	public Calendar calendar;
	
	private MarqueeLabel yearLabel;
	private MarqueeLabel monthLabel;
	private MarqueeLabel dayLabel;
	private Panel dayValue;
	private Panel monthValue;
	private Panel yearValue;
	
	private MarqueeLabel firstLabel;
	private Panel firstValue;
	private MarqueeLabel secondLabel;
	private Panel secondValue;
	private MarqueeLabel thirdLabel;
	private Panel thirdValue;
	
	private ImageView dividerTop;
	private ImageView dividerBottom;
	
	public int mode;
	/**
	 * Field modes in on-screen order from left to right; advanceField and retreatField step
	 * through it and wrap around at both ends.
	 */
	private final int[] fieldOrder = new int[] { 0, 1, 2 };
	/**
	 * Digits typed into the selected field and not yet committed; null when nothing is pending,
	 * and empty after the clear key.
	 */
	private String typedDigits = null;
	
	// Construction
	
	public DatePicker(int screenId, DatePickerListener factory) {
		this.factory = factory;
		setScreenId(screenId);
	}
	
	public Widget createRootPanel() {
		Widget root = super.createRootPanel();
		// Divider images exist only outside the compact layout; positionDividers checks the same
		// flag before it touches them.
		if (!Config.compactLayout) {
			dividerTop = new ImageView();
			dividerTop.setRecordId(35);
			dividerTop.onLayoutUpdate();
			root.addChild(dividerTop);
			dividerBottom = new ImageView();
			dividerBottom.setRecordId(23);
			dividerBottom.onLayoutUpdate();
			root.addChild(dividerBottom);
		}
		yearLabel = createLabel(1162);
		root.addChild(yearLabel);
		yearValue = createValueField();
		root.addChild(yearValue);
		monthLabel = createLabel(1233);
		root.addChild(monthLabel);
		monthValue = createValueField();
		root.addChild(monthValue);
		dayLabel = createLabel(1181);
		root.addChild(dayLabel);
		dayValue = createValueField();
		root.addChild(dayValue);
		refreshFields();
		// Determine ordering of fields. Fall back to year, month, day for an
		// invalid date format string.
		String dateFormat = StringTable.getString(1079);
		// Only the relative order of the three indices is used. For a format like "d.m.Y" they are
		// day 0, month 2 and year 4, which gives fieldOrder {2, 1, 0}.
		int yearIndex = dateFormat.indexOf('Y');
		int monthIndex = dateFormat.indexOf('m');
		int dayIndex = dateFormat.indexOf('d');
		if (yearIndex == -1 || monthIndex == -1 || dayIndex == -1) {
			yearIndex = 0;
			monthIndex = 1;
			dayIndex = 2;
		}
		// Choose the labels and values in each position.
		if (yearIndex < monthIndex && yearIndex < dayIndex) {
			fieldOrder[0] = 0;
			firstLabel = yearLabel;
			firstValue = yearValue;
		}
		else if (monthIndex < yearIndex && monthIndex < dayIndex) {
			fieldOrder[0] = 1;
			firstLabel = monthLabel;
			firstValue = monthValue;
		}
		else {
			fieldOrder[0] = 2;
			firstLabel = dayLabel;
			firstValue = dayValue;
		}
		if (yearIndex < monthIndex && yearIndex > dayIndex ||
			yearIndex > monthIndex && yearIndex < dayIndex) {
			fieldOrder[1] = 0;
			secondLabel = yearLabel;
			secondValue = yearValue;
		}
		else if (monthIndex < yearIndex && monthIndex > dayIndex ||
			monthIndex > yearIndex && monthIndex < dayIndex) {
			fieldOrder[1] = 1;
			secondLabel = monthLabel;
			secondValue = monthValue;
		}
		else {
			fieldOrder[1] = 2;
			secondLabel = dayLabel;
			secondValue = dayValue;
		}
		if (yearIndex > monthIndex && yearIndex > dayIndex) {
			fieldOrder[2] = 0;
			thirdLabel = yearLabel;
			thirdValue = yearValue;
		}
		else if (monthIndex > yearIndex && monthIndex > dayIndex) {
			fieldOrder[2] = 1;
			thirdLabel = monthLabel;
			thirdValue = monthValue;
		}
		else {
			fieldOrder[2] = 2;
			thirdLabel = dayLabel;
			thirdValue = dayValue;
		}
		selectField(fieldOrder[0]);
		return root;
	}
	
	public void onChildAdded(Widget child) {
		Rect r = getHeaderPanel().getBounds();
		int labelTop = 8;
		if (!Config.compactLayout) {
			labelTop += 30;
		}
		// 4 px margins on each side, with the rest split into three equal columns: a 240 px header
		// gives 232 px and 77 px columns, and the 1 px remainder stays unused.
		int width = r.size.width - 4 - 4;
		int fieldWidth = width / 3;
		int fieldLeft = 4;
		int fieldTop;

		firstLabel.setBounds(fieldLeft, labelTop,
			fieldWidth, firstLabel.getHeight());	
		fieldTop = firstLabel.getBounds().position.y + firstLabel.getHeight() + 8;
		firstValue.setBounds(fieldLeft, fieldTop, fieldWidth, 46);
		fieldLeft = firstValue.getBounds().getRight();
		secondLabel.setBounds(fieldLeft, labelTop,
			fieldWidth, secondLabel.getHeight());	
		secondValue.setBounds(fieldLeft, fieldTop, fieldWidth, 46);
		fieldLeft = secondValue.getBounds().getRight();
		thirdLabel.setBounds(fieldLeft, labelTop,
			fieldWidth, thirdLabel.getHeight());	
		thirdValue.setBounds(fieldLeft, fieldTop, fieldWidth, 46);
		positionDividers();
	}
	
	public Rect getContentBounds(Widget forPanel) {
		Rect headerBounds = getHeaderPanel().getBounds();
		// The content area starts 16 px below the value row; all value panels share one top, so
		// yearValue stands for all of them.
		int top = yearValue.getBottom() + 16;
		int left = 0;
		return new Rect(left, top, headerBounds.size.width, 168);
	}

	private MarqueeLabel createLabel(int stringIndex) {
		MarqueeLabel label = new MarqueeLabel();
		label.setTextColor(-16777216);
		label.setFontSize(0);
		label.setText(StringTable.getString(stringIndex));
		label.setTextAlignment(1);
		label.onLayoutUpdate();
		return label;
	}
	
	private Panel createValueField() {
		Panel panel = new Panel();
		panel.setListener(this);
		panel.fillMode = 2;
		
		// Image 91 is the normal look and 93 the highlighted one; positionDividers finds the
		// selected field by image 93 in slot 0.
		panel.setImage(91, 0);
		panel.setImage(93, 1);
		panel.onLayoutUpdate();
		return panel;
	}
	
	private void refreshFields() {
		// The value panels do not exist until createRootPanel runs, so an earlier setCalendar call
		// only stores the calendar.
		if (dayValue == null) {
			return;
		}
		// Pending digits are shown in the selected field in place of the calendar value.
		if (mode == 2 && typedDigits != null) {
			dayValue.setLabel(typedDigits);
		}
		else if (calendar == null) {
			dayValue.setLabel("");
		}
		else {
			dayValue.setLabel(twoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
		}
		if (mode == 1 && typedDigits != null) {
			monthValue.setLabel(typedDigits);
		}
		else if (calendar == null) {
			monthValue.setLabel("");
		}
		else {
			monthValue.setLabel(twoDigits(calendar.get(Calendar.MONTH) + 1));
		}
		if (mode == 0 && typedDigits != null) {
			yearValue.setLabel(typedDigits);
		}
		else if (calendar == null) {
			yearValue.setLabel("");
		}
		else {
			yearValue.setLabel(String.valueOf(calendar.get(Calendar.YEAR)));
		}
	}
	
	/**
	 * Pads single-digit numbers with a leading zero, so 7 becomes "07" and 12 stays "12".
	 */
	private String twoDigits(int num) {
		if (num < 10) {
			StringBuffer str = new StringBuffer();
			str.append('0');
			str.append(num);
			return str.toString();
		}
		return String.valueOf(num);
	}
	
	public void layoutBody() {
		setLeftButton(1118);
		setRightButton(1016);
	}
	
	public void onBackPressed() {
		// Pending digits are committed first so that the saved calendar includes them.
		commitInput();
		if (factory != null) {
			factory.onSave(this);
		}
	}
	
	public void onCancelKey() {
		fireChanged();
	}
	
	private void fireChanged() {
		if (factory != null) {
			factory.onCancel(this);
		}
	}
	
	public void onLeftPressed() {
		onBackPressed();
	}
	
	public void onCenterPressed() {
		onBackIfEmpty();
	}
	
	public void onRightPressed() {
		fireChanged();
	}
	
	public void onItemAdded(Widget item) {
		super.onItemAdded(item);
		if (item.equals(dayValue)) {
			// Choosing a value panel selects its field, which commits any digits typed into the
			// previous one.
			selectField(2);
		}
		else if (item.equals(monthValue)) {
			selectField(1);
		}
		else if (item.equals(yearValue)) {
			selectField(0);
		}
	}
	
	private void selectField(int newMode) {
		// Commits before mode changes, because commitInput chooses the calendar field from mode;
		// doing it the other way round would write the old field's digits into the new one.
		commitInput();
		refreshFields();
		mode = newMode;
		if (newMode == 2) {
			highlightField(dayValue);
			unhighlightField(monthValue);
			unhighlightField(yearValue);
		}
		else if (newMode == 1) {
			unhighlightField(dayValue);
			highlightField(monthValue);
			unhighlightField(yearValue);
		}
		else if (newMode == 0) {
			unhighlightField(dayValue);
			unhighlightField(monthValue);
			highlightField(yearValue);
		}
		positionDividers();
	}
	
	/** Places the arrow images above and below the highlighted field. */
	private void positionDividers() {
		if (!Config.compactLayout) {
			int dividerWidth = dividerTop.getWidth();
			int fieldWidth = firstValue.getWidth();
			int centerX = (fieldWidth - dividerWidth) / 2;
			if (firstValue.getImage(0) == 93) {
				dividerTop.setPosition(
					firstValue.getX() + centerX, firstValue.getY() - 40);
				dividerBottom.setPosition(
					firstValue.getX() + centerX, firstValue.getBottom() + 10);
			}
			else if (secondValue.getImage(0) == 93) {
				dividerTop.setPosition(
					secondValue.getX() + centerX, secondValue.getY() - 40);
				dividerBottom.setPosition(
					secondValue.getX() + centerX, secondValue.getBottom() + 10);
			}
			else if (thirdValue.getImage(0) == 93) {
				dividerTop.setPosition(
					thirdValue.getX() + centerX, thirdValue.getY() - 40);
				dividerBottom.setPosition(
					thirdValue.getX() + centerX, thirdValue.getBottom() + 10);
			}
		}
	}
	
	private void highlightField(Panel field) {
		field.setImage(93, 0);
		field.setTextColor(-16777216);
	}
	
	private void unhighlightField(Panel field) {
		field.setImage(91, 0);
		field.setTextColor(-16777216);
	}
	
	public final void setCalendar(Calendar other) {
		if (other == null) {
			calendar = null;
		}
		else {
			Calendar newCal;
			// Copies into a new instance in the same time zone, so later edits here do not change
			// the caller's calendar.
			newCal = Calendar.getInstance(other.getTimeZone());
			newCal.setTime(other.getTime());
			calendar = newCal;
		}
		refreshFields();
	}
	
	/**
	 * Give field a digit between 0 and 9.
	 */
	public final void typeDigit(int value) {
		int maxDigits;
		// Year takes four digits, month and day take two; reaching that count commits the text and
		// moves on. Typing 0 then 7 in the month field sets July and selects the next field.
		switch (mode) {
		case 0:
			maxDigits = 4;
			break;
		case 1:
			maxDigits = 2;
			break;
		case 2:
			maxDigits = 2;
			break;
		default:
			return;
		}
		if (typedDigits == null) {
			typedDigits = String.valueOf(value);
		}
		else {
			typedDigits = typedDigits + String.valueOf(value);
		}
		if (typedDigits.length() >= maxDigits) {
			commitInput();
			advanceField();
		}
		refreshFields();
	}

	private void advanceField() {
		// Starts at -1 so that a mode missing from fieldOrder wraps to the first field.
		int index = -1;
		for (int i = 0; i < fieldOrder.length; i++) {
			if (fieldOrder[i] == mode) {
				index = i;
				break;
			}
		}
		index++;
		if (index >= fieldOrder.length) {
			index = 0;
		}
		selectField(fieldOrder[index]);
	}
	
	private void retreatField() {
		int index = fieldOrder.length;
		for (int i = 0; i < fieldOrder.length; i++) {
			if (fieldOrder[i] == mode) {
				index = i;
				break;
			}
		}
		index--;
		if (index < 0) {
			index = fieldOrder.length - 1;
		}
		selectField(fieldOrder[index]);
	}
	
	private void commitInput() {
		if (typedDigits == null) {
			return;
		}
		if (calendar == null) {
			calendar = newDefaultCalendar();
		}
		int calField;
		int maxLimit;
		int minLimit;
		int indexBase;
		switch (mode) {
		case 0:
			calField = Calendar.YEAR;
			// Years are limited to 1900 through 2079, months to 1 through 12, and days to 1
			// through the month's length.
			maxLimit = 9999 - 7920;
			minLimit = 1900;
			indexBase = 0;
			break;
		case 1:
			calField = Calendar.MONTH;
			maxLimit = 12;
			minLimit = 1;
			indexBase = 1;
			break;
		case 2:
			calField = Calendar.DAY_OF_MONTH;
			maxLimit = daysInMonth();
			minLimit = 1;
			indexBase = 0;
			break;
		default:
			return;
		}
		int num;
		// The clear key leaves empty text, which commits as the lower limit.
		if (typedDigits.length() == 0) {
			num = minLimit;
		}
		else {
			num = Integer.parseInt(typedDigits);
		}
		typedDigits = null;
		// Out-of-range input is clamped, not rejected: typing 45 as the day in April stores 30,
		// and typing 15 as the month stores December, index 11 after indexBase is subtracted.
		num = Math.min(num, maxLimit);
		num = Math.max(num, minLimit);
		num -= indexBase;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (mode != 2) {
			// Day 1 exists in every month, so the lenient calendar cannot roll over while the
			// year or month is set.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		calendar.set(calField, num);
		if (mode != 2) {
			// Restores the original day, cut to the new month's length: 31 January with the month
			// set to 2 becomes 28 or 29 February.
			calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, daysInMonth()));
			clampDay();
		}
	}
	
	private void clampDay() {
		if (calendar == null) {
			return;
		}
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		day = Math.min(day, daysInMonth());
		day = Math.max(day, 1);
		if (day != calendar.get(Calendar.DAY_OF_MONTH)) {
			calendar.set(Calendar.DAY_OF_MONTH, day);
		}
	}
	
	private int daysInMonth() {
		switch (calendar.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			return 31;
		case Calendar.FEBRUARY: {
			int year = calendar.get(Calendar.YEAR);
			boolean leap;
			// Gregorian leap rule: 2000 is a leap year, 1900 is not, and 2024 is.
			if (year % 400 == 0) {
				leap = true;
			}
			else if (year % 100 == 0) {
				leap = false;
			}
			else if (year % 4 == 0) {
				leap = true;
			}
			else {
				leap = false;
			}
			return leap ? 29 : 28;
		}
		case Calendar.MARCH:
			return 31;
		case Calendar.APRIL:
			return 30;
		case Calendar.MAY:
			return 31;
		case Calendar.JUNE:
			return 30;
		case Calendar.JULY:
			return 31;
		case Calendar.AUGUST:
			return 31;
		case Calendar.SEPTEMBER:
			return 30;
		case Calendar.OCTOBER:
			return 31;
		case Calendar.NOVEMBER:
			return 30;
		case Calendar.DECEMBER:
			return 31;
		default:
			return 0;
		}
	}
	
	public final boolean handleKeyEvent(int keyCode, int gameCode) {
		switch (gameCode) {
		// Game codes 0 and 1 step the value, 2 and 3 move between fields, 7 and 9 cancel, and 8
		// clears the typed digits.
		case 0:
			adjustField(-1);
			return true;
		case 1:
			adjustField(1);
			return true;
		case 2:
			retreatField();
			return true;
		case 3:
			advanceField();
			return true;
		case 7:
		case 9:
			fireChanged();
			return true;
		case 8:
			typedDigits = "";
			refreshFields();
			return true;
		}
		// Other keys count as input only when the key map turns them into a digit character;
		// everything else goes to the superclass.
		char ch = (char)KeyMap.getKeyCode(keyCode);
		if (Character.isDigit(ch)) {
			typeDigit(Character.digit(ch, 10));
			return true;
		}
		return super.handleKeyEvent(keyCode, gameCode);
	}
	
	private void adjustField(int diff) {
		// Pending digits are committed first so that the step starts from the value the user
		// typed.
		commitInput();
		if (calendar == null) {
			calendar = newDefaultCalendar();
		}
		int value;
		int maxLimit;
		int minLimit;
		switch (mode) {
		case 0:
			value = calendar.get(Calendar.YEAR);
			maxLimit = 9999 - 7920;
			minLimit = 1900;
			break;
		case 1:
			value = calendar.get(Calendar.MONTH) + 1;
			maxLimit = 12;
			minLimit = 1;
			break;
		case 2:
			value = calendar.get(Calendar.DAY_OF_MONTH);
			maxLimit = daysInMonth();
			minLimit = 1;
			break;
		default:
			return;
		}
		value += diff;
		// Values wrap instead of stopping: month 12 plus one becomes 1, and day 1 minus one in
		// April becomes 30.
		if (value > maxLimit) {
			value = minLimit;
		}
		else if (value < minLimit) {
			value = maxLimit;
		}
		// The new value goes through commitInput so that the same clamping and day adjustment
		// apply as for typed digits.
		typedDigits = String.valueOf(value);
		commitInput();
		refreshFields();
	}
	
	private Calendar newDefaultCalendar() {
		// 01 Jan 1970
		Calendar cal = Calendar.getInstance(DateFormatter.defaultTimeZone);
		// Only the date fields are set; the time of day keeps the current time from getInstance.
		cal.set(Calendar.YEAR, 1970);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal;
	}
}
