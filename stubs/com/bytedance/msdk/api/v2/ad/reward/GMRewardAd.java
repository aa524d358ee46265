// Stand-in for the GroMore ad SDK (an ad service is not rebuilt here): a rewarded video. loadAd() answers on the UI
// thread, failing for an empty ad unit id; showRewardAd() plays the whole ad at once and grants
// the slot's reward from the network "pangle" at a fixed ecpm (in cents).
package com.bytedance.msdk.api.v2.ad.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GMRewardAd {
    private final String adUnitId;
    private GMAdSlotRewardVideo slot;
    private boolean ready;
    private GMRewardedAdListener listener;

    public GMRewardAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(GMAdSlotRewardVideo adSlot, GMRewardedAdLoadCallback callback) {
        slot = adSlot;
        // Unlike the GroMore SDK, this stub never contacts an ad network, so the load always
        // answers unless the ad unit id is empty.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onRewardVideoLoadFail(new AdError(40001, "empty ad unit id"));
                return;
            }
            ready = true;
            callback.onRewardVideoAdLoad();
            callback.onRewardVideoCached();
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void setRewardAdListener(GMRewardedAdListener rewardListener) {
        listener = rewardListener;
    }

    /**
     * The listener is dropped here, so no play-again callbacks ever come, unlike the GroMore SDK.
     */
    public void setRewardPlayAgainListener(GMRewardedAdListener playAgainListener) {
    }

    public void showRewardAd(Activity activity) {
        if (!ready) {
            listener.onRewardedAdShowFail(new AdError(40002, "ad not ready"));
            return;
        }
        ready = false;
        listener.onRewardedAdShow();
        listener.onVideoComplete();
        Map<String, Object> customData = new HashMap<>();
        customData.put("adnName", "pangle");
        customData.put("ecpm", "1550");
        customData.put("transId", UUID.randomUUID().toString());
        customData.put("errorCode", 20000);
        listener.onRewardVerify(new RewardItem(slot.getRewardName(), slot.getRewardAmount(), customData));
        listener.onRewardedAdClosed();
    }
}
