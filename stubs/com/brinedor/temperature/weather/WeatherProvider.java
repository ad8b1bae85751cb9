/*
 * Answers only the call method REQUEST_WEATHER_DAT, rereading the properties file named by the
 * latest install call each time. Here query, getType and insert return null, and update and delete
 * return 0.
 */
package com.brinedor.temperature.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the main weather app, com.brinedor.temperature.weather: a separate program, no part
 * of this project, that can't be had here. Its provider answers REQUEST_WEATHER_DAT as the main app
 * would, from a properties file the user gives: city, description, icon, temp (°C), unit (0 °C,
 * else °F), optional background (skin image, beside the file) and day1, day2, ... as "dt,max,min,icon"
 * (°C). Like the main app, it works out the Fahrenheit values itself.
 */
public class WeatherProvider extends ContentProvider {
    public static final String PACKAGE = "com.brinedor.temperature.weather";
    public static final String AUTHORITY = PACKAGE + ".provider";

    private static String weatherFile;

    /**
     * Installs the main app into Robolectric's package manager as a phone would: its package, a
     * launcher activity and this provider, serving the weather in weatherFile.
     */
    public static void install(Context context, String weatherFile) {
        WeatherProvider.weatherFile = weatherFile;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageManager.installPackage(packageInfo);

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = PACKAGE;
        launcher.activityInfo.name = PACKAGE + ".MainActivity";
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE), launcher);

        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = PACKAGE;
        provider.name = WeatherProvider.class.getName();
        packageManager.addOrUpdateProvider(provider);
        Robolectric.setupContentProvider(WeatherProvider.class, AUTHORITY);
    }

    private static double fahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"REQUEST_WEATHER_DAT".equals(method)) {
            return null;
        }
        Properties weather = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(weatherFile), "UTF-8")) {
            weather.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 1; weather.getProperty("day" + i) != null; i++) {
            String[] day = weather.getProperty("day" + i).split(",");
            double max = Double.parseDouble(day[1].trim());
            double min = Double.parseDouble(day[2].trim());
            days.add(new WeatherDailyModel.WeatherDailyInfo(Long.parseLong(day[0].trim()), max, min, fahrenheit(max), fahrenheit(min), Integer.parseInt(day[3].trim())));
        }
        double temp = Double.parseDouble(weather.getProperty("temp"));
        WeatherModel now = new WeatherModel(weather.getProperty("city"), weather.getProperty("description"), Integer.parseInt(weather.getProperty("icon")), temp, fahrenheit(temp));

        Bundle bundle = new Bundle();
        bundle.putParcelable("INTENT_KEY_DATA", new WeatherSetModel(now, new WeatherDailyModel(days)));
        bundle.putSerializable("INTENT_KEY_CONFIG", new WeatherConfig(Integer.parseInt(weather.getProperty("unit", "0"))));
        if (weather.getProperty("background") != null) {
            File background = new File(new File(weatherFile).getAbsoluteFile().getParentFile(), weather.getProperty("background"));
            bundle.putString("KEY_LASTEST_WIDGET_BACKGROUND", background.getPath());
        }
        return bundle;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
