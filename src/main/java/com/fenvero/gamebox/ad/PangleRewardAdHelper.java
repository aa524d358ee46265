/*
 * Wraps a mediation SDK's rewarded-video ad in a lazily created singleton and forwards each event
 * of the main show listener to AdRewardManager's adCallback. init must run first: it sets up the
 * SDK once, builds the load callback and two show listeners, and requests permissions, and
 * loadVideoAd and showVideoAd return early until it has run. showVideoAd plays an ad that is
 * ready. Otherwise it sets pendingShow and starts a load, first waiting for the SDK config through
 * a registered callback if it is not loaded yet. When the video is cached, onRewardVideoCached
 * calls showVideoAd again to finish the request. The fields adUnitId, rewardAdLoaded and
 * pendingShow carry a show request across these asynchronous steps.
 */
package com.fenvero.gamebox.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.GMAdConfig;
import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.GMSettingConfigCallback;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;
import com.fenvero.gamebox.AppActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PangleRewardAdHelper {
    private static String logTag = "AD_PangleGmAdUtil";
    private static PangleRewardAdHelper instance;
    /**
     * Replaced on every init call, even after the SDK is set up. Both the GMRewardAd constructor
     * and showRewardAd use it.
     */
    Activity activity = null;
    private String appId = "YOUR_PANGLE_APP_ID";
    private String appName = "31oo";

    /**
     * Guards the one-time SDK setup in init. It also gates loadVideoAd and showVideoAd, whose
     * callbacks would otherwise still be null.
     */
    private boolean sdkInitialized = false;
    private boolean debugMode = false;
    /**
     * Keeps the permission request to at most once per instance, even if init's setup path were
     * reached again.
     */
    private boolean permissionRequested = false;
    /**
     * Set true by either load callback and false by a load failure or by showVideoAd before it
     * reloads. Together with rewardAd.isReady(), it decides whether showVideoAd can play at once.
     */
    private boolean rewardAdLoaded;
    private GMRewardedAdLoadCallback loadCallback;
    private GMRewardedAdListener rewardListener;
    GMRewardAd rewardAd;
    private GMRewardedAdListener playAgainListener;
    /**
     * Holds the last unit id passed to load or show. configCallback and onRewardVideoCached take
     * no argument, so they reload or show with whatever this holds when they fire.
     */
    private String adUnitId = "";
    /**
     * Set when showVideoAd has to trigger a load, and cleared at the start of every showVideoAd.
     * The deferred call from onRewardVideoCached therefore plays once, or re-arms itself if the ad
     * is still not ready.
     */
    private boolean pendingShow = false;

    /**
     * Registered only by loadAdWhenConfigReady while the SDK config is missing. It reads adUnitId
     * when the config arrives, not when it was registered.
     */
    private GMSettingConfigCallback configCallback = new GMSettingConfigCallback() {
        @Override
        public void configLoad() {
            LogUtils.d(logTag, "load ad 在config 回调中加载广告");
            loadVideoAd(adUnitId);
        }
    };
    /**
     * Builds the user id as "onlyId-platform" from publicParams in AdRewardManager's configJson.
     * For example, onlyId "u7" with platform "web" gives "u7-web". A null or empty config, invalid
     * JSON, or a missing publicParams, onlyId or platform all fall back to "123456".
     */
    private String getUserId()
    {
        String configJson = AdRewardManager.getInstance().configJson;
        if (TextUtils.isEmpty(configJson))
        {
            return "123456";
        }
        try {
            JSONObject jsonObject = new JSONObject(configJson);
            JSONObject pubParam = jsonObject.getJSONObject("publicParams");
            String platform = pubParam.getString("platform");
            String onlyId = pubParam.getString("onlyId");
            LogUtils.i(logTag, "getGameUserId: " + onlyId + "-" + platform);
            return onlyId + "-" + platform;
        } catch (JSONException e) {
            return "123456";
        }
    }

    /**
     * Creates the single instance on the first call, without locking.
     */
    public static PangleRewardAdHelper getInstance() {
        if (instance == null) {
            instance = new PangleRewardAdHelper();
        }
        return instance;
    }

    /**
     * Loads at once if the SDK already has its config. Otherwise the load is deferred to
     * configCallback, and that deferred load is what eventually completes a pending show.
     */
    private void loadAdWhenConfigReady() {
        if (GMMediationAdSdk.configLoadSuccess()) {
            //配置拉取成功，直接加载广告
            LogUtils.d(logTag, "load ad 当前config配置存在，直接加载广告");
            loadVideoAd(adUnitId);
        } else {
            //配置拉取不成功，注册配置拉取成功监听，等待加载
            LogUtils.d(logTag, "load ad 当前config配置不存在，正在请求config配置....");
            GMMediationAdSdk.registerConfigCallback(configCallback);
        }
    }

    private void requestPermission(Context context) {
        if (!permissionRequested) {
            permissionRequested = true;
            //动态权限申请
            GMMediationAdSdk.requestPermissionIfNecessary(context);
        }
    }

    /**
     * Only the first call initializes the SDK, builds the callbacks and requests permissions;
     * later calls only swap the activity and may show the debug toast. The context passed here
     * goes to the SDK and the permission request, while act is kept for loading and showing.
     */
    public void init(Activity act,Context context) {
        activity=act;
        if (!sdkInitialized) {
            if (debugMode) {
                AppActivity.showToast("聚合debug模式");
            }
            GMMediationAdSdk.initialize(context, new GMAdConfig.Builder()
                    .setAppId(appId)
                    .setAppName(appName)
                    .setDebug(debugMode)
                    .build());
            // Both onRewardVideoAdLoad and onRewardVideoCached mark the ad loaded, so onAdLoadSuc
            // can be reported twice per load; only the cached callback triggers a deferred show,
            // because playback needs the cached video.
            loadCallback = new GMRewardedAdLoadCallback() {
                @Override
                public void onRewardVideoAdLoad() {
                    LogUtils.i(logTag, "onRewardVideoAdLoad: ");
                    rewardAdLoaded = true;
                    AdRewardManager.getInstance().adCallback.onAdLoadSuc();
                }

                @Override
                public void onRewardVideoCached() {
                    LogUtils.i(logTag, "onRewardVideoCached: ");
                    rewardAdLoaded = true;
                    AdRewardManager.getInstance().adCallback.onAdLoadSuc();
                    if (pendingShow) {
                        showVideoAd(adUnitId);
                    }
                }

                @Override
                public void onRewardVideoLoadFail(AdError adError) {
                    LogUtils.i(logTag, "onRewardVideoLoadFail: " + adError.code + "/" + adError.message);
                    rewardAdLoaded = false;
                    AdRewardManager.getInstance().adCallback.onAdLoadFail();
                }
            };
            // Each of the eight events is forwarded to the matching adCallback method.
            // onVideoError and onRewardedAdShowFail both report onAdShowFail.
            rewardListener = new GMRewardedAdListener() {
                @Override
                public void onRewardVerify(@NonNull RewardItem rewardItem) {
                    //校验reward发放结果
                    LogUtils.i(logTag, "onRewardVerify: ");
                    String rewardName = rewardItem.getRewardName();
                    float rewardAmount = rewardItem.getAmount();
                    // A network may send no custom data; it then reads as an empty map.
                    Map customData = rewardItem.getCustomData() == null ? new HashMap() : rewardItem.getCustomData();
                    LogUtils.i(logTag, "onRewardVerify: >>" + rewardName + "/" + rewardAmount + "/" + customData.toString());
                    String adnName = (String) customData.get("adnName"); //获取三方平台广告源
                    String ecpm = (String) customData.get("ecpm");
                    LogUtils.i(logTag, "onRewardVerify: " + adnName + "/" + ecpm);
                    String transId = (String) customData.get("transId");
                    // String.valueOf turns a missing errorCode into the text "null", while the
                    // other missing fields stay real nulls.
                    String errorCode = String.valueOf(customData.get("errorCode"));
                    String errorMsg = (String) customData.get("errorMsg");
                    // The reward is reported before the per-network switch; of the switch's cases,
                    // only "gdt" does anything, logging transId again.
                    AdRewardManager.getInstance().adCallback.onAdReward(adnName, ecpm, transId, errorCode, errorMsg);
                    // The empty check is needed because a switch on a null String throws
                    // NullPointerException.
                    if (!TextUtils.isEmpty(adnName)) {
                        switch (adnName) {
                            case "pangle":
                                break;
                            case "ks":
                                break;
                            case "gdt":
                                Object orderTrans = customData.get("transId");
                                LogUtils.i(logTag, "rewardItem gdt: " + orderTrans);
                                break;
                            case "baidu":
                                break;
                            case "sigmob":
                                break;
                            default:
                                break;
                        }
                    }
                }

                @Override
                public void onRewardedAdShow() {
                    //视频开始播放
                    LogUtils.i(logTag, "onRewardedAdShow: ");
                    AdRewardManager.getInstance().adCallback.onAdShowSuc();
                }

                @Override
                public void onRewardedAdShowFail(@NonNull AdError adError) {
                    LogUtils.i(logTag, "onRewardedAdShowFail: ");
                    AdRewardManager.getInstance().adCallback.onAdShowFail();
                }

                @Override
                public void onRewardClick() {
                    LogUtils.i(logTag, "onRewardClick: ");
                    AdRewardManager.getInstance().adCallback.onAdClick();
                }

                @Override
                public void onRewardedAdClosed() {
                    //视频广告关闭回调
                    LogUtils.i(logTag, "onRewardedAdClosed: ");
                    AdRewardManager.getInstance().adCallback.onAdClose();

                }

                @Override
                public void onVideoComplete() {
                    //视频广告播放完毕回调
                    LogUtils.i(logTag, "onVideoComplete: ");
                    AdRewardManager.getInstance().adCallback.onAdShowComplete();
                }

                @Override
                public void onVideoError() {
                    //视频广告播放失败回调
                    LogUtils.i(logTag, "onVideoError: ");
                    AdRewardManager.getInstance().adCallback.onAdShowFail();
                }

                @Override
                public void onSkippedVideo() {
                    //视频广告播放跳过回调
                    LogUtils.i(logTag, "onSkippedVideo: ");
                    AdRewardManager.getInstance().adCallback.onAdSkip();
                }
            };
            // Only logs; none of its events reach adCallback, so a replay's reward, close or
            // failure is never reported upward.
            playAgainListener = new GMRewardedAdListener() {
                @Override
                public void onRewardVerify(@NonNull RewardItem rewardItem) {
              //校验reward发放结果
              LogUtils.i(logTag, "onRewardVerify: ");
              String rewardName = rewardItem.getRewardName();
              float rewardAmount = rewardItem.getAmount();
              Map customData = rewardItem.getCustomData() == null ? new HashMap() : rewardItem.getCustomData();
              LogUtils.i(logTag, "again onRewardVerify: >>" + rewardName + "/" + rewardAmount + "/" + customData.toString());

              String adnName = (String) customData.get("adnName"); //获取三方平台广告源
              String ecpm = (String) customData.get("ecpm");
              LogUtils.i(logTag, "again onRewardVerify: " + adnName + "/" + ecpm);
                }

                @Override
                public void onRewardedAdShow() {
                    LogUtils.i(logTag,"again onRewardedAdShow");
                }

                @Override
                public void onRewardedAdShowFail(@NonNull AdError adError) {
                    LogUtils.i(logTag,"again onRewardedAdShowFail");
                }

                @Override
                public void onRewardClick() {
                    LogUtils.i(logTag,"again onRewardClick");
                }

                @Override
                public void onRewardedAdClosed() {
                    LogUtils.i(logTag,"again onRewardedAdClosed");
                }

                @Override
                public void onVideoComplete() {
                    LogUtils.i(logTag,"again onVideoComplete");
                }

                @Override
                public void onVideoError() {
                    LogUtils.i(logTag,"again onVideoError");
                }

                @Override
                public void onSkippedVideo() {
                    LogUtils.i(logTag,"again onSkippedVideo");
                }
            };
            // Set only after all three callbacks exist, so a load or show allowed through by this
            // flag never passes a null callback.
            sdkInitialized = true;
            requestPermission(context);
        }
        if(debugMode)
        {
            AppActivity.showToast("测试穿山甲广告");
        }
    }

    /**
     * Builds a fresh GMRewardAd for each call, replacing the previous one. The slot is muted,
     * carries the anti-fraud device id as custom data and uses the user id from getUserId. Results
     * arrive in loadCallback, which updates rewardAdLoaded and reports to adCallback.
     */
    void loadVideoAd(String adUnitId) {
        if (!sdkInitialized){
            LogUtils.i(logTag, "loadVideoAd: no init");
            return;
        }
        LogUtils.i(logTag,"loadVideoAd adUnitId:" + adUnitId);
        this.adUnitId = adUnitId;
        // The callbacks work on fields, not on this object, so a still-running load of an earlier
        // ad can also flip rewardAdLoaded.
        rewardAd = new GMRewardAd(activity, adUnitId);
        Map<String, String> customData = new HashMap<>();
        customData.put("deviceCode", AntiFraudUtils.deviceId);
        GMAdSlotRewardVideo adSlotRewardVideo = new GMAdSlotRewardVideo.Builder()
                //控制激励视频是否静音
                .setMuted(true)
                .setVolume(0.0f)
                .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
                .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
                //设置自定义信息
                .setCustomData(customData)
                .setRewardName("金币") //奖励的名称
                .setRewardAmount(100)  //奖励的数量
                .setUserID(getUserId())//用户id
                .setOrientation(1)
                .build();

        rewardAd.loadAd(adSlotRewardVideo, loadCallback);
    }

    /**
     * Example trace: the first call with nothing loaded sets pendingShow and starts a load.
     * onRewardVideoCached then calls this again; pendingShow is cleared, the ad is loaded and
     * ready, and the listeners are attached before showing.
     */
    void showVideoAd(String adUnitId) {
        LogUtils.i(logTag,"showVideoAd: " + adUnitId);
        if (!sdkInitialized) {
          LogUtils.i(logTag, "loadVideoAd: no init");
          return;
        }
        this.adUnitId = adUnitId;
        pendingShow = false;
        // All three checks are needed. The flag can be true from an earlier load, rewardAd may
        // never have been created, and isReady() reports whether this object can play now.
        if (!rewardAdLoaded || rewardAd == null || !rewardAd.isReady()) {
            //未加载，加载后立刻展示
            pendingShow = true;
            // Cleared before reloading so the old ad cannot be shown while the new load is still
            // running.
            rewardAdLoaded = false;
            //判断config配置是否存在
            loadAdWhenConfigReady();
            return;
        }
        //设置激励视频广告回调监听
        rewardAd.setRewardAdListener(rewardListener);
        //设置激励视频广告再次播放监听
        rewardAd.setRewardPlayAgainListener(playAgainListener);
        //展示广告
        rewardAd.showRewardAd(activity);
    }
}
