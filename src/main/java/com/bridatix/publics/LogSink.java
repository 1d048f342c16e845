/*
 * Receives log text, with an enabled check and a flush.
 */
package com.bridatix.publics;

public interface LogSink {

  void write(String data, boolean newline);

  boolean isEnabled();

  void flush();

}
