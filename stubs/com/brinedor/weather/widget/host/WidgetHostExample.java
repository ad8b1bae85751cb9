package com.brinedor.weather.widget.host;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.temperature.weather.WeatherProvider;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the home screen and Android for one widget. Installs the stand-in main app with
 * the weather file named by -Dweather, adds the widget, runs the service starts the code asks for,
 * prints what the widget shows and saves it drawn to target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeatherProvider.install(app, System.getProperty("weather", "stubs/weather.properties"));
        HomeScreenShadow home = Shadow.extract(AppWidgetManager.getInstance(app));
        int id = home.createWidget(WidgetProvider.class, R.layout.weather_widget);
        home.runServices();

        View widget = home.getViewFor(id);
        System.out.println("city: " + text(widget, R.id.city));
        System.out.println("weather: " + text(widget, R.id.weather_des));
        System.out.println("today: " + text(widget, R.id.max_min));
        ViewGroup days = widget.findViewById(R.id.linearLayout);
        for (int i = 0; i < days.getChildCount(); i++) {
            System.out.println(text(days.getChildAt(i), R.id.item_week) + ": " + text(days.getChildAt(i), R.id.item_temp));
        }

        // The widget is laid out at a fixed 400 by 180 pixels, where a launcher sizes it from the
        // cells it spans.
        widget.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 400, 180);
        Bitmap picture = Bitmap.createBitmap(400, 180, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        File file = new File("target/widget.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
