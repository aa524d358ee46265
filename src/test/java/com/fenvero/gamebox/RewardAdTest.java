/*
 * Robolectric tests of the rewarded-ad flow that an H5 game drives through the GameBox JavaScript
 * interface of the game web view; results are observed through what the app loads back into that
 * page. setUp starts the activity and runs initsdk. It then opens a game whose config points the
 * game server at a loopback HTTP server, which records each posted report by path. Tests call the
 * interface as the page would and read the last javascript: URL the web view loaded for the reward
 * answer. They also check toasts, server posts, view visibility and answers to the script.
 */
package com.fenvero.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener;
import com.fenvero.gamebox.ad.AdRewardManager;
import com.fenvero.gamebox.ad.PangleRewardAdHelper;
import com.sun.net.httpserver.HttpServer;
import com.tooo.box.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {

    private ActivityController<?> controller;
    private AppActivity activity;
    private HttpServer server;
    /**
     * Each request path mapped to its content type and body, joined by a newline; a repeated path
     * keeps only its last post.
     */
    private final Map<String, String> posts = new ConcurrentHashMap<>();
    /**
     * Opens after two requests, matching the show report and the reward report the first test
     * expects.
     */
    private final CountDownLatch reports = new CountDownLatch(2);

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.serve(exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            posts.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("content-type") + "\n" + body);
            // Answers every post with a two-byte ok body, whatever was sent.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
            // Counted down only after the body is stored and the exchange closed, so a test past
            // await finds both posts in the map.
            reports.countDown();
        });
        controller = AppTestSupport.start();
        activity = (AppActivity) controller.get();
        AppTestSupport.send("CallAndroid", "{\"methed\":\"initsdk\"}");
        // The game entry under publicParams.server is the base url the reports go to, here the
        // test server.
        String config = new JSONObject().put("publicParams", new JSONObject()
                .put("onlyId", "u42").put("platform", "android")
                .put("server", new JSONObject().put("game", AppTestSupport.address(server)))).toString();
        // The config reaches the app as a JSON string inside the params field, not as a nested
        // object.
        AppTestSupport.send("CallAndroid", new JSONObject().put("methed", "OpenGameUrl")
                .put("gameurl", "https://games.example/h5").put("params", config).toString());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The H5 game's call through its GameBox JavaScript interface. */
    private void callGame(String json) throws Exception {
        // The interface object is looked up by the name the page sees and invoked by reflection
        // with the JSON string the page would pass.
        Object gameBox = shadowOf(activity.gameWebView).getJavascriptInterface("GameBox");
        gameBox.getClass().getMethod("onCallback", String.class).invoke(gameBox, json);
    }

    /**
     * Unlike callGame, also runs what the call posted to the main looper, so its effects are
     * visible at once.
     */
    private void game(String json) throws Exception {
        callGame(json);
        AppTestSupport.idle();
    }

    private JSONObject rewardBack() throws Exception {
        String url = shadowOf(activity.gameWebView).getLastLoadedUrl();
        // Fails with the url itself when the last load was not a reward answer, which makes a
        // missing answer easy to read.
        assertTrue(url, url.startsWith("javascript:NleeUtil.rewardBack("));
        // Strips the prefix and the closing parenthesis; for javascript:NleeUtil.rewardBack({...})
        // the JSON argument remains.
        return new JSONObject(url.substring("javascript:NleeUtil.rewardBack(".length(), url.length() - 1));
    }

    @Test
    public void rewardedAdRewardsTheGameAndReportsToTheServer() throws Exception {
        game("{\"methed\":\"showRewardAd\",\"adId\":\"unit-1\",\"adSpaceId\":\"space-1\",\"downTime\":\"5\"}");
        JSONObject back = rewardBack();
        // failType 0 marks a successful reward, and the ecpm and network name come from the ad
        // result.
        assertEquals(0, back.getInt("failType"));
        assertEquals(16, back.getInt("ecpm"));
        assertEquals("pangle", back.getString("adnName"));

        // Waits up to 10 seconds for the two posts to arrive.
        assertTrue(reports.await(10, TimeUnit.SECONDS));
        for (String path : new String[]{"/advertisementfast/adshow", "/rewardfast/onreward"}) {
            String[] post = posts.get(path).split("\n", 2);
            assertTrue(post[0].startsWith("application/x-www-form-urlencoded"));
            assertTrue(post[1].startsWith("data="));
            // The body is data= followed by URL-encoded Base64; dropping the five characters of
            // data= and decoding both layers gives the raw bytes.
            byte[] blocks = Base64.getDecoder().decode(URLDecoder.decode(post[1].substring(5), StandardCharsets.UTF_8));
            // The raw payload must be a whole number of 128-byte blocks and more than one block,
            // for example 256 or 384 bytes.
            assertTrue(blocks.length > 128 && blocks.length % 128 == 0);
        }
    }

    @Test
    public void failedLoadTellsTheGameThenLoadingAndCooldownRefuse() throws Exception {
        // The first call has an empty adId and is not idled, so its load is still pending when the
        // second call arrives.
        callGame("{\"methed\":\"showRewardAd\",\"adId\":\"\",\"adSpaceId\":\"space-1\",\"downTime\":\"30\"}");
        game("{\"methed\":\"showRewardAd\",\"adId\":\"unit-1\",\"adSpaceId\":\"space-1\",\"downTime\":\"30\"}");
        // The second call meets the first one's load in progress and only shows the loading toast.
        assertTrue(ShadowToast.showedToast("广告加载中..."));
        JSONObject back = rewardBack();
        // failType 1 reports the failed load, and failNum counts failures, 1 here.
        assertEquals(1, back.getInt("failType"));
        assertEquals(1, back.getInt("failNum"));

        // Loading about:blank marks the web view, so an unchanged last url afterwards proves no
        // reward answer was sent.
        activity.gameWebView.loadUrl("about:blank");
        game("{\"methed\":\"showRewardAd\",\"adId\":\"unit-1\",\"adSpaceId\":\"space-1\",\"downTime\":\"30\"}");
        // A third request after the failure is refused with the cooldown toast.
        assertEquals("广告加载频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals("about:blank", shadowOf(activity.gameWebView).getLastLoadedUrl());
    }

    @Test
    public void aRewardWithoutCustomDataAndReportsThatFailNeitherCrashNorLoseTheReward() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket again leaves a port where
        // connections are refused, so both reports fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AdRewardManager manager = AdRewardManager.getInstance();
        JSONObject config = new JSONObject(manager.configJson);
        config.getJSONObject("publicParams").getJSONObject("server").put("game", "http://127.0.0.1:" + closedPort);
        // The stored config is rewritten in place so the reports go to the closed port.
        manager.configJson = config.toString();
        Field field = PangleRewardAdHelper.class.getDeclaredField("rewardListener");
        field.setAccessible(true);
        // The listener the helper gave the SDK is fetched by reflection and called directly, as
        // the SDK would on a real ad.
        GMRewardedAdListener sdk = (GMRewardedAdListener) field.get(PangleRewardAdHelper.getInstance());

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on report threads are collected instead of ending the run, and the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Threads alive before the callbacks are remembered, so only threads started by them are
        // waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            sdk.onRewardedAdShow();
            // A RewardItem with null as its custom data is the case the test name describes.
            sdk.onRewardVerify(new RewardItem("金币", 100, null));
            sdk.onRewardedAdClosed();
            for (Thread report : Thread.getAllStackTraces().keySet()) {
                // Unnamed threads get names of the form Thread-N, so this picks up the report
                // threads the callbacks started and joins each for at most 10 seconds.
                if (!before.contains(report) && report.getName().startsWith("Thread-")) {
                    report.join(10000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The game still receives a successful reward, and no report thread threw.
        assertEquals(0, rewardBack().getInt("failType"));
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void signVideoAnswersTheScript() throws Exception {
        // The sign video request comes from the script over CallAndroid, not from the game page,
        // and is answered on NativeCallBack.
        AppTestSupport.send("CallAndroid", "{\"methed\":\"showVideoSign\",\"adId\":\"unit-sign\",\"params\":\"{}\"}");
        JSONObject answer = new JSONObject(AppTestSupport.answers("NativeCallBack").get(0));
        assertEquals("signVideoSuc", answer.getString("methed"));
        assertEquals(0, answer.getInt("failType"));
    }

    @Test
    public void gameCallbacksCloseTheGameAndHideItsLoading() throws Exception {
        View overlay = activity.findViewById(R.id.bg_game_loging);
        // hide_game_loading removes the overlay and shows the game web view.
        game("{\"methed\":\"hide_game_loading\"}");
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, activity.gameWebView.getVisibility());

        game("{\"methed\":\"showToast\",\"content\":\"欢迎\"}");
        assertEquals("欢迎", ShadowToast.getTextOfLatestToast());

        // logout hides the game and forwards to the script a message holding only the logout
        // method.
        game("{\"methed\":\"logout\",\"uid\":\"u42\"}");
        assertEquals(View.GONE, activity.gameWebView.getVisibility());
        assertEquals("{\"methed\":\"logout\"}", AppTestSupport.answers("NativeCallBack").get(0));

        // Opening the local game brings the game and overlay back before btn_back closes them.
        AppTestSupport.send("CallAndroid", "{\"methed\":\"OpenGameLocal\"}");
        game("{\"methed\":\"btn_back\"}");
        assertEquals(View.GONE, activity.gameWebView.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        // btn_back produces two script messages in order: refreshinfo, then close_h5_game.
        assertEquals("refreshinfo", new JSONObject(AppTestSupport.answers("NativeCallBack").get(1)).getString("methed"));
        assertEquals("close_h5_game", new JSONObject(AppTestSupport.answers("NativeCallBack").get(2)).getString("methed"));
    }

    @Test
    public void overlayCloseButtonClosesTheGame() throws Exception {
        // The overlay's close button hides both views, clears the web view cache and tells the
        // script the game closed.
        activity.findViewById(R.id.btn_clsoe_gloading).performClick();
        assertEquals(View.GONE, activity.gameWebView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bg_game_loging).getVisibility());
        assertTrue(shadowOf(activity.gameWebView).wasClearCacheCalled());
        assertEquals("close_h5_game", new JSONObject(AppTestSupport.answers("NativeCallBack").get(0)).getString("methed"));
    }

    @Test
    public void pauseAndResumeReachTheShownGameAndClearTheAdLoadingFlag() {
        WebView web = activity.gameWebView;
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        // The loading flag is set by hand between pause and resume to check that resume clears it.
        AdRewardManager.getInstance().loading = true;
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertEquals(false, AdRewardManager.getInstance().loading);
    }
}
