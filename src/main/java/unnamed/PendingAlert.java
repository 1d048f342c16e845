/*
 * A dialog paired with the event id it was queued for.
 */
package unnamed;

public final class PendingAlert {
	public Dialog alert;
    public long alertId;

    PendingAlert() {}
}
