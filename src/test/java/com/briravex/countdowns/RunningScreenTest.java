/*
 * Drives the running screen of a countdown set through RunDriver's helpers and checks what it
 * shows: the countdown's name, remaining time, text, state label and its row of action buttons.
 * Each test starts a dataset with run(...), lets seconds go by with pass(...), taps buttons by
 * icon name through press(), and reads the screen back through text() and buttons(). The default
 * notification sound is added before each test and RunDriver.reset() runs after it, so every test
 * starts from the same state. The RunDriver.SystemActivityManager shadow is in force for the whole
 * class.
 */
package com.briravex.countdowns;

import static com.briravex.countdowns.RunDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** RunningCountdownDatasetActivity: the running screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunDriver.SystemActivityManager.class)
public class RunningScreenTest {
    /**
     * The five action slots in their order; buttons() and press() scan them left to right and skip
     * the hidden ones.
     */
    private static final int[] BUTTONS = { R.id.action_1, R.id.action_2, R.id.action_3, R.id.action_4, R.id.action_5 };

    @Before
    public void setUp() {
        // Each test needs the default notification sound added before it runs a dataset.
        addSound(ApplicationPreferences.NOTIFICATION_SOUND_DEFAULT);
    }

    @After
    public void tearDown() throws Exception { RunDriver.reset(); }

    /**
     * Looked up through screen() on every call rather than kept, so a test always reads the screen
     * shown now; when none is shown, screen() gives null and get() throws a NullPointerException.
     */
    private static RunningCountdownDatasetActivity shown() {
        return screen(RunningCountdownDatasetActivity.class).get();
    }

    private static String text(int id) {
        TextView view = shown().findViewById(id);
        // A hidden view reads as null, so a test can assert an absent field with assertNull, as
        // with the state label while a countdown runs.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** The shown buttons, each as its icon and its size in dp. */
    private static List<String> buttons() {
        // Each entry is the drawable's entry name without the ic_actionbar_ prefix plus the
        // measured width, for example ic_actionbar_pause at 56 becomes "pause 56".
        List<String> buttons = new ArrayList<>();
        for (int id : BUTTONS) {
            ImageView button = shown().findViewById(id);
            if (button.getVisibility() != View.VISIBLE) continue;
            ((View) button.getParent()).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Robolectric records the resource a drawable was created from, and that id is how a
            // button's icon is told apart.
            int icon = shadowOf(button.getDrawable()).getCreatedFromResId();
            buttons.add(shown().getResources().getResourceEntryName(icon).replace("ic_actionbar_", "") + " " + button.getMeasuredWidth());
        }
        return buttons;
    }

    /**
     * Taps the first visible button whose drawable came from ic_actionbar_<icon>, then settles so
     * the screen has reacted before the test reads it.
     */
    private static void press(String icon) {
        for (int id : BUTTONS) {
            ImageView button = shown().findViewById(id);
            if ((button.getVisibility() == View.VISIBLE) && shadowOf(button.getDrawable()).getCreatedFromResId() ==
                    shown().getResources().getIdentifier("ic_actionbar_" + icon, "drawable", shown().getPackageName())) {
                button.performClick();
                settle();
                return;
            }
        }
        // The failure lists the buttons that are shown, which makes a wrong icon name or an
        // unexpected state easy to see.
        throw new AssertionError(icon + " is not among " + buttons());
    }

    @Test
    public void theScreenOpensOnStartAndFollowsTheCountdownEachSecond() throws Exception {
        // With a null second argument the screen opens already running with no state label, and
        // the text falls back to "Steep runs"; Steep lasts 3 seconds and its done text is Ready.
        run(dataset("Tea", countdown("Steep", null, "Ready", 3), countdown("Drink", null, null, 2)));

        assertEquals("Steep", text(R.id.name));
        assertEquals("00:03", text(R.id.remaining_time));
        assertEquals("Steep runs", text(R.id.text));
        assertNull(text(R.id.state));
        // While running, pause in the middle is full size (56) and close and next at the sides are
        // small (40).
        assertEquals(Arrays.asList("close 40", "pause 56", "next 40"), buttons());
        pass(1);
        assertEquals("00:02", text(R.id.remaining_time));

        press("pause");
        // Paused, two seconds go by and the time still reads 00:02.
        pass(2);
        assertEquals("00:02", text(R.id.remaining_time));
        assertEquals("Paused", text(R.id.state));
        press("continue");
        // Three seconds from 00:02 go past zero, yet the time holds at 00:00 and the done text
        // Ready is shown.
        pass(3);
        assertEquals("00:00", text(R.id.remaining_time));
        assertEquals("Ready", text(R.id.text));
        // Once done, pause gives way to next and add_time at full size, with silence small at the
        // end.
        assertEquals(Arrays.asList("close 40", "next 56", "add_time 56", "silence 40"), buttons());
    }

    @Test
    public void upToFiveButtonsShowOnlyTheMiddleOnesFullSize() throws Exception {
        // A second text is given here, so the screen opens with the countdown not started and that
        // text shown.
        run(dataset("Tea", countdown("Steep", "Put the leaves in", "Ready", 1)));
        assertEquals("Not started", text(R.id.state));
        assertEquals("Put the leaves in", text(R.id.text));
        // With two buttons both are full size; with four only the middle two are, and with five
        // only the middle one.
        assertEquals(Arrays.asList("close 56", "start 56"), buttons());
        press("start");
        pass(2);
        assertEquals(Arrays.asList("close 40", "next 56", "add_time 56", "silence 40"), buttons());

        // Adding 0:05 through the add_time dialog makes the countdown run again, so pause comes
        // back and restart appears.
        press("add_time");
        dialog().<NumberPicker>findViewById(R.id.minutes).setValue(0);
        dialog().<NumberPicker>findViewById(R.id.seconds).setValue(5);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("close 40", "restart 56", "pause 56", "next 40"), buttons());
        // Six seconds outlast the added five, so the countdown is done again and restart stays
        // small among five buttons.
        pass(6);
        assertEquals(Arrays.asList("close 40", "restart 40", "next 56", "add_time 40", "silence 40"), buttons());
    }

    @Test
    public void theNotificationOpensTheScreenWhichFollowsTheServiceOnlyWhileShown() throws Exception {
        // With opening on service start turned off, run() leaves no running screen.
        ApplicationPreferences.putBoolean("show-running-countdown-dataset-activity-on-background-service-start", false);
        run(dataset("Tea", countdown("Steep", null, null, 5)));
        assertNull(screen(RunningCountdownDatasetActivity.class));
        // Sending the notification's content intent opens the screen at the full 00:05.
        notification().contentIntent.send();
        settle();
        assertEquals("00:05", text(R.id.remaining_time));

        // With the screen off the shown time stays at 00:05 through two seconds; once unlocked it
        // catches up to 00:03.
        screenOff();
        pass(2);
        assertEquals("00:05", text(R.id.remaining_time));
        unlock();
        assertEquals("00:03", text(R.id.remaining_time));
    }

    @Test
    public void aTapBeforeTheServiceConnectsIsIgnoredAndTheScreenFollowsOnceItDoes() throws Exception {
        ApplicationPreferences.putBoolean("show-running-countdown-dataset-activity-on-background-service-start", false);
        run(dataset("Tea", countdown("Steep", null, null, 5)));
        // Resumed but not yet idle: the service's connection is still on its way.
        RunningCountdownDatasetActivity screen = Robolectric.buildActivity(RunningCountdownDatasetActivity.class).create().start().resume().get();
        // A tap on the first slot before the connection must have no effect: once settled, the
        // screen still shows 00:05 taken from the service.
        screen.findViewById(R.id.action_1).performClick();
        settle();
        assertEquals("00:05", ((TextView) screen.findViewById(R.id.remaining_time)).getText().toString());
    }

    @Test
    public void abortFromTheScreenAsksThenStopsTheServiceAndClosesTheScreen() throws Exception {
        run(dataset("Tea", countdown("Steep", null, null, 5)));
        // Close on a running countdown asks first; accepting ends the service, its notification
        // and the screen.
        press("close");
        assertEquals("The running countdown set will be stopped. Do you want to continue?", dialogText());
        click(DialogInterface.BUTTON_POSITIVE);

        assertNull(service());
        assertNull(notification());
        assertNull(screen(RunningCountdownDatasetActivity.class));
    }

    @Test
    public void finishOnTheLastCountdownStopsTheServiceAndClosesTheScreen() throws Exception {
        run(dataset("Tea", countdown("Steep", null, null, 1)));
        pass(2);
        // The one-second countdown is done after two seconds, so close ends everything with no
        // question and the sound is no longer playing.
        press("close");

        assertNull(service());
        assertNull(notification());
        assertNull(screen(RunningCountdownDatasetActivity.class));
        assertFalse(playing());
    }
}
