/*
 * Hosts a Cocos game activity that also runs H5 games in a full-screen WebView laid over the
 * window, and acts as the native side of a JSON message bridge. Static methods such as openGame,
 * login, showToast and initSdk reach the live activity through the static instance set in
 * onCreate, so they must not run before it. Pages send JSON through the "GameBox" interface's
 * onCallback, which dispatches on its "methed" key. Native code answers with JSON of the same
 * shape through JsBridgeHelper. APK downloads run on a worker thread that reports progress,
 * completion and failure to downloadHandler on the main thread, which then installs the file
 * through the install-permission flow. Lifecycle callbacks go to SDKWrapper and pause or resume
 * the game WebView while it is shown.
 */
package com.fenvero.gamebox;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cocos.lib.CocosActivity;
import com.cocos.service.SDKWrapper;
import com.fenvero.gamebox.ad.AdRewardManager;
import com.fenvero.gamebox.ad.AdSwitch;
import com.fenvero.gamebox.ad.AntiFraudUtils;
import com.fenvero.gamebox.ad.ApkDownloader;
import com.fenvero.gamebox.pay.AliPayUtil;
import com.tooo.box.R;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers read the activity and the overlay views through static fields, so those fields
 * point at whichever activity ran onCreate and initWebView most recently.
 */
public class AppActivity extends CocosActivity{
    private static String TAG = "AppActivity";
    /**
     * When true, a "btn_back" message from the page ends the whole process with System.exit(0)
     * instead of closing the game view.
     */
    public static boolean exitOnBack = false;
    public static AppActivity instance;
    /**
     * Set in onCreate from AdSwitch.isEnabled.
     */
    public static boolean adEnabled;
    public static boolean isLocalGame;

    /**
     * Full-screen splash inflated in onCreate; it stays null until then, which is why
     * hideAppLoading and initSdk test it before hiding it.
     */
    private static View appLoadingView;

    private WifiInfo wifiInfo = null;
    private static ViewGroup decorView;
    /**
     * Started by loadGameWebView and cancelled by a "hide_game_loading" message; if it runs out,
     * onFinish reveals the close button on the game loading view.
     */
    private static CountDownTimer loadingTimer;
    /**
     * A value of 10 gives a 10 * 1000 = 10000 ms timer that ticks once per second.
     */
    private static int loadingTimeoutSeconds = 10;
    private WifiManager wifiManager = null;

    // 登录 回调
    UMAuthListener loginListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            Log.d(TAG, "onStart: ");
        }

        // Turns a successful authorisation into a "logincallback" message for the page. A null or
        // empty map, or a missing openid or unionid, is only logged and nothing is sent, so the
        // page gets no answer in those cases. Missing profile fields get fixed defaults before the
        // map is serialised, so the page always receives name, iconurl, gender, country, province
        // and city.
        @Override
        public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> map) {
            Log.d(TAG, "onComplete: ");
            if (map == null || map.size() == 0) {
                Log.d(TAG, "onComplete: 微信授权失败，请稍后再试");
            } else {
                if (TextUtils.isEmpty(map.get("openid")) || TextUtils.isEmpty(map.get("unionid"))) {
                    Log.d(TAG, "onComplete: 微信账户异常，请稍后重试");
                } else {
                    if (TextUtils.isEmpty(map.get("name"))) {
                        map.put("name", "游客");
                    }
                    if (TextUtils.isEmpty(map.get("iconurl"))) {
                        map.put("iconurl", "http://assets.example/a.jpeg");
                    }
                    if (TextUtils.isEmpty(map.get("gender"))) {
                        map.put("gender", "男");
                    }
                    if (TextUtils.isEmpty(map.get("country"))) {
                        map.put("country", "中国");
                    }
                    if (TextUtils.isEmpty(map.get("province"))) {
                        map.put("province", "北京");
                    }
                    if (TextUtils.isEmpty(map.get("city"))) {
                        map.put("city", "北京");
                    }
                    // The bridge routes on the "methed" key, so its spelling must match what the
                    // page expects; code "200" marks success, against 0 in onError.
                    map.put("methed", "logincallback");
                    map.put("code", "200");
                    // JSONObject(Map) takes every entry, including the default fields and routing
                    // keys added above.
                    JSONObject json = new JSONObject(map);
                    Toast.makeText(instance, "成功了", Toast.LENGTH_LONG).show();
                    JsBridgeHelper.sendNativeCallBack(json.toString());
                }
            }
        }

        // Failures reply with code 0 and the throwable's message; onCancel only logs, so the page
        // hears nothing when the user cancels.
        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Log.d(TAG, "onError: " + t.getMessage());
            JSONObject json = new JSONObject();
            try {
                json.put("methed", "logincallback");
                json.put("msg", t.getMessage());
                json.put("code", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsBridgeHelper.sendNativeCallBack(json.toString());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Log.d(TAG, "onCancel: ");
        }
    };

    /**
     * Returns quietly if initWebView has not built the view yet; otherwise the load is posted to
     * the UI thread because WebView calls must happen there. Throws a NullPointerException if
     * called before onCreate sets instance.
     */
    public static void openGame(String url) {
        AppActivity act = AppActivity.instance;
        if (act.gameWebView == null) return;
        act.runOnUiThread(() -> {
            loadGameWebView(url);
        });
    }

    /**
     * Created by initWebView and kept hidden until openGame; static code and the bridge callbacks
     * reach it through instance.
     */
    public  WebView gameWebView = null;

    /**
     * Posts to the UI thread and replaces the primary clip with plain text under the label "text".
     */
    public static void copyToClipboard(String text) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", text);
                clipboardManager.setPrimaryClip(clipData);
            }
        });

    }

    public static void aliLogin() {
        AliPayUtil.startAuth(instance);
    }

    // 文件下载
    File apkFile;

    /**
     * Destination for a download: a "download" folder in the app's external cache, created with
     * mkdir on first use, plus the name taken from the URL.
     */
    private File getDownloadFile(String fileUrl) {
        File rootPath = new File(getExternalCacheDir(), "download");
        if (!rootPath.exists()) {
            rootPath.mkdir();
        }
        return new File(rootPath, getFileNameFromUrl(fileUrl));
    }

    private String getFileNameFromUrl(String fileUrl) {
        return fileUrl.substring(fileUrl.lastIndexOf("/"), fileUrl.length());
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread; it does nothing
     * before onCreate has inflated the splash.
     */
    public static void hideAppLoading(){
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appLoadingView != null){
                    appLoadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts the sensor handler on the calling thread, then on the UI thread hides the splash and
     * initialises the reward-ad manager and AntiFraudUtils, whose deviceId sendAppParams later
     * reports.
     */
    public static void initSdk() {
        Log.i(TAG, "inisdk: ");
        instance.initSensorHandler();
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appLoadingView != null){
                    appLoadingView.setVisibility(View.GONE);
                }
                AdRewardManager.getInstance().init(instance.getApplicationContext(), instance);
                AntiFraudUtils.init(instance);
            }
        });
    }

    /**
     * Game loading overlay with spinner and close button, created in initWebView; the bridge
     * callbacks and loadGameWebView use it without a null check, so they rely on initWebView
     * having run.
     */
    static View loadingView;

    /**
     * Builds the hidden game WebView and its loading overlay and adds both straight to the
     * window's decor view. The timer is rebuilt on every call, but the views are built only while
     * gameWebView is still null, so a second call keeps the existing ones.
     */
    private static void initWebView() {
        loadingTimer = new CountDownTimer(loadingTimeoutSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i(TAG, "CountDownTimer onTick: ");
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "CountDownTimer onFinish: ");
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingView != null){
                            ImageButton btnClose = loadingView.findViewById(R.id.btn_clsoe_gloading);
                            btnClose.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };
        // The decor view is the window's root FrameLayout, so children added to it cover the whole
        // window, Cocos surface included.
        decorView = (ViewGroup) instance.getWindow().getDecorView();
        if (instance.gameWebView == null) {
            instance.gameWebView = new WebView(instance);
            instance.gameWebView.setBackgroundColor(Color.WHITE);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Enabled through reflection; a missing setter or a failed call is only
                    // printed and setup continues.
                    Method m = instance.gameWebView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                    if (m != null) {
                        m.invoke(instance.gameWebView.getSettings(), true);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            instance.gameWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    Log.i(TAG, "onProgressChanged: " + newProgress);
                }
            });
            WebSettings settings = instance.gameWebView.getSettings();
            settings.setJavaScriptEnabled(true);// JS解释器支持
            settings.setDomStorageEnabled(true); //设置适应Html5 重点是这个设置
            // The check uses > LOLLIPOP, so API 21 itself keeps the default mixed-content mode.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //适配 https
            }
            instance.gameWebView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d(TAG, "onPageFinished" +url);
                    instance.runOnUiThread(()->{resumeWebView();});
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // String.valueOf turns a null config into "null";
                                    // JSONObject.quote wraps and escapes the text as a JS string
                                    // literal, so quotes or backslashes in the JSON stay inside
                                    // the argument.
                                    String configJson = String.valueOf(AdRewardManager.getInstance().configJson);
                                    instance.gameWebView.evaluateJavascript("NleeUtil.setParams(" + JSONObject.quote(configJson) + ")", null);
                                }
                            });
                        }
                    }, 500);
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    Log.i(TAG, "onReceivedError: " + error.toString() + request.getUrl());
                }
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    Log.i(TAG, "onReceivedHttpError: " + errorResponse.getStatusCode() + request.getUrl());
                }
                // Reached through runOnUiThread from onPageFinished, by which time gameWebView is
                // set.
                private static void resumeWebView(){
                    instance.gameWebView.onResume();
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    Log.d(TAG, "onReceivedSslError");
                }
            });
            // The name "GameBox" becomes a global object in page scripts.
            instance.gameWebView.addJavascriptInterface(new Object(){

                @JavascriptInterface
                public void onCallback(String jsonStr) {
                    Log.d(TAG, "onCallback: 收到webview回调！！！" +  jsonStr);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String methed = jsonObject.getString("methed");
                        switch (methed) {
                            case "showRewardAd":
                                // adId and adSpaceId are required, and a missing one aborts
                                // through the outer catch; downTime is optional and defaults to
                                // "30", passed on as a string.
                                String adId = jsonObject.getString("adId");
                                String adPlaceId = jsonObject.getString("adSpaceId");
                                String downTime;
                                if (jsonObject.has("downTime")) {
                                    downTime = jsonObject.getString("downTime");
                                } else {
                                    downTime = "30";
                                }
                                Log.d(TAG, "gamebox onCallback id >> adUpIds:" + adId + "/" + adPlaceId);
                                AdRewardManager.getInstance().showRewardAd(adId, adPlaceId, downTime);
                                break;
                            case "logout":
                                // Echoes "logout" back through the bridge before hiding the game
                                // view.
                                JSONObject logoutObj = new JSONObject();
                                try {
                                    logoutObj.put("methed", "logout");
                                    JsBridgeHelper.sendNativeCallBack(logoutObj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                instance.runOnUiThread(()->{
                                    hideGameViewOnExit();
                                });
                                break;
                            case "showToast":
                                AppActivity.showToast(jsonObject.getString("content"));
                                break;
                            case "hide_game_loading":
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancelling here keeps onFinish from later revealing the
                                        // close button on an overlay that is already hidden.
                                        loadingTimer.cancel();
                                        loadingView.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            case "btn_back":
                                // With exitOnBack the process ends; otherwise the page is told
                                // "refreshinfo" and then "close_h5_game", in that order, before
                                // the view is hidden. Nothing happens when the WebView was never
                                // built.
                                if (AppActivity.exitOnBack) {
                                    System.exit(0);
                                } else {
                                    if (instance.gameWebView != null) {
                                        try {
                                            JSONObject obj = new JSONObject();
                                            obj.put("methed", "refreshinfo");
                                            JsBridgeHelper.sendNativeCallBack(obj.toString());

                                            JSONObject obj2 = new JSONObject();
                                            obj2.put("methed", "close_h5_game");
                                            JsBridgeHelper.sendNativeCallBack(obj2.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        instance.runOnUiThread(()->{
                                            hideGameView();
                                        });
                                    }
                                }
                                break;
                            default:
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Pauses the WebView, ignoring any exception, then hides overlay and WebView; the
                // page stays loaded until the next openGame loads a new URL.
                private static void hideGameView(){
                    try {
                        instance.gameWebView.onPause();
                    }catch (Exception e){
                    }
                    loadingView.setVisibility(View.GONE);
                    instance.gameWebView.setVisibility(View.GONE);
                }

                private static void hideGameViewOnExit(){
                    try {
                        instance.gameWebView.onPause();
                    }catch (Exception e){
                    }
                    loadingView.setVisibility(View.GONE);
                    instance.gameWebView.setVisibility(View.GONE);
                }
            }, "GameBox");
            // -1 is MATCH_PARENT for width and height; loadingView is added later, so it draws on
            // top of the WebView.
            decorView.addView(instance.gameWebView, -1,-1);
            instance.gameWebView.setVisibility(View.GONE);
            LayoutInflater inflater = LayoutInflater.from(instance);
            // Inflated with a null parent, so it takes the decor view's default layout params when
            // added below.
            loadingView = inflater.inflate(R.layout.game_laoding, null);
            ImageView imgCircle = loadingView.findViewById(R.id.img_cicle);
            Animation anim = AnimationUtils.loadAnimation(instance, R.anim.game_loading);
            imgCircle.startAnimation(anim);

            LinearLayout loadingBg = loadingView.findViewById(R.id.bg_game_loging);
            // A click listener makes the background clickable, so taps on the overlay are consumed
            // instead of reaching the WebView underneath; the click itself only logs.
            loadingBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: game bg");
                }
            });

            ImageButton btnCloseLoad = loadingView.findViewById(R.id.btn_clsoe_gloading);
            // Pauses the WebView, clears its cache including disk files, hides both views and then
            // sends "close_h5_game" through the bridge.
            btnCloseLoad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        instance.gameWebView.onPause();
                    }catch (Exception e){
                    }
                    instance.gameWebView.clearCache(true);
                    loadingView.setVisibility(View.GONE);
                    instance.gameWebView.setVisibility(View.GONE);
                    // 关闭网页发送通知
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("methed", "close_h5_game");
                        JsBridgeHelper.sendNativeCallBack(obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            decorView.addView(loadingView);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Request codes for onActivityResult: INSTALL_REQUEST_CODE returns from the unknown-sources
     * settings page opened by requestInstallPermission, and INSTALL2_REQUEST_CODE carries a
     * "downUrl" extra for ApkDownloader. WRITE_REQUEST_CODE is also used as a message code by
     * installReceiver.
     */
    private static final int WRITE_REQUEST_CODE = 600;
    private static final int INSTALL_REQUEST_CODE = 500;
    public static final int INSTALL2_REQUEST_CODE = 700;

    /**
     * Does nothing if no download has set apkFile or the file is gone. From API 24 the file goes
     * out as a FileProvider content URI under the authority packageName + ".fileProvider" with
     * read permission; from API 26, if the app may not request installs, the settings page opens
     * instead and onActivityResult calls this again on RESULT_OK. Older versions use a file URI
     * and a new-task flag. The intent starts only if some activity resolves it.
     */
    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (apkFile == null) {
            return;
        }
        if (!apkFile.exists()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri =FileProvider.getUriForFile(instance, instance.getPackageName() + ".fileProvider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean has = instance.getPackageManager().canRequestPackageInstalls();
                if (!has) {
                    requestInstallPermission();
                    return;
                }
            }
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        List<ResolveInfo> list = instance.getPackageManager().queryIntentActivities(intent, 0);

        if (list.size() > 0) {
            instance.startActivity(intent);
        }
    }

    /**
     * From API 23, where runtime permissions exist, requests phone state, storage and fine
     * location together whenever any one of them is missing, under request code 0.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                }, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Must run on the UI thread after initWebView, since loadingTimer, loadingView and gameWebView
     * are used without checks. The close button is hidden and the timer restarted, so each load
     * gets a fresh 10-second window before the button returns.
     */
    private static void loadGameWebView(String url) {
        Log.d(TAG, "LoadGameWebView: " + url);
        if (loadingView != null) {
            ImageButton btnClose = loadingView.findViewById(R.id.btn_clsoe_gloading);
            btnClose.setVisibility(View.GONE);
        }
        loadingTimer.start();
        loadingView.setVisibility(View.VISIBLE);
        instance.gameWebView.setVisibility(View.VISIBLE);
        instance.gameWebView.loadUrl(url);
    }

    /**
     * Only type "1" is handled, passing SHARE_MEDIA.WEIXIN and loginListener to the share API; any
     * other type is only logged.
     */
    public static void login(String type) {
        Log.d(TAG, "login: " + type);
        switch (type) {
            case "1":
                UMShareAPI.get(instance).f(instance, SHARE_MEDIA.WEIXIN, instance.loginListener);
                break;
            default:
                Log.d(TAG, "login: 未知的登陆方式" + type);
        }
    }

    /**
     * Null or empty messages are dropped before anything is posted.
     */
    public static void showToast(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The field is initialised on the main thread, so the no-argument Handler binds to the main
     * looper and the download thread's messages are handled there. what 100 carries the progress
     * string, 200 means a finished 200 response and triggers installApk, and 300 means failure;
     * both 200 and 300 clear downloading so a new download can start.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject obj = new JSONObject();
            switch (msg.what) {
                case 100:
                    String progress = (String) msg.obj;
                    try {
                        obj.put("methed", "downprogress");
                        obj.put("progress", progress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsBridgeHelper.sendLoadingCallBack(obj.toString());
                    break;
                case 200:
                    downloading = false;
                    try {
                        obj.put("methed", "downfinish");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsBridgeHelper.sendLoadingCallBack(obj.toString());
                    Log.d(TAG, "handleMessage: installapk");
                    // 安装APK
                    installApk();
                    break;
                case 300:
                    downloading = false;
                    try {
                        obj.put("methed", "downfinish");
                        obj.put("code", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsBridgeHelper.sendLoadingCallBack(obj.toString());
                    break;
            }
        }
    };

    /**
     * Opens the unknown-sources settings page for this package; the outcome returns to
     * onActivityResult under INSTALL_REQUEST_CODE.
     */
    private void requestInstallPermission() {
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, INSTALL_REQUEST_CODE);
    }

    /**
     * Registered in onCreate for ACTION_PACKAGE_ADDED, so it fires for any package installed while
     * the activity is alive, not only the downloaded one; it shows a toast and posts a message
     * with what set to WRITE_REQUEST_CODE.
     */
    BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, "安装完成！", Toast.LENGTH_SHORT).show();
            Message message = downloadHandler.obtainMessage();
            message.what = WRITE_REQUEST_CODE;
            downloadHandler.sendMessage(message);
        }
    };
    /**
     * Hops to the UI thread first, so callers on any thread can use it.
     */
    public void onDeviceIdReady() {
        runOnUiThread(this::sendAppParams);
    }

    /**
     * Sends the app version, access-point BSSID, device ids and a fixed app name to the page as
     * "setappparam". The BSSID is read only when Wi-Fi association has COMPLETED; otherwise mac
     * stays "". initDeviceId runs before getDeviceIdString is read.
     */
    public void sendAppParams(){
        WifiInfo wifiInfo = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String mac = "";
        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            mac = wifiInfo.getBSSID();
        }
        Log.d(TAG, "onCreate:" + wifiInfo.getSupplicantState().toString() + " ===========" + mac);
        DeviceIdManager.getInstance().initDeviceId(instance);
        JSONObject object = new JSONObject();
        try {
            object.put("methed", "setappparam");
            object.put("versionName", AppVersionUtil.versionName(instance));
            object.put("versionCode", AppVersionUtil.versionCode(instance));
            object.put("appName", "weyo");
            object.put("mac", mac);
            object.put("deviceToken", DeviceIdManager.getInstance().getDeviceIdString());
            object.put("smDeviceId", AntiFraudUtils.deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsBridgeHelper.sendLoadingCallBack(object.toString());
    }

    /**
     * Blocks overlapping downloads: downloadApk sets it, and only downloadHandler clears it, on
     * result 200 or 300.
     */
    private static Boolean downloading = false;

    /**
     * Starts a background download of url into the file from getDownloadFile and returns at once.
     * It returns null when, from API 26, install permission is missing and the settings page opens
     * instead, or when another download is still running; that second call is ignored, not queued.
     */
    public File downloadApk(final String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean has = instance.getPackageManager().canRequestPackageInstalls();
            Log.d(TAG, "downFile: " + has);
            if (!has) {
                requestInstallPermission();
                return null;
            }
        }

        if (downloading) {
            return null;
        }
        downloading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                URL myURL;
                try {
                    myURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
                    conn.setRequestMethod("GET");
                    // Only the connect timeout is set; reads use the connection's default.
                    conn.setConnectTimeout(5 * 1000);
                    int code = conn.getResponseCode();
                    // Other status codes skip writing and lead to a 300 message below.
                    if (code == 200) {
                        InputStream inStream = conn.getInputStream();
                        if (inStream != null) {
                            File outFile = null;
                            FileOutputStream fs = null;

                            int size = conn.getContentLength();
                            int length = 0;
                            int downloadCount = 0;
                            outFile = getDownloadFile(url);
                            // apkFile is set before writing starts, and installApk later opens
                            // this path.
                            apkFile = outFile;
                            fs = new FileOutputStream(outFile);
                            byte[] buffer = new byte[1024];
                            while ((length = inStream.read(buffer)) != -1) {
                                fs.write(buffer, 0, length);
                                downloadCount += length;
                                // Multiplying by 1.0 avoids integer division: 1024 of 2048 bytes
                                // gives "50.0". With no known length, size is -1 and the ternary
                                // still yields a double, so progress reads "0.0".
                                String progress = (size > 0 ? downloadCount * 1.0 / size * 100 : 0) + "";
                                Message message = downloadHandler.obtainMessage();
                                message.what = 100;
                                message.obj = progress;
                                downloadHandler.sendMessage(message);
                            }
                            fs.close();
                            fs.flush();
                        }
                        inStream.close();
                    }

                    Message message = downloadHandler.obtainMessage();
                    // URL and IO errors below also send 300, so those paths clear downloading too.
                    message.what = code == 200 ? 200 : 300;
                    downloadHandler.sendMessage(message);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    downloadHandler.sendEmptyMessage(300);
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadHandler.sendEmptyMessage(300);
                }
            }
        }).start();
        return apkFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INSTALL_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        installApk();
                    }
                } else {
                    Toast.makeText(this, "授权失败，无法安装应用", Toast.LENGTH_SHORT).show();
                }
                break;
            case INSTALL2_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        String downUrl = data.getStringExtra("downUrl");
                        ApkDownloader.getInstance().installApk(downUrl);
                    }
                } else {
                    Toast.makeText(this, "授权失败，无法安装应用", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before initWebView and the static helpers run, since they read instance rather than
        // this.
        instance = this;

        SDKWrapper.shared().init(this);
        requestPermissions();

        JsBridgeHelper.registerJsCallbacks();

        // Hardware acceleration is turned on for the window before the WebView is added to it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Adds the game WebView and its overlay first, so the splash added below sits above both.
        initWebView();
        adEnabled = AdSwitch.isEnabled(this);
        ApkDownloader.getInstance().setActivity(this);

        LayoutInflater inflater = LayoutInflater.from(instance);
        appLoadingView = inflater.inflate(R.layout.app_loading, null);
        appLoadingView.setVisibility(View.GONE);
        ImageView image = appLoadingView.findViewById(R.id.img_app_load);
        decorView = (ViewGroup) instance.getWindow().getDecorView();
        decorView.addView(appLoadingView, new RelativeLayout.LayoutParams(-1,-1));
        // Glide loads the animated splash from app assets without disk caching.
        Glide.with(this).load("file:///android_asset/logoAni.gif").diskCacheStrategy(DiskCacheStrategy.NONE).into(image);

        // The "package" data scheme is needed for ACTION_PACKAGE_ADDED broadcasts to match this
        // filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        registerReceiver(installReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered on every destroy, but SDKWrapper.onDestroy runs only when
        // this activity is the task root.
        unregisterReceiver(installReceiver);
        if (!isTaskRoot()) {
            return;
        }
        SDKWrapper.shared().onDestroy();
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: 进入后台");
        super.onPause();
        SDKWrapper.shared().onPause();
        // Paused and resumed with the activity only while visible; each of the three paths that
        // hide it already calls onPause.
        if (instance.gameWebView !=null && instance.gameWebView.getVisibility()==View.VISIBLE){
            Log.i(TAG, "onPause: webView onPause");
            instance.gameWebView.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: 返回前台");
        super.onResume();
        SDKWrapper.shared().onResume();
        // Returning to the foreground clears AdRewardManager's loading flag.
        AdRewardManager.getInstance().loading = false;
        if (instance.gameWebView !=null && instance.gameWebView.getVisibility()==View.VISIBLE){
            Log.i(TAG, "onResume: webView onResume");
            instance.gameWebView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.shared().onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
    }

}
