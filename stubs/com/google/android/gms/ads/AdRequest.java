// Stand-in for the ad service's AdRequest: what a load asks for (here only the test device ids),
// made with its Builder. Nothing goes over the network.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AdRequest {
    private final Set<String> iTestDevices;

    private AdRequest(Builder builder) {
        iTestDevices = Collections.unmodifiableSet(new LinkedHashSet<String>(builder.iTestDevices));
    }

    public static final class Builder {
        private final Set<String> iTestDevices = new LinkedHashSet<String>();

        public Builder addTestDevice(String deviceId) {
            iTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
