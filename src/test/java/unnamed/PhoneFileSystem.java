package unnamed;

import java.util.Map;

import org.microemu.cldc.file.FileSystem;

/**
 * MicroEmulator's file system (the --impl of start.sh) with its root fixed where user.home points
 * as the phone starts, so that phones started one after another in one JVM keep their own files.
 */
public class PhoneFileSystem extends FileSystem {
  public void registerImplementation(Map parameters) {
    // Set on every registration, so each phone started later in the same JVM gets the root under
    // its own user.home.
    parameters.put(fsRootConfigProperty, System.getProperty("user.home") + "/.microemulator/filesystem");
    super.registerImplementation(parameters);
  }
}
