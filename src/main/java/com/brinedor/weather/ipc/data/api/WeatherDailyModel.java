/*
 * Holds the daily forecast list carried in a WeatherSetModel. Each WeatherDailyInfo keeps one
 * day's max and min in both Celsius and Fahrenheit, supplied by the sender rather than converted
 * here, plus an icon id.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * 每日天气预报，第一项是今天
 */
public class WeatherDailyModel implements Serializable {
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        // The list is kept as passed, not copied, and must itself be serializable, as an ArrayList
        // is, for the cache file and parcels to work.
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo implements Serializable {
        /**
         * The day, in Unix seconds.
         */
        private final long dt;
        private final double tempMax;
        private final double tempMin;
        /**
         * Fahrenheit counterparts of the two fields above; for 23 °C the value would be 23 × 9 / 5
         * + 32 = 73.4.
         */
        private final double tempMaxFah;
        private final double tempMinFah;
        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, double tempMaxFah, double tempMinFah, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.tempMaxFah = tempMaxFah;
            this.tempMinFah = tempMinFah;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return tempMaxFah;
        }

        public double getTempMinFah() {
            return tempMinFah;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
