/*
 * Drives the Robolectric application the way Android and a launcher would. Every action, such as a
 * broadcast, placing a widget or a tap, is followed by run, which drains the main looper and
 * carries out queued service starts and stops until nothing is left. Service actions are recorded
 * in ran for assertions. Widgets are created with setAlwaysRecreateViewsDuringUpdate, so each full
 * update replaces the shown views, and partial updates are merged by HostAppWidgetManager.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.brinedor.temperature.weather.StandInProvider;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android and the launcher for the tests and HomeScreen: installs the main-app stand-in,
 * places widgets, delivers broadcasts and runs the service starts that Android would run.
 */
public class Host {
    public static final String MAIN_APP = "com.brinedor.temperature.weather";
    /**
     * The action WeatherClientService answers by asking the main app for weather.
     */
    public static final String REQUEST = "com.weather.widget.DesktopWeatherWidgetClockservice.REQUEST_WEATHER_DAT";
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and fires the alarms the widget schedules through AlarmManager.
     */
    public final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /** The actions of the service starts run since the last clear, and "stop" for each stop. */
    public final List<String> ran = new ArrayList<>();
    /**
     * Holds the one running service. It is created on the first start and reused for later starts,
     * and it is dropped on stop so the next start creates a new one.
     */
    private ServiceController<WeatherClientService> service;

    {
        // Like the views Android keeps for a widget, a full update replaces what the widget showed.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
    }

    public void installMainApp() {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = MAIN_APP;
        packageManager.installPackage(packageInfo);
        ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        // A MAIN/LAUNCHER filter on this activity lets a launch intent for the package resolve, so
        // launched() can report it.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        // Registers StandInProvider under the authority WeatherClientService calls, so weather
        // requests get a reply.
        Robolectric.setupContentProvider(StandInProvider.class, MAIN_APP);
    }

    /**
     * Robolectric registers manifest receivers by action alone, so an intent with data misses them;
     * like Android, this delivers it to each receiver whose manifest filter matches action and scheme.
     */
    public void packageBroadcast(String action, String packageName) {
        packageBroadcast(action, packageName, false);
    }

    /** replacing: as Android flags the removal and the addition of a package that is updated. */
    public void packageBroadcast(String action, String packageName, boolean replacing) {
        // The package: URI is the data that keeps the intent from matching on action alone.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName)).putExtra(Intent.EXTRA_REPLACING, replacing);
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // Each receiver gets its own copy with an explicit class, so one delivery does not
            // change the intent given to the next.
            app.sendBroadcast(new Intent(intent).setClassName(app, receiver.activityInfo.name));
        }
        run();
    }

    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        run();
    }

    public int placeWidget() {
        // Placing a widget makes Android send the provider its update broadcasts, and run delivers
        // them with any service starts they queue.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        run();
        return id;
    }

    public View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    public void tap(int widgetId, int viewId) {
        // The click only queues what the widget's pending intent sends, and run then delivers it.
        view(widgetId).findViewById(viewId).performClick();
        run();
    }

    /** The package of the next activity started, or null. */
    public String launched() {
        // Each call takes one activity off the queue, so a second call after a launch returns null
        // unless another activity was started.
        Intent activity = shadowOf(app).getNextStartedActivity();
        return activity == null ? null : activity.getComponent().getPackageName();
    }

    /** Delivers pending broadcasts and runs the recorded service starts and stops until all is quiet. */
    public void run() {
        ShadowApplication shadowApp = shadowOf(app);
        while (true) {
            // Idling first delivers the broadcasts a previous service start sent, which may queue
            // further starts for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = shadowApp.getNextStartedService();
            if (start != null) {
                if (service == null) {
                    // Creating the service runs onCreate, which registers the screen receiver, so
                    // screen broadcasts only reach the widget after some start has run.
                    service = Robolectric.buildService(WeatherClientService.class, start).create();
                }
                ran.add(start.getAction());
                // Passes flags 0 and start id 1 on every start.
                service.withIntent(start).startCommand(0, 1);
            } else if (shadowApp.getNextStoppedService() != null) {
                if (service != null) service.destroy();
                service = null;
                ran.add("stop");
            } else {
                return;
            }
        }
    }
}
