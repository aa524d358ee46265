package com.fenvero.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.tooo.box.R;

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

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View appLoading = decor.findViewById(R.id.img_app_load);
        assertNotNull(appLoading);
        assertSame(decor, activity.gameWebView.getParent());
        assertEquals(View.GONE, activity.gameWebView.getVisibility());
        View overlay = decor.findViewById(R.id.bg_game_loging);
        assertSame(decor, overlay.getParent());
        assertEquals(View.GONE, overlay.getVisibility());

        // An unknown methed reaches the app, which logs it and answers nothing.
        AppTestSupport.send("CallAndroid", "{\"methed\":\"noSuchJob\"}");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(JsBridgeHelper.TAG)) {
            logged |= item.msg.endsWith("noSuchJob");
        }
        assertTrue(logged);
        assertTrue(ShadowLog.getLogsForTag("JsbBridgeWrapper").isEmpty());
    }
}
