package unnamed;

import java.util.Date;

/**
 * Default device info: every text getter returns null and every numeric getter 0, so callers must
 * handle null.
 */
public class CommonDevice
  implements DateFormatSettings
{
  public static String deviceId = null;
  public static String deviceModel = null;

  public String getHelpText() {
    return null;
  }

  public String getErrorText() {
    return null;
  }

  public String getTitle() {
    return null; } 
  public String getAmLabel() { return null; } 
  public String getPmLabel() { return null; } 
  public String getBackLabel() { return null; } 
  public String getLocaleName() { return null;
  }

  public String getMonthName()
  {
    return null; } 
  public String getOkLabel() { return null; } 
  public String getSelectLabel() { return null; } 
  public String getYearLabel() { return null; } 
  public String getDayName() { return null; } 
  public String getCancelLabel() { return null; }

  /**
   * Only the first three characters of the select label are kept; a label shorter than three
   * yields null, e.g. "12345" gives "123".
   */
  public final String getDateFormat()
  {
    String selectLabel = getSelectLabel();

    if ((null != selectLabel) && (3 <= selectLabel.length()))
    {
      return selectLabel.substring(0, 3);
    }
    return null;
  }

  public final PhoneNumber getPhoneNumber() {
    // The prefix must parse as an integer; a non-numeric value is logged and null returned instead
    // of throwing.
    String prefix = AppContext.getInstance().getDateFormat();
    if (StringUtil.isNotEmpty(prefix)) {
      try {
        int prefixValue = Integer.parseInt(prefix);
        return PhoneNumber.parse(prefixValue, AppContext.getInstance().getLocaleName());
      }
      catch (Exception exception)
      {
        Log.writeError("Exception in CommonDevice.getPhoneNumber(): ", exception);
      }
    }
    return null;
  }

  /**
   * Goes through the overridable getTimeMillis and formatDate, so a subclass can substitute the
   * clock.
   */
  public final Date getNow()
  {
    return formatDate(getTimeMillis());
  }

  public Date formatDate(long timeMillis)
  {
    return new Date(timeMillis);
  }

  public long getTimeMillis() {
    return System.currentTimeMillis();
  }

  public int getStartIndex(int index) {
    return 0;
  }

  public int getEndIndex(int index) {
    return 0;
  }

  public int getFieldLength(int field)
  {
    return 0;
  }

  public int getFirstDayOfWeek(boolean flag)
  {
    return 0;
  }

  public boolean usesAmPm() {
    return true;
  }

  public boolean is24Hour() {
    return false;
  }

  public boolean usesLeapDays()
  {
    return false;
  }

  public boolean isVisible() {
    return false;
  }

  public boolean isEnabled() {
    return false;
  }

  public boolean isRightToLeft() {
    return false;
  }

  public String toString() {
    return "CommonDevice";
  }
}
