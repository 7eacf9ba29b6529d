/*
 * Runs the app's first and later starts through AppDriver, whose callback is given each screen
 * that is shown along the way. The first start collects the screen names, so the test can count
 * five tutorial pages and find an HtmlActivity before the main list opens empty. The other tests
 * check that a repeat start skips straight to the main list and that answering with cancel_button
 * finishes the main screen.
 */
package com.briravex.countdowns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheTutorialAndTheConsentAndReachesTheEmptyMainList() {
        List<String> screens = new ArrayList<>();
        MainActivity main = AppDriver.startApp(screen -> screens.add(screen.getClass().getSimpleName())).get();

        // Five tutorial pages in all; an extra or missing page changes this count.
        assertEquals(5, screens.stream().filter("TutorialActivity"::equals).count());
        assertTrue(screens.contains("HtmlActivity"));
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_datasets_defined).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void secondStartSkipsTheTutorialAndTheConsent() {
        // After one full start, a new tutorial launch finishes at once and starts MainActivity,
        // which starts nothing further.
        AppDriver.startApp(screen -> { });

        Activity tutorial = AppDriver.start(TutorialActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(tutorial.isFinishing());
        MainActivity main = AppDriver.start(MainActivity.class, AppDriver.nextStartedActivity()).get();
        assertNull(AppDriver.nextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void refusingTheConsentClosesTheApp() {
        // The extra argument makes cancel_button the answer; the consent then stays not obtained.
        MainActivity main = AppDriver.startApp(screen -> { }, R.id.cancel_button).get();

        assertTrue(main.isFinishing());
        assertFalse(AdsUtilities.isCookiesConsentObtained());
    }
}
