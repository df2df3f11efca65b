// Stands in for com.mob.adsdk.AdSdk, the ad SDK's entry point; a stand-in, as no registry serves that SDK.
// It shows no ads: init succeeds at once, and a reward video reports a full, rewarded viewing on the main thread.
package com.mob.adsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AdSdk {
    private static final AdSdk INSTANCE = new AdSdk();

    /** Non-null once init has succeeded (the app id); the app reads it to tell whether the SDK is ready. */
    public volatile String e_3;
    private volatile String userId;

    private AdSdk() {}

    public static AdSdk getInstance() { return INSTANCE; }

    /** Succeeds (on the calling thread) when the config carries an app id, and fails otherwise. */
    public void init(Context context, AdConfig config, InitListener listener) {
        String appId = config == null ? null : config.getAppId();
        if (appId == null || appId.isEmpty()) {
            if (listener != null) listener.onFailure();
            return;
        }
        e_3 = appId;
        if (listener != null) listener.onSuccess();
    }

    public void setUserId(String userId) { this.userId = userId; }

    public String getUserId() { return userId; }

    /**
     * Posts to the main thread, with the slot id as ad id: onError(-1) if init has not succeeded, otherwise
     * onAdLoad, onVideoCached, onAdShow, onVideoComplete, onReward and onAdClose, in that order.
     */
    public void loadRewardVideoAd(Activity activity, String slotId, boolean volumeOn, RewardVideoAdListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l == null) return;
            if (e_3 == null) {
                l.onError(slotId, -1, "AdSdk is not initialized");
                return;
            }
            l.onAdLoad(slotId);
            l.onVideoCached(slotId);
            l.onAdShow(slotId);
            l.onVideoComplete(slotId);
            l.onReward(slotId);
            l.onAdClose(slotId);
        });
    }

    public interface InitListener {
        void onSuccess();

        void onFailure();
    }

    public interface RewardVideoAdListener {
        void onError(String adId, int code, String msg);

        void onAdLoad(String adId);

        void onAdShow(String adId);

        void onAdClose(String adId);

        void onAdClick(String adId);

        void onVideoCached(String adId);

        void onVideoComplete(String adId);

        void onReward(String adId);
    }
}
