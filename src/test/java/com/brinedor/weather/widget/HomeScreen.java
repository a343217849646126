/*
 * Runs the widget through a whole life on a simulated home screen, one step at a time, and prints
 * a line after each step. The steps are: install the main app, place the widget, let the alarm
 * fire, tap refresh, skin and the weather area, turn the screen on, wait, remove the main app, and
 * remove the widget. Each step acts through Host, which delivers the resulting broadcasts and
 * service starts. Then step reads the widget's views and what Android was asked. The drawn widget
 * is saved before the main app goes away.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: plays Android and the launcher around the widget, prints what the widget shows and
 * what Android was asked after each step, and saves the drawn widget to target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    private final Host host = new Host();
    private int id;

    @Test
    public void run() throws Exception {
        host.installMainApp();
        // Without this broadcast, the widget would not learn that the main app arrived, because
        // installMainApp only changes the package manager.
        host.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, Host.MAIN_APP);
        step("main app installed");
        id = host.placeWidget();
        step("widget placed");
        // Moves the clock past the half-hour interval so the scheduled alarm is due. Firing it
        // only queues its service start, which host.run then carries out.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        host.alarms.fireAlarm(host.alarms.peekNextScheduledAlarm());
        host.run();
        step("alarm fired");
        host.tap(id, R.id.iv_refresh);
        step("refresh tapped");
        host.tap(id, R.id.iv_skin);
        step("skin tapped");
        host.tap(id, R.id.relativeLayout);
        step("weather tapped");
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        step("screen on");
        // Waits 5.5 s of real time; InteractionTest shows that after the same wait the spinner is
        // gone and the refresh button is back.
        Thread.sleep(5500);
        step("5 s later");
        save(host.view(id));
        // The package is removed before its broadcast, so anything that checks for the main app on
        // receipt finds it gone.
        shadowOf(host.app.getPackageManager()).removePackage(Host.MAIN_APP);
        host.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, Host.MAIN_APP);
        step("main app removed");
        // Sent straight to WidgetProvider, as Android does when the last widget goes;
        // InteractionTest checks that this cancels the alarm and stops the service.
        host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(host.app, WidgetProvider.class));
        step("widget removed");
    }

    private void step(String name) {
        StringBuilder line = new StringBuilder(name).append(":");
        // id stays 0 until placeWidget returns, so the first step prints only what Android was
        // asked.
        if (id != 0) {
            View widget = host.view(id);
            for (int viewId : new int[]{R.id.city, R.id.weather_des, R.id.max_min}) {
                line.append(' ').append(((TextView) widget.findViewById(viewId)).getText());
            }
            ViewGroup rows = widget.findViewById(R.id.linearLayout);
            for (int i = 0; i < rows.getChildCount(); i++) {
                line.append(" | ").append(((TextView) rows.getChildAt(i).findViewById(R.id.item_week)).getText())
                        .append(' ').append(((TextView) rows.getChildAt(i).findViewById(R.id.item_temp)).getText());
            }
            // The settings icon shows only while the main app is bound, and the logo shows
            // otherwise, as InteractionTest checks after install and removal.
            line.append(WeatherUpdateTest.iconRes(widget, R.id.iv_setting) == R.mipmap.icon_settings ? " | settings" : " | logo")
                    .append(widget.findViewById(R.id.progress).getVisibility() == View.VISIBLE ? ", spinner" : ", refresh button")
                    .append(((ImageView) widget.findViewById(R.id.widget_background)).getDrawable() != null ? ", skin set" : ", no skin");
        }
        System.out.println(line.append("\n    asked: alarm ").append(host.alarms.getScheduledAlarms().isEmpty() ? "none" : "set")
                .append(", launched ").append(host.launched()).append(", service ").append(host.ran));
        // Clearing after each print makes every line list only the service actions of its own
        // step.
        host.ran.clear();
    }

    private static void save(View widget) throws Exception {
        float density = widget.getResources().getDisplayMetrics().density;
        // Sizes the image from dp: at density 2, this gives 500 by 440 pixels.
        int width = (int) (250 * density), height = (int) (220 * density);
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
