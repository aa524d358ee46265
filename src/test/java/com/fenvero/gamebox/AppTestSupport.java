package com.fenvero.gamebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.cocos.lib.JsbBridgeWrapper;
import com.fenvero.gamebox.ad.AdRewardManager;
import com.fenvero.gamebox.ad.ApkDownloader;
import com.fenvero.gamebox.ad.PangleRewardAdHelper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the launcher activity as the system would and plays the Cocos script's part. */
public class AppTestSupport {

    /** The app's singletons outlive a test in Robolectric's shared class loader: start afresh. */
    public static ActivityController<? extends Activity> start() throws Exception {
        // Otherwise listeners left by an earlier test's activity would also hear this test's
        // events.
        JsbBridgeWrapper.getInstance().removeAllListenersForEvent("CallAndroid");
        JsbBridgeWrapper.getInstance().removeAllListenersForEvent("removeJSCallback");
        // Nulling each static instance makes getInstance build afresh for this activity.
        for (Class<?> singleton : new Class<?>[]{AdRewardManager.class, PangleRewardAdHelper.class, ApkDownloader.class}) {
            java.lang.reflect.Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider caches its roots per process, and each test has a cache folder of its own.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ShadowLog.clear();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives the same device ids on every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The launcher activity is found through the manifest rather than by naming the class.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        Class<? extends Activity> activity = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** Sends a script event to the app and runs what it posted to the main looper. */
    public static void send(String event, String json) {
        JsbBridgeWrapper.getInstance().dispatchEventToNative(event, json);
        // Handlers post to the main looper; idling runs that work before the caller asserts.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s without failing, leaving the caller's assertions to report what is
        // wrong.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep gives other threads time; idle then runs what they posted.
            Thread.sleep(20);
            idle();
        }
    }

    /** What the app sent to the script on an event, oldest first. */
    public static List<String> answers(String event) {
        List<String> found = new ArrayList<>();
        // Messages to the script are read back from JsbBridgeWrapper's log, each as the event
        // name, a space, then the payload.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JsbBridgeWrapper")) {
            if (item.msg.startsWith(event + " ")) {
                found.add(item.msg.substring(event.length() + 1));
            }
        }
        return found;
    }

    /** A loopback HTTP server of the test's own; the caller stops it. */
    public static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 picks a free port, and address() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        // A cached pool lets one handler block, as /slow does, without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
