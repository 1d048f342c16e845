/*
 * Maps file names to MIME types and back through one flat table, and classifies MIME types by
 * family. Lookups are linear scans: getMimeType() keeps the first match, getExtensionForMime()
 * keeps the shortest extension, and replaceExtension() builds on the latter.
 */
package unnamed;

public final class MimeTypes {
    /**
     * Even indexes hold lower-case extensions, each followed by its MIME type; several extensions
     * may share one type.
     */
    private static final String[] extensionMimePairs = new String[]{"3gp", "video/3gpp", "3gpp", "video/3gpp", "aac", "audio/aac", "ac3", "audio/ac3", "amr", "audio/amr", "avi", "video/avi", "bmp", "image/bmp", "gif", "image/gif", "ics", "text/x-vcalendar", "jpeg", "image/jpeg", "jpg", "image/jpeg", "mov", "video/quicktime", "mp3", "audio/mpeg", "mp4", "video/mpeg4", "mpeg", "video/mpeg", "mpg", "video/mpeg", "png", "image/png", "qt", "video/quicktime", "vcf", "text/x-vcard", "vcs", "text/x-vcalendar", "wmv", "video/x-ms-wmv", "m4a", "audio/mp4a-latm"};

    private MimeTypes() {
    }

    public static final String getExtension(String fileName) {
        String extension;
        int dot;
        // Character 46 is '.'; a name with no dot, or ending in one, gives "". Example:
        // "Photo.JPG" gives "jpg".
        if ((dot = fileName.lastIndexOf(46)) >= 0 && dot < fileName.length() - 1) {
            extension = fileName.substring(dot + 1).toLowerCase();
        } else {
            extension = "";
        }

        return extension;
    }

    public static final String getMimeType(String fileName) {
        String extension = getExtension(fileName);
        String mimeType = "application/octet-stream";

        // Unknown extensions fall back to application/octet-stream; "clip.MP4" matches "mp4" and
        // gives "video/mpeg4".
        for(int index = 0; index < extensionMimePairs.length; index += 2) {
            if (extension.equals(extensionMimePairs[index])) {
                mimeType = extensionMimePairs[index + 1];
                break;
            }
        }

        return mimeType;
    }

    public static final String getExtensionForMime(String mimeType) {
        String extension = "";
        if (StringUtil.isNotEmpty(mimeType)) {
            // prefers the shortest extension registered for the type
            for(int index = 1; index < extensionMimePairs.length; index += 2) {
                // Matching ignores case, and a tie keeps the earlier entry; "image/jpeg" first
                // takes "jpeg", then the shorter "jpg".
                if (mimeType.equalsIgnoreCase(extensionMimePairs[index]) && (StringUtil.isEmpty(extension) || extension.length() > extensionMimePairs[index - 1].length())) {
                    extension = extensionMimePairs[index - 1];
                }
            }
        }

        return extension;
    }

    public static final String replaceExtension(String fileName, String mimeType) {
        String result = fileName;
        String extension;
        int dot;
        // The name is left as it is unless it has a dot that is not its last character and the
        // type maps to an extension. "pic.jpeg" with "image/jpeg" gives "pic.jpg", keeping the
        // dot.
        if ((dot = fileName.lastIndexOf(46)) >= 0 && dot < fileName.length() - 1 && StringUtil.isNotEmpty(extension = getExtensionForMime(mimeType))) {
            result = (new StringBuffer(String.valueOf(fileName.substring(0, dot + 1)))).append(extension).toString();
        }

        return result;
    }

    public static final boolean isVCard(String mimeType) {
        return "text/x-vcard".equalsIgnoreCase(mimeType);
    }

    public static final boolean isVCalendar(String mimeType) {
        return "text/x-vcalendar".equalsIgnoreCase(mimeType);
    }

    public static final boolean isImage(String mimeType) {
        boolean matches = false;
        // The family checks compare the lower-cased prefix, so "IMAGE/PNG" counts as an image.
        if (!StringUtil.isEmpty(mimeType)) {
            String lower = mimeType.toLowerCase();
            matches = lower.startsWith("image/");
        }

        return matches;
    }

    public static final boolean isVideo(String mimeType) {
        boolean matches = false;
        if (!StringUtil.isEmpty(mimeType)) {
            String lower = mimeType.toLowerCase();
            matches = lower.startsWith("video/");
        }

        return matches;
    }

    public static final boolean isAudio(String mimeType) {
        boolean matches = false;
        if (!StringUtil.isEmpty(mimeType)) {
            String lower = mimeType.toLowerCase();
            matches = lower.startsWith("audio/");
        }

        return matches;
    }

    public static final boolean isMap(String mimeType) {
        return "application/x-map".equalsIgnoreCase(mimeType);
    }
}
