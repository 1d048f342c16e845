package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Reads application settings from system properties and the application
 * descriptor.
 */
public final class AppSettings {
  private static final AppSettings instance = new AppSettings();

  private AppSettings() { /* do nothing */ }

  /** Returns the only instance of the settings. */
  public static final AppSettings getInstance() {
    return instance;
  }

  /** Returns property or null (if not found). */
  public final String getProperty(final String name) {
    return getPropertyOrDefault(name, null);
  }

  /** Returns property or defaultValue (if not found). */
  public final String getPropertyOrDefault(final String name, final String defaultValue) {
    // System properties take priority; the descriptor is consulted only when the system value is
    // null or empty.
    String result = System.getProperty(name);
    if (StringUtil.isEmpty(result)) {
      // Config.midlet must already be set before any lookup that misses the system properties.
      result = ((MIDlet) Config.midlet).getAppProperty(name);
    }
    if (StringUtil.isEmpty(result)) {
      // An empty value in both sources counts as unset, so an explicit empty string cannot
      // override the default.
      result = defaultValue;
    }
    return result;
  }

  /**
   * Returns given feature enable/disable value.
   * <code>defaultValue</code> is returned if the value is not set.
   */
  public final boolean getBoolean(final String featureName, final boolean defaultValue) {
    final String value = getProperty(featureName);
    if (StringUtil.isEmpty(value)) {
      return defaultValue;
    }
    // Only an exact match with trueText gives true; any other non-empty text, including other
    // casing, gives false.
    return Constants.trueText.equals(value);
  }

  /**
   * Returns whether the feature is enabled.
   * It is assumed that feature is disabled unless explicitly stated otherwise.
   */
  public final boolean isEnabled(final String featureName) {
    return getBoolean(featureName, false);
  }

  /**
   * Returns the integer value for the entry.
   * Returns defaultValue if entry not found or not parsable.
   */
  public final int getInt(final String entryName, final int defaultValue) {
    final String value = getProperty(entryName);
    int result = defaultValue;
    try {
      if (StringUtil.isNotEmpty(value)) {
        // A value such as "12x" throws NumberFormatException; the default is kept and the failure
        // logged.
        result = Integer.parseInt(value);
      }
    } catch (Exception ex) {
      Log.write("Failed to parse \"" + value + "\" for key \"" + entryName + "\" so returned default \"" + defaultValue + "\"");
    }
    return result;
  }
}
