/*
 * Builds and reads a six-field, newline-separated file description. buildFileMessage writes, in
 * order, a media-type hint, the file extension, a URL ending in "/file", the filename, the
 * checksum and the file id. splitFields splits such text and pads it to six fields.
 * setMimeFromFileInfo uses the hint, extension and name fields to set an attachment's description,
 * name and MIME type.
 */
package unnamed;

import java.util.Vector;

public final class FileShareUtil {

   private FileShareUtil() {
   }

   public static final String buildFileMessage(final String mimeType,
                                               final String filename,
                                               final String checksum,
                                               final String host,
                                               final int port,
                                               final String fileId) {
      final StringBuffer buffer = new StringBuffer();
      //Write the newline-separated fields that describe the file.
      String hint = "";
      final String extension = MimeTypes.getExtension(filename);

      // The first matching media check wins. Types that match none of them leave the hint empty,
      // but its line is still written.
      if (MimeTypes.isImage(mimeType)) {
         hint = "image";
      }
      else if (MimeTypes.isVCalendar(mimeType)) {
         hint = "calendar";
      }
      else if (MimeTypes.isVCard(mimeType)) {
         hint = "contact";
      }
      else if (MimeTypes.isAudio(mimeType)) {
         hint = "audio";
      }
      else if (MimeTypes.isVideo(mimeType)) {
         hint = "video";
      }
      buffer.append(hint).append('\n');
      buffer.append(extension).append('\n');
      if (port == 443) {
         buffer.append("https://");
      }
      else {
         buffer.append("http://");
      }
      buffer.append(host);
      if (port != 443 && port != 80) {
         buffer.append(':').append(port);
      }
      buffer.append("/").append("file\n");
      buffer.append(filename).append('\n');
      buffer.append(checksum).append('\n');
      buffer.append(fileId);
      return buffer.toString();
   }

   /**
    * Pads with empty strings so that elementAt(0) through elementAt(5) never go out of range.
    * Extra fields are kept.
    */
   public static final Vector splitFields(final String inputText) {
      final Vector vector = StringUtil.split(inputText, '\n');

      // Ensure that there are all of the fields.
      while (vector.size() < 6) {
         vector.addElement("");
      }

      return vector;
   }

   public static final void setMimeFromFileInfo(final ImAttachment attachment, final String info) {
      final Vector vector = FileShareUtil.splitFields(info);
      attachment.setDescription(info);

      final String hint = (String) vector.elementAt(0);
      // A "geo" hint, compared ignoring case, gets a fixed MIME type and a name from the string
      // table, and the remaining fields are ignored.
      if (hint.equalsIgnoreCase("geo")) {
         attachment.setMimeType("application/x-map");
         attachment.setName(StringTable.getString(1203));
         return;
      }

      String extension = (String) vector.elementAt(1);
      // A bare extension such as "jpg" becomes ".jpg" before it is compared with the name.
      if (!extension.startsWith(".")) {
         extension = "." + extension;
      }

      // Prefers field 3 as the name, falling back to field 5. The extension is then ensured on the
      // name.
      String name = (String) vector.elementAt(3);
      if (StringUtil.isEmpty(name)) {
         name = (String) vector.elementAt(5);
      }

      // A name "photo" with ".jpg" becomes "photo.jpg". A name already ending in the extension is
      // left unchanged.
      if (!name.endsWith(extension)) {
         name += extension;
      }
      attachment.setName(name);

      String mimeType = MimeTypes.getMimeType(name);
      // A 3GPP file whose hint is "audio" is given the audio MIME type instead of the video one.
      if (mimeType.equals("video/3gpp") && hint.equalsIgnoreCase("audio")) {
         mimeType = "audio/3gpp";
      }
      attachment.setMimeType(mimeType);
   }
}
