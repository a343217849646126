/*
 * Shadow for AppWidgetManager that makes widget updates behave as on a real launcher. The tests
 * then read the results back through getViewFor.
 */
package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host side: Android applies updateAppWidget(ComponentName, RemoteViews) to every widget of the
 * provider, which Robolectric's shadow drops, and merges a partial update into the widget's views.
 */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Turns the provider into its widget ids and reuses the per-id update, so every placed
        // widget gets the new views.
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
        // reapply runs only the actions in this RemoteViews on the widget's current view, so
        // anything the partial update does not set stays as it was.
        for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
    }
}
