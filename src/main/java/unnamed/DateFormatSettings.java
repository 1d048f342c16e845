/*
 * Declares the queries an implementation must answer about the device and its settings:
 * identifiers, clock and date values, storage directory paths, mode flags, and per-field lengths
 * and index ranges, plus an initialize call. It has no code of its own, so every returned value
 * and any required call order come from the implementing class.
 */
package unnamed;

import java.util.Date;

public interface DateFormatSettings {

	public String getMsisdn();

	public String getImei();

	public String getYearLabel();
	public String getImsi();

	public String getMcc();

	public PhoneNumber getPhoneNumber();

	public Date formatDate(long time);

	public Date getNow();

	public long currentTime();

	public String getModel();

	public String getLanguage();

	public String getManufacturer();

	public String getFirmwareVersion();
	
	public boolean is24Hour();

	public boolean isSilentMode();

	public boolean isSuppressed();

	public boolean isNetworkAvailable();

	public String getPrivateDir();
	
	public String getExtMemoryRoot();
	
	public String getPhotosDir();

	public String getVideosDir();

	public String getMusicDir();
	public boolean isActionOnPress();
	public boolean isOfflineMode();

	public int getFirstDayOfWeek(boolean shortFormat);

	public int getFieldLength(int fieldId);

	public int getStartIndex(int forField);

	public int getEndIndex(int forField);

	public void initialize();

	public boolean supportsTextBoxTitle();

	public boolean isClockTrusted();

	public int mapHashModeKey(int key);
}
