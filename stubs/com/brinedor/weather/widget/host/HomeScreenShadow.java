package com.brinedor.weather.widget.host;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;

import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the home screen and for the part of Android that runs the widget's service.
 * Robolectric's AppWidgetManager shadow drops updateAppWidget(ComponentName, RemoteViews) and partial
 * updates, the forms WidgetProvider calls; this one applies them to the provider's widgets, as a
 * launcher shows them. reconstructWidgetViewAsIfPhoneWasRotated shows the views Android keeps.
 * createWidget (inherited) adds a widget as a launcher does: APPWIDGET_ENABLED, then APPWIDGET_UPDATE.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenShadow extends ShadowAppWidgetManager {

    private ServiceController<WeatherClientService> service;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /**
     * As Android keeps it: merged into the widget's last views, or in their place if it has none.
     */
    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            Object widget = ReflectionHelpers.<Map<Integer, Object>>getField(this, "widgetInfos").get(id);
            RemoteViews last = ReflectionHelpers.getField(widget, "lastRemoteViews");
            if (last == null) {
                ReflectionHelpers.setField(widget, "lastRemoteViews", views);
            } else {
                last.mergeRemoteViews(views);
            }
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    /**
     * Delivers pending broadcasts and runs each service start the code asked for, as Android would:
     * one WeatherClientService, created at the first start, takes every start command. Returns the
     * actions it ran, in order.
     */
    public List<String> runServices() {
        List<String> actions = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (service == null) {
                service = Robolectric.buildService(WeatherClientService.class).create();
            }
            actions.add(next.getAction());
            // Every start gets start id 1 and flags 0, unlike Android, which gives each start of a
            // running service a new, higher start id.
            service.withIntent(next).startCommand(0, 1);
        }
        return actions;
    }
}
