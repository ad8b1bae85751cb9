/*
 * Renders and maintains a home-screen weather widget. Custom broadcasts from the receivers drive
 * onReceive, which shows a refresh spinner, reapplies the saved background, redraws from a
 * WeatherSetModel, or swaps the corner button depending on whether the main app is installed.
 * updateWidget builds one RemoteViews with current conditions and up to four forecast rows and
 * pushes it as a full update to every instance; the other helpers push partial updates. The widget
 * lifecycle callbacks start the periodic refresh alarm when instances appear and stop the service
 * and alarm when the last one goes.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataCache;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.DateUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.FontUtil;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 天气控件
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Set by updateWidget once a model with weather data arrives; onUpdate only falls back to the
     * cache while it is false.
     */
    private boolean weatherLoaded = false;

    /**
     * Broadcasts an implicit intent carrying just the action; failures are printed and not
     * rethrown, so callers continue.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled before the custom actions below are matched.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "com.weather.widget.weatherclockwidgetholiday.CLICK_REFRESH":
                EventLogger.logEvent("点击刷新按钮");
                showRefreshing(context);
                break;
            case "com.weather.widget.weatherclockwidgetholiday.CLICK_SKIN":
                // A fresh RemoteViews is used, so only the background is partially updated and the
                // other views keep their state.
                applyLatestBackground(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;

            case "com.weather.widget.weatherclockwidgetholiday.ACTION_UPDATE_WEATHER":  // 更新控件界面
                // The model comes from the INTENT_KEY_DATA parcelable extra; updateWidget returns
                // early if it is absent and otherwise updates every instance by component name.
                updateWidget(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
                break;

            case "com.weather.widget.weatherclockwidgetholiday.INSTALLED_MAINAPP":
                // Each call builds its own RemoteViews and pushes its own partial update: the
                // corner button becomes settings, then the body click is bound.
                showSettingsButton(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                bindWidgetClick(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;

            case "com.weather.widget.weatherclockwidgetholiday.REMOVE_MAINAPP":
                EventLogger.logEvent("移除主天气app");
                showLogoButton(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                // The logo button and the body click both send CLICK_WIDGET to the service; the
                // Safe variant catches errors while building the PendingIntent.
                bindWidgetClickSafe(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;
        }
    }

    /**
     * Holds the preference value last read by applyLatestBackground; it is overwritten on each
     * call.
     */
    private String lastBackground;

    private void applyLatestBackground(Context context, RemoteViews views) {
        lastBackground = PrefsUtil.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // Null or empty means no background was saved, and the views are left unchanged with no
        // update pushed.
        if (lastBackground == null || lastBackground.equals("")) {
            return;
        }
        // The saved string is handed to BitmapUtil.decodeBitmap, and the result is passed through
        // BitmapUtil.blur with argument 2 before it is set.
        views.setImageViewBitmap(R.id.widget_background, BitmapUtil.blur(BitmapUtil.decodeBitmap(lastBackground), 2));
        // 将视图更新到界面上
        ComponentName cName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // When called from updateWidget, this partial push happens before the full update, which
        // then sends the same background again.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(cName), views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // start periodic refresh
        PeriodicRefreshReceiver.schedule(context);
        // schedule above also starts an immediate weather request; the cached model lets the
        // widget show data before that answers, but only while this instance has not loaded
        // weather yet.
        if (!weatherLoaded) {
            WeatherSetModel weatherSetModel = WeatherDataCache.getInstance(context).getWeatherSetModel();
            if (weatherSetModel != null) {
                updateWidget(context, 0, weatherSetModel);
            }
        }
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // onEnabled runs when the first instance is added, so the refresh alarm is set up from the
        // start.
        EventLogger.logEvent("添加桌面小部件");
        // start periodic refresh
        PeriodicRefreshReceiver.schedule(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

    }

    @Override
    public void onDisabled(Context context) {
        // The service is stopped and the alarm cancelled before super, since no instance remains
        // to display updates.
        EventLogger.logEvent("移除桌面小部件");
        // cancel periodic refresh
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancel(context);
        super.onDisabled(context);
    }

    private void showRefreshing(final Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName cName = new ComponentName(context, WidgetProvider.class);

        // INVISIBLE keeps the refresh icon's space in the layout while the progress view shows.
        views.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        // start refresh
        PeriodicRefreshReceiver.schedule(context);

        // After 5 × 1000 = 5,000 ms the task restores the icon and hides the progress view,
        // whether or not weather data has arrived.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName cName = new ComponentName(context, WidgetProvider.class);

                views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(cName), views);
                timer.cancel();
            }
        };
        // A new Timer thread is made per click; its single task cancels it once run.
        timer.schedule(task, 5 * PeriodicRefreshReceiver.ONE_SECOND);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Pushed as a partial update, so the rest of each instance keeps its current content.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(cName), views);
    }

    /**
     * 更新控件
     */
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel model) {
        // Nothing is drawn unless both the set and its weather model are present; weatherLoaded is
        // set before the config check, so a missing config still marks weather as loaded.
        if (model == null) return;

        WeatherModel weatherModel = model.getWeatherModel();

        if (weatherModel == null) return;

        weatherLoaded = true;

        // The config supplies the temperature unit: 0 reads the plain getters, and any other value
        // reads the Fah getters.
        WeatherConfig config = App.getInstance().getConfig();
        if (config == null) {
            return;
        }
        // 获取这个小部件
        ComponentName cName = new ComponentName(context, WidgetProvider.class);
        // 获取控件的视图
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The icon and main layout are shown and the error view hidden, since this RemoteViews
        // replaces the whole widget below.
        views.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        views.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        views.setViewVisibility(R.id.loading_error, View.GONE);

        // City
        views.setTextViewText(R.id.city, weatherModel.getCity());

        // weather description
        views.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
        // update bg to latest if possible
        applyLatestBackground(context, views);

        // max_min & temperature unit
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        views.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        // The current temperature is drawn as a bitmap in the default typeface at the widget_sp
        // size; the int cast truncates toward zero, so 23.7 becomes 23° and -2.6 becomes -2°.
        if (config.getTemperatureUnit() == 0) {
            views.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), FontUtil.getDefaultTypeface(), textSize, Color.WHITE));
        } else {
            views.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), FontUtil.getDefaultTypeface(), textSize, Color.WHITE));
        }
        // bind intents
        bindClickIntents(context, views);

        WeatherDailyModel dailyModel = model.getDailyModel();
        // Without daily data, this call does not set the header max/min or the forecast rows.
        if (dailyModel != null && dailyModel.getWeathers() != null) {
            // show 5 day weather
            List<WeatherDailyModel.WeatherDailyInfo> infos;
            // At most five daily entries are taken; with six entries subList(0, 5) keeps five,
            // entry 0 fills the header and entries 1 to 4 become rows, so at most four rows
            // appear.
            if (dailyModel.getWeathers().size() > 5) {
                infos = dailyModel.getWeathers().subList(0, 5);
            } else {
                infos = dailyModel.getWeathers();
            }
            // Clearing the container first means the rows added below are the only ones it holds.
            views.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < infos.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo info = infos.get(i);
                if (i == 0) {// today max/min
                    if (config.getTemperatureUnit() == 0) {
                        views.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        views.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                } else {
                    RemoteViews itemViews = new RemoteViews(context.getPackageName(), R.layout.item);

                    if (config.getTemperatureUnit() == 0) {
                        itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                    // The weekday label comes from the entry's dt value through
                    // DateUtil.getWeekName.
                    itemViews.setTextViewText(R.id.item_week, DateUtil.getWeekName(info.getDt()));
                    itemViews.setImageViewResource(R.id.item_weather, getWeatherIconRes(info.getWeatherIconID()));

                    views.addView(R.id.linearLayout, itemViews);
                }
            }
        }
        // 将视图更新到界面上
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A full update by component name replaces the layout of every instance, which is why the
        // click intents were bound on these views beforehand.
        appWidgetManager.updateAppWidget(cName, views);
    }

    public int getWeatherIconRes(int iconType) {
        // Any code outside 1 to 19, including 0, falls back to the clear icon.
        int iconRes = R.mipmap.clear;
        switch (iconType) {

            case 1:
                iconRes = R.mipmap.nt_clear;
                break;
            case 2:
                iconRes = R.mipmap.fewclouds;
                break;
            case 3:
                iconRes = R.mipmap.nt_fewclouds;
                break;
            case 4:
                iconRes = R.mipmap.scatteredclouds;
                break;
            case 5:
                iconRes = R.mipmap.nt_scatteredclouds;
                break;
            // Several codes share an icon: 6 and 7 broken clouds, 8 and 9 fog, 11 to 14 and 19
            // rain, and 15, 17 and 18 snow.
            case 6:
                iconRes = R.mipmap.brokenclouds;
                break;
            case 7:
                iconRes = R.mipmap.brokenclouds;
                break;
            case 8:
                iconRes = R.mipmap.fog;
                break;
            case 9:
                iconRes = R.mipmap.fog;
                break;
            case 10:
                iconRes = R.mipmap.hazy;
                break;
            case 11:
                iconRes = R.mipmap.rain;
                break;
            case 12:
                iconRes = R.mipmap.rain;
                break;
            case 13:
                iconRes = R.mipmap.rain;
                break;
            case 14:
                iconRes = R.mipmap.rain;
                break;
            case 15:
                iconRes = R.mipmap.snow;
                break;
            case 16:
                iconRes = R.mipmap.tstorms;
                break;
            case 17:
                iconRes = R.mipmap.snow;
                break;
            case 18:
                iconRes = R.mipmap.snow;
                break;
            case 19:
                iconRes = R.mipmap.rain;
                break;
        }
        return iconRes;
    }


    /**
     * Launches the main app's entry activity as a new task, bringing an existing instance to the
     * top; a missing launch intent or a failed start is printed and ignored.
     */
    public void openMainApp(final Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示logo按钮
     */
    public void showLogoButton(Context context, RemoteViews views) {
        // Each of these helpers sets its change on the views given and pushes them as a partial
        // update to all instances.
        views.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        // Every PendingIntent here uses request code 0, but each intent's action differs, so they
        // stay distinct; FLAG_UPDATE_CURRENT reuses a matching one.
        try {
            Intent clickIntent = new Intent(context, WeatherClientService.class);
            clickIntent.setAction("com.weather.widget.weatherclockwidgetholiday.CLICK_WIDGET");
            views.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName cName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(cName), views);
    }

    /**
     * 显示设置按钮
     */
    public void showSettingsButton(Context context, RemoteViews views) {

        // The settings icon sends CLICK_SETTING to the service instead of CLICK_WIDGET.
        views.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        Intent clickIntent = new Intent(context, WeatherClientService.class);
        clickIntent.setAction("com.weather.widget.weatherclockwidgetholiday.CLICK_SETTING");
        views.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName cName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(cName), views);
    }

    /**
     * 点击控件事件，绑定时捕获异常
     */
    public void bindWidgetClickSafe(Context context, RemoteViews views) {
        // Only the intent setup is guarded; the partial update below runs even after a caught
        // failure.
        try {
            Intent clickIntent = new Intent(context, WeatherClientService.class);
            clickIntent.setAction("com.weather.widget.weatherclockwidgetholiday.CLICK_WIDGET");
            views.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName cName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(cName), views);
    }

    /**
     * Same binding as bindWidgetClickSafe without the guard, used when the main app is present.
     */
    public void bindWidgetClick(Context context, RemoteViews views) {
        Intent clickIntent = new Intent(context, WeatherClientService.class);
        clickIntent.setAction("com.weather.widget.weatherclockwidgetholiday.CLICK_WIDGET");
        views.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName cName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(cName), views);
    }

    /**
     * The helper methods below set their button and click on the views passed in too, so the full
     * update that follows keeps them with the skin and refresh clicks.
     */
    private void bindClickIntents(Context context, RemoteViews views) {

        // bind logo button
        if (!AppStateUtil.isMainAppInstalled(context)) {
            // The installed check is made separately for the button and for the body click, so the
            // two choices come from two queries.
            showLogoButton(context, views);
        } else {
            showSettingsButton(context, views);
        }

        // bind widget click
        if (!AppStateUtil.isMainAppInstalled(context)) {
            bindWidgetClickSafe(context, views);
        } else {
            bindWidgetClick(context, views);
        }

        // 换肤按钮
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        // Skin and refresh clicks go to WeatherClientService, not straight to this provider.
        skinIntent.setAction("com.weather.widget.weatherclockwidgetholiday.CLICK_SKIN");
        views.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // 刷新按钮
        Intent intent = new Intent(context, WeatherClientService.class);
        intent.setAction("com.weather.widget.weatherclockwidgetholiday.CLICK_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
