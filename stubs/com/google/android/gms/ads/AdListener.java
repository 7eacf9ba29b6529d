// Stand-in for the ad service's AdListener: the callbacks an ad view or interstitial reports to;
// each does nothing unless overridden.
package com.google.android.gms.ads;

/**
 * The real AdListener also has onAdFailedToLoad and onAdOpened.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
