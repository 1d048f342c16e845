/*
 * Supplies fixed range values for an image resource set and maps image ids 21, 33 and 45 to
 * bundled PNG files; every other id is resolved by ImageResources.
 */
package unnamed;

public final class EmoticonResources extends ImageResources {
    public final int getRangeSize() {
        return 57;
    }

    public final int getRangeStart() {
        return 126;
    }

    public final int getEntryCount() {
        return 183;
    }

    public final String getImagePath(int id) {
        switch(id) {
            case 21:
                return "/ssm_chooser_emoticons.png";
            case 33:
                return "/ssm_emoticons.png";
            case 45:
                return "/ssm_logo.png";
            default:
                return super.getImagePath(id);
        }
    }
}
