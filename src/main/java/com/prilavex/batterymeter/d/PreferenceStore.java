/*
 * Singleton over one private SharedPreferences file, giving typed int and boolean reads and
 * writes.
 */
package com.prilavex.batterymeter.d;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    /**
     * One shared instance per process.
     */
    private static PreferenceStore instance = null;
    private SharedPreferences prefs = null;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("keepscreenon", Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance(Context context) {
        // Only the first caller's context opens the preferences file; contexts passed later are
        // ignored.
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // apply() updates memory at once and writes to disk in the background, so later reads see
        // the value right away.
        prefs.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, Boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

}
