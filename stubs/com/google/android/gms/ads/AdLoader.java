/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad network is reached, and
 * a request is never answered.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {

    public void loadAd(AdRequest request) {
    }

    /** The listeners are never called: no answer comes. */
    public static class Builder {

        public Builder(Context context, String adUnitId) {
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }
}
