/*
 * A record store exception for this app, with or without a message.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class SsmException extends RecordStoreException {
   public SsmException() {
   }

   public SsmException(String message) {
      super(message);
   }
}
