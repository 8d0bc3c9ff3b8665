/*
 * Looks up this app's own package info to give its version code and version name. If the lookup
 * fails, the version code falls back to 0 and the version name to null.
 */
package com.nortetia.tennis.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public abstract class AppUtils {
    private static final String TAG = AppUtils.class.getName();

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // The flags value 0 asks for no extra sections. A NameNotFoundException is logged and
            // turned into null, and both getters map that null to their fallback.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }
}
