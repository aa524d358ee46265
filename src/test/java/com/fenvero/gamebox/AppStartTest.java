/*
 * Starts the launcher activity once and checks what it sets up. That covers the singleton
 * instance, the phone-state permission request and the loading image. It also covers the hidden
 * game web view and overlay, attached straight to the window's decor view. Finally, script events
 * must reach the bridge helper without any answer.
 */
package com.fenvero.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.tooo.box.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherBuildsItsViewsAndHearsTheScript() throws Exception {
        AppActivity activity = (AppActivity) AppTestSupport.start().get();
        assertSame(activity, AppActivity.instance);

        // The last permission request must include READ_PHONE_STATE; other permissions may be
        // asked for alongside it.
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View appLoading = decor.findViewById(R.id.img_app_load);
        assertNotNull(appLoading);
        // The game web view and loading overlay are children of the decor view itself and start
        // hidden.
        assertSame(decor, activity.gameWebView.getParent());
        assertEquals(View.GONE, activity.gameWebView.getVisibility());
        // Mixed content compatibility mode lets an HTTPS page load some HTTP resources.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, activity.gameWebView.getSettings().getMixedContentMode());
        View overlay = decor.findViewById(R.id.bg_game_loging);
        assertSame(decor, overlay.getParent());
        assertEquals(View.GONE, overlay.getVisibility());

        // Events reach the app: accepted methods pass quietly, an unknown one is logged, none answers.
        AppTestSupport.send("CallAndroid", "{\"methed\":\"SetAndroidParam\"}");
        AppTestSupport.send("CallAndroid", "{\"methed\":\"ShowRewardVideo\"}");
        AppTestSupport.send("CallAndroid", "{\"methed\":\"noSuchJob\"}");
        List<String> unknown = new ArrayList<>();
        // Counts log lines under the helper's tag that carry its unknown-method marker; exactly
        // one is expected, for noSuchJob.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(JsBridgeHelper.TAG)) {
            if (item.msg.contains("未知的方法")) {
                unknown.add(item.msg);
            }
        }
        assertEquals(1, unknown.size());
        assertTrue(unknown.get(0).endsWith("noSuchJob"));
        // AppTestSupport reads answers from this tag's log, so an empty log means none of the
        // three events was answered.
        assertTrue(ShadowLog.getLogsForTag("JsbBridgeWrapper").isEmpty());
    }
}
