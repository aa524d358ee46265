/*
 * Robolectric tests of single script jobs sent to the app on the CallAndroid event. The jobs cover
 * logins, SDK parameters, scheme jumps, install checks, opening games, the clipboard and dropping
 * script listeners. Each test starts the launcher activity afresh through AppTestSupport. It then
 * checks the answers logged for the script, the intents started, view visibility or system
 * services.
 */
package com.fenvero.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;

import com.alipay.sdk.app.H5OpenAuthActivity;
import com.cocos.lib.JsbBridgeWrapper;
import com.fenvero.gamebox.ad.AdRewardManager;
import com.fenvero.gamebox.ad.AntiFraudUtils;
import com.tooo.box.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScriptJobsTest {

    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starting through AppTestSupport also resets the app singletons and clears the log, so
        // answers from an earlier test do not show up.
        activity = (AppActivity) AppTestSupport.start().get();
    }

    /**
     * Sends a job and runs what it posted to the main looper before returning.
     */
    private static void call(String json) {
        AppTestSupport.send("CallAndroid", json);
    }

    @Test
    public void weChatLoginAnswersWithDefaultsAndOtherTypesAnswerNothing() throws Exception {
        // Only type 1 is answered; type 2 leaves the NativeCallBack log empty.
        call("{\"methed\":\"login\",\"type\":\"2\"}");
        assertTrue(AppTestSupport.answers("NativeCallBack").isEmpty());

        call("{\"methed\":\"login\",\"type\":\"1\"}");
        JSONObject answer = new JSONObject(AppTestSupport.answers("NativeCallBack").get(0));
        assertEquals("logincallback", answer.getString("methed"));
        // The code is the string 200, and name and city carry fixed default values.
        assertEquals("200", answer.getString("code"));
        assertFalse(answer.getString("openid").isEmpty());
        assertEquals("游客", answer.getString("name"));
        assertEquals("北京", answer.getString("city"));
    }

    @Test
    public void initSdkSendsAppParamsOnceTheDeviceIdArrives() throws Exception {
        // A connected Wi-Fi with a known BSSID is faked so the mac field has a value to report.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        call("{\"methed\":\"initsdk\"}");
        // The parameters go out on NativeCallLoading, not NativeCallBack.
        JSONObject params = new JSONObject(AppTestSupport.answers("NativeCallLoading").get(0));
        assertEquals("setappparam", params.getString("methed"));
        assertEquals("1.0", params.getString("versionName"));
        assertEquals(1, params.getInt("versionCode"));
        // The device id is expected to be 64 characters and equal to the value AntiFraudUtils
        // holds when the answer is read.
        assertEquals(64, params.getString("smDeviceId").length());
        assertEquals(AntiFraudUtils.deviceId, params.getString("smDeviceId"));
        assertEquals(DeviceIdManager.getInstance().getDeviceIdString(), params.getString("deviceToken"));
        // The mac field carries the BSSID of the connected network, not a hardware address.
        assertEquals("02:00:00:00:00:01", params.getString("mac"));
    }

    @Test
    public void aliLoginStartsAlipaysAuthForTheAppsAccount() {
        // The SDK refuses an auth within 3 s of the last one, and this clock starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        call("{\"methed\":\"ali_login\"}");
        // Without the Alipay app the SDK opens Alipay's H5 auth, which answers the app's scheme.
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5OpenAuthActivity.class.getName(), auth.getComponent().getClassName());
        // The auth url is nested: its scheme query parameter is itself a URI, whose own mqpScheme
        // and url parameters name the app's return scheme and the auth page.
        Uri inAlipay = Uri.parse(Uri.parse(auth.getStringExtra("url")).getQueryParameter("scheme"));
        assertEquals("com.nlee.box.pay", inAlipay.getQueryParameter("mqpScheme"));
        assertEquals("https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=YOUR_ALIPAY_APP_ID&scope=auth_user&state=init",
                inAlipay.getQueryParameter("url"));
    }

    @Test
    public void inGameHidesTheAppLoadingView() {
        // The view toggled is the parent of the loading image, not the image itself; it is made
        // visible first so the hide can be observed.
        View appLoading = (View) activity.getWindow().getDecorView().findViewById(R.id.img_app_load).getParent();
        appLoading.setVisibility(View.VISIBLE);
        call("{\"methed\":\"inGame\"}");
        assertEquals(View.GONE, appLoading.getVisibility());
    }

    @Test
    public void jumpToSgGameOpensTheSchemeWithPhoneAndPwd() {
        call("{\"methed\":\"jumpToSgGame\",\"scheme\":\"sggame://login\",\"phone\":\"13800000000\",\"pwd\":\"s3cret\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // phone and pwd are appended as query parameters to the given scheme.
        assertEquals("sggame://login?phone=13800000000&pwd=s3cret", started.getDataString());

        call("{\"methed\":\"jumpToSgGame\",\"scheme\":\"sggame://login\",\"phone\":\"13800000000\",\"pwd\":\"p&ss#1\"}");
        // A password holding & and # must round-trip through the query, so it is expected to be
        // percent-encoded rather than cut the query short.
        assertEquals("p&ss#1", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("pwd"));
    }

    @Test
    public void checkApkIsInstallAnswersOneOnlyForAnInstalledPackage() throws Exception {
        // The app's own package is installed under Robolectric, while com.example.absent is not;
        // answers come back in call order.
        call("{\"methed\":\"checkApkIsInstall\",\"pkgName\":\"" + activity.getPackageName() + "\"}");
        call("{\"methed\":\"checkApkIsInstall\",\"pkgName\":\"com.example.absent\"}");
        List<String> answers = AppTestSupport.answers("NativeCallBack");
        assertEquals("sg_checkInstall", new JSONObject(answers.get(0)).getString("methed"));
        assertEquals(1, new JSONObject(answers.get(0)).getInt("install"));
        assertEquals(0, new JSONObject(answers.get(1)).getInt("install"));
    }

    @Test
    public void openGameLocalLoadsTheBundledGame() {
        call("{\"methed\":\"OpenGameLocal\"}");
        assertTrue(AppActivity.isLocalGame);
        assertEquals(View.VISIBLE, activity.gameWebView.getVisibility());
        // The bundled game is loaded from the assets with gameid 11, and the loading overlay is
        // shown over it.
        assertEquals("file:///android_asset/game/index.html?gameid=11", shadowOf(activity.gameWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bg_game_loging).getVisibility());
    }

    @Test
    public void openGameUrlShowsTheOverlayThenItsCloseButtonAndHandsTheConfigToThePage() throws Exception {
        String config = "{\"publicParams\":{\"onlyId\":\"u42\"}}";
        // JSONObject.quote makes the config a JSON string inside the message, and the app is
        // expected to store it unchanged.
        call("{\"methed\":\"OpenGameUrl\",\"gameurl\":\"https://games.example/h5\",\"params\":" + JSONObject.quote(config) + "}");
        WebView web = activity.gameWebView;
        ShadowWebView shadow = shadowOf(web);
        assertEquals(config, AdRewardManager.getInstance().configJson);
        assertEquals("https://games.example/h5", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        View close = activity.findViewById(R.id.btn_clsoe_gloading);
        // After 9 seconds of looper time the close button is still hidden, and after 10 it shows,
        // so it appears between the two.
        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, close.getVisibility());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());

        // Finishing the page load is expected to hand the config to the page by evaluating
        // NleeUtil.setParams with the quoted string.
        shadow.getWebViewClient().onPageFinished(web, "https://games.example/h5");
        // idleUntil keeps running the looper, in case the evaluation is posted rather than made at
        // once.
        AppTestSupport.idleUntil(() -> shadow.getLastEvaluatedJavascript() != null);
        assertEquals("NleeUtil.setParams(" + JSONObject.quote(config) + ")", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void copyTextToClipboardPutsTheTextOnTheClipboard() {
        call("{\"methed\":\"copyTextToClipboard\",\"text\":\"invite-7781\"}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item holds the copied text.
        assertEquals("invite-7781", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void removeJsCallbackDropsTheButtonColourListenersAndAnswers() {
        List<String> heard = new ArrayList<>();
        // A listener for the button colour event is registered first, so its removal can be seen.
        JsbBridgeWrapper.getInstance().addScriptEventListener("requestBtnColor", heard::add);
        AppTestSupport.send("removeJSCallback", "");
        // After removeJSCallback this event reaches no listener, and the app has answered on
        // changeLabelContent.
        AppTestSupport.send("requestBtnColor", "red");
        assertTrue(heard.isEmpty());
        assertEquals("Charlotte", AppTestSupport.answers("changeLabelContent").get(0));
    }
}
