package unnamed;

/**
 * Receives the code of the self-sent registration SMS through onCodeVerified, and a failed send
 * through onCodeMismatch.
 */
public abstract interface SmsCallback
{
  public abstract void onCodeVerified(String code);

  public abstract void onCodeMismatch();
}
