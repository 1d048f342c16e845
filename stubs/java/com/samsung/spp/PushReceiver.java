// Stand-in for the vendor device's push daemon (com.samsung.spp.PushReceiver), which MicroEmulator
// lacks: an in-memory registry of application ids, their registration ids and user data. No push
// message is ever delivered through it.
package com.samsung.spp;

import java.util.Hashtable;

public class PushReceiver {
    private static final PushReceiver instance = new PushReceiver();
    private final Hashtable regIds = new Hashtable();
    private final Hashtable userData = new Hashtable();

    public static PushReceiver getInstance() {
        return instance;
    }

    public synchronized boolean register(String appId) {
        if (!regIds.containsKey(appId)) {
            regIds.put(appId, appId + "-" + Long.toString(System.currentTimeMillis(), 16));
        }
        return true;
    }

    public synchronized boolean deregister(String appId) {
        userData.remove(appId);
        return regIds.remove(appId) != null;
    }

    public synchronized boolean isRegistered(String appId) {
        return regIds.containsKey(appId);
    }

    public synchronized boolean setUserdata(String appId, String data) {
        if (!regIds.containsKey(appId)) {
            return false;
        }
        userData.put(appId, data);
        return true;
    }

    public synchronized String getRegid(String appId) {
        return (String) regIds.get(appId);
    }
}
