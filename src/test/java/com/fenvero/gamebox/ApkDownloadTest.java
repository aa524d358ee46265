/*
 * Robolectric tests of the APK download and install flow that the script drives through the
 * CallAndroid event. A loopback HTTP server serves one generated APK body for every path. Each
 * test starts the launcher activity afresh and registers a package installer so install intents
 * resolve. It then checks the states and messages the app sends back to the script, the file left
 * in the external cache's download folder, the install or settings intents started, and the toasts
 * shown. The release latch lets a test hold paths starting with /slow half sent until it chooses
 * to let them finish.
 */
package com.fenvero.gamebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import com.fenvero.gamebox.ad.ApkDownloader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {

    private AppActivity activity;
    private HttpServer server;
    /**
     * Paths the server has been asked for, appended from the server's handler threads, hence a
     * thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Held closed so /slow responses stop after their first 1024 bytes; counting it down lets
     * every waiting response finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The body served for every path and the lowercase 32-digit hex MD5 of it, both fixed in
     * setUp.
     */
    private byte[] apk;
    private String md5;

    @Before
    public void setUp() throws Exception {
        // An APK whose MD5 starts with 0, which a digest printed without leading zeros never matches.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // %032x pads the hex form of the digest to 32 digits, so a leading zero survives; the loop
        // changes the counter in the body until the first digit is 0, which for evenly spread
        // digests takes about 16 tries on average.
        for (int i = 0; md5 == null || !md5.startsWith("0"); i++) {
            // The 3000 spaces keep the body longer than 1024 bytes, so the split write for /slow
            // paths has a non-empty second part.
            apk = ("PK apk body " + i + " ".repeat(3000)).getBytes(StandardCharsets.UTF_8);
            md5 = String.format("%032x", new java.math.BigInteger(1, digest.digest(apk)));
        }
        server = AppTestSupport.serve(exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // The full length is announced before any bytes go out, so a client reading a /slow
            // path sees an incomplete body until the latch opens.
            exchange.sendResponseHeaders(200, apk.length);
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                exchange.getResponseBody().write(apk, 0, 1024);
                exchange.getResponseBody().flush();
                try {
                    // Waits at most 10 seconds, after which the rest is written anyway, so a test
                    // that never releases still ends.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                exchange.getResponseBody().write(apk, 1024, apk.length - 1024);
            } else {
                exchange.getResponseBody().write(apk);
            }
            exchange.close();
        });
        activity = (AppActivity) AppTestSupport.start().get();
        // Empties the queue of started activities so later getNextStartedActivity calls see only
        // what the test itself caused.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request of the start
        }
        // Registers an activity accepting ACTION_VIEW with the APK MIME type, so the app's install
        // intent has something to resolve to in the shadow package manager.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);
        // Install permission is granted by default; tests of the settings path turn it off
        // themselves.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        // Opening the latch first frees any handler still waiting on a /slow path, so stopping the
        // server does not leave it blocked for up to 10 seconds.
        release.countDown();
        server.stop(0);
    }

    /**
     * Asks the app, as the script would, to download the url at this path on the test server and
     * check it against the given MD5; the send also runs what the app posted to the main looper.
     */
    private void downApk(String path, String md5) throws Exception {
        AppTestSupport.send("CallAndroid", new JSONObject().put("methed", "down_apk_sg")
                .put("url", AppTestSupport.address(server) + path).put("md5", md5).toString());
    }

    /** The state the last sg_download message gives the url: 0 START, 1 DOWNING, 2 COMPLETE, 3 FAILED. */
    private int lastState(String path) throws Exception {
        List<String> answers = AppTestSupport.answers("NativeCallBack");
        // Walks the NativeCallBack answers newest first; each holds a data field that is itself a
        // JSON string keyed by the full download url, so the first match is the latest state.
        for (int i = answers.size() - 1; i >= 0; i--) {
            JSONObject data = new JSONObject(new JSONObject(answers.get(i)).getString("data"));
            String url = AppTestSupport.address(server) + path;
            if (data.has(url)) {
                return data.getJSONObject(url).getInt("s");
            }
        }
        // -1 means no answer has mentioned this url yet.
        return -1;
    }

    /**
     * The install intent must point at the APK by a content URI under the download path of the
     * app's file provider, not at the file itself, and must carry the APK MIME type.
     */
    private static void assertInstallStartedFor(Intent started, String name) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("content://com.tooo.box.fileProvider/download/" + name), started.getData());
        assertEquals("application/vnd.android.package-archive", started.getType());
    }

    @Test
    public void apkWithTheRightMd5IsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
        downApk("/game.apk", md5);
        // Waits up to 10 seconds for the install start, which the test takes as the end of the
        // download.
        AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(2, lastState("/game.apk"));
        assertInstallStartedFor(shadowOf(activity).getNextStartedActivity(), "game.apk");
        // The file kept in the external cache download folder must match the served body byte for
        // byte.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getExternalCacheDir(), "download/game.apk").toPath()));
    }

    @Test
    public void apkWithAWrongMd5IsDeletedAndFails() throws Exception {
        downApk("/bad.apk", "00000000000000000000000000000000");
        // BooleanSupplier cannot throw checked exceptions, so the JSON errors of lastState are
        // rethrown unchecked.
        AppTestSupport.idleUntil(() -> {
            try {
                return lastState("/bad.apk") == 3;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(3, lastState("/bad.apk"));
        // A failed check must leave no file behind and start no install.
        assertFalse(new File(activity.getExternalCacheDir(), "download/bad.apk").exists());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionTheSettingsOpenAndARefusalIsShown() throws Exception {
        // With install permission withheld, the request is expected to open the unknown-sources
        // settings for a result, carrying the url in its downUrl extra, while the server sees no
        // request at all.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        downApk("/game.apk", md5);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(AppTestSupport.address(server) + "/game.apk", settings.intent.getStringExtra("downUrl"));
        assertTrue(requests.isEmpty());

        // A cancelled settings result is expected to show the refusal toast rather than start the
        // download.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("授权失败，无法安装应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondDownloadOfTheSameUrlAndAThirdWhileTwoRunAreRefused() throws Exception {
        downApk("/slow1.apk", md5);
        // Repeating a url that is still downloading is refused with a toast.
        downApk("/slow1.apk", md5);
        assertEquals("当前下载中", ShadowToast.getTextOfLatestToast());
        // A second url is accepted alongside the first, and a third sent while both are still held
        // is refused with another toast.
        downApk("/slow2.apk", md5);
        downApk("/third.apk", md5);
        assertEquals("当前有多个下载任务...", ShadowToast.getTextOfLatestToast());
        // Releasing the held bodies lets both downloads end, so the downloading count falls to 0.
        release.countDown();
        AppTestSupport.idleUntil(() -> ApkDownloader.getInstance().getDownloadingCount() == 0);
        // The refused url never reached the server, and the repeated one was fetched once.
        assertFalse(requests.contains("/third.apk"));
        assertEquals(1, java.util.Collections.frequency(requests, "/slow1.apk"));
    }

    @Test
    public void downLoadFileReportsProgressAndFinishThenInstalls() throws Exception {
        // DownLoadFile takes its url in a downloadurl field and reports on the NativeCallLoading
        // event instead of NativeCallBack.
        AppTestSupport.send("CallAndroid", new JSONObject().put("methed", "DownLoadFile")
                .put("downloadurl", AppTestSupport.address(server) + "/box.apk").toString());
        AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        List<String> loading = AppTestSupport.answers("NativeCallLoading");
        // The last message is downfinish, so the progress report just before it must be the final
        // one, at 100 percent.
        JSONObject lastProgress = new JSONObject(loading.get(loading.size() - 2));
        assertEquals("downprogress", lastProgress.getString("methed"));
        assertEquals(100.0, Double.parseDouble(lastProgress.getString("progress")), 0.001);
        assertEquals("downfinish", new JSONObject(loading.get(loading.size() - 1)).getString("methed"));
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getExternalCacheDir(), "download/box.apk").toPath()));
        assertInstallStartedFor(shadowOf(activity).getNextStartedActivity(), "box.apk");
    }

    @Test
    public void aFailedDownLoadFileTellsThePageAndTheNextOneRuns() throws Exception {
        // A bare file name as url cannot be fetched; the first loading message is expected to be
        // downfinish with code 0.
        AppTestSupport.send("CallAndroid", new JSONObject().put("methed", "DownLoadFile").put("downloadurl", "box.apk").toString());
        AppTestSupport.idleUntil(() -> !AppTestSupport.answers("NativeCallLoading").isEmpty());
        JSONObject failed = new JSONObject(AppTestSupport.answers("NativeCallLoading").get(0));
        assertEquals("downfinish", failed.getString("methed"));
        assertEquals(0, failed.getInt("code"));

        // A valid url sent after the failure must still download and install, checking that the
        // failure does not block a later download.
        AppTestSupport.send("CallAndroid", new JSONObject().put("methed", "DownLoadFile")
                .put("downloadurl", AppTestSupport.address(server) + "/box.apk").toString());
        AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertInstallStartedFor(shadowOf(activity).getNextStartedActivity(), "box.apk");
    }

    @Test
    public void downLoadFileInstallsOnceTheSettingsAllowInstalls() throws Exception {
        AppTestSupport.send("CallAndroid", new JSONObject().put("methed", "DownLoadFile")
                .put("downloadurl", AppTestSupport.address(server) + "/slow.apk").toString());
        // Permission is withdrawn while the /slow body is still held, so it is missing only once
        // the download completes, which is expected to open the unknown-sources settings.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        release.countDown();
        AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the start from the plain queue only; the same start is then
        // taken from the for-result queue so a result can be delivered to it.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted and the settings return OK, the install intent for slow.apk
        // is expected straight away.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertInstallStartedFor(shadowOf(activity).getNextStartedActivity(), "slow.apk");
    }

    @Test
    public void packageAddedBroadcastShowsItsToast() {
        // The broadcast is delivered when the main looper idles, after which the install-complete
        // toast is expected.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        AppTestSupport.idle();
        assertEquals("安装完成！", ShadowToast.getTextOfLatestToast());
    }
}
