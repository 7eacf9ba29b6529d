/*
 * Tests how WifiUtilities reads the connected network's name from a network-state-changed
 * broadcast, and how it normalises raw SSID strings. A helper builds the broadcast with
 * Robolectric shadows. It carries a Wi-Fi NetworkInfo in a chosen state and a WifiInfo with a
 * chosen SSID.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilitiesTest {

    /**
     * Builds a NETWORK_STATE_CHANGED_ACTION intent with both extras that
     * getWifiConnectedNetworkName reads. The NetworkInfo is of type TYPE_WIFI and available, and
     * is in the given state.
     */
    private static Intent broadcast(NetworkInfo.State state, String ssid) {
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The SSID is set through the shadow because WifiInfo offers no public setter.
        shadowOf(wifiInfo).setSSID(ssid);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, wifiInfo);
    }

    @Test
    public void connectedBroadcastGivesTheNetworkNameWithoutQuotes() {
        Context context = RuntimeEnvironment.getApplication();
        // The raw SSID here carries no quotes, so this checks that a connected broadcast yields
        // the name itself.
        assertEquals("Home", WifiUtilities.getWifiConnectedNetworkName(context, broadcast(NetworkInfo.State.CONNECTED, "Home")));
    }

    @Test
    public void broadcastThatIsNotConnectedGivesNoName() {
        Context context = RuntimeEnvironment.getApplication();
        // The same SSID in a DISCONNECTED state yields null, so the network state, not the name,
        // decides.
        assertNull(WifiUtilities.getWifiConnectedNetworkName(context, broadcast(NetworkInfo.State.DISCONNECTED, "Home")));
    }

    @Test
    public void networkNamesAreStandarized() {
        // Surrounding quotes are stripped, and a bare name passes unchanged. The placeholder
        // "<unknown ssid>" and "0x" both become empty, a lone quote is kept as it is, and null
        // stays null.
        assertEquals("Home", WifiUtilities.standarizeConnectedNetworkName("\"Home\""));
        assertEquals("Home", WifiUtilities.standarizeConnectedNetworkName("Home"));
        assertEquals("", WifiUtilities.standarizeConnectedNetworkName("<unknown ssid>"));
        assertEquals("", WifiUtilities.standarizeConnectedNetworkName("0x"));
        assertEquals("\"", WifiUtilities.standarizeConnectedNetworkName("\""));
        assertNull(WifiUtilities.standarizeConnectedNetworkName(null));
    }
}
