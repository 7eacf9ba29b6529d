// Stand-in for the ad service's full-screen InterstitialAd (no network): a load completes on the
// main thread and reports onAdLoaded; show() uses up the loaded ad and reports onAdClosed at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public final class InterstitialAd {
    private final Handler iHandler;
    private String iAdUnitId = null;
    private AdListener iAdListener = null;
    private boolean iLoaded = false;

    public InterstitialAd(Context context) {
        iHandler = new Handler(context.getMainLooper());
    }

    public void setAdUnitId(String adUnitId) {
        iAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        iAdListener = adListener;
    }

    /**
     * The ad unit id is unchecked here; the real loadAd throws IllegalStateException without one.
     */
    public void loadAd(AdRequest adRequest) {
        iHandler.post(new Runnable() {
            public void run() {
                iLoaded = true;
                if (iAdListener != null) iAdListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return iLoaded;
    }

    public void show() {
        if (! iLoaded) return;
        iLoaded = false;
        if (iAdListener != null) iAdListener.onAdClosed();
    }
}
