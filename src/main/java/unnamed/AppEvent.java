package unnamed;

import java.util.Hashtable;

/** An event of a numbered type from a source, with optional properties. */
public class AppEvent {
  public int type;
  public Object source;
  public Hashtable properties;

  public AppEvent(int type, Object source, Hashtable properties) {
    this.type = type;
    this.source = source;
    this.properties = properties;
  }

  public Object getProperty(String key) {
    // An event built without properties answers null for every key instead of failing.
    return properties == null ? null : properties.get(key);
  }
}
