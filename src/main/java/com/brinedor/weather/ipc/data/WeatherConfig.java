/*
 * Carries the main app's temperature-unit setting to the widget; it is Serializable because it
 * arrives as a Bundle extra.
 */
package com.brinedor.weather.ipc.data;

import java.io.Serializable;

/**
 * 天气主app的用户设置
 */
public class WeatherConfig implements Serializable {
    /**
     * 0 is Celsius, any other value Fahrenheit.
     */
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
