/*
 * Keeps a process-wide list of SessionTimer entries, one per service id, each holding a state
 * value and a separate mode value. setService registers an id once; after that, the mark, set and
 * clear helpers write 0, 1, 7 or 11, and the is helpers test for values. The boolean variants act
 * on mode instead of state. Reads of an unregistered id return -1, so every test is false, and
 * writes to one do nothing.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ServiceFlags {
   private static final Vector flags = new Vector();

   public static final void setService(int serviceId) {
      if(!hasService(serviceId)) {
         flags.addElement(new SessionTimer(serviceId));
      }

   }

   private static boolean hasService(int serviceId) {
      return findService(serviceId) != null;
   }

   private static SessionTimer findService(int serviceId) {
      for(int i = 0; i < flags.size(); ++i) {
         SessionTimer timer;
         if((timer = (SessionTimer)flags.elementAt(i)).sessionId == serviceId) {
            return timer;
         }
      }

      return null;
   }

   private static int getState(int serviceId, boolean useMode) {
      SessionTimer timer;
      if((timer = findService(serviceId)) != null) {
         return useMode?timer.mode:timer.state;
      } else {
         return -1;
      }
   }

   /**
    * Only a state that differs from the current one is written and posts a notification. Mode
    * values are stored unconditionally and silently.
    */
   private static void setState(int serviceId, int state, boolean useMode) {
      SessionTimer timer;
      if((timer = findService(serviceId)) != null) {
         if(!useMode && timer.state != state) {
            timer.setState(state);
            notifyServiceChange(serviceId, state);
         } else if(useMode) {
            timer.setMode(state);
         }

      }
   }

   /**
    * Posts an AppEvent built with 1 and a property table carrying only the service id under
    * NOTI_PROP_SERVICE_ID; the new state is not included.
    */
   private static void notifyServiceChange(int serviceId, int state) {
      Hashtable properties = new Hashtable();
      properties.put("NOTI_PROP_SERVICE_ID", new Integer(serviceId));
      AppEvent event = new AppEvent(1, null, properties);
      EventQueue.post(event);
   }

   public static final void clearFlag(int serviceId) {
      clearFlagOf(serviceId, false);
   }

   public static final void clearFlagOf(int serviceId, boolean useMode) {
      setState(serviceId, 0, useMode);
   }

   public static final void markFlag(int serviceId) {
      markFlagOf(serviceId, false);
   }

   public static final void markFlagOf(int serviceId, boolean useMode) {
      setState(serviceId, 1, useMode);
   }

   public static final boolean isFlag(int serviceId) {
      return isFlagSet(serviceId, false);
   }

   /**
    * Both 1 and 4 count as set, while markFlagOf writes 1.
    */
   public static final boolean isFlagSet(int serviceId, boolean useMode) {
      int state;
      return (state = getState(serviceId, useMode)) == 1 || state == 4;
   }

   public static final boolean isSevenFlag(int serviceId) {
      return isSevenFlagSet(serviceId, false);
   }

   public static final boolean isSevenFlagSet(int serviceId, boolean useMode) {
      return getState(serviceId, useMode) == 7;
   }

   public static final void markSeven(int serviceId) {
      setSeven(serviceId, false);
   }

   public static final void setSeven(int serviceId, boolean useMode) {
      setState(serviceId, 7, useMode);
   }

   public static final boolean isNineOrTen(int serviceId) {
      return isNineOrTenSet(serviceId, false);
   }

   /**
    * True for 9 or 10; no method here writes either value.
    */
   public static final boolean isNineOrTenSet(int serviceId, boolean useMode) {
      int state;
      return (state = getState(serviceId, useMode)) == 9 || state == 10;
   }

   public static final boolean isEleven(int serviceId) {
      return isElevenSet(serviceId, false);
   }

   public static final boolean isElevenSet(int serviceId, boolean useMode) {
      return getState(serviceId, useMode) == 11;
   }

   public static final void markEleven(int serviceId) {
      setEleven(serviceId, false);
   }

   public static final void setEleven(int serviceId, boolean useMode) {
      setState(serviceId, 11, useMode);
   }
}
