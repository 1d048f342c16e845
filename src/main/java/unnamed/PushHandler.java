/*
 * Handles a push. On resume it clears the pending alert and asks the MIDlet to resume, then logs
 * and returns the handler's result, or 0 when there is no handler.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class PushHandler {
   public int pendingAlert = -1;
   public IncomingMessageHandler handler = null;

   public final int handlePush(String message, int type, boolean resume) {
      int alert = 0;
      if(resume) {
         this.pendingAlert = -1;
         ((MIDlet)Config.midlet).resumeRequest();
      }

      if(this.handler != null) {
         alert = this.handler.handle(message, type, resume);
      }

      StringBuffer buffer;
      Log.write((buffer = new StringBuffer("exiting handlePush, alert: valid=")).append(alert).toString());
      return alert;
   }
}
