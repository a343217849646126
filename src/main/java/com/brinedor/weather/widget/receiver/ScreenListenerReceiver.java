/*
 * Refreshes the weather when the screen turns on, at most once every ten minutes, using a
 * timestamp kept in preferences. Screen-off and all other actions do nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.ContextUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";

    // 屏幕点亮刷新最短时间,10分钟
    private static final long MIN_REFRESH_INTERVAL_MS = 10 * 60 * 1000;

    public ScreenListenerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    refreshOnScreenOn(context);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    break;
                default:
                    break;
            }
        }
    }

    // 屏幕点亮刷新天气
    private void refreshOnScreenOn(Context context) {
        // With the default of 0 the first screen-on always passes. For example, a last time of
        // 5,000,000 ms and a current time of 5,540,000 ms give 540,000, which is under 600,000 and
        // is skipped. A clock set backwards gives a negative gap and is skipped too.
        long lastTime = PrefsUtil.get(context, "screen_on", 0L);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTime >= MIN_REFRESH_INTERVAL_MS) {
            // The time is stored before the refresh, so a refresh that fails still waits the full
            // interval.
            PrefsUtil.put(context, "screen_on", currentTime);
            if (ContextUtil.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.DesktopWeatherWidgetClock.CLICK_REFRESH");
            }
        }
    }
}
