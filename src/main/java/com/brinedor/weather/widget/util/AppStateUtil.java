/*
 * Checks the main weather app through the PackageManager. isMainAppInstalled tests whether its
 * package info can be looked up, and isServiceReady tests whether its provider authority resolves,
 * which can be false even while the package is installed.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 天气主app的状态
 */
public class AppStateUtil {

    public static boolean isMainAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The main app's weather provider resolves.
     */
    public static boolean isServiceReady(Context context) {
        return context.getPackageManager().resolveContentProvider("com.brinedor.temperature.weather.provider", 0) != null;
    }
}
