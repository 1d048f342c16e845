/*
 * Holds one shared DeviceInfo, returned as DateFormatSettings.
 */
package unnamed;

public final class ServiceLocator {

    private static DateFormatSettings instance = new DeviceInfo();

    public static final DateFormatSettings getInstance() {
        return instance;
    }
}
