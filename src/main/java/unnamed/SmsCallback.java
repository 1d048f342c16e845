package unnamed;

/**
 * Receives text through onText and completion through onDone.
 */
public abstract interface SmsCallback
{
  public abstract void onText(String text);

  public abstract void onDone();
}
