/*
 * Uses RunDriver to play the system's part: it creates and destroys MainService as the app asks,
 * so the notification and row state can be checked after each settle(). Each test taps buttons in
 * a dataset row, settles, then reads the foreground notification, any dialog and the row's running
 * markers. Two datasets are saved before the app starts: Tea, with Steep for 3 s then Drink for 2
 * s, and Eggs, with Boil for 420 s.
 */
package com.briravex.countdowns;

import static com.briravex.countdowns.RunDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Running a dataset from the main list, replacing it with another and aborting it there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunDriver.SystemActivityManager.class)
public class RunDatasetTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Set before startApp so the app reads this preference value from launch.
        ApplicationPreferences.putBoolean("show-running-countdown-dataset-activity-on-background-service-start", false);
        dataset("Tea", countdown("Steep", null, null, 3), countdown("Drink", null, null, 2));
        dataset("Eggs", countdown("Boil", null, null, 420));
        main = startApp().get();
    }

    /**
     * RunDriver keeps the service, the screens and the database cache in statics, so reset ends
     * them between tests.
     */
    @After
    public void tearDown() throws Exception { RunDriver.reset(); }

    /**
     * Opens the row's button bar by clicking it when hidden, then looks the row up again because
     * settling may rebuild the list's views.
     */
    private View button(String dataset, int id) {
        View row = row(main, dataset);
        if (row.findViewById(R.id.buttons_layout).getVisibility() != View.VISIBLE) {
            row.findViewById(R.id.main_layout).performClick();
            settle();
        }
        return row(main, dataset).findViewById(id);
    }

    /**
     * A row counts as running only when its running marker and abort button show and its run
     * button does not.
     */
    private boolean running(String dataset) {
        View row = row(main, dataset);
        return (row.findViewById(R.id.countdown_dataset_is_running).getVisibility() == View.VISIBLE) &&
                (row.findViewById(R.id.abort).getVisibility() == View.VISIBLE) && (row.findViewById(R.id.run).getVisibility() != View.VISIBLE);
    }

    @Test
    public void runFromTheListStartsTheServiceInTheForegroundWithTheCountdownInItsNotification() throws Exception {
        button("Tea", R.id.run).performClick();
        settle();

        // The first startForeground notification carries the loading text; notification() reads id
        // 101, which by now holds the countdown.
        Notification first = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Loading the countdown set…", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // 3 s shows as 00:03, and "Steep runs" is the text RunDriver.countdown builds from the
        // name.
        assertEquals("00:03 \n\nSteep runs", notificationText());
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().endsWith("Steep\n\nTea"));
        assertEquals(Arrays.asList("Skip", "Pause", "Stop"), notificationActions());
        assertTrue(running("Tea"));
        assertFalse(running("Eggs"));
    }

    @Test
    public void runningAnotherDatasetAsksFirstAndThenReplacesIt() throws Exception {
        button("Tea", R.id.run).performClick();
        settle();
        button("Eggs", R.id.run).performClick();
        settle();
        assertEquals("Another countdown set is running. Do you want to stop it and start this one?", dialogText());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(running("Tea"));

        button("Eggs", R.id.run).performClick();
        settle();
        click(DialogInterface.BUTTON_POSITIVE);
        // Eggs' 420 s reads as 07:00, showing the new dataset took over the service.
        assertTrue(notificationText().startsWith("07:00"));
        assertTrue(running("Eggs"));
        assertFalse(running("Tea"));
    }

    @Test
    public void abortFromTheListAsksThenStopsTheServiceAndCanBeToldNotToAskAgain() throws Exception {
        button("Tea", R.id.run).performClick();
        settle();
        button("Tea", R.id.abort).performClick();
        settle();
        assertEquals("The running countdown set will be stopped. Do you want to continue?", dialogText());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(service());

        button("Tea", R.id.abort).performClick();
        settle();
        // Ticking the box before confirming stops later aborts from asking first.
        dialog().<CheckBox>findViewById(R.id.checkbox).setChecked(true);
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(service());
        assertNull(notification());
        assertFalse(running("Tea"));

        button("Tea", R.id.run).performClick();
        settle();
        button("Tea", R.id.abort).performClick();
        settle();
        // With the box ticked, abort stops the service at once without a dialog.
        assertNull(dialog());
        assertNull(service());
    }
}
