/*
 * Connects the Cocos script side with native code through JsbBridgeWrapper events.
 * registerJsCallbacks must run once to subscribe to "CallAndroid" and "removeJSCallback". Each
 * "CallAndroid" payload is a JSON string whose "methed" field picks an action on AppActivity,
 * ApkDownloader or AdRewardManager, and its other fields are read as arguments. Results go back to
 * the script through the two send methods, which dispatch on "NativeCallBack" and
 * "NativeCallLoading".
 */
package com.fenvero.gamebox;

import android.util.Log;

import com.cocos.lib.JsbBridgeWrapper;
import com.fenvero.gamebox.ad.AdRewardManager;
import com.fenvero.gamebox.ad.ApkDownloader;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeHelper {

    public static String TAG = "jsbbrideggamebox";

    //以下方法供Java调用

    public static void sendNativeCallBack(String jsonString) {
        // The script side needs a listener on this exact event name; the JSON text is passed
        // through unchanged.
        JsbBridgeWrapper.getInstance().dispatchEventToScript("NativeCallBack", jsonString);
    }
    public static void sendLoadingCallBack(String jsonString) {
        JsbBridgeWrapper.getInstance().dispatchEventToScript("NativeCallLoading", jsonString);
    }
    //以下内容供JavaScript调用

    //从json取值
    protected static String getJsonString(String key,String json){
        // Returns null when the text is not valid JSON or the key is absent, because getString
        // throws JSONException for a missing key and the exception is only printed.
        String result = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            result = jsonObj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    //Js call java
    private static void handleCallAndroid(String arg) {
        Log.i(TAG, "start: "+arg);
        // The script must send the action name under the field spelled exactly "methed".
        String methedName=getJsonString("methed",arg);
        switch (methedName) {
            case "login":{
                String loginType=getJsonString("type",arg);
                AppActivity.login(loginType);
                break;
            }
            case "initsdk":{
                AppActivity.initSdk();
                break;
            }
            case "ali_login":{
                AppActivity.aliLogin();
                break;
            }
            case "inGame":{
                AppActivity.hideAppLoading();
                break;
            }
            case "jumpToSgGame":{
                // All three values go to jumpToGame as read, so any missing field arrives as null.
                String scheme=getJsonString("scheme",arg);
                String phone=getJsonString("phone",arg);
                String pwd=getJsonString("pwd",arg);
                ApkDownloader.getInstance().jumpToGame(scheme,phone,pwd);
                break;
            }
            case "checkApkIsInstall":{
                String packageName=getJsonString("pkgName",arg);
                ApkDownloader.getInstance().reportInstallState(packageName);
                break;
            }
            case "down_apk_sg":{
                String url=getJsonString("url",arg);
                String md5=getJsonString("md5",arg);
                ApkDownloader.getInstance().downloadApk(url,md5);
                break;
            }
            case "OpenGameLocal":{
                // Set before openGame and not cleared here; the asset URL fixes the game id in its
                // query string.
                AppActivity.isLocalGame=true;
                AppActivity.openGame("file:///android_asset/game/index.html?gameid=11");
                break;
            }
            case "OpenGameUrl":{
                String url=getJsonString("gameurl",arg);
                String params=getJsonString("params",arg);
                // Stores params on the shared AdRewardManager before the game opens, and each
                // later call overwrites it.
                AdRewardManager.getInstance().configJson=params;
                AppActivity.openGame(url);
                break;
            }
            case "showVideoSign":{
                String adId=getJsonString("adId",arg);
                String params=getJsonString("params",arg);
                AdRewardManager.getInstance().configJson=params;
                // The placement "sign" and the string "60" are fixed; only adId and params come
                // from the script.
                AdRewardManager.getInstance().showRewardAd(adId,"sign","60");
                break;
            }
            // accepted but ignored
            case "SetAndroidParam":
            case "ShowRewardVideo":
                // Both names fall through to this break, so they do nothing but are kept out of
                // the default log branch.
                break;
            case "DownLoadFile":{
                String downloadUrl=getJsonString("downloadurl",arg);
                // Goes through the activity instance rather than a static method, so
                // AppActivity.instance must already be set.
                AppActivity.instance.downloadApk(downloadUrl);
                break;
            }
            case "copyTextToClipboard":{
                String textClip=getJsonString("text",arg);
                AppActivity.copyToClipboard(textClip);
                break;
            }
            default:
                // Unknown names are only logged at debug level, and nothing is sent back to the
                // script.
                Log.d(TAG, "start: 未知的方法"+methedName);
        }
    }

    private static void removeCallbackHandler(JsbBridgeWrapper wrapper, String arg) {
        // Drops every Java listener on "requestBtnColor" and then tells the script to change a
        // label; arg is not used.
        wrapper.removeAllListenersForEvent("requestBtnColor");
        wrapper.dispatchEventToScript("changeLabelContent", "Charlotte");
    }


    public static void registerJsCallbacks() {
        // get JsbbridgeWrapper instance
        JsbBridgeWrapper jsbBridge = JsbBridgeWrapper.getInstance();

        // add java callback listening for script
        jsbBridge.addScriptEventListener("CallAndroid", JsBridgeHelper::handleCallAndroid);

        // add java callback that removes all "requestBtnColor" listeners (use lambda grammar)
        jsbBridge.addScriptEventListener("removeJSCallback", (arg0) -> {JsBridgeHelper.removeCallbackHandler(jsbBridge, arg0);});
    }
}
