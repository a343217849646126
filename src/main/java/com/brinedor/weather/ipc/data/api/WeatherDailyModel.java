/*
 * Holds the daily forecast as a list of per-day entries, each with a time, the day's high and low
 * in °C and an icon id. Fahrenheit values are not stored but derived on each call through the
 * shared toFahrenheit formula, which WeatherModel also uses.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeatherDailyModel implements Serializable {
    private final ArrayList<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        // Copies into an ArrayList, so later changes to the caller's list do not reach the model,
        // and the field stays a Serializable type.
        this.weathers = new ArrayList<>(weathers);
    }

    public List<WeatherDailyInfo> getWeathers() {
        // Returns the held list itself, not a copy.
        return weathers;
    }

    static double toFahrenheit(double celsius) {
        // Multiplying the double by 9 first keeps the division in floating point: 20 °C gives
        // 20*9/5+32 = 68, and -40 stays -40.
        return celsius * 9 / 5 + 32;
    }

    public static class WeatherDailyInfo implements Serializable {
        // Unix time in seconds
        private final long dt;
        // °C
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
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
            return toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
