/*
 * Robolectric tests of the settings' about entries: page entries open their viewer on the expected
 * address, bundled pages must exist in the assets, the store entry starts a view intent and the
 * version entry shows its name. A page opened directly must finish on back without storing a null
 * key.
 */
package com.briravex.countdowns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.briravex.dialogs.HtmlViewerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private static final String ASSETS = "file:///android_asset/";

    /** Taps the entry and gives the page its viewer shows, having checked that a bundled page exists. */
    private static String page(SettingsDriver settings, String key) throws Exception {
        settings.tap(key);
        HtmlViewerDialog viewer = (HtmlViewerDialog) SettingsDriver.dialog();
        String url = shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl();
        // Only asset addresses are checked against the assets, where opening a missing file throws
        // and fails the test; the remote page is compared by address alone.
        if (url.startsWith(ASSETS)) assertNotNull(RuntimeEnvironment.getApplication().getAssets().open(url.substring(ASSETS.length())));
        SettingsDriver.accept();
        return url;
    }

    @Test
    public void aboutEntriesOpenTheirPagesAndTheVersionShowsItsName() throws Exception {
        SettingsDriver settings = new SettingsDriver().open();

        assertEquals("http://developer.example/android-apps-privacy.html#user-data-policy", page(settings, "user-data-policy"));
        // The plain name is expected, as getLocalizedAsset gives when the assets hold no changelog
        // for the default language.
        assertEquals(ASSETS + "changelog.html", page(settings, "changelog"));
        assertEquals(ASSETS + "licenses/licenses.html", page(settings, "free-software-licenses"));
        settings.tap("more-by-ryo-software");
        // The store entry starts an activity instead of a dialog, so its intent is read from the
        // started-activity queue.
        Intent store = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", Uri.parse(store.getDataString()).getHost());
        assertEquals("1.0", settings.summary("app-version"));
    }

    @Test
    public void pageOpenedWithoutAPreferenceClosesOnBackStoringNothing() {
        HtmlActivity.show(RuntimeEnvironment.getApplication(), ASSETS + "changelog.html");
        HtmlActivity page = AppDriver.start(HtmlActivity.class, AppDriver.nextStartedActivity()).get();
        page.onBackPressed();

        assertTrue(page.isFinishing());
        assertFalse(ApplicationPreferences.getPreferences().getAll().containsKey(null));
    }
}
