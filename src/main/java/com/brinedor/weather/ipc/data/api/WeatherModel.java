/*
 * Holds the current weather: city, description, icon id and the temperature in both units. The
 * caller supplies both temperature values rather than having one derived from the other.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * 当前天气，由天气主app填写
 */
public class WeatherModel implements Serializable {
    /**
     * Without an explicit serialVersionUID, Java derives one from the class shape, so adding or
     * removing fields can make cache files written by the older class unreadable.
     */
    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final double currentTemp;
    private final double currentTempFah;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp, double currentTempFah) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
        this.currentTempFah = currentTempFah;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return currentTempFah;
    }
}
