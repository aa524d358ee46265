/*
 * Looks up the app's own package info afresh on each call and returns its version name or version
 * code.
 */
package com.fenvero.gamebox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's own version, as the manifest gives it.
 */
public class AppVersionUtil {

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package name is rethrown unchecked, so callers need
            // no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String versionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static int versionCode(Context context) {
        return packageInfo(context).versionCode;
    }
}
