/*
 * Robolectric tests of the ads. Unpaid, the app passes the consent page and shows a banner on each
 * screen and an interstitial on the first and every third opening of the settings; paid, there is
 * no consent page, banner or interstitial.
 */
package com.briravex.countdowns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @After
    public void tearDown() {
        // Puts the purchase state back to unpaid after each test, as
        // oncePaidThereIsNoConsentPageAndNoAd sets it.
        SettingsDriver.unpay();
    }

    private static int interstitialsShown() {
        // The stored count of interstitials shown so far, 0 when none was.
        return ApplicationPreferences.getInteger("number-of-interstitial-ads-showed", 0);
    }

    /** Opens the settings from the side panel seven times and gives the attempts that showed an interstitial. */
    private static List<Integer> openSettingsSevenTimes(SettingsDriver settings) {
        List<Integer> shownAt = new ArrayList<>();
        for (int attempt = 1; attempt <= 7; attempt++) {
            int before = interstitialsShown();
            settings.open();
            assertEquals(PreferencesActivity.class, settings.activity().getClass());
            // Running each opening to destroy makes the next open start a new settings activity.
            settings.settings.pause().stop().destroy();
            // An opening showed an interstitial when the stored count rose during it.
            if (interstitialsShown() > before) shownAt.add(attempt);
        }
        return shownAt;
    }

    @Test
    public void afterTheConsentEachScreenShowsItsBannerAndEveryThirdOpeningAnInterstitial() {
        List<Activity> screens = new ArrayList<>();
        SettingsDriver settings = new SettingsDriver(screens::add);
        // The consent page comes just before the main list, which startApp hands over last.
        assertEquals(HtmlActivity.class, screens.get(screens.size() - 2).getClass());
        assertEquals(View.VISIBLE, settings.main.get().findViewById(R.id.ads).getVisibility());

        assertEquals(Arrays.asList(1, 4, 7), openSettingsSevenTimes(settings));
        assertEquals(View.VISIBLE, settings.open().activity().findViewById(R.id.ads).getVisibility());
    }

    @Test
    public void oncePaidThereIsNoConsentPageAndNoAd() {
        InAppBillingService.setPurchased(SettingsDriver.PRO_VERSION, true);
        List<Activity> screens = new ArrayList<>();
        SettingsDriver settings = new SettingsDriver(screens::add);
        // Paid, isShowingAds is false, so checkRunnable never opens the consent page.
        assertTrue(screens.stream().noneMatch(HtmlActivity.class::isInstance));
        assertEquals(View.GONE, settings.main.get().findViewById(R.id.ads).getVisibility());

        assertEquals(Arrays.asList(), openSettingsSevenTimes(settings));
        assertEquals(View.GONE, settings.activity().findViewById(R.id.ads).getVisibility());
    }
}
