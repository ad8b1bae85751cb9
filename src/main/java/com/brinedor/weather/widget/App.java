/*
 * Keeps a static reference set in onCreate, so getInstance returns null until the Application
 * exists. The latest WeatherConfig is held only in memory, so a new process starts in Celsius
 * until WeatherClientService stores a config again.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;

/**
 * 控件应用，保存天气主app最近发来的设置
 */
public class App extends Application {
    private static App instance;

    /**
     * Celsius until the main app sends its settings.
     */
    private WeatherConfig config = new WeatherConfig(0);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public WeatherConfig getConfig() {
        return config;
    }

    public void setConfig(WeatherConfig config) {
        this.config = config;
    }
}
