/*
 * Refreshes weather when the screen turns on, at most once per 10 minutes, tracked by a timestamp
 * stored in preferences under screen_on; screen-off is ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * 监听屏幕点亮事件
 * <br/>
 * Intent.ACTION_SCREEN_ON("android.intent.action.SCREEN_ON") - 屏幕已点亮。
 * Intent.ACTION_SCREEN_OFF("android.intent.action.SCREEN_OFF") - 屏幕已变暗。
 */
public class ScreenListenerReceiver extends BroadcastReceiver {
    private final static String TAG = "ScreenListenerReceiver";

    /**
     * 10 × 60,000 = 600,000 ms.
     */
    private final static long MIN_REFRESH_INTERVAL = 10 * PeriodicRefreshReceiver.ONE_MINUTE;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }


    private void refreshOnScreenOn(Context context) {

        // The default 0 lets the first screen-on pass; a screen-on 8 minutes after the stored time
        // gives 480,000 < 600,000 and returns without touching the timestamp.
        long lastRefreshTime = PrefsUtil.getLong(context, "screen_on", 0L);
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < MIN_REFRESH_INTERVAL) {// 每次点亮屏幕，最小间隔10min刷新一次数据
            return;
        }
        // The time is saved before the refresh starts, so the next refresh waits out the interval
        // whatever this one does.
        PrefsUtil.putLong(context, "screen_on", now);

        if (AppStateUtil.isMainAppInstalled(context)) {
            PeriodicRefreshReceiver.schedule(context);
        } else {
            // Without the main app, the widget's own refresh path runs, which shows a spinner and
            // also calls schedule.
            WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherclockwidgetholiday.CLICK_REFRESH");
        }
    }
}
