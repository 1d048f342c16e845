/*
 * Gives typed access to settings stored in GeneralProperties under integer keys, with fixed keys
 * for device, account and session values. Each setter passes a group number of 20000 plus the key
 * divided by 100 with integer division, so key 35 goes to group 20000 and key 235 to group 20002.
 * The getters for session token and account key read without a default, while the other named
 * getters supply one.
 */
package unnamed;

public final class UserProfile
{
    private final GeneralProperties settings;

    public final String getDeviceId()
    {
        return getStringSetting(35, "0");
    }

    /**
     * Empty input or the literal text "null" is stored as "0", the same value getDeviceId returns
     * by default.
     */
    public final boolean setDeviceId(String v)
    {
        if(StringUtil.isEmpty(v) || "null".equals(v))
        {
            v = "0";
        }
        return setStringSetting(35, v);
    }

    public final String getImei()
    {
        return getStringSetting(235, "");
    }

    public final boolean setImei(String v)
    {
        return setStringSetting(235, v);
    }

    public final String getUid()
    {
        return getStringSetting(238, "");
    }

    public final boolean setUid(String v)
    {
        return setStringSetting(238, v);
    }

    public final String getDeviceModel()
    {
        return getStringSetting(39, "");
    }

    public final boolean setDeviceModel(String v)
    {
        return setStringSetting(39, v);
    }

    public final String getOsVersion()
    {
        return getStringSetting(40, "0");
    }

    public final boolean setOsVersion(String v)
    {
        // Empty input is stored as "0", matching getOsVersion's default.
        if(StringUtil.isEmpty(v))
        {
            v = "0";
        }
        return setStringSetting(40, v);
    }

    public final String getSessionToken()
    {
        // No default is passed, so a missing value is whatever GeneralProperties.getString returns
        // for an absent key.
        return settings.getString(36);
    }

    public final String getAccountKey()
    {
        return settings.getString(38);
    }

    public final boolean setSessionToken(String v)
    {
        return setStringSetting(36, v);
    }

    public final boolean setAccountKey(String v)
    {
        return setStringSetting(38, v);
    }

    public final String getLocale()
    {
        return getStringSetting(37, "");
    }

    public final boolean setLocale(String v)
    {
        return setStringSetting(37, v);
    }

    public final String getCarrier()
    {
        return getStringSetting(234, "");
    }

    public final boolean setCarrier(String v)
    {
        return setStringSetting(234, v);
    }

    public final String getRegion()
    {
        return getStringSetting(237, "");
    }

    public final boolean setRegion(String v)
    {
        return setStringSetting(237, v);
    }

    public UserProfile(GeneralProperties s)
    {
        settings = s;
    }

    public final String getStringSetting(int i, String s)
    {
        return settings.getString(i, s);
    }

    public final int getIntSetting(int i, int j)
    {
        return settings.getInt(i, j);
    }

    public final long getLongSetting(int i, long l)
    {
        return settings.getLong(i, l);
    }

    /**
     * For example key 238 is saved in group 20000 + 238 / 100 = 20002.
     */
    public final boolean setStringSetting(int i, String v)
    {
        return settings.setString(i, v, 20000 + i / 100);
    }

    public final boolean setIntSetting(int i, int v)
    {
        return settings.setInt(i, v, 20000 + i / 100);
    }

    public final boolean setLongSetting(int i, long v)
    {
        return settings.setLong(i, v, 20000 + i / 100);
    }

    public final boolean setBytesSetting(int i, byte []v)
    {
        return settings.setBytes(i, v, 20000 + i / 100);
    }

    public final byte[] getBytesSetting(int i, byte []v)
    {
        return settings.getBytes(i, v);
    }

    /**
     * Persists through save, whereas closeSettings calls purge.
     */
    public final void flushSettings()
    {
        settings.save();
    }

    public final void closeSettings()
    {
        settings.purge();
    }

    /**
     * Frame header flags for the messaging socket: bit 0 marks a body sent without encryption.
     */
    public final int getFlags()
    {
        return ProvisioningManager.isMsgCryptoEnabled() ? 0 : 1;
    }

    /**
     * Reports the failed flag of the underlying settings.
     */
    public final boolean hasFailed()
    {
        return settings.failed;
    }
}
