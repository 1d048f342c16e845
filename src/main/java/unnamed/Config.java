/*
 * Keeps application-wide references, settings and state flags as public static fields with no
 * methods, so every class reads and writes the same single copy directly. The class itself sets
 * nothing: the three object references stay null and loggingLevel stays 0 until assigned. Code
 * that runs before that assignment must allow for null references and default values.
 */
package unnamed;

import com.bridatix.publics.BaseMidlet;

/**
 * Global context: the midlet, the scheduler, the screen manager, the flags BaseMidlet reads from
 * the JAD and the runtime state flags. Flags nothing sets keep their default, false.
 */
public final class Config {
  /**
   * Plain statics with no locking or volatile: a write made on one thread is not guaranteed to be
   * seen on another without outside synchronisation.
   */
  public static BaseMidlet midlet;
  public static TimerThread scheduler;
  public static ScreenManager screenManager;

  /**
   * The only numeric setting here; it starts at 0 like any unassigned int field.
   */
  public static int loggingLevel;
  public static boolean pushEnabled;
  public static boolean touchMode;
  public static boolean debugMode;
  public static boolean inlineEditing;
  public static boolean hideAllText;
  public static boolean hideSecureText;
  public static boolean showIcons;
  public static boolean removeBackKey;
  public static boolean uiOrientation;
  public static boolean encryptionEnabled;
  public static boolean useDialog;
  public static boolean smallIconsSupport;

  /**
   * Each of these can be read and changed from anywhere, so its value at a given moment depends on
   * the last writer.
   */
  public static boolean paused;
  public static boolean running;
  public static boolean suspended;
  public static boolean exiting;
  public static boolean homeDisabled;
  public static boolean unlocked;
  public static boolean profileOpened;
  public static boolean corrupted;
  public static boolean destroyLocked;

  /**
   * Like the fields above, each of these has no accessor, so a change takes effect for every
   * reader at once.
   */
  public static boolean altKeyMapping;
  public static boolean altLayout;
  public static boolean altPanelEnabled;
  public static boolean alternateLayout;
  public static boolean autoDownload;
  public static boolean autoSend;
  public static boolean centerSoftKey;
  public static boolean compactCommands;
  public static boolean compactFieldImages;
  public static boolean compactLayout;
  public static boolean compactMode;
  public static boolean compactUi;
  public static boolean demo;
  public static boolean directChatEnabled;
  public static boolean disableFocusScrolling;
  public static boolean dismissOnCommand;
  public static boolean enabled;
  public static boolean extraMenuEnabled;
  public static boolean featureOn;
  public static boolean hasBackKey;
  public static boolean isLite;
  public static boolean isTogglable;
  public static boolean lowMemory;
  public static boolean nativeTextInput;
  public static boolean offline;
  public static boolean promptEnabled;
  public static boolean promptReset;
  public static boolean readOnly;
  public static boolean resizeNotify;
  public static boolean restricted;
  public static boolean retryEnabled;
  public static boolean rightToLeft;
  public static boolean showDialogs;
  public static boolean showEditAction;
  public static boolean showSmsButton;
  public static boolean simpleMenus;
  public static boolean simpleUi;
  public static boolean toolbarMode;
  public static boolean useBackCommand;
  public static boolean usePanelButtons;
}
