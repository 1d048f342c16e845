/*
 * Sets up the messaging app's entry point. The constructor installs emoticon images, a system-font
 * text renderer and a store component factory. Only when the "umx-sms-port" property is set does
 * it wire a push handler and an SMS push listener that reports back to this midlet. Background
 * initialization activates the IM singleton and, if the "chaton.link" system property names a
 * contact, finds or creates it and passes its record id to the pending-chat gate held by
 * controller 10012. sendMessage forwards text to the push handler when one exists.
 */
package com.bridatix.app;

import com.bridatix.common.CommonAppMidlet;

import unnamed.AccountSettings;
import unnamed.Constants;
import unnamed.EmoticonResources;
import unnamed.ImageResources;
import unnamed.IncomingMessageHandler;
import unnamed.LegacyPushInit;
import unnamed.ObjectFactory;
import unnamed.PushHandler;
import unnamed.ServiceLocator;
import unnamed.SmsPushListener;
import unnamed.SsmIm;
import unnamed.SsmImClient;
import unnamed.StoreComponentFactory;
import unnamed.StringUtil;
import unnamed.SystemFontRenderer;
import unnamed.TextRenderer;
import unnamed.PendingChatGate;

public final class SSM
    extends CommonAppMidlet {
  public SSM() {
    ImageResources.setInstance(new EmoticonResources());
    // Must match the index passed to ObjectFactory.getBase in initInBackground, since saveState and
    // openInitialScreen look up the same controller by storeIndex.
    storeIndex = 10012;
    Constants.trueText.equals(getAppProperty("umx-fc-size-correction"));
    TextRenderer.setRenderer(new SystemFontRenderer());

    String s1 = getAppProperty("umx-sms-port");
    String s2 = getAppProperty("umx-sms-registration-port");
    ObjectFactory.setInstance(new StoreComponentFactory());

    // Without an SMS port neither messenger nor session is set, so sendMessage does nothing and
    // saveState skips closing a connection.
    if (StringUtil.isNotEmpty(s1)) {
	        PushHandler pushHandler;
			(pushHandler=new PushHandler()).handler = new IncomingMessageHandler();
			new LegacyPushInit();
			messenger = pushHandler;
	
      session = new SmsPushListener(s1, s2);
      // The listener keeps this midlet as its SMS listener.
      session.smsListener = this;
    }
  }

  public final SmsPushListener getSession() {
    return this.session;
  }

  public final SsmImClient createView(int n) {
    return new SsmImClient();
  }

  public final void initInBackground() {
    ServiceLocator.getInstance().initialize();
    SsmIm im = SsmIm.getInstance();
    im.activate();
    String s = System.getProperty("chaton.link");
    if (StringUtil.isNotEmpty(s)) {
      AccountSettings token = im.getContactStore().findByName(s);
      // A name with no stored contact gets a new one, and the null check below covers
      // createContact returning null.
      if (token == null) {
        token = im.getContactStore().createContact(s);
      }
      if (token != null) {
        // The cast expects controller 10012's store to be a PendingChatGate; any other type throws
        // ClassCastException here.
        PendingChatGate valueHolder = (PendingChatGate) ObjectFactory.getBase(10012).store;
        valueHolder.setPendingValue(token.recordId);
      }
    }
  }

  public final void saveState() {
    super.saveState();
  }

  public final int getSplashType() {
    return 0;
  }

  public final String getSplashImage() {
    return "/ssm_splash.png";
  }
  
  public final void sendMessage(String string, boolean isIMSC) {
	  PushHandler handler = messenger;
	  if(handler!=null)
		  handler.handlePush(string, -1, isIMSC);
  }
}
