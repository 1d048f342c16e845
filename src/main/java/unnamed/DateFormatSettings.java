package unnamed;

import java.util.Date;

/**
 * Locale and labelling settings for date display and entry.
 */
public interface DateFormatSettings {

	public String getDayName();

	public String getMonthName();

	public String getYearLabel();
	public String getSelectLabel();

	public String getDateFormat();

	public PhoneNumber getTimeZoneInfo();

	/**
	 * Returns a Date for the given time value.
	 */
	public Date formatDate(long time);

	public Date getNow();

	public long getTimeMillis();

	public String getLocaleName();

	public String getOkLabel();

	public String getCancelLabel();

	public String getBackLabel();
	
	public boolean is24Hour();

	public boolean usesLeapDays();

	public boolean isRightToLeft();

	public boolean usesAmPm();

	public String getAmLabel();
	
	public String getPmLabel();
	
	public String getHelpText();

	public String getErrorText();

	public String getTitle();
	public boolean isEnabled();
	public boolean isVisible();

	/**
	 * The flag picks the short or long format when giving the first day of the week.
	 */
	public int getFirstDayOfWeek(boolean shortFormat);

	public int getFieldLength(int fieldId);

	/**
	 * The start and end indices are given per field, keyed by the field identifier.
	 */
	public int getStartIndex(int forField);

	public int getEndIndex(int forField);
}
