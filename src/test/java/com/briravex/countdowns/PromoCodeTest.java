/*
 * Checks the promo-code prompt in settings. Seven taps on the version entry open a code dialog,
 * and a refused code keeps that dialog open with an error text and leaves the app unpaid. A paid
 * app shows no prompt. tearDown unpays so a purchase made in one test does not carry into the
 * next.
 */
package com.briravex.countdowns;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {
    private final Context iContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SettingsDriver.unpay();
    }

    private static void tapVersion(SettingsDriver settings, int times) {
        for (int i = 0; i < times; i++) settings.tap("app-version");
    }

    private static List<String> dialogTexts() {
        return AppDriver.texts(SettingsDriver.dialog().getWindow().getDecorView());
    }

    @Test
    public void theSeventhTapOnTheVersionAsksForACodeThatTheLicenceRefuses() {
        SettingsDriver settings = new SettingsDriver().open();

        // Six taps are not enough; the dialog appears only on the seventh.
        tapVersion(settings, 6);
        assertNull(SettingsDriver.dialog());
        tapVersion(settings, 1);
        assertTrue(dialogTexts().contains(iContext.getString(R.string.promo_code)));
        assertFalse(dialogTexts().contains(iContext.getString(R.string.promo_code_not_valid)));
        ((EditText) SettingsDriver.dialog().findViewById(R.id.name_1)).setText(" FREE-PRO ");
        // Accepting the space-padded code leaves the dialog showing, now with the not-valid
        // message added.
        SettingsDriver.accept();

        assertTrue(dialogTexts().contains(iContext.getString(R.string.promo_code_not_valid)));
        assertFalse(Main.getInstance().hasPayedFor());
    }

    @Test
    public void noCodeIsAskedForOncePaid() {
        SettingsDriver settings = new SettingsDriver().open();
        InAppBillingService.setPurchased(SettingsDriver.PRO_VERSION, true);
        AppDriver.idle();

        // Seven taps, the count that opens the prompt while unpaid, show no dialog once paid.
        tapVersion(settings, 7);
        assertNull(SettingsDriver.dialog());
    }
}
