package com.melmerix.gamebox;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    private static final String PREFS_NAME = "settings";
    private static final String KEY_INSTALL_TIME = "install_time";

    // The install time in seconds since the epoch, stored the first time it is asked for.
    public static long getInstallTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_INSTALL_TIME)) {
            prefs.edit().putLong(KEY_INSTALL_TIME, System.currentTimeMillis() / 1000).apply();
        }
        return prefs.getLong(KEY_INSTALL_TIME, 0);
    }
}
