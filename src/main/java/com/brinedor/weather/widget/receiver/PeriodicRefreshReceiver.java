/*
 * Drives periodic weather refreshes. schedule starts one WeatherClientService request at once and
 * resets an inexact repeating wakeup alarm whose PendingIntent starts WeatherClientService with
 * PERIODIC_ALARM_ACTION; cancel removes that alarm. onReceive handles the same action by asking
 * the service for weather data. Both onReceive and schedule do nothing while FeatureSwitch is off.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.FeatureSwitch;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * <p/>
 * 定时刷新天气数据
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.weatherclockwidgetholiday.receiver.action.widget.PERIODIC_ALARM";

    public static final int ONE_SECOND = 1000;
    public static final int ONE_MINUTE = 60 * ONE_SECOND;
    /**
     * ONE_HOUR works out to 60 × 60 × 1000 = 3,600,000 ms.
     */
    public static final int ONE_HOUR = 60 * ONE_MINUTE;
    public static final long MICROS_PER_SECOND = 1000000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!FeatureSwitch.isEnabled()) {
            return;
        }
        // Checks run in order: feature switch, service readiness, then a null intent or action,
        // each returning without work.
        if (!AppStateUtil.isServiceReady(context)) return;
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.startAction(context, "com.weather.widget.weatherclockwidgetholidayservice.REQUEST_WEATHER_DAT");
                break;
        }
    }

    /**
     * Widget updates, enabling, refresh clicks, screen-on refreshes and the first main-app install
     * all call this, so each of those events fires a fresh request right away as well as resetting
     * the alarm.
     */
    public static void schedule(Context context) {
        if (!FeatureSwitch.isEnabled()) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 执行一次天气请求
        WeatherClientService.startAction(context, "com.weather.widget.weatherclockwidgetholidayservice.REQUEST_WEATHER_DAT");

        // 每30分钟定时执行

        PendingIntent pending = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first keeps repeated schedule() calls from stacking alarms; the request code
        // (0) and the intent must match cancel's.
        am.cancel(pending);
        // The first repeat is 30 min after now, since the immediate request above already covers
        // the present; 30 * ONE_MINUTE = 1,800,000 ms.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30 * ONE_MINUTE, 30 * ONE_MINUTE, pending);

    }

    public static void cancel(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the intent match schedule's. FLAG_CANCEL_CURRENT drops the existing
        // PendingIntent and makes a new one, and AlarmManager.cancel still removes alarms whose
        // intent matches it.
        PendingIntent pending = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pending);
    }
}
