/*
 * Builds and serves one application object. The first reconnectIfNeeded opens the group store,
 * icon cache and attachment store, while the contact, message table and message stores open on
 * first request. Last sync time, sync interval, retry count and flag live in the shared
 * SsmSettings, and an update saves only when its setter reports a change. Most network and state
 * callbacks become AppEvents posted to EventQueue. getInstance creates the object once and wakes
 * threads waiting in waitForInstance; both synchronize on the class.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

public final class SsmIm extends ChatApp implements RecordRef, ChatEventListener {
   /**
    * Guards reconnectIfNeeded so the stores are created once per object.
    */
   private boolean initialized = false;
   /**
    * Set by the constructor, so it is non-null as soon as any SsmIm is built.
    */
   private static SsmIm instance = null;

   public SsmIm() {
      super(StringTable.getString(1037), 10012);
      instance = this;
   }

   /**
    * Runs the superclass reconnect first, then builds the stores; strictMode is set only at the
    * end of the first run.
    */
   public final void reconnectIfNeeded() {
      if(!this.initialized) {
         super.reconnectIfNeeded();
         this.groupDb = new ContactStore("ssmgroups", this);
         this.helper = new ContactIconCache(this, "ssmContactIcons", ImageResources.getInstance().resolve(24, 10012), ImageResources.getInstance().resolve(25, 10012));
         this.groupCache = new AttachmentStore(this, "ssmAttach", 42, 42);
         this.isDatabaseOpen();
         this.initialized = true;
         this.strictMode = true;
      }
   }

   public static final synchronized SsmIm getInstance() {
      if(instance == null) {
         SsmIm created;
         (created = new SsmIm()).reconnectIfNeeded();
         instance = created;
         // wakes callers blocked in waitForInstance()
         SsmIm.class.notifyAll();
      }

      return instance;
   }

   /**
    * Blocks until an instance exists. The loop re-checks after each wake, and wait releases the
    * class monitor so getInstance can run meanwhile.
    */
   public static final synchronized SsmIm waitForInstance() throws InterruptedException {
      while(instance == null) {
         SsmIm.class.wait();
      }

      return instance;
   }

   /**
    * Returns the current instance without creating one, so the result may be null.
    */
   public static final SsmIm peekInstance() {
      return instance;
   }

   public static final boolean isCreated() {
      return instance != null;
   }

   public final boolean isKeepLoggedIn() {
      return this.getState().isKeepLoggedIn();
   }

   /**
    * Closes the stores; reset opens them again when they were open before.
    */
   public final void onReset() {
      this.closeDatabase();
   }

   public final boolean hasUnread() {
      return false;
   }

   /**
    * Created on first call and cached, so later calls return the same table.
    */
   public final IndexedRecordTable getContactStore() {
      if(this.contactDb == null) {
         this.contactDb = new IndexedRecordTable(this, "ssmcon");
      }

      return this.contactDb;
   }

   public final ChatDatabase getMessageTable() {
      if(this.messageTable == null) {
         this.messageTable = new ChatDatabase("ssmchatdb", this);
      }

      return this.messageTable;
   }

   /**
    * If openAll fails, the error is only logged and the store stays cached, so later calls return
    * it without trying to open it again.
    */
   public final MessageStore getMessageDb() {
      if(this.messageDb == null) {
         this.messageDb = new MessageStore("ssm_msg", this);

         try {
            this.messageDb.openAll();
         } catch (RecordStoreException e) {
            Log.writeException(e);
         } catch (IOException e) {
            Log.writeException(e);
         } catch (Exception e) {
            Log.writeException(e);
         }
      }

      return this.messageDb;
   }

   /**
    * After the superclass check, accepts an optional leading '+' followed by at least one digit
    * and nothing else. "+123" gives start 1 and passes, "+" fails the length test, and "12a" fails
    * on 'a'.
    */
   public final boolean hasText(String text) {
      if(!super.hasText(text)) {
         return false;
      } else {
         int start = text.charAt(0) == '+'?1:0;
         if(text.length() <= start) {
            return false;
         } else {
            for(int pos = start; pos < text.length(); ++pos) {
               char ch;
               if((ch = text.charAt(pos)) < '0' || ch > '9') {
                  return false;
               }
            }

            return true;
         }
      }
   }

   public final Settings getState() {
      return SettingsHolder.get();
   }

   public final WordTrie getPolicy() {
      return EmoticonTable.getInstance();
   }

   public final Calendar getBirthday() {
      return this.getDate();
   }

   public final String getSourceNumber() {
      return this.getLanguage();
   }

   public final String getSourceStatus() {
      return this.getSettings().getAccountId();
   }

   public final String getPhoneNumber() {
      return this.getStatusLabel();
   }

   public final String getStatus() {
      return this.getStatusText();
   }

   public final void onStateChangeFailed(int code, String message) {
      EventQueue.post(new AppEvent(58, this, null));
   }

   /**
    * Copies the provider's account, name, avatar, time and retry count into settings and saves before
    * posting event 57, so listeners see persisted values.
    */
   public final void onStateChanged(RecordRef info) {
      this.getSettings().setAccountId(info.getSourceStatus());
      this.setSubtitle(info.getPhoneNumber());
      this.setStatusText(info.getStatus());
      this.setDate(info.getBirthday());
      this.hasRetries(info.getPrivacy());
      this.getState().save();
      Hashtable properties;
      (properties = new Hashtable()).put("infoProvider", info);
      EventQueue.post(new AppEvent(57, this, properties));
   }

   public final void onChatMessageWithId(String sender, MessageDetails details, int id, String text) {
      EventQueue.post(new AppEvent(54, this, null));
   }

   public final void onChatMessage(String sender, MessageDetails details) {
      EventQueue.post(new AppEvent(53, this, null));
   }

   public final void onChatNotice(String sender, MessageDetails details) {
   }

   /**
    * Deleting a chat removes its entry from the message table by threadId.
    */
   public final void handleRemoved(ImChatData chat) {
      this.getMessageTable().deleteById(chat.threadId);
   }

   /**
    * Shows error text 1192 with the given code; the members and message are not used.
    */
   public final void handleAddedDetail(ImChatData chat, String[] members, int code, String message) {
      this.showTextError(code, 1192);
   }

   public final void handleAdded(ImChatData chat, String[] members) {
   }

   /**
    * True when the sync interval is 0, or when it is positive and has already elapsed since the
    * last sync; a negative interval gives false. Example: last sync 1000, interval 500 and now
    * 1600 give 1500 < 1600, so true; at now 1400 the result is false.
    */
   public final boolean isConnected() {
      long now = ServiceLocator.getInstance().currentTime();
      long lastSync = ((SsmSettings)this.getState()).getLastSyncTime();
      long interval;
      return (interval = this.getPendingTime()) == 0L || interval > 0L && lastSync + interval < now;
   }

   /**
    * Stamps the current time as the last sync and saves at once, which restarts the interval test
    * in isConnected.
    */
   public final void onConnected() {
      ((SsmSettings)this.getState()).setLastSyncTime(ServiceLocator.getInstance().currentTime());
      this.getState().save();
   }

   public final long getSyncTime() {
      return ((SsmSettings)this.getState()).getLastSyncTime();
   }

   public final long getPendingTime() {
      return ((SsmSettings)this.getState()).getSyncInterval();
   }

   /**
    * Stores value as the sync interval that getPendingTime and isConnected read, saving only when
    * updateSyncInterval reports a change.
    */
   public final void setSyncTime(long value) {
      SsmSettings settings;
      if((settings = (SsmSettings)this.getState()).updateSyncInterval(value)) {
         settings.save();
      }

   }

   public final int getPrivacy() {
      return ((SsmSettings)this.getState()).getRetryCount();
   }

   /**
    * Stores count as the retry count that getPrivacy reads, saving and returning true only when it
    * changed.
    */
   public final boolean hasRetries(int count) {
      SsmSettings settings;
      boolean changed;
      if(changed = (settings = (SsmSettings)this.getState()).updateRetryCount(count)) {
         settings.save();
      }

      return changed;
   }

   public final boolean isFlagged() {
      return ((SsmSettings)this.getState()).isFlagged();
   }

   /**
    * Uses the same change-then-save pattern for the flag that isFlagged reads.
    */
   public final boolean updateFlag(boolean flag) {
      SsmSettings settings;
      boolean changed;
      if(changed = (settings = (SsmSettings)this.getState()).updateFlag(flag)) {
         settings.save();
      }

      return changed;
   }

   public final void onWarning(int code, String message) {
      EventQueue.post(new AppEvent(52, this, null));
   }

   public final void onDisconnected() {
      EventQueue.post(new AppEvent(51, this, null));
   }

   /**
    * Closes the message store before the superclass handles the status.
    */
   public final void onStatus(int status) {
      this.closeMessageStore();
      super.onStatus(status);
   }

   /**
    * Marks the send to self as failed in settings; notifyUpdated clears the same flag, and
    * notifyRemoved only logs.
    */
   public final void notifyAdded(String message) {
      Log.write(new StringBuffer("SsmIm.onSMSToSelfFailed(").append(message).append(")").toString());
      ((SsmSettings)this.getState()).setSmsToSelfFailed(true);
   }

   public final void notifyRemoved(String message) {
      Log.write(new StringBuffer("SsmIm.onSMSToSelfSuccess(").append(message).append(")").toString());
   }

   public final void notifyUpdated(String message) {
      Log.write(new StringBuffer("SsmIm.onSMSToSelfCanceled(").append(message).append(")").toString());
      ((SsmSettings)this.getState()).setSmsToSelfFailed(false);
   }

   public final void onInfo(int code, String message) {
      EventQueue.post(new AppEvent(64, this, null));
   }

   /**
    * Passes the flag as a Boolean under "showPhoneNumber" with event 63.
    */
   public final void setMuted(boolean show) {
      Hashtable properties;
      (properties = new Hashtable()).put("showPhoneNumber", new Boolean(show));
      EventQueue.post(new AppEvent(63, this, properties));
   }
}
