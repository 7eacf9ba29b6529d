/*
 * Forwards the ad SDK's banner-loaded callback to AdsUtilities.onAdLoaded, along with the activity
 * given at construction.
 */
package com.briravex.countdowns;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public class AdLoadedListener extends AdListener {
    private final Activity iActivity;

    public AdLoadedListener(Activity activity) {
        iActivity = activity;
    }

    @Override
    public void onAdLoaded() {
        AdsUtilities.onAdLoaded(iActivity);
    }
}
