package unnamed;

public abstract class ProfileFieldBase extends Settings
{

    /**
     * Set to FLAG_ACTIVE in the static block, so it names the same store slot as getFlagValue and
     * setFlagValue.
     */
    public static final int PUBLIC_KEY_ID;
    private static final int FLAG_ONLINE = 11;
    private static final int TEXT_LANGUAGE = 12;
    private static final int TEXT_TITLE = 14;
    private static final int COUNTER_MAX = 16;
    private static final int TEXT_SUBTITLE = 18;
    private static final int TEXT_KEY_ID = 20;
    private static final int FLAG_HIDDEN = 23;
    private static final int COUNTER_LIMIT = 24;
    private static final int FLAG_ACTIVE = 25;

    public ProfileFieldBase(String s, short word0)
    {
        super(s, word0);
    }

    /**
     * Each accessor reads or writes one numbered slot in the inherited store. Getters and setters
     * must share a constant, or a write lands where no read looks.
     */
    public final boolean isOnline()
    {
        return store.getBoolean(FLAG_ONLINE);
    }

    public final String getTitle()
    {
        return store.getString(TEXT_TITLE);
    }

    public final boolean setTitle(String s)
    {
        return store.setString(TEXT_TITLE, s);
    }

    public final String getSubtitle()
    {
        return store.getString(TEXT_SUBTITLE);
    }

    public final boolean setSubtitle(String s)
    {
        return store.setString(TEXT_SUBTITLE, s);
    }

    public final int getCounter()
    {
        return store.getInt(COUNTER_MAX);
    }

    public final void setCounter(int i)
    {
        store.setInt(COUNTER_MAX, i);
    }

    /**
     * getLimit and setLimit use slot 23, the FLAG_HIDDEN constant, not COUNTER_LIMIT.
     */
    public final int getLimit()
    {
        return store.getInt(FLAG_HIDDEN);
    }

    public final boolean setLimit(int i)
    {
        return store.setInt(FLAG_HIDDEN, i);
    }

    /**
     * Key id lives in slot 24, the COUNTER_LIMIT constant. The key name is a separate string slot.
     */
    public final int getKeyId()
    {
        return store.getInt(COUNTER_LIMIT);
    }

    public final boolean hasKeyId(int i)
    {
        return store.setInt(COUNTER_LIMIT, i);
    }

    public final int getFlagValue()
    {
        return store.getInt(FLAG_ACTIVE);
    }

    public final boolean setFlagValue(int i)
    {
        return store.setInt(FLAG_ACTIVE, i);
    }

    public final String getAccountId()
    {
        return store.getString(TEXT_KEY_ID);
    }

    public final boolean setAccountId(String s)
    {
        return store.setString(TEXT_KEY_ID, s);
    }

    public final String getLanguage()
    {
        return store.getString(TEXT_LANGUAGE);
    }

    static 
    {
        PUBLIC_KEY_ID = FLAG_ACTIVE;
    }
}
