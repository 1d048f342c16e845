package unnamed;

/**
 * Persistent settings of one app, kept as numbered slots in a GeneralProperties store. Slots 1 to
 * 10 belong to this class; subclasses use higher numbers.
 */
public abstract class Settings
{
    /**
     * Slot numbers are the stored keys, so renumbering them loses saved values.
     */
    private static final int FLAG_RECORDING = 1;
    private static final int FLAG_SHOWING = 2;
    private static final int VALUE_MODE = 3;
    private static final int FLAG_LOCKED = 4;
    private static final int FLAG_MUTED = 5;
    private static final int TEXT_STATUS = 6;
    private static final int FLAG_PROMPT = 7;
    private static final int FLAG_KEEP_LOGGED_IN = 8;
    private static final int ICON_RECORD_ID = 9;
    /**
     * Subclasses must use slots above 10 so they do not overlap these.
     */
    private static final int FLAG_VERIFIED = 10;

    public GeneralProperties store;

    public Settings(String storeName, short ownerId)
    {
        store = new GeneralProperties(storeName, ownerId, false);
    }

    public abstract String getTitle();

    public abstract boolean setTitle(String s);

    public abstract String getSubtitle();

    public abstract boolean setSubtitle(String s);

    public abstract void setEnabled(boolean enabled);

    public abstract void setAutoSave(boolean autoSave);

    public abstract String getName();

    public abstract boolean setName(String name);

    public abstract String getHost();

    public abstract boolean setHost(String host);

    public abstract String getPassword();

    public final void save()
    {
        store.save();
    }

    /**
     * Same as save: both write the store.
     */
    public final void flush()
    {
        store.save();
    }

    public final void close()
    {
        store.close();
    }

    public final boolean isRecording()
    {
        return store.getBoolean(FLAG_RECORDING);
    }

    public final void setRecording(boolean b)
    {
        store.setBoolean(FLAG_RECORDING, b);
    }

    /**
     * The caller's default applies until the flag is first written.
     */
    public final boolean isShowing(boolean def)
    {
        return store.getBoolean(FLAG_SHOWING, def);
    }

    public final void setShowing(boolean b)
    {
        store.setBoolean(FLAG_SHOWING, b);
    }

    /**
     * The new-message alert (SoundAlert: 1 vibrates, 2 the default tone, 3 the message sound);
     * nothing in this part of the program sets it, so the message sound plays.
     */
    public final int getMode()
    {
        return store.getInt(VALUE_MODE, 3);
    }

    public final void setMode(int mode)
    {
        store.setInt(VALUE_MODE, mode);
    }

    public final boolean isLocked()
    {
        return store.getBoolean(FLAG_LOCKED);
    }

    public final void setLocked(boolean b)
    {
        store.setBoolean(FLAG_LOCKED, b);
    }

    public final boolean isMuted()
    {
        return store.getBoolean(FLAG_MUTED);
    }

    public final String getStatusText()
    {
        return store.getString(TEXT_STATUS);
    }

    /**
     * True when the name equals the stored status text.
     */
    public final boolean checkName(String name)
    {
        // A null name never matches, even when no status text is stored.
        return name != null && name.equals(getStatusText());
    }

    /**
     * The prompt flag is read with the caller's default until it is first written.
     */
    public final boolean getPromptFlag(boolean def)
    {
        return store.getBoolean(FLAG_PROMPT, def);
    }

    public final void setPromptFlag(boolean b)
    {
        store.setBoolean(FLAG_PROMPT, b);
    }

    public final boolean isKeepLoggedIn()
    {
        // Defaults to true, so a fresh store keeps the user logged in.
        return store.getBoolean(FLAG_KEEP_LOGGED_IN, true);
    }

    public final void setKeepLoggedIn(boolean b)
    {
        store.setBoolean(FLAG_KEEP_LOGGED_IN, b);
    }

    public final int getIconRecordId()
    {
        return store.getInt(ICON_RECORD_ID);
    }

    public final void setIconRecordId(int id)
    {
        store.setInt(ICON_RECORD_ID, id);
    }

    /**
     * Set once the phone number has been verified; cleared when the account changes.
     */
    public final boolean isVerified()
    {
        return store.getBoolean(FLAG_VERIFIED);
    }

    public final void setVerified(boolean b)
    {
        store.setBoolean(FLAG_VERIFIED, b);
    }

    /**
     * True when the stored values could not be read, so the app starts as on a first run.
     */
    public final boolean needsRefresh()
    {
        return store.failed;
    }
}
