/*
 * Keeps one WeatherSetModel on disk so the widget can show the last weather without a new request.
 * The service writes it after each reply from the main app, and readers load it back. Both sides
 * go through the single file weather_set_model, which holds two Java-serialized objects in a fixed
 * order.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Caches the last weather from the main app in a file of the app's files dir.
 */
public class WeatherDataManager {
    private final File cacheFile;

    private WeatherDataManager(Context context) {
        cacheFile = new File(context.getFilesDir(), "weather_set_model");
    }

    // The state lives in the file, so a new handle per call sees the same cache.
    public static WeatherDataManager getInstance(Context context) {
        return new WeatherDataManager(context);
    }

    public WeatherSetModel getWeatherSetModel() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile))) {
            // Reads in the order setWeatherSetModel writes: WeatherModel first, then
            // WeatherDailyModel. A missing file, a write that stopped halfway or classes that no
            // longer match all end in the catch and give null.
            return new WeatherSetModel((WeatherModel) in.readObject(), (WeatherDailyModel) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public void setWeatherSetModel(WeatherSetModel weatherSetModel) {
        // FileOutputStream truncates the file, so each call replaces the whole cache, and a
        // failure is only printed.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile))) {
            out.writeObject(weatherSetModel.getWeatherModel());
            out.writeObject(weatherSetModel.getDailyModel());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
