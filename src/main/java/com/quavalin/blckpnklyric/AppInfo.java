/*
 * Answers identity questions as if the app had a single entry: 0 is the only index, getAppName
 * ignores its index and returns the application label, and hasActivity asks the package manager.
 */
package com.quavalin.blckpnklyric;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's identity as the screens show it. The app holds one entry, index 0.
 */
final class AppInfo {

    static int getDefaultAppIndex(Context context) {
        return 0;
    }

    static String getAppName(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** True when the class is an activity this app declares. */
    static boolean hasActivity(Context context, String className) {
        try {
            // Flags 0 requests no extra metadata; only whether NameNotFoundException is thrown
            // matters.
            context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
