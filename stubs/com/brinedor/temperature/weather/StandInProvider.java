/*
 * Stand-in for the main weather app com.brinedor.temperature.weather, another program that is not
 * rebuilt here. It answers the widget's call("REQUEST_WEATHER_DAT") from the JSON file named by the
 * system property weather.file (format in README.md); no file, no data. Test class path only.
 */
package com.brinedor.temperature.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StandInProvider extends ContentProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String path = System.getProperty("weather.file");
        if (!"REQUEST_WEATHER_DAT".equals(method) || path == null) return null;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
            JSONArray daily = json.getJSONArray("daily");
            for (int i = 0; i < daily.length(); i++) {
                JSONObject day = daily.getJSONObject(i);
                days.add(new WeatherDailyModel.WeatherDailyInfo(day.getLong("dt"), day.getDouble("max"), day.getDouble("min"), day.getInt("icon")));
            }
            Bundle reply = new Bundle();
            reply.putParcelable("INTENT_KEY_DATA", new WeatherSetModel(new WeatherModel(json.getString("city"),
                    json.getString("description"), json.getInt("icon"), json.getDouble("temp")), new WeatherDailyModel(days)));
            reply.putSerializable("KEY_CONFIG", new WeatherConfig(json.getInt("unit")));
            if (json.has("background")) {
                reply.putString("KEY_LASTEST_WIDGET_BACKGROUND", json.getString("background"));
            }
            return reply;
        } catch (IOException | JSONException e) {
            return null;
        }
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
