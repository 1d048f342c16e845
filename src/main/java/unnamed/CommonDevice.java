/*
 * Supplies a base device profile whose accessors mostly return null, zero or false, with
 * isNetworkAvailable returning true, so a subclass overrides only what its platform can report. A
 * few final methods derive values from overridable ones: getMcc trims getImsi, and getNow passes
 * currentTime through formatDate. The static deviceId and deviceModel fields start null, and
 * nothing shown here assigns them.
 */
package unnamed;

import java.util.Date;

public class CommonDevice
  implements DateFormatSettings
{
  public static String deviceId = null;
  public static String deviceModel = null;

  public String getPhotosDir() {
    return null;
  }

  public String getVideosDir() {
    return null;
  }

  public String getMusicDir() {
    return null; } 
  public String getPrivateDir() { return null; } 
  public String getExtMemoryRoot() { return null; } 
  public String getFirmwareVersion() { return null; } 
  public String getModel() { return null;
  }

  public String getImei()
  {
    return null; } 
  public String getLanguage() { return null; } 
  public String getImsi() { return null; } 
  public String getYearLabel() { return null; } 
  public String getMsisdn() { return null; } 
  public String getManufacturer() { return null; }

  /**
   * Only the first three characters of the IMSI are kept; an IMSI shorter than three
   * yields null, e.g. "12345" gives "123".
   */
  public final String getMcc()
  {
    String selectLabel = getImsi();

    if ((null != selectLabel) && (3 <= selectLabel.length()))
    {
      return selectLabel.substring(0, 3);
    }
    return null;
  }

  /**
   * Reads the MCC and the model from the ServiceLocator instance, not from this object, then
   * parses the MCC as a decimal int, so "310" becomes 310 before PhoneNumber.parse. A null or
   * empty MCC returns null at once; a non-numeric one, or any exception from parse, is logged and
   * also returns null.
   */
  public final PhoneNumber getPhoneNumber() {
    String prefix = ServiceLocator.getInstance().getMcc();
    if (StringUtil.isNotEmpty(prefix)) {
      try {
        int prefixValue = Integer.parseInt(prefix);
        return PhoneNumber.parse(prefixValue, ServiceLocator.getInstance().getModel());
      }
      catch (Exception exception)
      {
        Log.writeError("Exception in CommonDevice.getPhoneNumber(): ", exception);
      }
    }
    return null;
  }

  /**
   * Goes through the overridable currentTime and formatDate, so a subclass can substitute the
   * clock.
   */
  public final Date getNow()
  {
    return formatDate(currentTime());
  }

  /**
   * Wraps epoch milliseconds in a Date; getNow relies on it, so an override changes the time every
   * getNow caller sees.
   */
  public Date formatDate(long timeMillis)
  {
    return new Date(timeMillis);
  }

  public long currentTime() {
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

  public boolean isNetworkAvailable() {
    return true;
  }

  public boolean is24Hour() {
    return false;
  }

  public boolean isSilentMode()
  {
    return false;
  }

  public boolean isOfflineMode() {
    return false;
  }

  public boolean isActionOnPress() {
    return false;
  }

  public boolean isSuppressed() {
    return false;
  }

  public void initialize() {
  }

  public boolean supportsTextBoxTitle() {
    return false;
  }

  public boolean isClockTrusted() {
    return false;
  }

  /**
   * No hash-mode remapping: the key is returned unchanged.
   */
  public int mapHashModeKey(int key) {
    return key;
  }

  public String toString() {
    return "CommonDevice";
  }
}
