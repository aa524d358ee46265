// Stand-in for the Cocos engine's helper: the main looper serves as the game thread.
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

public class CocosHelper {

    /**
     * Unlike Cocos, which runs this on the engine's game thread, not the UI thread.
     */
    public static void runOnGameThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
