/*
 * Starts the app's process-wide state on launch. onCreate stores the application context, this
 * instance and the shared PreferenceStore in static fields, and other classes read them through
 * the static getters.
 */
package com.prilavex.batterymeter;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.prilavex.batterymeter.d.PreferenceStore;

public class AppBatteryMeter extends Application {

    private static PreferenceStore preferences;
    private static AppBatteryMeter instance;
    protected static Context appContext = null;

    public static Context getAppContext() {
        return appContext;
    }

    public Typeface getTitleTypeface() {
        return Typeface.SANS_SERIF;
    }

    public static synchronized AppBatteryMeter getInstance() {
        return instance;
    }

    public static PreferenceStore getPreferences() {
        return preferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        instance = this;
        // This runs after appContext is set because the store is built from that context; the
        // getters return null if called before onCreate.
        preferences = PreferenceStore.getInstance(appContext);
    }
}
