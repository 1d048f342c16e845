/*
 * Declares message lookup by id, by key within a thread, the latest message, and saving.
 */
package com.bridatix.common.im;

import unnamed.MessageDetails;

public interface MessageDAO {

  public MessageDetails findById(long id);

  public MessageDetails findByKey(String key, long threadId);

  public MessageDetails findLast();

  public void save(MessageDetails message);
}
