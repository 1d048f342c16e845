/*
 * Static source of screens, and one controller, by kind. Some screens are strong singletons, some
 * are held by weak references and rebuilt once they are collected, and some are built fresh on
 * each call. Lookups by id go to the subclass instance given to setInstance. The inCreation flag
 * keeps a nested getter call made while a constructor runs (synchronized methods let the same
 * thread re-enter) from building another object; that nested call returns the current value, which
 * may be null. Most getters stamp the requested id on the screen with setScreenId before returning
 * it.
 */
package unnamed;

import java.lang.ref.WeakReference;

public abstract class ObjectFactory {
   /**
    * Shared by every caching getter, so while any one screen is being built, all of them return
    * their current value instead of building.
    */
   private static boolean inCreation = false;
   private static ObjectFactory instance = null;
   private static ContactSelectScreen contactSelectScreen = null;
   private static ContactListScreen contactListScreen = null;
   private static AccountSettingsForm accountSettingsForm = null;
   /**
    * Weak reference behind getFormCache, holding a ContactMenuScreen.
    */
   private static WeakReference groupRef = null;
   /**
    * Strong reference, so the BuddyCell, once built, stays until the class is unloaded.
    */
   private static BuddyCell groupCache = null;
   private static WeakReference holderRef = null;
   private static WeakReference nodeRef = null;
   private static WeakReference jobRef = null;
   private static WeakReference gridRef = null;
   private static WeakReference mainRef = null;
   private static WeakReference editRef = null;
   private static SharedScreen sharedScreen = null;

   public ObjectFactory() {
   }

   /**
    * Must be set before getPrimaryRecord, getSecondaryRecord, getBase, getSubItem or getGroup,
    * which all call through it.
    */
   public static final synchronized void setInstance(ObjectFactory instance) {
      ObjectFactory.instance = instance;
   }

   public static final synchronized Screen getMainCache() {
      EntityCache entityCache = null;
      if (mainRef != null) {
         // After garbage collection the weak reference yields null and a new EntityCache is built.
         entityCache = (EntityCache)mainRef.get();
      }

      // Example: a getMainCache call made during the EntityCache constructor sees inCreation true
      // and returns null.
      if (entityCache == null && !inCreation) {
         inCreation = true;
         entityCache = new EntityCache();
         mainRef = new WeakReference(entityCache);
         inCreation = false;
      }

      return entityCache;
   }

   public static final synchronized Screen getGroupCache(int screenID) {
      if (groupCache == null && !inCreation) {
         inCreation = true;
         groupCache = new BuddyCell();
         inCreation = false;
      }

      // The null check covers the case where inCreation blocked the construction.
      if (groupCache != null) {
         groupCache.setScreenId(screenID);
      }

      return groupCache;
   }

   public static final synchronized Screen getContactSelectScreen(int screenID) {
      if (contactSelectScreen == null && !inCreation) {
         inCreation = true;
         contactSelectScreen = new ContactSelectScreen();
         inCreation = false;
      }

      if (contactSelectScreen != null) {
         contactSelectScreen.setScreenId(screenID);
      }

      return contactSelectScreen;
   }

   public static final synchronized Screen getContactListScreen(int screenID) {
      if (contactListScreen == null && !inCreation) {
         inCreation = true;
         contactListScreen = new ContactListScreen();
         inCreation = false;
      }

      if (contactListScreen != null) {
         contactListScreen.setScreenId(screenID);
      }

      return contactListScreen;
   }

   /**
    * Builds a new ProfileScreen on every call; nothing is cached.
    */
   public static final synchronized Screen createTempCache(int screenID) {
      ProfileScreen cache = null;
      cache = new ProfileScreen();
      cache.setScreenId(screenID);
      return cache;
   }

   public static final synchronized Screen getAccountSettingsForm(int screenID) {
      if (accountSettingsForm == null && !inCreation) {
         inCreation = true;
         accountSettingsForm = new AccountSettingsForm();
         inCreation = false;
      }

      if (accountSettingsForm != null) {
         accountSettingsForm.setScreenId(screenID);
      }

      return accountSettingsForm;
   }

   public static final synchronized Screen getPrimaryRecord(int id) {
      Screen screen;
      ((GameScreen)(screen = instance.findPrimary(id))).setScreenId(id);
      return screen;
   }

   public abstract Screen findPrimary(int id);

   public static final synchronized Screen getSecondaryRecord(int id) {
      Screen screen;
      ((GameScreen)(screen = instance.findSecondary(id))).setScreenId(id);
      return screen;
   }

   public abstract Screen findSecondary(int id);

   public abstract AlertViewManager findGroup(int id);

   public static final synchronized Screen getHolderCache(int id) {
      MainMenu cache = null;
      if (holderRef != null) {
         cache = (MainMenu)holderRef.get();
      }

      if (cache == null && !inCreation) {
         inCreation = true;
         cache = new MainMenu();
         holderRef = new WeakReference(cache);
         inCreation = false;
      }

      // The weakly cached getters below follow the same pattern: reuse the live referent,
      // otherwise build, re-wrap and stamp the id.
      if (cache != null) {
         cache.setScreenId(id);
      }

      return cache;
   }

   public static final synchronized Screen getNodeCache(int id) {
      SettingsMenuForm cache = null;
      if (nodeRef != null) {
         cache = (SettingsMenuForm)nodeRef.get();
      }

      if (cache == null && !inCreation) {
         inCreation = true;
         cache = new SettingsMenuForm();
         nodeRef = new WeakReference(cache);
         inCreation = false;
      }

      if (cache != null) {
         cache.setScreenId(id);
      }

      return cache;
   }

   public static final synchronized Screen getJobCache(int id) {
      PushSettingsForm primary = null;
      if (jobRef != null) {
         primary = (PushSettingsForm)jobRef.get();
      }

      if (primary == null && !inCreation) {
         inCreation = true;
         primary = new PushSettingsForm();
         jobRef = new WeakReference(primary);
         inCreation = false;
      }

      if (primary != null) {
         primary.setScreenId(id);
      }

      return primary;
   }

   public static final synchronized Screen getFormCache(int id) {
      ContactMenuScreen primary = null;
      if (groupRef != null) {
         primary = (ContactMenuScreen)groupRef.get();
      }

      if (primary == null && !inCreation) {
         inCreation = true;
         primary = new ContactMenuScreen();
         groupRef = new WeakReference(primary);
         inCreation = false;
      }

      if (primary != null) {
         primary.setScreenId(id);
      }

      return primary;
   }

   public static final synchronized Screen getGridCache(int id) {
      RelationshipListScreen primary = null;
      if (gridRef != null) {
         primary = (RelationshipListScreen)gridRef.get();
      }

      if (primary == null && !inCreation) {
         inCreation = true;
         primary = new RelationshipListScreen();
         gridRef = new WeakReference(primary);
         inCreation = false;
      }

      if (primary != null) {
         primary.setScreenId(id);
      }

      return primary;
   }

   public static final synchronized Screen getEditCache(int id) {
      SynchronizeForm primary = null;
      if (editRef != null) {
         primary = (SynchronizeForm)editRef.get();
      }

      if (primary == null && !inCreation) {
         inCreation = true;
         primary = new SynchronizeForm();
         editRef = new WeakReference(primary);
         inCreation = false;
      }

      if (primary != null) {
         primary.setScreenId(id);
      }

      return primary;
   }

   /**
    * Unlike most getters, this one and getGroup are not synchronized.
    */
   public static final Controller getBase(int id) {
      return instance.findBase(id);
   }

   public abstract Controller findBase(int id);

   public static final synchronized Screen getSubItem(int id) {
      return instance.findSubItem(id);
   }

   public abstract Screen findSubItem(int id);

   /**
    * The shared screen gets no screen id.
    */
   public static final synchronized Screen getSharedScreen() {
      if (sharedScreen == null && !inCreation) {
         inCreation = true;
         sharedScreen = new SharedScreen();
         inCreation = false;
      }

      return sharedScreen;
   }

   public static final AlertViewManager getGroup(int id) {
      return instance.findGroup(id);
   }

   /**
    * The create methods return a new instance on every call, without synchronization and without
    * touching inCreation.
    */
   public static final GroupListScreen createGroupListScreen(int screenId) {
      GroupListScreen screen = new GroupListScreen();
      screen.setScreenId(screenId);
      return screen;
   }

   public static final EditGroupMembersController createEditGroupMembersController(int screenId) {
      EditGroupMembersController controller = new EditGroupMembersController();
      controller.setScreenId(screenId);
      return controller;
   }

   public static final SelectableListScreen createSelectableListScreen(int screenId) {
      SelectableListScreen screen = new SelectableListScreen();
      screen.setScreenId(screenId);
      return screen;
   }

   public static final ContactListPicker createContactListPicker(int screenId) {
      ContactListPicker picker = new ContactListPicker();
      picker.setScreenId(screenId);
      return picker;
   }

   public static final ItemScreen createItemScreen(int screenId) {
      ItemScreen item = new ItemScreen();
      item.setScreenId(screenId);
      return item;
   }

   public static final AttachmentDownloadScreen createAttachmentDownloadScreen(int screenId) {
      AttachmentDownloadScreen screen = new AttachmentDownloadScreen();
      screen.setScreenId(screenId);
      return screen;
   }
}
