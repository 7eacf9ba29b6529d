// Stand-in for the ad service's MobileAds: with no ad network behind it there is nothing to set
// up, so initialize only checks its arguments.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
    }
}
