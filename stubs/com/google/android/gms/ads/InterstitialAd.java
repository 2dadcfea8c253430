/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad network is reached, and
 * a request is never answered.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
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
