package unnamed;

public final class BuddyListRequest extends AbstractKeyedTask
{
    private boolean isOwn;
    private boolean done;

    /**
     * The name argument is not used.
     */
    public BuddyListRequest(AppState2 state, JsonMap json, boolean flag, String name)
    {
        super(state, json);
        done = false;
        isOwn = flag;
    }

    public final void markDone()
    {
        done = true;
    }

    public final void update()
    {
        ContactUpdater contactUpdater;
        (contactUpdater = new ContactUpdater()).allowCreate = isOwn;
        // Contacts updated after markDone are forced hidden; creating contacts is allowed only for
        // the own list.
        contactUpdater.forceHidden = done;
        if (data != null)
        {
            JsonList ets = data.getArray("buddy");
            JsonMap buddy = null;
            if (ets != null)
            {
                int count = ets.size();
                for (int i = 0; i < count; i++)
                {
                    buddy = ets.getObject(i);
                    contactUpdater.updateContact(client, buddy);
                }
                
            }
            else
            {
                buddy = data.getObject("buddy");
                contactUpdater.updateContact(client, buddy);
            }            
            
        }
    }
}
