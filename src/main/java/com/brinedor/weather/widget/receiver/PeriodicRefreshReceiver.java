/*
 * Keeps the widget's weather fresh with an AlarmManager alarm that repeats about every half hour.
 * schedulePeriodicRefresh sends one request to WeatherClientService at once and then replaces any
 * earlier alarm; cancelPeriodicRefresh removes the alarm. onReceive turns an ACTION_PERIODIC_ALARM
 * broadcast into the same request, but only while AvailabilityUtil and ContextUtil report the
 * widget usable.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.brinedor.weather.widget.AvailabilityUtil;
import com.brinedor.weather.widget.util.ContextUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long ONE_MILLION = 1000L * 1000L;

    /**
     * The number of milliseconds in a second.
     */
    public static final int MILLIS_PER_SECOND = (int) DateUtils.SECOND_IN_MILLIS;

    /**
     * The number of milliseconds in a minute.
     */
    public static final int MILLIS_PER_MINUTE = (int) DateUtils.MINUTE_IN_MILLIS;

    /**
     * The number of milliseconds in an hour.
     */
    public static final int MILLIS_PER_HOUR = (int) DateUtils.HOUR_IN_MILLIS;

    /**
     * Schedule and cancel both build the same Intent with this action, and that Intent is how the
     * alarm one creates is found by the other.
     */
    public static final String ACTION_PERIODIC_ALARM =
            "com.weather.widget.DesktopWeatherWidgetClock.receiver.action.widget.PERIODIC_ALARM";


    public PeriodicRefreshReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 仅在小部件激活时运行
        if (AvailabilityUtil.isAvailable() && ContextUtil.isWidgetActive(context)) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    // Any action other than the alarm action is ignored.
                    switch (action) {
                        case ACTION_PERIODIC_ALARM:
                            // 请求天气数据自动刷新
                            WeatherClientService.sendRequest(context, "com.weather.widget.DesktopWeatherWidgetClockservice.REQUEST_WEATHER_DAT");
                            break;
                    }
                }
            }
        }
    }

    public static void schedulePeriodicRefresh(Context context) {
        // While AvailabilityUtil.isAvailable() is false nothing happens at all, not even the
        // immediate request.
        if (AvailabilityUtil.isAvailable()) {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent =
                    PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                                    .setAction(ACTION_PERIODIC_ALARM),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // 立马刷新一次
            WeatherClientService.sendRequest(context, "com.weather.widget.DesktopWeatherWidgetClockservice.REQUEST_WEATHER_DAT");
            // Cancelling first leaves one alarm however often this runs from onUpdate, onEnabled,
            // screen-on and manual refresh. The first alarm is due half an hour later on the
            // elapsed-time clock, which counts deep sleep and wakes the device: from 1,000,000 ms
            // it is due at 2,800,000 ms, then every 1,800,000 ms, and the system may shift each
            // one.
            alarms.cancel(alarmIntent);
            // 30分钟,至少半个小时
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
        }
    }

    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent =
                PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                                .setAction(ACTION_PERIODIC_ALARM),
                        PendingIntent.FLAG_CANCEL_CURRENT);
        // FLAG_CANCEL_CURRENT drops the existing PendingIntent before making a new one, and the
        // alarm is still matched by its Intent. Unlike scheduling, cancelling does not check
        // availability.
        alarms.cancel(alarmIntent);
    }

}
