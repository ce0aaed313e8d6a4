package com.sollarel.kidsslateprime.slate;

import android.content.Context;
import android.os.Vibrator;

/**
 * The stored color preference and the short vibration on each tap.
 */
public class Utility {

    public static final String SELECTED_COLOR = "selected_color";
    private static final String PREFERENCES = "slate";
    // Shown on the dark slate before any color was picked.
    private static final String DEFAULT_COLOR = "#ffffff";

    public static String getPreference(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, DEFAULT_COLOR);
    }

    public static void setPreference(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void doVib(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }
}
