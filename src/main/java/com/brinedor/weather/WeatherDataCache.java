/*
 * Persists the latest WeatherSetModel to one file with Java serialization, so the widget can
 * redraw after its process restarts. setWeatherSetModel writes the current-weather part and then
 * the daily part. getWeatherSetModel reads them back in that same order, so the two methods must
 * stay in step.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 天气数据缓存，保存在应用的文件目录，进程重启后仍可读取
 */
public class WeatherDataCache {
    private static WeatherDataCache instance;

    private final Context context;

    private WeatherDataCache(Context context) {
        this.context = context;
    }

    public static synchronized WeatherDataCache getInstance(Context context) {
        // Comparing against the application context lets every component of the app share one
        // instance; only a different Application replaces it.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WeatherDataCache(context.getApplicationContext());
        }
        return instance;
    }

    private File file() {
        return new File(context.getFilesDir(), "weather_cache");
    }

    /**
     * Returns the model stored last, or null when none was stored or it can't be read.
     */
    public WeatherSetModel getWeatherSetModel() {
        if (!file().exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file()))) {
            return new WeatherSetModel((WeatherModel) in.readObject(), (WeatherDailyModel) in.readObject());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setWeatherSetModel(WeatherSetModel model) {
        // FileOutputStream without append truncates the file, so each call replaces the whole
        // cache; a null daily part is written as null and read back as null.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(model.getWeatherModel());
            out.writeObject(model.getDailyModel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
