package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The short weekday name, in the device's locale, of the day dt (Unix seconds).
     */
    public static String getWeekName(long dt) {
        // Seconds × 1000 gives the milliseconds Date wants. The day follows the device's time
        // zone.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
