/*
 * Drives the upgrade flow under Robolectric with one saved dataset. The first test presses each
 * buy entry: the main screen button, the dialog raised by adding a dataset, and the settings
 * entry. It then checks that the app stays unpaid. The second test records a purchase through
 * InAppBillingService and checks that the ads and buy entries disappear and that adding a dataset
 * opens the editor.
 */
package com.briravex.countdowns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProVersionTest {
    private final Context iContext = RuntimeEnvironment.getApplication();

    /**
     * Driver state and the database cache outlive a test in the same JVM, so both are reset after
     * each test.
     */
    @After
    public void tearDown() {
        SettingsDriver.unpay();
        ApplicationDatabase.clearCache();
    }

    private void addDataset() throws Exception {
        // With one dataset saved, pressing add while unpaid raises a dialog whose positive button
        // is the buy action.
        new ApplicationDatabase.CountdownDataset("Tea", null).set(iContext,
                Collections.singletonList(new ApplicationDatabase.Countdown("Tea", null, null, null, 60000, null, null)));
    }

    @Test
    public void everyBuyButtonGoesToTheBillingServiceWhichLeavesTheAppUnpaid() throws Exception {
        addDataset();
        SettingsDriver settings = new SettingsDriver();
        MainActivity main = settings.main.get();

        main.findViewById(R.id.buy_pro_version).performClick();
        main.findViewById(R.id.add_countdown_dataset).performClick();
        AppDriver.idle();
        assertEquals(iContext.getString(R.string.buy_it), SettingsDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        SettingsDriver.accept();
        settings.open().tap("buy-it");

        // After all three purchase attempts the app is still unpaid, and the buy entry, the buy
        // button and the ads remain available.
        assertFalse(Main.getInstance().hasPayedFor());
        assertTrue(settings.find("buy-it").isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buy_pro_version).getVisibility());
        assertEquals(View.VISIBLE, settings.activity().findViewById(R.id.ads).getVisibility());
    }

    @Test
    public void aRecordedPurchaseRemovesTheAdsAndTheBuyEntriesAndLiftsTheLimits() throws Exception {
        addDataset();
        SettingsDriver settings = new SettingsDriver().open();
        MainActivity main = settings.main.get();

        // Records the pro purchase directly in InAppBillingService; idling lets the app react
        // before the checks.
        InAppBillingService.setPurchased(SettingsDriver.PRO_VERSION, true);
        AppDriver.idle();

        assertFalse(settings.find("buy-it").isEnabled());
        assertEquals("1.0 " + iContext.getString(R.string.pro), settings.summary("app-version"));
        assertEquals(View.GONE, settings.activity().findViewById(R.id.ads).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buy_pro_version).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ads).getVisibility());
        // Drains any activity started earlier, so the check below sees only the one started by the
        // add click.
        AppDriver.nextStartedActivity();
        main.findViewById(R.id.add_countdown_dataset).performClick();
        AppDriver.idle();
        assertEquals(EditCountdownDatasetActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }
}
