/*
 * Registered as a log sink from construction, it keeps up to MAX_LINES lines in memory and
 * rebuilds the whole text item on each new line. onChildAdded keeps the scroll view sized to the
 * header panel and, unless scroll lock is on, scrolled to the end. visit runs the menu commands,
 * several of which only flip the flags that write and handleKeyEvent read.
 */
package unnamed;

import java.util.Vector;

import com.bridatix.publics.LogSink;

/**
 * Diagnostics screen that App.syncScreen opens once the unlock key sequence has been typed. It
 * shows the log lines written since it was created, and its options menu holds the built-in debug
 * commands (StringTable ids 3 to 18).
 */
public final class SharedScreen extends GameScreen implements LogSink {
  /**
   * Each of these twelve ids has a matching case in visit; an id added here without a case would
   * do nothing beyond the superclass handling.
   */
  private static final int[] COMMANDS = { 4, 14, 12, 13, 7, 10, 11, 8, 18, 3, 17, 6 };
  /** Oldest lines are dropped past this count. */
  private static final int MAX_LINES = 200;
  private final Vector lines = new Vector();
  private final ScrollView view = new ScrollView();
  private final ParsedTextItem text = new ParsedTextItem();
  private boolean logPaused = false;
  private boolean scrollLock = false;
  private boolean logKeys = false;
  private boolean english = false;
  /** Set while a line is added, so lines logged by the update itself are not added again. */
  private boolean writing = false;

  public SharedScreen() {
    setTitle(StringTable.getString(9) + Config.midlet.getAppProperty("MIDlet-Version"));
    Log.addListener(this);
  }

  public final boolean initComponents() {
    boolean ready = super.initComponents();
    if (ready) {
      getHeaderPanel().addChild(this.view);
      this.text.setCookingType(-1);
      this.text.setPadding(4);
      this.view.addToContent(this.text);
    }
    return ready;
  }

  /**
   * Example: text 500 high in a panel 300 high moves the content to 200 so the last lines show;
   * shorter text clamps to 0.
   */
  public final void onChildAdded(Widget child) {
    int width = child.getWidth();
    this.text.setWidth(width);
    this.view.setSize(width, child.getHeight());
    this.view.setContentSize(width, this.text.getHeight());
    if (!this.scrollLock) {
      this.view.moveContent(0, Math.max(0, this.text.getHeight() - child.getHeight()));
    }
  }

  public final int[] getLeftButtonLabels() {
    return COMMANDS;
  }

  public final void layoutBody() {
    setLeftButton(1097);
    setRightButton(1016);
  }

  public final void onLeftPressed() {
    dismissMenu();
  }

  public final void onRightPressed() {
    popChild();
  }

  public final boolean handleKeyEvent(int keyCode, int action) {
    if (this.logKeys) {
      // This goes through Log, so with key logging on each key press also shows up on this screen.
      Log.write("key " + keyCode + " action " + action);
    }
    return super.handleKeyEvent(keyCode, action);
  }

  public final void visit(MenuForm menu, int command) {
    super.visit(menu, command);
    switch (command) {
      case 3:
        this.logKeys = !this.logKeys;
        break;
      case 4:
        this.logPaused = !this.logPaused;
        break;
      case 6:
        showMessageDialog(StringTable.getString(5), 0, 1094);
        break;
      case 7:
        StringBuffer errors = new StringBuffer();
        // Every line held is written; errors are collected in the buffer and shown only when there
        // are any.
        FileLogger.writeLines(this.lines, errors);
        if (errors.length() > 0) {
          showMessageDialog(errors.toString(), 0, 1094);
        }
        break;
      case 8:
        Runtime rt = Runtime.getRuntime();
        Log.write(StringTable.getString(8) + ": " + System.getProperty("microedition.platform") + ", "
            + rt.freeMemory() + "/" + rt.totalMemory() + " bytes free, "
            + getFrame().getWidth() + "x" + getFrame().getHeight());
        break;
      case 10:
        FileLogger.start();
        break;
      case 11:
        FileLogger.stop();
        break;
      case 12:
        this.view.moveContent(0, 0);
        break;
      case 13:
        this.view.moveContent(0, Math.max(0, this.text.getHeight() - this.view.getHeight()));
        break;
      case 14:
        this.scrollLock = !this.scrollLock;
        break;
      case 17:
        this.english = !this.english;
        // The toggle switches between English and the language the service locator reports.
        StringTable.loadLanguage(this.english ? "en" : ServiceLocator.getInstance().getLanguage());
        break;
      case 18:
        String[] keys = { "microedition.platform", "microedition.locale", "microedition.configuration",
            "microedition.profiles", "microedition.encoding", "fileconn.dir.memorycard", "fileconn.dir.private" };
        for (int i = 0; i < keys.length; i++) {
          Log.write(keys[i] + "=" + System.getProperty(keys[i]));
        }
        break;
    }
  }

  public final synchronized void write(String line, boolean newline) {
    // Lines that arrive while paused are dropped, not kept for later.
    if (this.logPaused || this.writing) {
      return;
    }
    this.writing = true;
    try {
      this.lines.addElement(line);
      // The 201st line removes the oldest, so at most 200 are kept.
      if (this.lines.size() > MAX_LINES) {
        this.lines.removeElementAt(0);
      }
      StringBuffer all = new StringBuffer();
      for (int i = 0; i < this.lines.size(); i++) {
        all.append(this.lines.elementAt(i)).append('\n');
      }
      this.text.setText(all.toString());
      // Before the screen has a frame only the text is set; sizing waits until a frame exists.
      if (hasFrame()) {
        onChildAdded(getHeaderPanel());
      }
    } finally {
      // Reset in finally, so an exception from setText does not block every later line.
      this.writing = false;
    }
  }

  /**
   * Always enabled, so Log passes it every line until it is removed.
   */
  public final boolean isEnabled() {
    return true;
  }

  /**
   * Nothing to flush: the lines live only in memory.
   */
  public final void flush() {
  }
}
