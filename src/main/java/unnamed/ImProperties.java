package unnamed;

/**
 * Persisted settings, each stored under an offset from PUBLIC_KEY_ID. Changing an offset means
 * reads no longer find values written under the old key.
 */
public final class ImProperties extends ProfileFieldBase {
  private static final int keyEnabled = PUBLIC_KEY_ID + 6;
  private static final int keyAutoSave = PUBLIC_KEY_ID + 1;
  private static final int keyLastTime = PUBLIC_KEY_ID + 2;
  private static final int keyTimeout = PUBLIC_KEY_ID + 3;
  private static final int keyCount = PUBLIC_KEY_ID + 4;
  private static final int keyFlag = PUBLIC_KEY_ID + 7;
  private static final int keyName = PUBLIC_KEY_ID + 8;
  private static final int keyHost = PUBLIC_KEY_ID + 9;
  private static final int keyPassword = PUBLIC_KEY_ID + 10;

  public ImProperties() {
    super("SsmImProps", (short) 1);
  }

  public final boolean isEnabled() {
    return this.store.getBoolean(keyEnabled);
  }

  public final void setEnabled(boolean enabled) {
    this.store.putBoolean(keyEnabled, enabled);
  }

  public final boolean isAutoSave() {
    return this.store.getBoolean(keyAutoSave);
  }

  public final void setAutoSave(boolean aucoSave) {
    this.store.putBoolean(keyAutoSave, aucoSave);
  }

  public final long getLastTime() {
    return this.store.getLong(keyLastTime, 0L);
  }

  /**
   * Setters return the store's result from the put.
   */
  public final boolean setLastTime(long l) {
    return this.store.putLong(keyLastTime, l);
  }

  public final long getTimeout() {
    return this.store.readLong(keyTimeout);
  }

  public final boolean setTimeout(long l) {
    return this.store.putLong(keyTimeout, l);
  }

  public final int getCount() {
    return this.store.getInt(keyCount);
  }

  public final boolean setCount(int cnt) {
    return this.store.putInt(keyCount, cnt);
  }

  public final boolean isFlag() {
    return this.store.getBoolean(keyFlag);
  }

  public final boolean setFlag(boolean flag) {
    return this.store.putBoolean(keyFlag, flag);
  }

  /**
   * Host is kept under keyName and the name under keyHost. Each getter reads the key its matching
   * setter writes, so values round-trip.
   */
  public final String getHost() {
    return this.store.getString(keyName);
  }

  public final boolean setHost(String host) {
    return this.store.putString(keyName, host);
  }

  public final String getName() {
    return this.store.getString(keyHost);
  }

  public final boolean setName(String name) {
    return this.store.putString(keyHost, name);
  }

  public final String getPassword() {
    return this.store.getString(keyPassword);
  }

  public final boolean setPassword(String pwd) {
    return this.store.putString(keyPassword, pwd);
  }
}
