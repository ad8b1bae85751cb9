package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtil {

    /**
     * The typeface the temperature is drawn in.
     */
    public static Typeface getDefaultTypeface() {
        // Always the system default; no custom font is loaded.
        return Typeface.DEFAULT;
    }
}
