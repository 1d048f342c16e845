/*
 * Wraps the Samsung push receiver for registration, deregistration, status checks, user data and
 * registration id queries, all under one fixed application id. Each call first checks
 * isPushAvailable. When push is unavailable it returns false or null without touching the
 * receiver; otherwise it logs the call and its result.
 */
package unnamed;

import com.samsung.spp.PushReceiver;

import javax.microedition.midlet.MIDlet;

public final class SamsungPushHelper {
    private SamsungPushHelper() {
    }

    /**
     * Push counts as available only when three things hold: Config.pushEnabled is set, the
     * receiver class loads, and its instance is non-null. Each failure is logged.
     */
    public static final boolean isPushAvailable() {
        boolean result = false;
        if (Config.pushEnabled) {
            try {
                // Loading the class by name first lets a device without the library be logged and
                // answered with false.
                Class.forName("com.samsung.spp.PushReceiver");
                if (PushReceiver.getInstance() != null) {
                    result = true;
                } else {
                    Log.write("com.samsung.spp.PushReceiver.getInstance() is null!!");
                }
            } catch (ClassNotFoundException e) {
                Log.write("com.samsung.spp.PushReceiver class not found.");
            }
        }

        return result;
    }

    public static final boolean registerPush() {
        boolean result = false;
        // Returns the receiver's register result, or false when push is unavailable.
        if (SamsungPushHelper.isPushAvailable()) {
            result = PushReceiver.getInstance().register("SPP_APP_ID_PLACEHOLDER");
            Log.write(new StringBuffer("SPP PushReceiver.register(").append("SPP_APP_ID_PLACEHOLDER").append("):").append(result)
                    .toString());
        }

        return result;
    }

    public static final boolean deregisterPush() {
        boolean result = false;
        if (SamsungPushHelper.isPushAvailable()) {
            result = PushReceiver.getInstance().deregister("SPP_APP_ID_PLACEHOLDER");
            Log.write(new StringBuffer("SPP PushReceiver.deregister(")
                    .append("SPP_APP_ID_PLACEHOLDER").append("):").append(result).toString());
        }

        return result;
    }

    /**
     * Each availability check repeats the class lookup and the instance fetch.
     */
    public static final boolean isPushRegistered() {
        boolean result = false;
        if (SamsungPushHelper.isPushAvailable()) {
            result = PushReceiver.getInstance().isRegistered("SPP_APP_ID_PLACEHOLDER");
            Log.write(new StringBuffer("SPP PushReceiver.isRegistered(").append("SPP_APP_ID_PLACEHOLDER").append("):")
                    .append(result).toString());
        }

        return result;
    }

    public static final boolean setUserData(String userId) {
        boolean result = false;
        if (SamsungPushHelper.isPushAvailable()) {
            // The push port comes from the umx-sms-port application property and defaults to 0
            // when that is absent.
            String s = ((MIDlet) Config.midlet).getAppProperty("umx-sms-port");
            if (s == null) {
                s = "0";
            }

            // Builds a query string of the MIDlet class name, push port and user id, each
            // URL-encoded, for example CLASSNAME=...&PUSHPORT=0&USERID=...
            String s2 = new StringBuffer("CLASSNAME=").append(UrlEncoder.encode(Config.midlet.getClass().getName()))
                    .append("&PUSHPORT=").append(UrlEncoder.encode(s)).append("&USERID=")
                    .append(UrlEncoder.encode(userId)).toString();
            result = PushReceiver.getInstance().setUserdata("SPP_APP_ID_PLACEHOLDER", s2);
            Log.write(new StringBuffer("SPP PushReceiver.setUserdata(")
                    .append("SPP_APP_ID_PLACEHOLDER").append(", ").append(s2).append("):")
                    .append(result).toString());
        }

        return result;
    }

    /**
     * Returns null when push is unavailable.
     */
    public static final String getRegistrationId() {
        String s = null;
        if (SamsungPushHelper.isPushAvailable()) {
            s = PushReceiver.getInstance().getRegid("SPP_APP_ID_PLACEHOLDER");
            Log.write(new StringBuffer("SPP PushReceiver.getRegID(").append("SPP_APP_ID_PLACEHOLDER").append("):")
                    .append(s).toString());
        }

        return s;
    }
}
