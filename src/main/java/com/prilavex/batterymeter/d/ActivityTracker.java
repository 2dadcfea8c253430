package com.prilavex.batterymeter.d;

import android.app.Activity;
import android.util.Log;

/**
 * Records a user interaction with an activity as a log line.
 */
public class ActivityTracker {

    public static void track(Activity activity) {
        Log.d("ActivityTracker", activity.getClass().getSimpleName());
    }
}
