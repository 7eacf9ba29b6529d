// Stand-in for the ad service's MobileAds: with no ad network behind it there is nothing to set
// up.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
