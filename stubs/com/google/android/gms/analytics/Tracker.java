// Stand-in for Google Analytics: a tracker that accepts hits and logs them.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final int configResId;
    private boolean adIdCollection;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        adIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit, unlike the real tracker, which dispatches it.
     */
    public void send(Map<String, String> hit) {
        Log.i("Tracker", "hit " + hit + " screen=" + screenName + " tracker=" + configResId + " adId=" + adIdCollection);
    }
}
