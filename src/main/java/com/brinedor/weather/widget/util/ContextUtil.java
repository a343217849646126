/*
 * Answers two yes/no questions about the device: whether the main app's package is installed, and
 * whether any widget of WidgetProvider is placed.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class ContextUtil {

    public static boolean isMainAppInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, so reaching the
            // next line means the app is installed.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // 桌面上是否至少放置了一个小部件
    public static boolean isWidgetActive(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        return ids != null && ids.length > 0;
    }
}
