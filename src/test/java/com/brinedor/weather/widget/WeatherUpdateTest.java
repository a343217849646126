/*
 * Robolectric tests that place the weather widget and check what it draws from weather data
 * supplied through a JSON file. writeWeather writes that file and puts its path in the
 * weather.file system property, where the content provider answering the widget's weather request
 * reads it. placeWithMainApp then installs the main app through Host and places a widget,
 * returning that widget's view. Expected values are traced from the JSON: the first daily entry
 * feeds the header and the following entries feed the rows.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.DateUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateTest {
    /**
     * TemporaryFolder gives each test a fresh file and removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit creates a new test instance per method, so each test gets its own Host.
     */
    private final Host host = new Host();

    /** The main app's weather as the stand-in reads it: six days, the fourth with an unknown icon. */
    static void writeWeather(File file, int unit) throws IOException {
        Files.write(file.toPath(), ("{\"city\":\"Oslo\",\"description\":\"Light rain\",\"icon\":11,\"temp\":4.6,\"unit\":" + unit
                + ",\"daily\":[{\"dt\":86400,\"max\":10,\"min\":-2.5,\"icon\":2},{\"dt\":172800,\"max\":8,\"min\":1,\"icon\":11},"
                + "{\"dt\":259200,\"max\":7,\"min\":0,\"icon\":15},{\"dt\":345600,\"max\":6,\"min\":-1,\"icon\":0},"
                + "{\"dt\":432000,\"max\":5,\"min\":-3,\"icon\":16},{\"dt\":518400,\"max\":4,\"min\":-4,\"icon\":6}]}").getBytes());
        // A system property is global to the JVM, so whatever reads it sees this path until
        // something clears it.
        System.setProperty("weather.file", file.getPath());
    }

    static int iconRes(View view, int id) {
        // Robolectric's ShadowDrawable records the resource id a drawable was built from, so icons
        // can be compared with R.mipmap ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The file must exist before the widget is placed, because placing it triggers the weather
     * request.
     */
    private View placeWithMainApp(int unit) throws IOException {
        writeWeather(folder.newFile(), unit);
        host.installMainApp();
        return host.view(host.placeWidget());
    }

    @Test
    public void weatherFromTheMainAppIsShown() throws IOException {
        // Storing a background path before placing lets the background check at the end find a
        // drawable.
        PrefsUtil.put(host.app, "KEY_LASTEST_WIDGET_BACKGROUND", new File("stubs/background.png").getAbsolutePath());
        View widget = placeWithMainApp(0);

        assertEquals("Oslo", text(widget, R.id.city));
        assertEquals("Light rain", text(widget, R.id.weather_des));
        assertEquals(View.GONE, widget.findViewById(R.id.loading_error).getVisibility());
        // The current icon code 11 is expected to map to the rain mipmap.
        assertEquals(R.mipmap.rain, iconRes(widget, R.id.icon_weather));
        assertNotNull(((ImageView) widget.findViewById(R.id.temp)).getDrawable());
        // The first daily entry (max 10, min -2.5) feeds the header, and -2.5 is expected to show
        // as -2.
        assertEquals("10°/-2°", text(widget, R.id.max_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        // Six daily entries give four rows: the rows begin at the second entry (dt 172800), so the
        // first and sixth entries get no row.
        assertEquals(4, rows.getChildCount());
        assertEquals(DateUtil.formatWeekday(172800), text(rows.getChildAt(0), R.id.item_week));
        assertEquals("8°/1°", text(rows.getChildAt(0), R.id.item_temp));
        assertEquals(R.mipmap.snow, iconRes(rows.getChildAt(1), R.id.item_weather));
        // The third row shows the fourth entry, whose icon code 0 is expected to fall back to the
        // clear mipmap.
        assertEquals(R.mipmap.clear, iconRes(rows.getChildAt(2), R.id.item_weather));
        assertEquals(R.mipmap.icon_settings, iconRes(widget, R.id.iv_setting));
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_background)).getDrawable());
    }

    @Test
    public void fahrenheitIsShownWhenTheUnitIsNotZero() throws IOException {
        View widget = placeWithMainApp(1);

        // The expected values drop the fraction: 10°C is 50°F, -2.5°C is 27.5°F shown as 27, 8°C
        // is 46.4°F shown as 46, and 1°C is 33.8°F shown as 33.
        assertEquals("50°/27°", text(widget, R.id.max_min));
        assertEquals("46°/33°", text(((ViewGroup) widget.findViewById(R.id.linearLayout)).getChildAt(0), R.id.item_temp));
    }

    @Test
    public void onUpdateDrawsTheCachedWeatherBeforeAnyRequestRuns() throws IOException {
        placeWithMainApp(0);
        // With the property cleared the provider returns null, so any weather the second widget
        // shows must come from data kept after the first placement.
        System.clearProperty("weather.file");

        // The shadow AppWidgetManager creates a widget with this layout and runs the provider's
        // update for its new id.
        int second = shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(WidgetProvider.class, R.layout.weather_widget);

        assertEquals("Oslo", text(host.view(second), R.id.city));
    }

    @Test
    public void withoutTheMainAppTheWidgetKeepsItsLoadingText() {
        View widget = host.view(host.placeWidget());

        assertEquals(View.VISIBLE, widget.findViewById(R.id.loading_error).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.relativeLayout).getVisibility());
        // An empty list shows that no broadcast was sent while the main app is absent.
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
    }
}
