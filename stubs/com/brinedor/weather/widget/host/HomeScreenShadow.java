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

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the home screen and for the part of Android that runs the widget's service.
 * Robolectric's AppWidgetManager shadow drops updateAppWidget(ComponentName, RemoteViews), the only
 * form WidgetProvider calls; this one applies it to the provider's widgets, as a launcher shows them.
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
            service.withIntent(next).startCommand(0, 1);
        }
        return actions;
    }
}
