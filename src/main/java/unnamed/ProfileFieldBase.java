/*
 * Typed accessors over the inherited store: each getter or setter reads or writes one fixed
 * integer slot, and the boolean setters return whatever the store's set call returns. isOnline and
 * getLanguage only read; nothing here checks values or ties slots together.
 */
package unnamed;

public abstract class ProfileFieldBase extends Settings
{

    /**
     * Set to BIRTH_DAY in the static block, so it names the same store slot as getBirthDay and
     * setBirthDay.
     */
    public static final int PUBLIC_KEY_ID;
    /**
     * Slot numbers in the inherited store; changing one moves where that value is read and
     * written, so data saved earlier would be found under a different field.
     */
    private static final int FLAG_ONLINE = 11;
    private static final int TEXT_LANGUAGE = 12;
    private static final int TEXT_TITLE = 14;
    private static final int COUNTER_MAX = 16;
    private static final int TEXT_SUBTITLE = 18;
    private static final int TEXT_KEY_ID = 20;
    private static final int BIRTH_YEAR = 23;
    private static final int BIRTH_MONTH = 24;
    private static final int BIRTH_DAY = 25;

    public ProfileFieldBase(String storeName, short ownerId)
    {
        super(storeName, ownerId);
    }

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

    /**
     * Unlike the other setters this one drops the store's result, so callers cannot tell whether
     * the write took effect.
     */
    public final void setCounter(int i)
    {
        store.setInt(COUNTER_MAX, i);
    }

    /**
     * Year of the birthday, in slot 23; 0 means no birthday is stored.
     */
    public final int getBirthYear()
    {
        return store.getInt(BIRTH_YEAR);
    }

    public final boolean setBirthYear(int i)
    {
        return store.setInt(BIRTH_YEAR, i);
    }

    /**
     * Month of the birthday, zero-based as in Calendar, in slot 24.
     */
    public final int getBirthMonth()
    {
        return store.getInt(BIRTH_MONTH);
    }

    public final boolean setBirthMonth(int i)
    {
        return store.setInt(BIRTH_MONTH, i);
    }

    public final int getBirthDay()
    {
        return store.getInt(BIRTH_DAY);
    }

    public final boolean setBirthDay(int i)
    {
        return store.setInt(BIRTH_DAY, i);
    }

    /**
     * Account id text uses slot 20, apart from title in 14 and subtitle in 18.
     */
    public final String getAccountId()
    {
        return store.getString(TEXT_KEY_ID);
    }

    public final boolean setAccountId(String s)
    {
        return store.setString(TEXT_KEY_ID, s);
    }

    /**
     * No setter for language is declared here; slot 12 is only read.
     */
    public final String getLanguage()
    {
        return store.getString(TEXT_LANGUAGE);
    }

    static 
    {
        PUBLIC_KEY_ID = BIRTH_DAY;
    }
}
