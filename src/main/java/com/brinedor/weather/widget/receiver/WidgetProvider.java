/*
 * Draws the home-screen weather widget and reacts to broadcasts about it. Weather arrives as a
 * WeatherSetModel, either in an ACTION_UPDATE_WEATHER broadcast or from WeatherDataManager's cache
 * in onUpdate. updateWidget turns it into RemoteViews: city, description, current temperature,
 * today's high and low, and up to four more days. Each button gets a PendingIntent to
 * WeatherClientService, and what the settings button and the weather area do depends on whether
 * com.brinedor.temperature.weather is installed. Lifecycle callbacks start and stop the alarm in
 * PeriodicRefreshReceiver.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.ContextUtil;
import com.brinedor.weather.widget.util.DateUtil;
import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.FontUtil;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * updateWidget sets this once it has a WeatherModel. onUpdate checks it, so the cached model
     * is read only while this instance has drawn nothing.
     */
    private boolean dataLoaded = false;
    /**
     * Holds the last background image path read by changeSkin, the only method that uses it.
     */
    private String backgroundPath;

    /**
     * The broadcast carries only an action, with no component or package, so it reaches any
     * receiver registered for that action. The custom actions are handled in onReceive below. Send
     * failures are printed and otherwise ignored.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            Intent updateIntent = new Intent();
            updateIntent.setAction(action);
            context.sendBroadcast(updateIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts and dispatches them to the
        // callbacks below. The switch then adds the custom actions, and unknown actions fall
        // through.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "com.weather.widget.DesktopWeatherWidgetClock.INSTALLED_MAINAPP":
                // 主app安装后替换设置图标并绑定点击事件
                bindSettingButton(context);
                bindLayoutClickSafe(context);
                break;
            case "com.weather.widget.DesktopWeatherWidgetClock.REMOVE_MAINAPP":
                EventTracker.logEvent("移除主天气app");
                // 主app移除后替换设置为天气图标
                showLogoView(context);
                // 重新绑定天气区域的点击事件
                bindLayoutClick(context);
                break;
            case "com.weather.widget.DesktopWeatherWidgetClock.CLICK_REFRESH":
                EventTracker.logEvent("点击刷新按钮");
                refreshWidget(context);
                break;
            case "com.weather.widget.DesktopWeatherWidgetClock.CLICK_SKIN":
                changeSkin(context);
                break;
            case "com.weather.widget.DesktopWeatherWidgetClock.ACTION_UPDATE_WEATHER":
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                // A missing extra gives null, and updateWidget then returns without drawing.
                updateWidget(context, -1, weatherSetModel);
                break;
        }
    }


    private void changeSkin(Context context) {
        backgroundPath = PrefsUtil.get(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A null or empty path leaves the current background in place.
        if (backgroundPath != null && !backgroundPath.equals("")) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            Bitmap originBitmap = BitmapUtil.decodeFile(backgroundPath);
            // 缩小背景图
            Bitmap scaleBitmap = BitmapUtil.scaleBitmap(originBitmap, 2);
            remoteViews.setImageViewBitmap(R.id.widget_background, scaleBitmap);
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // This partial update to every instance of the widget changes only the background
            // bitmap and keeps the text and click bindings already set.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // 启动定时任务
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // 如果未读取到数据先读取缓存
        if (!dataLoaded) {
            // dataLoaded stays false until updateWidget draws, so the cache is read on each update
            // until then. A null cached model leaves the widget as it is.
            WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (weatherSetModel != null) {
                updateWidget(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventTracker.logEvent("添加桌面小部件");
        // onEnabled runs when the first instance is placed, so the alarm and an immediate request
        // start without waiting for onUpdate.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    // 删除桌面停止定时任务
    @Override
    public void onDisabled(Context context) {
        // onDisabled runs when the last instance is removed: the service is stopped and the alarm
        // cancelled, so refreshes do not go on without a widget.
        EventTracker.logEvent("移除桌面小部件");
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * Manual refresh swaps the refresh icon for a progress indicator. It then restarts the alarm,
     * which also sends an immediate request, and schedules the icon to come back.
     */
    private void refreshWidget(final Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        final ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        // 重新开始定时任务
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // 5秒后恢复显示刷新按钮
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
                // Cancelling the timer after its single task lets its background thread end.
                timer.cancel();
            }
        };
        // The refresh button comes back after 5000 ms whether or not the request has finished.
        // Every call starts its own Timer, which ends after its task.
        timer.schedule(task, 5000L);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // This push, which shows the spinner, is made after the timer is scheduled. The timer task
        // builds its own RemoteViews instead of reusing this one.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    // 处理和设置组件上显示的数据，也可以设置其它属性
    public void updateWidget(Context context, int requestListItemSize, WeatherSetModel weatherSetModel) {
        // Returns without drawing when the set, its WeatherModel or the app's WeatherConfig is
        // null. dataLoaded is set before the config check, so a missing config still counts as
        // loaded.
        if (weatherSetModel == null) return;
        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null) return;
        dataLoaded = true;
        WeatherConfig weatherConfig = App.getInstance().getConfig();
        if (weatherConfig == null) return;
        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        updateViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        updateViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        // Showing the icon and the main layout and hiding loading_error replaces any error state
        // the layout was in.
        updateViews.setViewVisibility(R.id.loading_error, View.GONE);

        // 设置城市名称
        updateViews.setTextViewText(R.id.city, weatherModel.getCity());

        // 设置天气描述
        updateViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
        // A full update first: the background, the settings button and the rest merge into it.
        AppWidgetManager.getInstance(context).updateAppWidget(weatherWidget, updateViews);

        // 设置背景
        changeSkin(context);

        // This is the text size for the temperature, which is drawn into a bitmap with FontUtil's
        // default typeface instead of being set as text.
        int px = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        // 设置天气图片
        updateViews.setImageViewResource(R.id.icon_weather, getWeatherIcon(weatherModel.getWeatherIconID()));

        // 设置温度,单位有C和F
        if (weatherConfig.getTemperatureUnit() == 0) {
            // Unit 0 uses the getters without the Fah suffix and any other value uses the Fah
            // ones. The (int) cast drops the fraction toward zero, so 23.7 shows as 23° and -3.6
            // as -3°. Locale.ENGLISH keeps the digits ASCII.
            updateViews.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), FontUtil.getDefaultTypeface(), px, Color.WHITE));
        } else {
            updateViews.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), FontUtil.getDefaultTypeface(), px, Color.WHITE));
        }

        // 绑定刷新按钮和设置按钮
        bindSkinAndRefreshButtons(context, updateViews);

        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
        if(weatherDailyModel != null && weatherDailyModel.getWeathers()!=null) {
            List<WeatherDailyModel.WeatherDailyInfo> items;
            // At most five days are used. Index 0 fills today's high and low, and the rest become
            // rows, so a seven-day list shows today plus four rows and a one-day list shows no
            // rows.
            if (weatherDailyModel.getWeathers().size() > 5) {
                items = weatherDailyModel.getWeathers().subList(0, 5);
            } else {
                items = weatherDailyModel.getWeathers();
            }
            // addView appends, so clearing the container first stops rows from piling up across
            // updates.
            updateViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < items.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo item = items.get(i);
                if (i == 0) {
                    // 设置最高温和最低温
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        updateViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°"
                                , (int) item.getTempMax(), (int) item.getTempMin()));
                    } else {
                        updateViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°"
                                , (int) item.getTempMaxFah(), (int) item.getTempMinFah()));
                    }
                } else {
                    // Each later day is its own RemoteViews of R.layout.item, with the same unit
                    // choice as today, the weekday from DateUtil and the icon from getWeatherIcon.
                    RemoteViews itemViews = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°"
                                , (int) item.getTempMax(), (int) item.getTempMin()));
                    } else {
                        itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°"
                                , (int) item.getTempMaxFah(), (int) item.getTempMinFah()));
                    }
                    itemViews.setTextViewText(R.id.item_week, DateUtil.formatWeekday(item.getDt()));
                    itemViews.setImageViewResource(R.id.item_weather, getWeatherIcon(item.getWeatherIconID()));
                    updateViews.addView(R.id.linearLayout, itemViews);
                }

            }
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // This final partial update carries everything set on updateViews: city and description
        // again, icon, temperature, forecast, and the skin and refresh clicks. The settings and
        // weather-area bindings were already pushed separately.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(weatherWidget), updateViews);
    }

    /**
     * Ids 1 to 19 each have an entry, and several share a drawable. 0, negative ids and anything
     * above 19 fall back to R.mipmap.clear.
     */
    public int getWeatherIcon(int weatherIconID) {
        int iId = R.mipmap.clear;
        switch (weatherIconID) {
            case 1:
                iId = R.mipmap.nt_clear;
                break;
            case 2:
                iId = R.mipmap.fewclouds;
                break;
            case 3:
                iId = R.mipmap.nt_fewclouds;
                break;
            case 4:
                iId = R.mipmap.scatteredclouds;
                break;
            case 5:
                iId = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                iId = R.mipmap.brokenclouds;
                break;
            case 7:
                iId = R.mipmap.brokenclouds;
                break;
            case 8:
                iId = R.mipmap.fog;
                break;
            case 9:
                iId = R.mipmap.fog;
                break;
            case 10:
                iId = R.mipmap.hazy;
                break;
            case 11:
                iId = R.mipmap.rain;
                break;
            case 12:
                iId = R.mipmap.rain;
                break;
            case 13:
                iId = R.mipmap.rain;
                break;
            case 14:
                iId = R.mipmap.rain;
                break;
            case 15:
                iId = R.mipmap.snow;
                break;
            case 16:
                iId = R.mipmap.tstorms;
                break;
            case 17:
                iId = R.mipmap.snow;
                break;
            case 18:
                iId = R.mipmap.snow;
                break;
            case 19:
                iId = R.mipmap.rain;
                break;
            default:
                break;
        }
        return iId;
    }


    /**
     * Starts the launch activity of com.brinedor.temperature.weather in a new task. A null launch
     * intent or a refused start is printed and ignored.
     */
    public void launchMainApp(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intentAppLaunch = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intentAppLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intentAppLaunch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used while the main app is absent: the settings slot shows the logo, and clicking it sends
     * CLICK_WIDGET to WeatherClientService instead of CLICK_SETTING.
     */
    public void showLogoView(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            // 设置点击事件
            PendingIntent pendingIntentWidget = PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.DesktopWeatherWidgetClock.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.iv_setting, pendingIntentWidget);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(weatherWidget), updateViews);
    }

    /**
     * Used once the main app is present: puts the settings icon back and binds it to
     * CLICK_SETTING, pushed at once as its own partial update.
     */
    public void bindSettingButton(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        PendingIntent pendingIntentSetting = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.DesktopWeatherWidgetClock.CLICK_SETTING"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.iv_setting, pendingIntentSetting);
        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(weatherWidget), updateViews);
    }


    /**
     * Binds the weather area to CLICK_WIDGET. bindLayoutClickSafe sets the same binding without
     * the try/catch, and both push it immediately.
     */
    public void bindLayoutClick(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            // 设置'天气'的点击事件
            PendingIntent pendingIntentWidget = PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.DesktopWeatherWidgetClock.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.relativeLayout, pendingIntentWidget);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(weatherWidget), updateViews);
    }

    public void bindLayoutClickSafe(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // 设置'天气'的点击事件
        PendingIntent pendingIntentWidget = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.DesktopWeatherWidgetClock.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.relativeLayout, pendingIntentWidget);
        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(weatherWidget), updateViews);
    }


    /**
     * The settings and weather-area helpers each push their own partial update right away. The
     * skin and refresh clicks are only set on updateViews and reach the screen when the caller
     * pushes it.
     */
    private void bindSkinAndRefreshButtons(Context context, RemoteViews updateViews) {
        if (!ContextUtil.isMainAppInstalled(context)) {
            // 设置'设置'按钮为天气图标
            showLogoView(context);
        } else {
            // 设置'设置'按钮
            bindSettingButton(context);
        }
        if (!ContextUtil.isMainAppInstalled(context)) {
            // 设置'天气'的点击事件
            bindLayoutClick(context);
        } else {
            // 设置'天气'的点击事件
            bindLayoutClickSafe(context);
        }

        // 设置换肤按钮事件
        Intent intentSkin = new Intent(context, WeatherClientService.class);
        intentSkin.setAction("com.weather.widget.DesktopWeatherWidgetClock.CLICK_SKIN");

        PendingIntent pendingIntentSkin = PendingIntent.getService(context, 0, intentSkin, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.iv_skin, pendingIntentSkin);

        // 设置刷新按钮事件
        Intent intentRefresh = new Intent(context, WeatherClientService.class);
        intentRefresh.setAction("com.weather.widget.DesktopWeatherWidgetClock.CLICK_REFRESH");

        // Each click target has its own action, so WeatherClientService can tell skin, refresh,
        // settings and weather-area clicks apart.
        PendingIntent pendingIntentRefresh = PendingIntent.getService(context, 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.iv_refresh, pendingIntentRefresh);
    }

}
