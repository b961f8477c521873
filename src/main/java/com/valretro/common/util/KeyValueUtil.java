/*
 * Static wrapper over one SharedPreferences file named "key_value". init must run before any get
 * or put, because prefs() uses the stored application context. Every call fetches the preferences
 * again instead of caching them.
 */
package com.valretro.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key-value settings in SharedPreferences. init runs from the Application in every
 * process; each read reloads the file, so a value written in one process is seen in the others.
 */
public final class KeyValueUtil {

    private static final String NAME = "key_value";
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences prefs() {
        // With MODE_MULTI_PROCESS, getSharedPreferences reloads the file when another process has
        // changed it, which is why it is fetched on every call.
        return appContext.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void put(String key, String value) {
        // commit writes to disk before returning, so other processes can read the value at once;
        // it blocks the calling thread.
        prefs().edit().putString(key, value).commit();
    }

    public static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static void put(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public static void put(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }
}
