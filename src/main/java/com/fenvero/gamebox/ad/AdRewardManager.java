/*
 * Runs one rewarded video ad at a time and reports how it ends. showRewardAd checks the loading
 * flag and the cooldown, resets the per-show fields and asks the ad helper to show the unit. The
 * helper then reports through adCallback, whose events update the shared fields clicked, rewarded,
 * failNum, adnName and ecpm. A show ends in either a reward result or a failure result, sent to
 * the game web view or through JsBridgeHelper. Show, reward and extra notify events are also
 * posted on background threads to a server read from configJson; init must run before any show.
 */
package com.fenvero.gamebox.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.fenvero.gamebox.AppActivity;
import com.fenvero.gamebox.JsBridgeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRewardManager {
    /**
     * Created lazily by getInstance; the parameter builders read configJson through it rather than
     * through this.
     */
    private static AdRewardManager instance;
    private String TAG = "AD_AdUtils";
    public String adUnitId = "";
    /**
     * Both flags are reset by showRewardAd. At close, rewarded decides whether a reward result or
     * a failure result is sent.
     */
    private Boolean clicked, rewarded;
    /**
     * The value "sign" sends the reward result through JsBridgeHelper and skips the web view
     * visibility check; any other value goes to the game web view.
     */
    public String rewardType;

    private Context context;
    private Activity activity;

    //    配置 JSON，含 publicParams
    public String configJson;

    /**
     * Set by showRewardAd and cleared by any load or show success or failure callback. While it is
     * set, new show requests are refused with a toast.
     */
    public boolean loading;
    /**
     * The cooldown length applied after a load or show failure. It keeps its last value when
     * showRewardAd gets an empty chance string.
     */
    public int cooldownSeconds;
    /**
     * Epoch milliseconds; a show is allowed only when the current time is strictly greater than
     * this value.
     */
    public long nextAllowedTime;
    /**
     * Count of failures since the last load or show success, sent in every result payload.
     */
    public int failNum;

    /**
     * Both come from the reward callback and are cleared for each show. ecpm is kept as the raw
     * string and divided by 100, rounded up, only when it is reported.
     */
    public String adnName, ecpm;

    public AdRewardManager() {

        clicked = rewarded = false;
        rewardType = "";
        context = null;
        activity = null;
        configJson = "";
        loading = false;
        cooldownSeconds = 0;
        nextAllowedTime = 0;
        failNum = 0;
        adnName = "";
        ecpm = "";

    }

    /**
     * Receives the ad helper's events. Load and show failures start the cooldown; the close event
     * settles the result from the flags gathered during the show.
     */
    public AdCallback adCallback = new AdCallback() {
        @Override
        public void onAdShowFail() {
            LogUtil.debug(TAG, "onAdShowFail: ");
            loading = false;
            // A show failure counts as a failure, sends failType 2 and starts the cooldown. For
            // example, with cooldownSeconds 30 the next show is allowed 30000 ms from now.
            failNum ++;
            sendFailResult(2);
            AppActivity.showToast("请休息一会再试");
            nextAllowedTime = cooldownSeconds * 1000 + System.currentTimeMillis();
        }

        @Override
        public void onAdReward(String adnName, String ecpm, String transId, String successFlag, String extra) {
            LogUtil.debug(TAG, "onAdReward: " + successFlag);
            rewarded = true;
            AdRewardManager.this.adnName = adnName;
            AdRewardManager.this.ecpm = ecpm;
            // Any success flag other than "20000" also sends an extra notify with transId and the
            // flag. reportReward runs in both cases.
            if (!successFlag.equals("20000")) {
                sendMoreNotify(transId, successFlag);
            }
            reportReward();
        }

        @Override
        public void onAdLoadSuc() {
            LogUtil.debug(TAG, "onAdLoadSuc: ");
            loading = false;
            failNum = 0;
        }

        @Override
        public void onAdShowSuc() {
            LogUtil.debug(TAG, "onAdShowSuc: ");
            loading = false;
            failNum = 0;
            reportAdShow();
        }

        @Override
        public void onAdLoadFail() {
            LogUtil.debug(TAG, "onAdLoadFail: ");
            loading = false;
            // A load failure follows the show-failure path but sends failType 1.
            failNum ++;
            sendFailResult(1);
            AppActivity.showToast("请休息一会再试");
            nextAllowedTime = cooldownSeconds * 1000 + System.currentTimeMillis();
        }

        @Override
        public void onAdShowComplete() {
            LogUtil.debug(TAG, "onAdShowComplete: ");
            // Completing the video alone marks the show as rewarded, so closing sends the reward
            // result even without onAdReward.
            rewarded = true;
        }

        @Override
        public void onAdClick() {
            LogUtil.debug(TAG, "onAdClick: ");
            clicked = true;
        }

        @Override
        public void onAdClose() {
            LogUtil.debug(TAG, "onAdClose: ");
            // The result is sent only at close, once all events for the show have set the flags.
            if (rewarded) {
                sendRewardResult();
            } else {
                // clicked is cleared first, so a close without a reward always reports isClicked
                // false with failType 3.
                clicked = false;
                sendFailResult(3);
            }
        }

        @Override
        public void onAdSkip() {
            LogUtil.debug(TAG, "onAdSkip: ");
        }
    };

    /**
     * Sends the reward result with click state, failNum, network name and scaled ecpm; failType is
     * always 0 here.
     */
    private void sendRewardResult(){
        LogUtil.debug(TAG, "onReward end :" + clicked);
        // A non-sign reward is dropped when the game web view is hidden; a sign reward is always
        // delivered.
        if (!rewardType.equals("sign") && AppActivity.instance.gameWebView.getVisibility() != View.VISIBLE) {
            LogUtil.debug(TAG, "doAdCallBack: 子游戏关闭");
            return;
        }
        try {
            float nEcpm = 0;
            if (!TextUtils.isEmpty(ecpm)) {
                nEcpm = Float.parseFloat(ecpm);
            }
            // Scales ecpm down by 100 and rounds up: "1234.5" gives 12.345 and then 13, and an
            // empty string gives 0.
            int sEcpm = (int) Math.ceil(nEcpm / 100f);
            JSONObject sendData = new JSONObject();
            sendData.put("isClicked", clicked);
            sendData.put("failType", 0);
            sendData.put("failNum", failNum);
            sendData.put("adnName", adnName);
            sendData.put("ecpm", sEcpm);
            String script;
            // The sign path passes the JSON with a "methed" key to the native bridge. The other
            // path runs a javascript: URL that calls rewardBack with the object as a literal.
            if (rewardType.equals("sign")) {
                sendData.put("methed", "signVideoSuc");
                script = sendData.toString();
                JsBridgeHelper.sendNativeCallBack(script);
            } else {
                script = "javascript:NleeUtil.rewardBack(" + sendData.toString() + ")";
                LogUtil.debug(TAG, "doAdCallBack: " + script);
                AppActivity.instance.gameWebView.loadUrl(script);
            }
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass failType 1 for a load failure, 2 for a show failure and 3 for a close without a
     * reward. Nothing is sent while the game web view is hidden.
     */
    private void sendFailResult(int failType) {
        LogUtil.debug(TAG, "doFailBack :" + clicked);
        if (AppActivity.instance.gameWebView.getVisibility() != View.VISIBLE) {
            LogUtil.debug(TAG, "doAdCallBack: 子游戏关闭");
            return;
        }
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("isClicked", clicked);
            sendData.put("failType", failType);
            sendData.put("failNum", failNum);
            String script = "javascript:NleeUtil.rewardBack(" + sendData.toString() + ")";
            LogUtil.debug(TAG, "doFailBack: " + script);
            AppActivity.instance.gameWebView.loadUrl(script);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lazily creates the shared instance used by callers and by the builders below.
     */
    public static AdRewardManager getInstance() {
        if (instance == null) {
            instance = new AdRewardManager();
        }
        return instance;
    }

    /**
     * Builds the reward report. The header is publicParams from configJson plus a timestamp and a
     * token, and the body holds ecpm and adUnitId. It returns "" when configJson is empty or lacks
     * publicParams, and postRequest then sends nothing.
     */
    private String buildRewardParams() {
        String configJson = AdRewardManager.getInstance().configJson;
        if (TextUtils.isEmpty(configJson)) return "";

        try {
            JSONObject jsonObject = new JSONObject(configJson);
            JSONObject header = jsonObject.getJSONObject("publicParams");
            float nEcpm = 0;
            if (!TextUtils.isEmpty(ecpm)) {
                nEcpm = Float.parseFloat(ecpm);
            }
            int sEcpm = (int) Math.ceil(nEcpm / 100f);

            JSONObject body = new JSONObject();
            JSONObject rewardBody = new JSONObject();
            rewardBody.put("ecpm", sEcpm);
            rewardBody.put("adUpId", adUnitId);
            header.put("timestamp", new Date().getTime());
            // The token joins the current time in milliseconds with a random integer from 10000 to
            // 19999. For example, time 1000 and random 12345 give "100012345".
            header.put("token", "" + new Date().getTime() +(int)Math.floor((Math.random() * 10000 + 10000)) );
            JSONObject jParams = new JSONObject();
            jParams.put("header", header);
            body.put("nleeGameConfig", rewardBody);
            jParams.put("body", body);
            return jParams.toString();

        } catch (JSONException ignored) {
        }

        return "";
    }

    /**
     * Reads publicParams.server.game as the base URL. When it is missing the result is "", and the
     * request URL is then only the path.
     */
    private String getServerUrl()
    {
        String configJson = AdRewardManager.getInstance().configJson;
        if (TextUtils.isEmpty(configJson)) return "";
        try {
            JSONObject jsonObject = new JSONObject(configJson);
            return jsonObject
                    .getJSONObject("publicParams")
                    .getJSONObject("server")
                    .getString("game");

        } catch (JSONException ignored) {
        }
        return "";
    }

    /**
     * Same header as the reward report; the body adds transId and successFlag under a separate
     * key.
     */
    private String buildNotifyParams(String transId, String successFlag) {
        String configJson = AdRewardManager.getInstance().configJson;
        if (TextUtils.isEmpty(configJson)) return "";

        try {
            JSONObject jsonObject = new JSONObject(configJson);
            JSONObject header = jsonObject.getJSONObject("publicParams");
            float nEcpm = 0;
            if (!TextUtils.isEmpty(ecpm)) {
                nEcpm = Float.parseFloat(ecpm);
            }
            int sEcpm = (int) Math.ceil(nEcpm / 100f);

            JSONObject body = new JSONObject();
            JSONObject rewardBody = new JSONObject();
            rewardBody.put("ecpm", sEcpm);
            rewardBody.put("adUpId", adUnitId);
            rewardBody.put("transId", transId);
            rewardBody.put("successFlag", successFlag);

            header.put("timestamp", new Date().getTime());
            header.put("token", "" + new Date().getTime() +(int)Math.floor((Math.random() * 10000 + 10000)) );
            JSONObject jParams = new JSONObject();
            jParams.put("header", header);
            body.put("gromMoreNotify", rewardBody);
            jParams.put("body", body);
            return jParams.toString();

        } catch (JSONException ignored) {
        }

        return "";
    }

    /**
     * The show report carries only the ad unit id, with no ecpm.
     */
    private String buildShowParams() {
        String configJson = AdRewardManager.getInstance().configJson;
        if (TextUtils.isEmpty(configJson)) return "";

        try {
            JSONObject jsonObject = new JSONObject(configJson);
            JSONObject header = jsonObject.getJSONObject("publicParams");
            JSONObject body = new JSONObject();
            JSONObject rewardBody = new JSONObject();
            rewardBody.put("adUpId", adUnitId);
            header.put("timestamp", new Date().getTime());
            header.put("token", "" + new Date().getTime() +(int)Math.floor((Math.random() * 10000 + 10000)) );
            JSONObject jParams = new JSONObject();
            jParams.put("header", header);
            body.put("nleeGameConfig", rewardBody);
            jParams.put("body", body);
            return jParams.toString();

        } catch (JSONException ignored) {
        }

        return "";
    }

    /**
     * Posts the extra notify on a new thread after 200 ms. The parameters are built after that
     * wait, so they hold the field values of that moment.
     */
    private void sendMoreNotify(String transId, String successFlag) {
        LogUtil.debug(TAG, "upFailAction: start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The parameters are built only after this wait.
                    Thread.sleep(200);
                    String params = buildNotifyParams(transId, successFlag);
                    LogUtil.debug(TAG, "upFailAction params:" + params);
                    String res = AdHttpRequest.postRequest(getServerUrl() + "/rewardfast/getgromorenotify", params);
                    LogUtil.debug(TAG, "upFailAction response >>" + res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the show report the same way, after a 200 ms wait on a new thread.
     */
    private void reportAdShow() {
        LogUtil.debug(TAG, "upFailAction: start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    String params = buildShowParams();
                    LogUtil.debug(TAG, "upShowAction params:" + params);
                    String res = AdHttpRequest.postRequest(getServerUrl() + "/advertisementfast/adshow", params);
                    LogUtil.debug(TAG, "upShowAction response >>" + res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Stores the context and activity and initialises the ad helper with the activity; this must
     * run before showRewardAd.
     */
    public void init(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        PangleRewardAdHelper.getInstance().init(activity, context);
    }

    /**
     * chance is the cooldown in seconds as a decimal string. It is parsed with Integer.parseInt,
     * which throws on non-numeric text.
     */
    public void showRewardAd(String aid, String type, String chance) {
        LogUtil.info(TAG, "showrewardAD aid" + aid + "/type:" + type + "/" + chance);
        if (loading) {
            AppActivity.showToast("广告加载中...");
            return;
        }
        rewardType = type;
        adUnitId = aid;
        // Clears the state of the previous show so a stale reward, click or ecpm is not reported
        // for this one.
        clicked = rewarded = false;
        adnName = "";
        ecpm = "";

        if (!TextUtils.isEmpty(chance)) {
            cooldownSeconds = Integer.parseInt(chance);
        }

        // The cooldown is checked only after the new values are stored, so a refused request still
        // updates rewardType, adUnitId and cooldownSeconds.
        if (System.currentTimeMillis() > nextAllowedTime) {
            loading = true;
            PangleRewardAdHelper.getInstance().showVideoAd(aid);
        } else {
            AppActivity.showToast("广告加载频繁，请稍后再试");
        }
    }

    /**
     * Posts the reward report at once on a new thread, without the 200 ms wait the other reports
     * use.
     */
    public void reportReward(){

        LogUtil.debug(TAG, "upRewardData: start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String params = buildRewardParams();
                    LogUtil.debug(TAG, "upRewardData params:" + params);
                    String res = AdHttpRequest.postRequest(getServerUrl() + "/rewardfast/onreward", params);
                    LogUtil.debug(TAG, "upRewardData response >>" + res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
