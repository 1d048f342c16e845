/*
 * Persistent settings of the IM client, kept in the store named SsmImProps with owner id 1. Each
 * accessor reads or writes one slot, numbered PUBLIC_KEY_ID plus a fixed offset. The slots cover
 * sync timing and retry count, account name, host and password, an SMS verification in progress,
 * and help and push preferences. Setters that return boolean hand back the store's own result,
 * while the void setters drop it.
 */
package unnamed;

public final class SsmSettings extends ProfileFieldBase {
  /**
   * The offsets name stored values, so each must stay unique and unchanged; reusing one would make
   * two settings share a slot.
   */
  private static final int keyEnabled = PUBLIC_KEY_ID + 6;
  private static final int keyAutoSave = PUBLIC_KEY_ID + 1;
  private static final int keyLastTime = PUBLIC_KEY_ID + 2;
  private static final int keyTimeout = PUBLIC_KEY_ID + 3;
  private static final int keyCount = PUBLIC_KEY_ID + 4;
  private static final int keyFlag = PUBLIC_KEY_ID + 7;
  private static final int keyName = PUBLIC_KEY_ID + 8;
  private static final int keyHost = PUBLIC_KEY_ID + 9;
  private static final int keyPassword = PUBLIC_KEY_ID + 10;
  private static final int keySmsToSelfFailed = PUBLIC_KEY_ID + 5;
  private static final int keyHelpShown = PUBLIC_KEY_ID + 11;
  private static final int keySmsPending = PUBLIC_KEY_ID + 12;
  private static final int keySmsCode = PUBLIC_KEY_ID + 13;
  private static final int keySmsCountryCode = PUBLIC_KEY_ID + 14;
  private static final int keySmsPhoneNumber = PUBLIC_KEY_ID + 15;
  private static final int keyPushEnabled = PUBLIC_KEY_ID + 16;
  private static final int keyPushFlags = PUBLIC_KEY_ID + 17;

  public SsmSettings() {
    super("SsmImProps", (short) 1);
  }

  public final boolean isEnabled() {
    return this.store.getBoolean(keyEnabled);
  }

  public final void setEnabled(boolean enabled) {
    this.store.setBoolean(keyEnabled, enabled);
  }

  public final boolean isAutoSave() {
    return this.store.getBoolean(keyAutoSave);
  }

  public final void setAutoSave(boolean autoSave) {
    this.store.setBoolean(keyAutoSave, autoSave);
  }

  /**
   * Reads 0 when nothing has been stored yet, because that is the default given here.
   */
  public final long getLastSyncTime() {
    return this.store.getLong(keyLastTime, 0L);
  }

  public final boolean setLastSyncTime(long l) {
    return this.store.setLong(keyLastTime, l);
  }

  /**
   * No default is passed, so an unset interval comes from the store's own default.
   */
  public final long getSyncInterval() {
    return this.store.getLong(keyTimeout);
  }

  public final boolean updateSyncInterval(long l) {
    return this.store.setLong(keyTimeout, l);
  }

  public final int getRetryCount() {
    return this.store.getInt(keyCount);
  }

  public final boolean updateRetryCount(int cnt) {
    return this.store.setInt(keyCount, cnt);
  }

  public final boolean isFlagged() {
    return this.store.getBoolean(keyFlag);
  }

  public final boolean updateFlag(boolean flag) {
    return this.store.setBoolean(keyFlag, flag);
  }

  /**
   * getHost reads and setHost writes the slot keyName, and the name pair uses keyHost. Each getter
   * matches its setter, so values round-trip.
   */
  public final String getHost() {
    return this.store.getString(keyName);
  }

  public final boolean setHost(String host) {
    return this.store.setString(keyName, host);
  }

  public final String getName() {
    return this.store.getString(keyHost);
  }

  public final boolean setName(String name) {
    return this.store.setString(keyHost, name);
  }

  public final String getPassword() {
    return this.store.getString(keyPassword);
  }

  public final boolean setPassword(String pwd) {
    return this.store.setString(keyPassword, pwd);
  }

  public final void setSmsToSelfFailed(boolean failed) {
    this.store.setBoolean(keySmsToSelfFailed, failed);
  }

  /**
   * Once set, the help dialog is not shown again in later runs.
   */
  public final boolean isHelpShown() {
    return this.store.getBoolean(keyHelpShown);
  }

  public final void setHelpShown(boolean shown) {
    this.store.setBoolean(keyHelpShown, shown);
  }

  /**
   * An SMS verification under way is kept with its code and number, so the next start resumes it.
   */
  public final boolean isPending() {
    return this.store.getBoolean(keySmsPending);
  }

  public final void setPending(boolean pending) {
    this.store.setBoolean(keySmsPending, pending);
  }

  /**
   * Code, country code and number are stored as separate strings. Until written, each reads back
   * as whatever the store returns for an unset slot.
   */
  public final String getCode() {
    return this.store.getString(keySmsCode);
  }

  public final void setCode(String code) {
    this.store.setString(keySmsCode, code);
  }

  public final String getCountryCode() {
    return this.store.getString(keySmsCountryCode);
  }

  public final void setCountryCode(String countryCode) {
    this.store.setString(keySmsCountryCode, countryCode);
  }

  public final String getPhoneNumber() {
    return this.store.getString(keySmsPhoneNumber);
  }

  public final void setPhoneNumber(String phoneNumber) {
    this.store.setString(keySmsPhoneNumber, phoneNumber);
  }

  /**
   * Whether push notifications are wanted; on until the user turns them off.
   */
  public final boolean isPushEnabled() {
    return this.store.getBoolean(keyPushEnabled, true);
  }

  public final void setPushEnabled(boolean enabled) {
    this.store.setBoolean(keyPushEnabled, enabled);
  }

  /**
   * The push option bits of the notification settings: 16 and 4.
   */
  public final int getFlags() {
    // Read with no default, so an unset slot gives the store's default int rather than any of the
    // option bits.
    return this.store.getInt(keyPushFlags);
  }

  public final void setFlags(int flags) {
    // The whole int is replaced, so a caller changing one bit must read, modify and write it back.
    this.store.setInt(keyPushFlags, flags);
  }
}
