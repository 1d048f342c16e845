/*
 * Supplies device details for one platform, falling back to fixed defaults when system or app
 * properties are empty. The model comes from a system property. The device id is cached in the
 * shared CommonDevice.deviceId and refilled only on demand. The media folders are built from a
 * configurable memory-card root, and each can be overridden by its own property.
 */
package unnamed;

public final class SamsungTethysPlatform extends DeviceInfo implements DateFormatSettings {
    public final String getModel() {
        String property;
        // When the platform property is empty, the fixed name used by toString is returned in its
        // place.
        if (StringUtil.isEmpty(property = System.getProperty("microedition.platform"))) {
            property = "SamsungTethysDevice";
        }
        return property;
    }

    public final String toString() {
        return "SamsungTethysDevice";
    }

    /**
     * The result is cached in the static CommonDevice.deviceId. Passing true forces a fresh read
     * from super even when a value is cached. If super yields an empty value, the hostname system
     * property is used instead.
     */
    public final String readMsisdn(final boolean b) {
        if (CommonDevice.deviceId == null || b) {
            CommonDevice.deviceId = super.readMsisdn(b);
            if (StringUtil.isEmpty(CommonDevice.deviceId)) {
                CommonDevice.deviceId = System.getProperty("microedition.hostname");
            }
        }
        return CommonDevice.deviceId;
    }

    /**
     * Codes -32 and -8 both map to 9. Every other code falls through to the inherited mapping.
     */
    public final int getStartIndex(final int n) {
        switch (n) {
            case -32:
            case -8: {
                return 9;
            }
            default: {
                return super.getStartIndex(n);
            }
        }
    }

    public final String getMemoryCardRoot() {
        final AppSettings instance = AppSettings.getInstance();
        return instance.getPropertyOrDefault("fileconn.dir.memorycard", "file:///M:/");
    }

    public final String getPhotosDir() {
        final AppSettings instance = AppSettings.getInstance();
        final StringBuffer sb = new StringBuffer();
        sb.append(this.getMemoryCardRoot()).append("Images");
        return instance.getPropertyOrDefault("fileconn.dir.photos", sb.toString());
    }

    public final String getVideosDir() {
        final AppSettings instance = AppSettings.getInstance();
        final StringBuffer sb = new StringBuffer();
        sb.append(this.getMemoryCardRoot()).append("Videos");
        return instance.getPropertyOrDefault("fileconn.dir.videos", sb.toString());
    }

    public final String getMusicDir() {
        final AppSettings instance = AppSettings.getInstance();
        final StringBuffer sb = new StringBuffer();
        sb.append(this.getMemoryCardRoot()).append("Sounds");
        return instance.getPropertyOrDefault("fileconn.dir.music", sb.toString());
    }

    /**
     * Returns the same constant whatever the flag is.
     */
    public final int getFirstDayOfWeek(final boolean b) {
        return 242;
    }
}
