/*
 * Holds the temperature unit the main app sends with its weather reply; it is Serializable so it
 * can travel in a Bundle.
 */
package com.brinedor.weather.ipc.data;

import java.io.Serializable;

public class WeatherConfig implements Serializable {
    // 0 = °C, otherwise °F
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
