/*
 * Dispatches on the action it is started with. A weather request calls the main app's provider,
 * stores the model in WeatherDataCache, the config in App and the background path in PrefsUtil,
 * then broadcasts ACTION_UPDATE_WEATHER. Widget and settings clicks open the main app through
 * WidgetProvider, and any other action is rebroadcast. While it runs, it holds a receiver for
 * screen on and off.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataCache;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * 控件服务：向天气主app请求天气数据，处理控件点击，并在亮屏时刷新
 */
public class WeatherClientService extends Service {

    private ScreenListenerReceiver screenListenerReceiver;

    /**
     * The intent is explicit, so it reaches only this service, and onStartCommand switches on its
     * action.
     */
    public static void startAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        screenListenerReceiver = new ScreenListenerReceiver();
        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // receiver lives exactly as long as the service and onDestroy must unregister it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListenerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListenerReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start must carry an action; START_NOT_STICKY means a killed service is not
        // recreated later with a null intent.
        switch (intent.getAction()) {
            case "com.weather.widget.weatherclockwidgetholidayservice.REQUEST_WEATHER_DAT":
                requestWeatherData();
                break;
            case "com.weather.widget.weatherclockwidgetholiday.CLICK_WIDGET":
            case "com.weather.widget.weatherclockwidgetholiday.CLICK_SETTING":
                new WidgetProvider().openMainApp(this);
                break;
            default:
                // CLICK_REFRESH, CLICK_SKIN and the periodic alarm go on to the receivers that handle them.
                WidgetProvider.sendBroadcastAction(this, intent.getAction());
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Asks the main app for the weather; without an answer nothing changes.
     */
    private void requestWeatherData() {
        Bundle bundle = null;
        // This runs synchronously on the main thread; an exception from the call, such as an
        // unknown authority when the main app is absent, is handled like a null reply.
        try {
            bundle = getContentResolver().call(Uri.parse("content://com.brinedor.temperature.weather.provider"), "REQUEST_WEATHER_DAT", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bundle == null) {
            EventLogger.logEvent("天气主app无响应");
            return;
        }
        // Without the app's class loader, the Bundle cannot instantiate WeatherSetModel while
        // unparceling it.
        bundle.setClassLoader(getClassLoader());
        WeatherSetModel model = bundle.getParcelable("INTENT_KEY_DATA");
        if (model == null) {
            EventLogger.logEvent("天气主app无天气数据");
            return;
        }
        // The model is cached before anything else; a reply without a config or background leaves
        // the earlier value in place.
        WeatherDataCache.getInstance(this).setWeatherSetModel(model);
        WeatherConfig config = (WeatherConfig) bundle.getSerializable("INTENT_KEY_CONFIG");
        if (config != null) {
            App.getInstance().setConfig(config);
        }
        String background = bundle.getString("KEY_LASTEST_WIDGET_BACKGROUND");
        if (background != null) {
            PrefsUtil.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", background);
        }
        // Receivers of this action get the same model that was just cached.
        Intent intent = new Intent("com.weather.widget.weatherclockwidgetholiday.ACTION_UPDATE_WEATHER");
        intent.putExtra("INTENT_KEY_DATA", model);
        sendBroadcast(intent);
    }
}
