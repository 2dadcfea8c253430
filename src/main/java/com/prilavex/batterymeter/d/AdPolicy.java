package com.prilavex.batterymeter.d;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Decides whether ads are worth loading: only when none of the flags holds and the device is online.
 */
public class AdPolicy {

    public static boolean shouldShowAds(Context context, boolean adsRemoved, boolean firstLaunch, boolean offlineMode) {
        if (adsRemoved || firstLaunch || offlineMode) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
