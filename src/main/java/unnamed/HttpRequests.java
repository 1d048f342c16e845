/*
 * Static helpers that set standard request headers on a MIDP HttpConnection and close connections
 * without throwing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class HttpRequests {
  public static final void setUserAgent(final HttpConnection connection) throws IOException {
    final DateFormatSettings formatSettings = ServiceLocator.getInstance();
    final String version = ((MIDlet) Config.midlet).getAppProperty("MIDlet-Version");
    final String profile = ((MIDlet) Config.midlet).getAppProperty("MicroEdition-Profile");
    final String configuration = ((MIDlet) Config.midlet).getAppProperty("MicroEdition-Configuration");
    // The User-Agent combines the version, profile and configuration properties from the
    // application descriptor with the device manufacturer and model, as ChatClient/1.0
    // (ClientVendor; version) (maker; model; J2ME/profile/configuration).
    connection.setRequestProperty("User-Agent", new StringBuffer().append("ChatClient/1.0 (ClientVendor; ").append(version).append(") (").append(formatSettings.getManufacturer())
            .append("; ").append(formatSettings.getModel()).append("; J2ME/").append(profile).append("/").append(configuration)
            .append(")").toString());
  }

  /**
   * Like the other setters, this must run while the connection is still in setup state; after that
   * setRequestProperty throws IOException.
   */
  public static final void setContentType(final HttpConnection connection, final String contentType) throws IOException {
    connection.setRequestProperty("Content-Type", contentType);
  }

  public static final void setContentLength(final HttpConnection connection, final long contentLength) throws IOException {
    connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
  }

  public static final void closeQuietly(final Connection conn, final boolean logErrors) {
    if (conn != null) {
      try {
        conn.close();
      } catch (Exception e) {
        if (logErrors) {
          Log.writeError(new StringBuffer().append("Failed to close ").append(conn.getClass().getName()).append("@").append(System.identityHashCode(conn)).toString(), e);
        }
      }
    }
  }

}
