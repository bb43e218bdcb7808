// Stand-in for Google Mobile Ads: a rewarded video that loads on loadAd; show() plays it at once and grants 1 "coins".
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        Log.d("RewardedVideoAd", "loadAd " + adUnitId + " " + request);
        // In this stub every load succeeds; the real SDK can report onRewardedVideoAdFailedToLoad,
        // which is never called here.
        main.post(() -> {
            loaded = true;
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        main.post(() -> {
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem(1, "coins"));
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    public void resume(Context context) {
        Log.d("RewardedVideoAd", "resume");
    }

    public void pause(Context context) {
        Log.d("RewardedVideoAd", "pause");
    }

    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
