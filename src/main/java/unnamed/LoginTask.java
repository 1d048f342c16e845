package unnamed;

/**
 * Signs in again after the server dropped the session or push was invalidated; a successful
 * sign-in starts the session again.
 */
public final class LoginTask extends HttpRequestTask {
   public LoginTask(SsmImClient client, boolean sync) {
      super(client);
   }

   public final String toString() {
      return "LoginTask";
   }

   public final void waitUntilReady() throws InterruptedException {
      ServiceFlags.markFlag(2);
      // Hands the sign-in to a new SsmSignInCommand for the same client.
      new SsmSignInCommand(owner).waitUntilReady();
   }
}
