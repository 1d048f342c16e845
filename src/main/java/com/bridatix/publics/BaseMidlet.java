/*
 * Implements the MIDlet lifecycle shared by the apps. The constructor registers this midlet in
 * Config, copies JAD properties and app settings into Config flags, creates the scheduler and
 * screen manager, and shows the controller screen when the subclass asks for one. startApp does
 * first-time setup and starts a background init thread, or, after a pause, clears the paused flag
 * and posts a resume event. Pausing, background changes and shutdown post AppEvents to the
 * EventQueue. Shutdown locks the file stores around the subclass's saveState and the timer
 * shutdown.
 */
package com.bridatix.publics;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.App;
import unnamed.AppSettings;
import unnamed.AppEvent;
import unnamed.CanvasEventRouter;
import unnamed.CommandBase;
import unnamed.Config;
import unnamed.Constants;
import unnamed.DataUtil;
import unnamed.EventQueue;
import unnamed.Log;
import unnamed.PushHandler;
import unnamed.Refreshable;
import unnamed.FileRecordStore;
import unnamed.ScreenManager;
import unnamed.SsmImClient;
import unnamed.StringUtil;
import unnamed.TimerThread;

public abstract class BaseMidlet extends MIDlet implements Refreshable {

	public PushHandler messenger;

  public BaseMidlet() {

    Config.midlet = this;

    String s = null;
    if (StringUtil.isNotEmpty(s = getAppProperty("umx-default-local-debug-level"))) {
      Log.level = Integer.parseInt(s);
    }

    Config.scheduler = new TimerThread();
    Config.screenManager = ScreenManager.getInstance(Display.getDisplay(this));

    AppSettings appSettings = AppSettings.getInstance();
    Config.touchMode = Constants.trueText.equals(getAppProperty("umx-touch"));
    Constants.trueText.equals(getAppProperty("umx-qwerty"));
    Config.debugMode = Constants.trueText.equals(getAppProperty("umx-debug"));
    Config.inlineEditing = appSettings.isEnabled("umx-direct-entry");
    Config.hideAllText = appSettings.isEnabled("umx-hidden-textbox");
    Config.hideSecureText = appSettings.isEnabled("umx-hidden-textbox-secure");
    Config.showIcons = Constants.trueText.equals(getAppProperty("umx-contact-icons"));
    Config.removeBackKey = Constants.trueText.equals(getAppProperty("umx-remove-ui-backkey"));
    Config.uiOrientation = Constants.trueText.equals(getAppProperty("umx-ui-orientation"));
    Config.encryptionEnabled = appSettings.getBoolean("umx-encrypt-message-database", true);
    Config.useDialog = Constants.trueText.equals(getAppProperty("umx-ui-confirm-platform-requests"));
    Config.smallIconsSupport = Constants.trueText.equals(getAppProperty("umx-small-icons-support"));

    // Reset to 0 first, so a missing or non-numeric umx-logging-level leaves logging off, since
    // the catch keeps that default.
    Config.loggingLevel = 0;
    if (StringUtil.isNotEmpty(s = getAppProperty("umx-logging-level"))) {
      try {
        Config.loggingLevel = Integer.parseInt(s);
      }
      catch (Exception ex) {}
    }
    Config.pushEnabled = false;
    // Push is enabled only when umx-sms-port is set and the SPP system property exists; without
    // the port nothing is logged.
    if (StringUtil.isNotEmpty(s = getAppProperty("umx-sms-port"))) {
      if (System.getProperty("SPP") != null) {
        Config.pushEnabled = true;
      }
      Log.write("SPP PushEnabled=" + Config.pushEnabled);
    }
    // createController is a subclass hook called from this constructor, so it runs before subclass
    // field initializers and constructor bodies.
    if (shouldCreateScreen()) {
      screen = createController();
      Config.screenManager.setScreen(screen);
    }
  }

  public final void showHomeScreen() {
    if (homeScreen == null) {
      homeScreen = new CanvasEventRouter();
    }
    Config.screenManager.setScreen(homeScreen);
  }

  public final void destroyApp(boolean forceDestroy) throws
      MIDletStateChangeException {
    Log.write("Received destroyApp call");
    // Returns normally when forced or when destroy is not locked, shutting down only if still
    // running; otherwise throwing MIDletStateChangeException refuses the destroy request.
    if (forceDestroy || !Config.destroyLocked) {
      if (Config.running) {
        shutdown();
      }
    }
    else {
      throw new MIDletStateChangeException();
    }
  }

  public final void pauseApp() {
    notifyPause();
  }

  public final void notifyPause() {
    Log.write("BaseMidlet.pauseApp setting Context.paused = true");
    Config.paused = true;
    EventQueue.post(new AppEvent(43, this, null));
  }

  public final void startApp() throws MIDletStateChangeException {

    Log.write("entered BaseMidlet.startApp");
    // The paused flag separates a first start from a resume: only a first start checks
    // permissions, clears stores and launches initialization.
    if (Config.paused == false) {

      checkPermission("javax.microedition.io.Connector.file.write");
      checkPermission("javax.microedition.io.Connector.file.read");
      App.setListener( this);
      App.setDevice(Config.screenManager);
   
      try {
        clearRecordStores();
      }
      catch (Exception ex) {
        Log.writeError("Exception caught in initAction().", ex);
      }

      // running is set before the init thread starts, so destroyApp and exit call shutdown even
      // while initialization is still in progress.
      Config.running = true;
      Config.scheduler.start();
      // initInBackground and the listener notification run on their own thread with separate catches,
      // so one failing does not skip the other.
      new Thread("BaseMidlet.initActionThread") {
        public void run() {

          try {
            try {
              initInBackground();
            }
            catch (Exception ex) {
              Log.writeError("Exception in initActionThread: ", ex);
            }

            try {
              App.notifyListener();
            }
            catch (Exception ex) {
              Log.writeError(
                  "Exception in Application.didFinishLaunching().", ex);
            }
          }
          catch (Exception ex) {
            Log.writeError("Exception in initActionThread: ", ex);
          }
          finally {
            Config.running = true;
          }
        }
      }.start();

    }
    else {
      Log.write("BaseMidlet.startApp setting Context.paused = false");
      Config.paused = false;
      EventQueue.post(new AppEvent(44, this, null));
    }
  }

  public final void exit() {
    if (Config.running) {
      shutdown();
    }
    Log.write("Application over!");
    Config.running = false;
    notifyDestroyed();
  }

  private void shutdown() {
    EventQueue.post(new AppEvent(46, this, null));
    Log.write("Commiting bridaTix databases.");
    // Stores stay locked while saveState and the timer shutdown run, and are unlocked only after
    // event 47 is posted and running is cleared.
    FileRecordStore.lockAllStores();
    saveState();

    Config.screenManager.setScreen(null);
    TimerThread.shutdown();

    EventQueue.post(new AppEvent(47, this, null));
    Config.running = false;

    Log.write("Forcing bridaTix databases closed.");
    FileRecordStore.unlockAllStores();
    Log.reset();
  }

  abstract public boolean shouldCreateScreen();

  abstract public CommandBase createController();

  abstract public void clearRecordStores();

  public void initInBackground() {}

  abstract public void saveState();

  public CommandBase screen = null;
  public CanvasEventRouter homeScreen;

  public void refresh() {
    Log.addListener(new LogSink() {
      public void write(String message, boolean flush) {
        DataUtil.sendMessage(message);
      }
      public boolean isEnabled() {
        return false;
      }
      public void flush() {
      }
    });
  }

  abstract public SsmImClient createView(int n);

  private boolean background = true;

  /**
   * Only a real change posts an event, so repeated calls with the same value do nothing.
   * background starts true, so the first setBackground(false) posts event 41.
   */
  public final void setBackground(boolean background) {
    if (this.background != background){
      this.background = background;
      int eventType = (this.background)
          ? 42
          : 41;
      Log.write("Application background: " + this.background);
      EventQueue.post(new AppEvent(eventType, this, null));
    }
  }

  public final boolean isForeground() {
    return !background;
  }

}
