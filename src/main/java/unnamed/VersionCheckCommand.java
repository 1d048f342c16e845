/*
 * Reads a version object from a JSON response and tells the status listener whether an update is
 * available; a critical update also stops the command queue.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class VersionCheckCommand extends AbstractKeyedTask {

  public VersionCheckCommand(final SsmImClient owner, final JsonObject json) {
    super(owner, json);
  }

  public final void update() {
    final StatusListener listener = this.context.notifier;
    if (listener == null) {
      return;
    }

    JsonObject version = this.json.getObject("version");
    String newVersion = version.getString("newversion", null);
    boolean critical = version.getBoolean("critical", false);
    String downloadUrl = version.getString("downloadurl", null);
    boolean isLatestVersion = true;
    // The app counts as current when newversion is empty or equals MIDlet-Version, or when there
    // is no download URL; otherwise the offer's last argument is true only for a non-critical
    // update.
    if (StringUtil.isNotEmpty(newVersion) && !newVersion.equals(((MIDlet) Config.midlet).getAppProperty("MIDlet-Version"))) {
      isLatestVersion = false;
    }

    if (isLatestVersion || !StringUtil.isNotEmpty(downloadUrl)) {
      listener.onUpToDate();
    } else {
      listener.onResult(newVersion, downloadUrl, "", !critical);
      if (critical) {
        this.context.commandQueue.stop();
      }
    }
  }
}
