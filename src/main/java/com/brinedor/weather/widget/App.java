/*
 * Gives code without a Context access to the application through a static reference set in
 * onCreate. It also holds the last WeatherConfig in memory only, so the config is lost when the
 * process ends.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;

public class App extends Application {
    private static App instance;
    // 主app发来的配置,未收到前为null
    private WeatherConfig config;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        instance = this;
    }

    public WeatherConfig getConfig() {
        return config;
    }

    public void setConfig(WeatherConfig config) {
        this.config = config;
    }
}
