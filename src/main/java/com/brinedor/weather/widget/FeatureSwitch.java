package com.brinedor.weather.widget;

/**
 * 定时刷新开关
 */
public class FeatureSwitch {

    /**
     * The periodic refresh is on.
     */
    public static boolean isEnabled() {
        // Fixed to true; nothing turns the periodic refresh off.
        return true;
    }
}
