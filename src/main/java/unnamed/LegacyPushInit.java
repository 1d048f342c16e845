package unnamed;

/**
 * Set up by SSM beside the PushHandler when umx-sms-port is set. Pushes reach the handler through
 * SSM.sendMessage, so constructing this has nothing further to register.
 */
public final class LegacyPushInit {
   /**
    * Holds no state, so constructing it has no effect.
    */
   public LegacyPushInit() {
   }
}
