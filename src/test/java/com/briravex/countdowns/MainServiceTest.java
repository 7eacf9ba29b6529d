/*
 * Runs datasets in the background service through RunDriver's static helpers and checks what a
 * user sees and hears: the notification text and actions, the text dialogs and their options,
 * sound, vibration, and window flags while the screen is off. Each test builds a dataset in
 * memory, starts it, and moves the clock on with pass(), then acts through notification actions
 * with tap(), dialog options with choose(), and dialog buttons with click(). Preferences are
 * changed halfway through some tests, so a setting is read whenever its event happens, not once at
 * start. The running screen is switched off for every test, and RunDriver.reset() clears the state
 * after each one.
 */
package com.briravex.countdowns;

import static com.briravex.countdowns.RunDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.briravex.dialogs.SelectEventDurationDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The activity manager shadow from RunDriver is installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunDriver.SystemActivityManager.class)
public class MainServiceTest {
    @Before
    public void setUp() {
        // The notification and its dialogs are followed here; the running screen has tests of its own.
        ApplicationPreferences.putBoolean("show-running-countdown-dataset-activity-on-background-service-start", false);
        // The default sound is made available, as the test at zero expects the player to load that
        // URI on the alarm stream.
        addSound(ApplicationPreferences.NOTIFICATION_SOUND_DEFAULT);
    }

    @After
    public void tearDown() throws Exception { RunDriver.reset(); }

    @Test
    public void aBeginTextWaitsForStartAndACountdownWithoutOneStartsAtOnce() throws Exception {
        // Only Steep has a begin text, which waits for the user to choose; Drink has none, so a
        // skip starts it with no dialog.
        run(dataset("Tea", countdown("Steep", "Put the leaves in", null, 3), countdown("Drink", null, null, 5)));

        assertEquals("Put the leaves in", dialogText());
        assertEquals(Arrays.asList("Start the countdown", "Stop the countdown set"), options());
        // The clock does not run before start: two seconds later the notification still shows the
        // full 00:03 as not started, and one second after start it shows 00:02.
        pass(2);
        assertTrue(notificationText().startsWith("00:03 (Not started)"));
        choose("Start the countdown");
        pass(1);
        assertTrue(notificationText().startsWith("00:02"));
        assertNull(dialog());

        // Skip leaves Steep for Drink's 5 seconds, so one second later the notification shows
        // 00:04.
        tap("Skip");
        pass(1);
        assertTrue(notificationText(), notificationText().startsWith("00:04"));
        assertNull(dialog());
    }

    @Test
    public void pauseAndResumeKeepTheTimeUsed() throws Exception {
        run(dataset("Tea", countdown("Steep", null, null, 10)));
        pass(3);
        assertTrue(notificationText().startsWith("00:07"));

        // Five paused seconds leave 00:07 unchanged, and two seconds after resume it shows 00:05;
        // while paused, only Resume and Stop are offered.
        tap("Pause");
        pass(5);
        assertTrue(notificationText(), notificationText().startsWith("00:07 (Paused)"));
        assertEquals(Arrays.asList("Resume", "Stop"), notificationActions());
        tap("Resume");
        pass(2);
        assertTrue(notificationText().startsWith("00:05"));
    }

    @Test
    public void moreTimeAndRestartCountAgainFromTheChosenTime() throws Exception {
        run(dataset("Tea", countdown("Steep", null, "Ready", 2)));
        // A 2-second countdown after 3 seconds is done, and its done text brings the Silence,
        // Finish and More time actions.
        pass(3);
        assertEquals(Arrays.asList("Silence", "Finish", "More time"), notificationActions());

        tap("More time");
        // 1 minute and 30 seconds is 90 seconds, the new running time.
        dialog().<NumberPicker>findViewById(R.id.minutes).setValue(1);
        dialog().<NumberPicker>findViewById(R.id.seconds).setValue(30);
        click(DialogInterface.BUTTON_POSITIVE);
        // Showing and closing the dialog takes the clock a few milliseconds on
        assertEquals(90, remainingSeconds(), 1);
        assertEquals(Arrays.asList("Pause", "Restart", "Stop"), notificationActions());
        // 90 - 20 = 70; Restart then counts from the chosen 90, not from the countdown's own 2
        // seconds.
        pass(20);
        assertEquals(70, remainingSeconds(), 1);
        tap("Restart");
        assertEquals(90, remainingSeconds(), 1);
    }

    @Test
    public void skipAndNextGoOnAndFinishOnTheLastStopsTheService() throws Exception {
        run(dataset("Tea", countdown("Boil", null, null, 60), countdown("Steep", null, null, 2), countdown("Drink", null, null, 2)));
        // Skip leaves Boil long before it ends, and the big text then names Steep.
        tap("Skip");
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Steep"));
        pass(3);
        // With another countdown still to come, a finished one offers Next; the last one offers
        // Finish instead.
        assertEquals(Arrays.asList("Silence", "Next", "More"), notificationActions());
        tap("Next");
        pass(3);
        assertEquals(Arrays.asList("Silence", "Finish", "More time"), notificationActions());

        tap("Finish");
        // Finishing the last countdown stops the service and removes its notification.
        assertNull(service());
        assertNull(notification());
    }

    @Test
    public void stopInTheNotificationAsksThenStopsTheService() throws Exception {
        run(dataset("Tea", countdown("Steep", null, null, 5)));
        // Stop in the notification does not stop at once; it asks first, and only the positive
        // button stops.
        tap("Stop");
        assertEquals("The running countdown set will be stopped. Do you want to continue?", dialogText());
        click(DialogInterface.BUTTON_POSITIVE);

        assertNull(service());
        assertNull(notification());
    }

    @Test
    public void atZeroTheDoneTextTheSoundAndTheVibrationComeUntilSilenced() throws Exception {
        run(dataset("Tea", countdown("Steep", null, "The tea is ready", 2)));
        pass(3);

        assertEquals("The tea is ready", dialogText());
        assertEquals("Steep", dialog().getWindow().getAttributes().getTitle().toString());
        // At zero the default sound plays on the alarm stream, and the vibrator runs the pattern
        // 0, 500, 250, 500.
        assertTrue(playing());
        assertEquals(Uri.parse(ApplicationPreferences.NOTIFICATION_SOUND_DEFAULT), player().getSourceUri());
        assertEquals(AudioManager.STREAM_ALARM, player().getTheAudioStreamType());
        assertTrue(vibrator().isVibrating());
        assertArrayEquals(new long[] { 0, 500, 250, 500 }, vibrator().getPattern());

        // The neutral button silences both sound and vibration; five seconds later they are still
        // off, the dialog is gone, and Silence is no longer among the actions.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(playing());
        assertFalse(vibrator().isVibrating());
        pass(5);
        assertFalse(vibrator().isVibrating());
        assertNull(dialog());
        assertEquals(Arrays.asList("Finish", "More time"), notificationActions());
    }

    @Test
    public void loopsRepeatTheirElementsBetweenTheirTextsShownOncePerPass() throws Exception {
        // The loop's enter text is shown once before the first round and its exit text once after
        // the last; between rounds, each finished Push-ups shows its running text with the round
        // number.
        run(dataset("Workout", loop("Set", "Get ready", "Well done", 2), countdown("Push-ups", null, null, 1), end()));

        assertEquals("Get ready", dialogText());
        choose("Start the next countdown");
        for (int round = 1; round <= 2; round++) {
            assertTrue(notificationText().endsWith("Push-ups runs (" + round + " of 2)"));
            pass(2);
            assertEquals("Push-ups runs (" + round + " of 2)", dialogText());
            choose("Start the next countdown");
        }
        // After the second round's choice, Push-ups runs one more second, and then only the exit
        // text with its single option is left.
        pass(1);
        assertEquals("Well done", dialogText());
        assertEquals(Arrays.asList("Finish the countdown set"), options());
        choose("Finish the countdown set");
        assertNull(service());
    }

    @Test
    public void moreThanThreeActionsShowTwoAndMoreWhichOffersTheRest() throws Exception {
        run(dataset("Tea", countdown("Steep", null, "Ready", 1), countdown("Drink", null, null, 1)));
        pass(2);
        // Closes Steep's done dialog, so the actions come from the notification alone.
        click(DialogInterface.BUTTON_NEGATIVE);
        // Four actions are possible here, so two are shown with More; More lists the rest as
        // options and keeps Silence as the dialog's neutral button.
        assertEquals(Arrays.asList("Silence", "Next", "More"), notificationActions());

        tap("More");
        assertEquals(Arrays.asList("Start the next countdown", "Add more time to the countdown", "Stop the countdown set"), options());
        assertEquals("Silence", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        choose("Add more time to the countdown");
        assertTrue(dialog() instanceof SelectEventDurationDialog);
    }

    @Test
    public void theRunningTextStandsInForAMissingDoneTextWhenThatSettingIsOn() throws Exception {
        // With no done text and the setting on, the dialog shows "Steep runs"; once the setting is
        // off, Drink ends with no dialog but the sound still plays.
        run(dataset("Tea", countdown("Steep", null, null, 1), countdown("Drink", null, null, 1)));
        pass(2);
        assertEquals("Steep runs", dialogText());

        ApplicationPreferences.putBoolean("show-running-text-if-done-text-is-not-defined", false);
        click(DialogInterface.BUTTON_NEGATIVE);
        tap("Next");
        pass(2);
        assertNull(dialog());
        assertTrue(playing());
    }

    @Test
    public void aCountdownsOwnSoundPlaysItsRepeatsOnTheChosenStreamRisingToTheChosenVolume() throws Exception {
        addSound("content://media/gong");
        ApplicationPreferences.putString("notification-sound-stream", "music");
        ApplicationPreferences.putInteger("notification-sound-volume", 5);
        // A 14-second volume increase applied to the music stream, which is set to 10 before the
        // run.
        ApplicationPreferences.putLong("notification-sound-volume-increase-time", 14000);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        ApplicationDatabase.Countdown gong = countdown("Steep", null, null, 1);
        gong.setNotificationSound("2,2000,content://media/gong");
        run(dataset("Tea", gong));
        pass(2);
        // Half a second of the main looper runs what the alarm posts, so playback has started
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Half the music stream's 15 steps, one step each 2 seconds
        assertEquals(Uri.parse("content://media/gong"), player().getSourceUri());
        assertEquals(AudioManager.STREAM_MUSIC, player().getTheAudioStreamType());
        assertTrue(playing());
        // The volume starts from 0 and rises by one step after two seconds.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        pass(2);
        // After two seconds the player is paused between repeats; three seconds later it has
        // ended, and the music volume is back at the 10 set before the run.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        pass(3);
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aCountdownsOwnVibrationRepeatsAfterItsPause() throws Exception {
        ApplicationDatabase.Countdown buzz = countdown("Steep", null, null, 1);
        buzz.setVibrationPattern("2,2000,1000,500,500");
        run(dataset("Tea", buzz));
        pass(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The vibrator receives a pattern that starts with a zero delay and is followed by the
        // timings 1000, 500 and 500 from the setting.
        assertArrayEquals(new long[] { 0, 1000, 500, 500 }, vibrator().getPattern());
        // Each round: 2 seconds of pattern, then 2 seconds of pause
        boolean[] vibrating = new boolean[6];
        // The sample is taken before each pass(1), so each entry is the state at the start of its
        // second: two seconds on, two off, two on, and after four more seconds, off.
        for (int second = 0; second < 6; second++, pass(1)) vibrating[second] = vibrator().isVibrating();
        assertArrayEquals(new boolean[] { true, true, false, false, true, true }, vibrating);
        pass(4);
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void silenceInTheNotificationOrUnlockingWhenThatSettingIsOnStopsTheSoundAndVibration() throws Exception {
        run(dataset("Tea", countdown("Steep", null, null, 1), countdown("Drink", null, null, 1), countdown("Wash", null, null, 1)));
        pass(2);
        tap("Silence");
        assertFalse(playing());
        assertFalse(vibrator().isVibrating());
        // Silence also removes itself from the notification and hides the dialog's neutral button.
        assertFalse(notificationActions().contains("Silence"));
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        tap("Next");
        pass(2);
        // With the unlock setting still off, turning the screen off and unlocking leaves the sound
        // running, so Silence stays offered.
        screenOff();
        unlock();
        assertTrue(notificationActions().contains("Silence"));

        ApplicationPreferences.putBoolean("stop-sound-and-vibration-when-device-unlocked", true);
        tap("Next");
        screenOff();
        // The screen is off when this countdown ends, and the dialog turns it on.
        pass(2);
        // The dialog turned the screen on: an unlock right then is not taken as the user's
        unlock();
        assertTrue(notificationActions().contains("Silence"));
        // A second later, a new screen-off and unlock counts as the user's and silences
        // everything.
        pass(1);
        screenOff();
        unlock();
        assertFalse(notificationActions().contains("Silence"));
        assertFalse(playing());
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void dialogsWhileTheScreenIsOffFollowTheLockscreenAndScreenOnSettings() throws Exception {
        // Flag masks for the dialog window: showing over the lock screen and dismissing the
        // keyguard, and turning the screen on.
        int lockscreen = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        int screenOn = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        run(dataset("Tea", countdown("Steep", null, "Ready", 1), countdown("Drink", null, "Ready", 1), countdown("Wash", null, "Ready", 1)));
        screenOff();
        pass(2);
        // By default, a dialog while the screen is off sets both masks.
        assertEquals(lockscreen | screenOn, dialogWindowFlags() & (lockscreen | screenOn));

        ApplicationPreferences.putBoolean("turn-screen-on", false);
        choose("Start the next countdown");
        pass(2);
        // With turn-screen-on off, only the lock screen flags remain.
        assertEquals(lockscreen, dialogWindowFlags() & (lockscreen | screenOn));

        ApplicationPreferences.putBoolean("turn-screen-on", true);
        ApplicationPreferences.putBoolean("display-over-lockscreen", false);
        choose("Start the next countdown");
        pass(2);
        // With display-over-lockscreen off, no flag is set, even with turn-screen-on on.
        assertEquals(0, dialogWindowFlags() & (lockscreen | screenOn));
    }

    @Test
    public void anActionFromAnOldNotificationIsIgnored() throws Exception {
        run(dataset("Tea", countdown("Steep", null, null, 5), countdown("Drink", null, null, 5)));
        // Copies the Pause intent of the notification as it was before the skip, to send it after
        // the notification has changed.
        Intent oldPause = new Intent(shadowOf(action("Pause").actionIntent).getSavedIntent());
        pass(1);
        tap("Skip");

        app().sendBroadcast(oldPause);
        pass(1);
        // The old Pause has no effect: Drink runs 5 - 1 = 4 seconds on, and Pause is still
        // offered.
        assertEquals(4, remainingSeconds());
        assertTrue(notificationActions().contains("Pause"));
    }

    @Test
    public void aDatasetWithoutCountdownsEndsAtOnceAndAMissingOneWithTheLoadingError() throws Exception {
        // A dataset whose only loop is empty has no countdown to run, so the service stops and its
        // toast reports the set as done.
        run(dataset("Nothing", loop("Empty", "In", "Out", 2), end()));
        assertNull(service());
        assertNull(notification());
        assertEquals("The countdown set is done", ShadowToast.getTextOfLatestToast());

        // Given no stored dataset, the service stops with the loading error toast instead.
        run(404);
        assertNull(service());
        assertNull(notification());
        assertEquals("The countdown set could not be loaded", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the window flags of the screen that RunDriver tracks for AlertActionReceiverActivity.
     */
    private static int dialogWindowFlags() {
        return screen(AlertActionReceiverActivity.class).get().getWindow().getAttributes().flags;
    }
}
