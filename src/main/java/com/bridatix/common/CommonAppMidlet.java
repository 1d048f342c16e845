/*
 * Adds to the base midlet the state that app midlets share: an SMS session and a storeIndex that
 * picks which controller's model is saved, committed and used to choose the first screen. The
 * splash screen comes from subclass hooks. saveState closes the session, then commits and closes
 * the model's database. refresh hides a full-screen root container, then opens the initial screen
 * and the home screen. storeIndex starts at -1, so a subclass sets it in its constructor before
 * these methods run.
 */
package com.bridatix.common;

import com.bridatix.publics.BaseMidlet;

import unnamed.CommandBase;
import unnamed.Config;
import unnamed.Constants;
import unnamed.Controller;
import unnamed.FileLogger;
import unnamed.ImageBackgroundItem;
import unnamed.Log;
import unnamed.Formatting;
import unnamed.ObjectFactory;
import unnamed.FileRecordStore;
import unnamed.RootContainer;
import unnamed.Screen;
import unnamed.Settings;
import unnamed.SmsPushListener;
import unnamed.Size;

public abstract class CommonAppMidlet extends BaseMidlet {

  public SmsPushListener session;
  public int storeIndex = -1;

  public CommonAppMidlet() {
    if (Config.loggingLevel > 0) {
      Log.verbose = true;
    }
  }

  abstract public SmsPushListener getSession();

  public final CommandBase createController() {

    return new ImageBackgroundItem(getSplashType(), getSplashImage());
  }

  abstract public int getSplashType();

  abstract public String getSplashImage();

  public final boolean shouldCreateScreen() {
    return true;
  }

  public void saveState() {
    if (session != null) {
      session.closeConnection();
    }
    Formatting model = null;
    Controller base = ObjectFactory.getBase(storeIndex);
    if ( (model = base.createModel()) != null) {
      commitStore();
      // A model that is neither empty nor ready is cleared and disabled before its stores close.
      if (! (model.isEmpty() || model.isReady())) {
        model.setName("");
        model.getState().setEnabled(false);
      }
      model.closeDatabase();
    }
  }

  /**
   * Only calls createModel on the controller and discards the result, so any committing happens
   * inside createModel.
   */
  public final void commitStore() {
    Controller base = ObjectFactory.getBase(storeIndex);
    base.createModel();
  }

  public final void clearRecordStores() {
    if (Config.loggingLevel > 1) {
      FileLogger.start();
    }
    // Stores are deleted only when umx-delete-all-files equals Constants.trueText. Each deletion
    // has its own try, so one failure is logged and the rest still run.
    if (Constants.trueText.equals(getAppProperty("umx-delete-all-files"))) {
      String[] storeNames = FileRecordStore.listStoreNames();
      if (storeNames != null) {
        for (int i = 0; i < storeNames.length; i++) {
          try {
            FileRecordStore.deleteStore(storeNames[i]);
          }
          catch (Exception ex) {
            Log.writeError("Could not clear RecordStore " + storeNames[i], ex);
          }
        }
      }
    }
  }

  public void initInBackground() {
  }

  public final void refresh() {
      RootContainer container = new RootContainer();
      Size bounds = Config.screenManager.getSize();
      container.setBounds(0, 0, bounds.width, bounds.height);
      container.imageIndex = -1;
      container.removeFromScreen();
    openInitialScreen();
    showHomeScreen();
  }

  public final void openInitialScreen() {
    Controller base = ObjectFactory.getBase(storeIndex);
    Settings state = base.createModel().getState();
    // Setting homeDisabled is global and stays set, so this and every later call choose the
    // primary record.
    if (state.needsRefresh()) {
      Config.homeDisabled = true;
    }

    Screen screen = null;
    // Example: homeDisabled false and a model that is not ready but whose state is verified gives
    // the secondary record; neither ready nor verified gives the primary record.
    if (Config.homeDisabled ||
        base==null || !(base.createModel().isReady() || state.isVerified())) {
      screen = ObjectFactory.getPrimaryRecord(storeIndex);
    } else {
      screen = ObjectFactory.getSecondaryRecord(storeIndex);
    }
    if (screen != null) {
      Screen.enterScreen(screen);
    }
  }

}
