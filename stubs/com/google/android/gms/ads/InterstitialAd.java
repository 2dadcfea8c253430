/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad network is reached, a
 * request is kept and never answered.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdRequest request;
    private AdListener listener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** No ad ever arrives, so none is loaded. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
