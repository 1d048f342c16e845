/*
 * Every line goes through write. It goes to the console when level is above 0, then to each
 * enabled sink while the sinks list is locked. Errors are written as the text plus the throwable,
 * with a console stack trace at that same level.
 */
package unnamed;

import java.util.Vector;

import com.bridatix.publics.LogSink;

/**
 * Static logger: each line goes to every enabled LogSink, and to the console when the local debug
 * level (umx-default-local-debug-level) is above 0.
 */
public final class Log {
  public static int level = 0;
  public static boolean verbose = false;
  private static final Vector sinks = new Vector();

  public static void addListener(LogSink sink) {
    synchronized (sinks) {
      // Adding a sink twice keeps one entry, so it never gets the same line twice.
      if (!sinks.contains(sink)) {
        sinks.addElement(sink);
      }
    }
  }

  public static void removeListener(LogSink sink) {
    synchronized (sinks) {
      sinks.removeElement(sink);
    }
  }

  public static void write(String text) {
    if (level > 0) {
      System.out.println(text);
    }
    // Sinks are called while the list is locked, so another thread that adds or removes a sink
    // waits until the write finishes.
    synchronized (sinks) {
      for (int i = 0; i < sinks.size(); i++) {
        LogSink sink = (LogSink) sinks.elementAt(i);
        if (sink.isEnabled()) {
          sink.write(text, true);
        }
      }
    }
  }

  public static void debug(String text) {
    write(text);
  }

  public static void writeError(String text, Throwable error) {
    write(text + " " + error);
    if (level > 0 && error != null) {
      error.printStackTrace();
    }
  }

  public static void writeException(Throwable error) {
    writeError("Exception:", error);
  }

  /** Flushes the sinks, then drops them. */
  public static void reset() {
    synchronized (sinks) {
      for (int i = 0; i < sinks.size(); i++) {
        ((LogSink) sinks.elementAt(i)).flush();
      }
      sinks.removeAllElements();
    }
  }
}
