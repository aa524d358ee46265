/*
 * Runs an Alipay account authorization through the Alipay SDK's OpenAuthTask and passes the
 * resulting auth code to the game script. startAuth builds the authorization URL from appId and
 * launches the task. Its callback logs every outcome; on success it switches to the Cocos game
 * thread and sends a JSON message with methed "ali_login" and the auth_code through
 * JsBridgeHelper. bundleToString only formats the result bundle for that log line.
 */
package com.fenvero.gamebox.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alipay.sdk.app.OpenAuthTask;
import com.cocos.lib.CocosHelper;
import com.fenvero.gamebox.JsBridgeHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayUtil {
    private static String logTag = "pay_AliPayUtil";
    //应用id
    static String appId = "YOUR_ALIPAY_APP_ID";

    //将bundle转换成string 用于登陆结果的打印输出
    private static String bundleToString(Bundle bundle) {
        // Returns the text "null" so the log line still prints when the SDK passes no result
        // bundle.
        if (bundle == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder();
        // Each entry becomes one "key=>value" line, with the value printed through its toString.
        for (String key : bundle.keySet()) {
            sb.append(key).append("=>").append(bundle.get(key)).append("\n");
        }
        return sb.toString();
    }

    public static void startAuth(Activity context){
        Map<String, String> extInfo = new HashMap<>();
        String signStr = "app_id=" + appId + "&scope=auth_user&state=init";
        String url = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&" + signStr;
        extInfo.put("url", url);
        // Holds the activity weakly so a late callback does not keep it alive; onResult drops the
        // result if the activity has been collected.
        WeakReference<Context> activityRef = new WeakReference<Context>(context);
        OpenAuthTask apiClient = new OpenAuthTask(context);
        final OpenAuthTask.Callback callback = new OpenAuthTask.Callback() {
            @Override
            public void onResult(int code, String memo, Bundle result) {
                Context context = activityRef.get();
                if (context != null) {
                    Log.i(logTag, String.format("结果码: %s\n结果信息: %s\n结果数据: %s", code, memo, bundleToString(result)));
                    // Only a successful authorization carries an auth_code for the script.
                    if (code != OpenAuthTask.OK || result == null) {
                        return;
                    }
                    // The JSON is built and JsBridgeHelper is called on the Cocos game thread, not
                    // the SDK callback thread.
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("methed", "ali_login");
                                // If the bundle has no auth_code, put receives null and the
                                // message is sent without that key.
                                object.put("auth_code", result.getString("auth_code"));
                                JsBridgeHelper.sendNativeCallBack(object.toString());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        };
        // execute returns before authorization finishes; the result arrives later in the callback.
        apiClient.execute("com.nlee.box.pay", OpenAuthTask.BizType.AccountAuth, extInfo, callback, true);
    }
}
