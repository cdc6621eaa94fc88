/*
 * A lazily created singleton over the private "user_prefs" SharedPreferences, bound to the
 * application. Writes use apply, so reads see them at once while the disk write happens later.
 * Reads tolerate a key stored under another type by falling back to its raw value from getAll. The
 * H5 update time lives in a separate "h5_prefs" file reached through static methods, so clearData
 * leaves it in place.
 */
package com.velteza.smartlife.user.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteza.smartlife.user.SmartApplication;

/**
 * The signed-in user's key/value store. get answers "" for a missing key. The H5 bundle's update
 * time is kept apart, so clearData (sign-out) leaves it.
 */
public class UserPrefs {

    private static final String NAME = "user_prefs";
    private static final String H5_NAME = "h5_prefs";
    private static final String KEY_H5_TIME = "lastUpdateH5Time";
    private static UserPrefs instance;
    private final SharedPreferences sp;

    private UserPrefs(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized UserPrefs getInstance() {
        if (instance == null) {
            instance = new UserPrefs(SmartApplication.application);
        }
        return instance;
    }

    public String get(String key) {
        try {
            return sp.getString(key, "");
        } catch (ClassCastException e) {
            // This is reached when the key holds a non-string value; a stored boolean true, for
            // example, answers "true".
            return String.valueOf(sp.getAll().get(key));
        }
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public boolean getBollean(String key) {
        return getBoolean(key, false);
    }

    /** A switch that is on until it is turned off. */
    public boolean getDefaultTrue(String key) {
        return getBoolean(key, true);
    }

    private boolean getBoolean(String key, boolean def) {
        try {
            return sp.getBoolean(key, def);
        } catch (ClassCastException e) {
            // For a key stored as a string, "true" in any letter case gives true and any other
            // text gives false.
            return Boolean.parseBoolean(String.valueOf(sp.getAll().get(key)));
        }
    }

    public String getLastUpdateH5Time() {
        return h5Prefs().getString(KEY_H5_TIME, "");
    }

    public static void putLastUpdateH5Time(String time) {
        h5Prefs().edit().putString(KEY_H5_TIME, time).apply();
    }

    public static void clearData() {
        // Clears only user_prefs, through apply.
        getInstance().sp.edit().clear().apply();
    }

    private static SharedPreferences h5Prefs() {
        return SmartApplication.application.getSharedPreferences(H5_NAME, Context.MODE_PRIVATE);
    }
}
