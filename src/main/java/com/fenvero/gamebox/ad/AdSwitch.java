/*
 * Answers whether ads are on from the manifest meta-data, defaulting to off.
 */
package com.fenvero.gamebox.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Whether ads are on: the "ad_enabled" meta-data of the manifest's application.
 */
public class AdSwitch {

    public static boolean isEnabled(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data bundle, or no such key in it, the answer is false, since
            // getBoolean gives false for a missing key.
            return info.metaData != null && info.metaData.getBoolean("ad_enabled");
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package also leaves ads off.
            return false;
        }
    }
}
