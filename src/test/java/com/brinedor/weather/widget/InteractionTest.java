/*
 * Checks, through Host, how the widget reacts to the launcher and to Android: placing and removing
 * it, taps on its buttons, the alarm, screen-on, and the main app being installed, updated or
 * removed. Before each test, WeatherUpdateTest.writeWeather fills a temporary file. Assertions
 * read the shown views, Host.ran, the scheduled alarms and the launched package.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PrefsUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InteractionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();

    @Before
    public void mainAppHasWeather() throws Exception {
        WeatherUpdateTest.writeWeather(folder.newFile(), 0);
    }

    /**
     * Installs the main app before placing the widget, so the first request gets a reply. Clearing
     * ran leaves only the starts caused by the test's own steps.
     */
    private int placeWithMainApp() {
        host.installMainApp();
        int id = host.placeWidget();
        host.ran.clear();
        return id;
    }

    private int settingIcon(int widgetId) {
        return WeatherUpdateTest.iconRes(host.view(widgetId), R.id.iv_setting);
    }

    private int visibility(int widgetId, int viewId) {
        return host.view(widgetId).findViewById(viewId).getVisibility();
    }

    @Test
    public void placingTheWidgetSchedulesTheHalfHourAlarmAndRequestsWeather() {
        host.placeWidget();

        ShadowAlarmManager.ScheduledAlarm alarm = host.alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
        // The alarm targets WeatherClientService with the periodic action, which the service's
        // default branch forwards as a broadcast.
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WeatherClientService.class.getName(), alarmIntent.getComponent().getClassName());
        assertEquals(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM, alarmIntent.getAction());
        assertTrue(host.ran.contains(Host.REQUEST));
    }

    @Test
    public void removingTheLastWidgetCancelsTheAlarmAndStopsTheService() {
        host.placeWidget();

        // Sent straight to WidgetProvider, as Android does when the last widget is removed.
        host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(host.app, WidgetProvider.class));

        assertTrue(host.alarms.getScheduledAlarms().isEmpty());
        assertTrue(host.ran.contains("stop"));
    }

    @Test
    public void tapOnRefreshShowsTheSpinnerAndRequestsWeatherUntilTheButtonReturns() throws Exception {
        int id = placeWithMainApp();
        // With weather.file cleared and the clock moved on a minute, the city must still read Oslo
        // both while the spinner shows and after the wait.
        System.clearProperty("weather.file");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        host.tap(id, R.id.iv_refresh);

        assertEquals(View.INVISIBLE, visibility(id, R.id.iv_refresh));
        assertEquals(View.VISIBLE, visibility(id, R.id.progress));
        assertEquals("Oslo", WeatherUpdateTest.text(host.view(id), R.id.city));
        assertTrue(host.ran.contains(Host.REQUEST));
        // The next alarm is due a full half hour from the moment of the tap, so a refresh restarts
        // the periodic timer.
        assertEquals(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, host.alarms.getNextScheduledAlarm().triggerAtTime);
        // Waits 5.5 s of real time before checking that the refresh button is back.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, visibility(id, R.id.iv_refresh));
        assertEquals(View.GONE, visibility(id, R.id.progress));
        assertEquals("Oslo", WeatherUpdateTest.text(host.view(id), R.id.city));
    }

    @Test
    public void tapOnSkinSetsTheStoredImageAtHalfSizeAndNothingWithoutOne() {
        int id = placeWithMainApp();
        ImageView background = host.view(id).findViewById(R.id.widget_background);

        // With no path stored under KEY_LASTEST_WIDGET_BACKGROUND, the tap leaves the background
        // empty.
        host.tap(id, R.id.iv_skin);
        assertNull(background.getDrawable());

        PrefsUtil.put(host.app, "KEY_LASTEST_WIDGET_BACKGROUND", new File("stubs/background.png").getAbsolutePath());
        host.tap(id, R.id.iv_skin);
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The stored image must appear at 200 by 100 pixels, and the weather text must stay.
        assertEquals(200, shown.getWidth());
        assertEquals(100, shown.getHeight());
        assertEquals("Oslo", WeatherUpdateTest.text(host.view(id), R.id.city));
    }

    @Test
    public void tapsLaunchTheMainAppAndRemovingItShowsTheLogoAndLaunchesNothing() {
        int id = placeWithMainApp();

        host.tap(id, R.id.iv_setting);
        assertEquals(Host.MAIN_APP, host.launched());
        host.tap(id, R.id.relativeLayout);
        assertEquals(Host.MAIN_APP, host.launched());

        // The package is removed before its broadcast, as on a real uninstall.
        shadowOf(host.app.getPackageManager()).removePackage(Host.MAIN_APP);
        host.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, Host.MAIN_APP);
        assertEquals(R.mipmap.weather_logo, settingIcon(id));
        assertEquals("Oslo", WeatherUpdateTest.text(host.view(id), R.id.city));
        host.tap(id, R.id.relativeLayout);
        // The tap still reaches the service as CLICK_WIDGET, but with the main app gone, nothing
        // is launched.
        assertTrue(host.ran.contains("com.weather.widget.DesktopWeatherWidgetClock.CLICK_WIDGET"));
        assertNull(host.launched());
    }

    @Test
    public void installingTheMainAppBindsSettingsLaunchesItAndRefreshesOnce() {
        int id = host.placeWidget();
        host.installMainApp();

        // A package-added broadcast for another package must leave the logo in place and launch
        // nothing.
        host.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertEquals(R.mipmap.weather_logo, settingIcon(id));
        assertNull(host.launched());

        host.ran.clear();
        host.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, Host.MAIN_APP);
        assertEquals(R.mipmap.icon_settings, settingIcon(id));
        assertEquals(Host.MAIN_APP, host.launched());
        assertTrue(host.ran.contains(Host.REQUEST));

        host.ran.clear();
        // An update arrives as a removal and an addition, both marked replacing. Neither may
        // change the icon, launch the app or start the service.
        host.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, Host.MAIN_APP, true);
        host.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, Host.MAIN_APP, true);
        assertEquals(R.mipmap.icon_settings, settingIcon(id));
        assertNull(host.launched());
        assertTrue(host.ran.isEmpty());
    }

    @Test
    public void theAlarmRequestsWeatherOnlyWhileAWidgetIsPlaced() {
        host.installMainApp();
        host.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, Host.MAIN_APP);
        host.ran.clear();

        // Installing the main app alone already scheduled the alarm, but without a placed widget,
        // its start reaches the service without a weather request.
        host.alarms.fireAlarm(host.alarms.peekNextScheduledAlarm());
        host.run();
        assertEquals(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM, host.ran.get(0));
        assertFalse(host.ran.contains(Host.REQUEST));

        host.placeWidget();
        host.ran.clear();
        host.alarms.fireAlarm(host.alarms.peekNextScheduledAlarm());
        host.run();
        assertTrue(host.ran.contains(Host.REQUEST));
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        placeWithMainApp();

        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(host.ran.contains(Host.REQUEST));

        host.ran.clear();
        // A second screen-on right after the first starts nothing, because refreshes on screen-on
        // are limited to once in ten minutes.
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(host.ran.isEmpty());
    }

    @Test
    public void screenOnWithoutTheMainAppSendsTheRefreshBroadcast() {
        host.placeWidget();

        // Placing the widget started the service, whose receiver is the one that hears this
        // screen-on.
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));

        // Without the main app, screen-on only sends the CLICK_REFRESH broadcast.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.weather.widget.DesktopWeatherWidgetClock.CLICK_REFRESH".equals(intent.getAction())));
    }
}
