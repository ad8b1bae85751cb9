/*
 * Reacts to package add and remove broadcasts for the main weather app's package and forwards them
 * to WidgetProvider as custom broadcasts. On the first install it sees, it records a preference
 * flag, logs an event and tells the widget to switch to its settings button. If the app is then
 * reported installed, it tries to launch it and starts periodic refresh through
 * PeriodicRefreshReceiver.schedule. On removal it logs and tells the widget to show its logo
 * button instead.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * 安装卸载类 <br/>
 * Intent.ACTION_PACKAGE_ADDED("android.intent.action.PACKAGE_ADDED") - 设备上新安装了一个应用程序包。
 * Intent.ACTION_PACKAGE_REMOVED("android.intent.action.PACKAGE_REMOVED") - 用户从设备中删除了一个应用程序包。
 */
public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        final String action = intent.getAction();
        // For a package: data URI the scheme-specific part is the package name, which is compared
        // below.
        final String value = intent.getData().getSchemeSpecificPart();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // The first_installed flag makes this branch run once; later installs of the same
                // package skip the launch and the scheduling.
                if ("com.brinedor.temperature.weather".equals(value) && !PrefsUtil.getBoolean(context, "first_installed", false)) {
                    PrefsUtil.putBoolean(context, "first_installed", true);
                    EventLogger.logEvent("激活天气主app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherclockwidgetholiday.INSTALLED_MAINAPP");

                    if(AppStateUtil.isMainAppInstalled(context)) {

                        PackageManager pm = context.getPackageManager();
                        // A failed lookup or launch is swallowed here, so the refresh scheduling
                        // below still runs.
                        try {
                            Intent launchIntent = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launchIntent);
                        } catch (Exception e) {

                        }

                        PeriodicRefreshReceiver.schedule(context);
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(value)) {
                    EventLogger.logEvent("移除主天气app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherclockwidgetholiday.REMOVE_MAINAPP");
                }
                break;

        }
    }
}
