/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad network is reached, a
 * request is kept and never answered.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /** The listener is never called: no answer comes. */
    public void setAdListener(AdListener listener) {
    }

    /** No ad ever arrives, so none is loaded. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
