/*
 * Drives the widget end to end under Robolectric. Helpers add a widget through HomeScreenShadow,
 * run the service starts it records and find views of the drawn widget, while WeatherProvider
 * plays the main app from a properties file in the files directory. Each test checks one path: the
 * weather request and its caching, the update broadcast drawing today and four forecast days in
 * the chosen unit, click actions, package install and removal, the periodic alarm, screen-on
 * refreshes and removal of the last widget.
 */
package com.brinedor.weather.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.temperature.weather.WeatherProvider;
import com.brinedor.weather.WeatherDataCache;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.host.HomeScreenShadow;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenShadow.class)
public class WidgetTest {
    private static final String WIDGET = "com.weather.widget.weatherclockwidgetholiday.";
    private static final String REQUEST = "com.weather.widget.weatherclockwidgetholidayservice.REQUEST_WEATHER_DAT";
    private static final String MAIN_APP = WeatherProvider.PACKAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private final HomeScreenShadow home = Shadow.extract(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Set by addWidget and read by the view helpers, so those helpers work only after addWidget.
     */
    private int widgetId;

    /**
     * Installs the stand-in main app, serving a city, the extra lines and six days (°C).
     */
    private void installMainApp(String lines) throws IOException {
        File file = new File(app.getFilesDir(), "weather.properties");
        try (FileWriter out = new FileWriter(file)) {
            // The given lines come first. The six days' dt values step by 86400 seconds, one day
            // apart, and day1 (23 and 14) is today, while the following days fill the forecast
            // row.
            out.write(lines + "\ncity=Porto\ndescription=Rain\nicon=11\ntemp=10.5\nday1=1796472000,23,14,2\nday2=1796558400,25,15,1\n"
                    + "day3=1796644800,19,13,11\nday4=1796731200,17,12,16\nday5=1796817600,20,11,4\nday6=1796904000,22,13,0\n");
        }
        WeatherProvider.install(app, file.getPath());
    }

    private List<String> addWidget() {
        widgetId = home.createWidget(WidgetProvider.class, R.layout.weather_widget);
        // The assertions treat the returned list as the actions of the service starts that were
        // run.
        return home.runServices();
    }

    private View view(int id) {
        return home.getViewFor(widgetId).findViewById(id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int imageRes(int id) {
        // Compares drawables by the resource id Robolectric recorded when each was created.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers the broadcast reached before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's manifest receivers drop the filter's data scheme, so the package broadcast goes
     * to InstallationReceiver by name, as Android delivers it to the manifest receiver.
     */
    private void sendPackage(String action, String packageName) {
        send(new Intent(action, Uri.parse("package:" + packageName)).setClass(app, InstallationReceiver.class));
    }

    @Test
    public void widgetAddedRequestsWeatherAndSetsHalfHourAlarm() {
        // The request is started even though no main app is installed in this test.
        assertTrue(addWidget().contains(REQUEST));
        // Thirty minutes: 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void weatherRequestCachesModelKeepsSettingsAndShowsWeather() throws IOException {
        // unit=1 selects Fahrenheit, and skin.png resolves beside weather.properties in the files
        // directory, which is the path expected below.
        installMainApp("unit=1\nbackground=skin.png");
        addWidget();
        home.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        assertEquals(R.mipmap.icon_settings, imageRes(R.id.iv_setting));
        assertTrue(((ImageView) view(R.id.widget_background)).getDrawable() instanceof BitmapDrawable);
        assertTrue(view(R.id.relativeLayout).hasOnClickListeners());
        assertEquals("Porto", WeatherDataCache.getInstance(app).getWeatherSetModel().getWeatherModel().getCity());
        assertEquals(1, App.getInstance().getConfig().getTemperatureUnit());
        assertEquals(new File(app.getFilesDir(), "skin.png").getPath(), PrefsUtil.getString(app, "KEY_LASTEST_WIDGET_BACKGROUND", null));
        assertEquals("Porto", text(view(R.id.relativeLayout), R.id.city));
        assertEquals("Rain", text(view(R.id.relativeLayout), R.id.weather_des));
        // Today's 23 °C and 14 °C convert to 73.4 °F and 57.2 °F, shown as 73° and 57°.
        assertEquals("73°/57°", text(view(R.id.relativeLayout), R.id.max_min));
    }

    @Test
    public void weatherUpdateShowsTodayAndFourForecastDaysInTheChosenUnit() throws IOException {
        // The widget is added before the main app exists, so its own request gets no reply; the
        // model comes from calling the provider directly and is broadcast by hand.
        addWidget();
        installMainApp("");
        Bundle reply = app.getContentResolver().call(Uri.parse("content://" + WeatherProvider.AUTHORITY), "REQUEST_WEATHER_DAT", null, null);
        WeatherSetModel model = reply.getParcelable("INTENT_KEY_DATA");
        send(new Intent(WIDGET + "ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", model));
        assertEquals("23°/14°", text(view(R.id.relativeLayout), R.id.max_min));
        ViewGroup days = (ViewGroup) view(R.id.linearLayout);
        // Six days are served but four children appear: day2 to day5 follow today, so child 0
        // shows day2's 25 and 15 and child 3 shows day5's weekday.
        assertEquals(4, days.getChildCount());
        assertEquals("Sun", text(days.getChildAt(0), R.id.item_week));
        assertEquals("25°/15°", text(days.getChildAt(0), R.id.item_temp));
        assertEquals("Wed", text(days.getChildAt(3), R.id.item_week));

        // Resending the same model after this makes the widget draw in Fahrenheit, with 25 °C and
        // 15 °C becoming 77° and 59°.
        App.getInstance().setConfig(new WeatherConfig(1));
        send(new Intent(WIDGET + "ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", model));
        assertEquals("73°/57°", text(view(R.id.relativeLayout), R.id.max_min));
        assertEquals("77°/59°", text(((ViewGroup) view(R.id.linearLayout)).getChildAt(0), R.id.item_temp));
    }

    @Test
    public void widgetUpdateAfterRestartDrawsCachedWeatherAndFailedRequestKeepsIt() {
        // The daily part is null, so this checks drawing from the current weather alone.
        WeatherDataCache.getInstance(app).setWeatherSetModel(new WeatherSetModel(new WeatherModel("Oslo", "Snow", 15, -3, 26.6), null));
        // Clearing the singleton makes the next getInstance build a new cache, as after a process
        // restart, so the data must come from the file.
        ReflectionHelpers.setStaticField(WeatherDataCache.class, "instance", null);
        // No main app is installed, so the request started here gets no reply and the cached Oslo
        // weather stays in the file and on screen.
        assertTrue(addWidget().contains(REQUEST));
        assertEquals("Oslo", text(view(R.id.relativeLayout), R.id.city));
        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        assertEquals("Oslo", WeatherDataCache.getInstance(app).getWeatherSetModel().getWeatherModel().getCity());
    }

    @Test
    public void refreshButtonShowsSpinnerAndRequestsWeather() throws Exception {
        installMainApp("");
        addWidget();
        view(R.id.iv_refresh).performClick();
        // The click reaches the service as CLICK_REFRESH, which is followed by a second start
        // carrying the weather request.
        assertEquals(Arrays.asList(WIDGET + "CLICK_REFRESH", REQUEST), home.runServices());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        // Waits six seconds of real time before checking that the refresh button is back and Porto
        // is drawn.
        Thread.sleep(6000);
        home.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        assertEquals(View.VISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals("Porto", text(view(R.id.relativeLayout), R.id.city));
    }

    @Test
    public void skinButtonSetsSavedSkinAndIgnoresMissingOne() throws IOException {
        installMainApp("");
        addWidget();
        view(R.id.iv_skin).performClick();
        home.runServices();
        // With no saved background, the skin click leaves a plain colour drawable.
        assertTrue(((ImageView) view(R.id.widget_background)).getDrawable() instanceof ColorDrawable);

        // A saved path to a readable image makes the next click load it as a bitmap.
        PrefsUtil.putString(app, "KEY_LASTEST_WIDGET_BACKGROUND", new File("stubs/skin.png").getAbsolutePath());
        view(R.id.iv_skin).performClick();
        home.runServices();
        assertTrue(((ImageView) view(R.id.widget_background)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void widgetAndSettingsClicksOpenMainApp() throws IOException {
        installMainApp("");
        addWidget();
        view(R.id.relativeLayout).performClick();
        view(R.id.iv_setting).performClick();
        // Each click becomes its own service start, and each opens an activity in the main app's
        // package, so the two started activities are read in turn.
        assertEquals(Arrays.asList(WIDGET + "CLICK_WIDGET", WIDGET + "CLICK_SETTING"), home.runServices());
        assertEquals(MAIN_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(MAIN_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void mainAppInstallShowsSettingsLaunchesItAndRefreshesOnce() throws IOException {
        addWidget();
        installMainApp("");
        // An install broadcast for another package leaves the logo in place.
        sendPackage(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertEquals(R.mipmap.weather_logo, imageRes(R.id.iv_setting));

        // Installing the main app sets the settings icon, launches the app once and starts one
        // weather request.
        sendPackage(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        home.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        assertEquals(R.mipmap.icon_settings, imageRes(R.id.iv_setting));
        assertEquals(MAIN_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(home.runServices().contains(REQUEST));

        // A repeated install broadcast starts neither an activity nor a service.
        sendPackage(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Collections.emptyList(), home.runServices());
    }

    @Test
    public void mainAppRemovalBringsLogoBack() throws IOException {
        installMainApp("");
        addWidget();
        assertEquals(R.mipmap.icon_settings, imageRes(R.id.iv_setting));
        sendPackage(Intent.ACTION_PACKAGE_REMOVED, MAIN_APP);
        assertEquals(R.mipmap.weather_logo, imageRes(R.id.iv_setting));
    }

    @Test
    public void periodicAlarmRequestsWeatherOnlyWhenMainAppServes() throws Exception {
        addWidget();
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;
        // Without a main app, the alarm's service start carries only the alarm action.
        alarm.send();
        assertEquals(Collections.singletonList(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION), home.runServices());

        installMainApp("");
        // Once the provider resolves, the same alarm also leads to a weather request.
        alarm.send();
        assertEquals(Arrays.asList(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, REQUEST), home.runServices());
    }

    @Test
    public void screenOnRefreshesAtMostEveryTenMinutes() {
        addWidget();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(home.runServices().contains(REQUEST));
        // A second screen-on right after the first starts nothing.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(Collections.emptyList(), home.runServices());
    }

    @Test
    public void lastWidgetRemovedCancelsAlarmAndStopsService() {
        addWidget();
        // The disabled broadcast is sent straight to WidgetProvider, as the system sends it when
        // the last widget is removed.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, WidgetProvider.class));
        assertNull(alarms.getNextScheduledAlarm());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void weatherIconsMapNightVariantsSharedIconsAndFallBackToClear() {
        WidgetProvider provider = new WidgetProvider();
        // Icon 1 maps to a night image, 7 to a shared image, and an unknown 42 falls back to the
        // clear image.
        assertEquals(R.mipmap.nt_clear, provider.getWeatherIconRes(1));
        assertEquals(R.mipmap.brokenclouds, provider.getWeatherIconRes(7));
        assertEquals(R.mipmap.clear, provider.getWeatherIconRes(42));
    }
}
