/*
 * Runs every request the widget makes. Callers start it with an action through sendRequest, and
 * onStartCommand either asks the main app for weather, launches the main app, or passes the action
 * on as a broadcast. A weather reply is split into config for App, a background path for PrefsUtil
 * and the weather for WeatherDataManager, and then ACTION_UPDATE_WEATHER carries the same model to
 * receivers. While the service exists it also holds the screen on/off receiver, and stop ends
 * both.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsUtil;

public class WeatherClientService extends Service {
    private final ScreenListenerReceiver screenListenerReceiver = new ScreenListenerReceiver();

    public static void sendRequest(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 屏幕亮灭广播只发给动态注册的接收者
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered here and removed in onDestroy, so screen events are heard only while the
        // service exists.
        registerReceiver(screenListenerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListenerReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, Android can restart the service with a null intent, so a missing
        // intent or action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.weather.widget.DesktopWeatherWidgetClockservice.REQUEST_WEATHER_DAT":
                    requestWeather();
                    break;
                case "com.weather.widget.DesktopWeatherWidgetClock.CLICK_WIDGET":
                case "com.weather.widget.DesktopWeatherWidgetClock.CLICK_SETTING":
                    new WidgetProvider().launchMainApp(this);
                    break;
                default:
                    // 换肤、刷新和定时任务交给对应的广播接收者
                    WidgetProvider.sendBroadcastAction(this, action);
                    break;
            }
        }
        return START_STICKY;
    }

    // 向主app请求天气数据,没有主app时直接结束
    private void requestWeather() {
        Bundle reply;
        try {
            // Calls the provider under the main app's authority through the ContentResolver. An
            // IllegalArgumentException from the call, or a null reply, ends the request with the
            // cache, config and prefs untouched.
            reply = getContentResolver().call(Uri.parse("content://com.brinedor.temperature.weather"), "REQUEST_WEATHER_DAT", null, null);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (reply == null) return;
        // The Bundle comes from another app, so it needs this app's class loader before
        // WeatherConfig and WeatherSetModel can be read out of it.
        reply.setClassLoader(getClassLoader());
        // Replaces the config even when KEY_CONFIG is absent, in which case App's config becomes
        // null.
        App.getInstance().setConfig((WeatherConfig) reply.getSerializable("KEY_CONFIG"));
        String backgroundPath = reply.getString("KEY_LASTEST_WIDGET_BACKGROUND");
        // Only a path that is present overwrites the stored one, so a reply without it keeps the
        // previous background.
        if (backgroundPath != null) {
            PrefsUtil.put(this, "KEY_LASTEST_WIDGET_BACKGROUND", backgroundPath);
        }
        WeatherSetModel weatherSetModel = reply.getParcelable("INTENT_KEY_DATA");
        // The cache is written before the broadcast, so a receiver that reads WeatherDataManager
        // sees the same data the broadcast carries.
        WeatherDataManager.getInstance(this).setWeatherSetModel(weatherSetModel);
        sendBroadcast(new Intent("com.weather.widget.DesktopWeatherWidgetClock.ACTION_UPDATE_WEATHER")
                .putExtra("INTENT_KEY_DATA", weatherSetModel));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
