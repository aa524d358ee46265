// Stand-in for the GroMore ad SDK (an ad service is not rebuilt here): initialize() loads the mediation config at once
// and tells the registered callback.
package com.bytedance.msdk.api.v2;

import android.content.Context;

public class GMMediationAdSdk {

    private static boolean configLoaded;
    private static GMSettingConfigCallback configCallback;

    public static void initialize(Context context, GMAdConfig config) {
        configLoaded = true;
        if (configCallback != null) {
            configCallback.configLoad();
        }
    }

    public static boolean configLoadSuccess() {
        return configLoaded;
    }

    public static void registerConfigCallback(GMSettingConfigCallback callback) {
        configCallback = callback;
    }

    /**
     * Does nothing here; the SDK may request runtime permissions.
     */
    public static void requestPermissionIfNecessary(Context context) {
    }
}
