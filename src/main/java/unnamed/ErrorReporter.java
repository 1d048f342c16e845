/*
 * Stores an error code and message; update passes them to the client's UI handler and skips the
 * initial code 0. The cancelled flag is set by cancel and is not read here.
 */
package unnamed;

public class ErrorReporter implements Updatable {
   public SsmImClient context;
   public int errorCode = 0;
   public String errorMessage = null;
   public boolean cancelled = false;

   public ErrorReporter(SsmImClient context) {
      this.context = context;
   }

   public final void setError(int errorCode, String errorMessage) {
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
   }

   public final void cancel() {
      this.cancelled = true;
   }

   public void update() {
      if(this.errorCode != 0) {
         this.context.uiHandler.onError(this.errorCode, this.errorMessage);
      }

   }
}
