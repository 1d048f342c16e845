/*
 * Applies the buddy entries of a JSON response to contacts through a ContactUpdater, with one
 * updateContact call per entry. The constructor flag becomes the updater's allowCreate. markDone,
 * if it is called before update, sets forceHidden.
 */
package unnamed;

public final class BuddyListRequest extends AbstractKeyedTask
{
    private boolean isOwn;
    private boolean done;

    public BuddyListRequest(SsmImClient state, JsonObject json, boolean flag, String name)
    {
        super(state, json);
        done = false;
        isOwn = flag;
    }

    public final void markDone()
    {
        done = true;
    }

    /**
     * "buddy" may be an array of objects or a single object, and both go through the same updater;
     * nothing happens when json is null.
     */
    public final void update()
    {
        ContactUpdater contactUpdater;
        (contactUpdater = new ContactUpdater()).allowCreate = isOwn;
        contactUpdater.forceHidden = done;
        if (json != null)
        {
            JsonArray ets = json.getArray("buddy");
            JsonObject buddy = null;
            if (ets != null)
            {
                int count = ets.size();
                for (int i = 0; i < count; i++)
                {
                    buddy = ets.getObject(i);
                    contactUpdater.updateContact(context, buddy);
                }
                
            }
            else
            {
                buddy = json.getObject("buddy");
                contactUpdater.updateContact(context, buddy);
            }            
            
        }
    }
}
