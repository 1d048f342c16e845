/*
 * Holds the one SsmSettings object, created when the class loads, and hands it out through get.
 */
package unnamed;

public final class SettingsHolder {
   private static final SsmSettings SETTINGS = new SsmSettings();

   private SettingsHolder() {
   }

   public static final SsmSettings get() {
      return SETTINGS;
   }
}
