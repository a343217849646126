/*
 * Watches package add and remove broadcasts and turns those for com.brinedor.temperature.weather
 * into widget broadcasts through WidgetProvider.sendBroadcastAction. The first add records a
 * one-time flag in preferences, launches that app and starts the periodic refresh in
 * PeriodicRefreshReceiver. A removal that is not part of an update sends the remove broadcast, so
 * the widget swaps its settings button back to the logo.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.ContextUtil;
import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * Reacts only to com.brinedor.temperature.weather being added or removed. Broadcasts for any other
 * package fall through both cases unchanged.
 */
public class InstallationReceiver extends BroadcastReceiver {
    public InstallationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts name the package in a package: URI, so an intent without data cannot
        // be matched and is dropped.
        if (intent != null && intent.getData() != null) {
            String action = intent.getAction();
            // The scheme-specific part of that URI is the bare package name, which is compared
            // against the main app below.
            String packageName = intent.getData().getSchemeSpecificPart();
            switch(action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    if("com.brinedor.temperature.weather".equals(packageName)) {
                        // 只在首次安装主app时处理一次
                        if (!PrefsUtil.get(context, "first_installed", false)) {
                            // The flag is written before any other step, so this branch never runs
                            // again even if the launch below fails. Removal does not clear it, so
                            // a later reinstall skips it too.
                            PrefsUtil.put(context, "first_installed", true);
                            EventTracker.logEvent("激活天气主app");
                            WidgetProvider.sendBroadcastAction(context, "com.weather.widget.DesktopWeatherWidgetClock.INSTALLED_MAINAPP");
                            // The launch and the scheduling happen only when ContextUtil also
                            // reports the main app as installed.
                            if (ContextUtil.isMainAppInstalled(context)) {
                                // 首次安装启动应用
                                PackageManager pm = context.getPackageManager();
                                // A null launch intent fails at addFlags and lands in the catch,
                                // as does a refused start, so the refresh below is still
                                // scheduled.
                                try {
                                    Intent intentAppLaunch = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                    intentAppLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    context.startActivity(intentAppLaunch);
                                } catch (Exception e) {
                                    // ignore
                                }
                                // 首次安装启动定时任务
                                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                            }
                        }
                    }
                    break;

                case Intent.ACTION_PACKAGE_REMOVED:
                    // An update removes and adds the package again, both flagged as replacing.
                    if("com.brinedor.temperature.weather".equals(packageName) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        EventTracker.logEvent("移除主天气app");
                        WidgetProvider.sendBroadcastAction(context, "com.weather.widget.DesktopWeatherWidgetClock.REMOVE_MAINAPP");
                    }
                    break;
            }
        }
    }
}
