/*
 * Opens the settings screen through SettingsDriver, changes entries as a person would, and checks
 * three results: the value stored in ApplicationPreferences, the summary the entry shows, and what
 * EditCountdownActivity returns for a countdown left on the defaults. The other tests cover which
 * entries are enabled depending on the values of others, and the vibration pattern dialog's check
 * of its input and its try button. The ringtone picker and the permission request are answered by
 * the test itself, since under Robolectric a started activity is only recorded and not run.
 */
package com.briravex.countdowns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The URI the ringtone picker is made to return; only its text is compared.
     */
    private static final String SOUND = "content://media/internal/audio/media/7";
    /**
     * The check box entries; the first test flips each one and expects the stored value to follow.
     */
    private static final String[] CHECK_BOXES = { "animate-icons", "notification-includes-dataset-and-countdown-names",
            "show-running-countdown-dataset-activity-on-background-service-start", "stop-sound-and-vibration-when-device-unlocked",
            "show-message-dialog", "show-running-text-if-done-text-is-not-defined", "display-over-lockscreen", "turn-screen-on" };

    private final Context iContext = RuntimeEnvironment.getApplication();

    /** Answers the ringtone picker that the sound entry opened with the given sound. */
    private static void answerPicker(SettingsDriver settings, String sound) {
        // Skips any other started activities until it reaches the ringtone picker, dropping those
        // from the queue.
        ShadowActivity.IntentForResult started;
        do started = shadowOf(settings.activity()).getNextStartedActivityForResult();
        while (!RingtoneManager.ACTION_RINGTONE_PICKER.equals(started.intent.getAction()));
        // Delivers RESULT_OK with the picked URI, or with a null extra when no sound is picked, as
        // the picker would.
        shadowOf(settings.activity()).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound == null ? null : Uri.parse(sound)));
        AppDriver.idle();
    }

    /**
     * Leaves the dialog open, so the caller either accepts or presses a button and can still edit
     * the returned field.
     */
    private static EditText typePattern(SettingsDriver settings, String pattern) {
        settings.tap("notification-vibration-pattern");
        EditText text = SettingsDriver.dialog().findViewById(R.id.name_1);
        text.setText(pattern);
        return text;
    }

    @Test
    public void eachEntryStoresItsValueShowsItAndTheRunningCodeUsesIt() {
        SettingsDriver settings = new SettingsDriver().open();
        assertEquals("Settings", settings.activity().<android.widget.Toolbar>findViewById(R.id.toolbar).getTitle().toString());

        // The sound entry first asks for a permission and then starts the picker, so the answers
        // are given in that order.
        settings.tap("notification-sound");
        settings.answerPermissions(true);
        answerPicker(settings, SOUND);
        // The value is the slider position and the flag is the dialog's check box.
        settings.choose("notification-sound-repeats", 3, true);
        settings.choose("notification-sound-repeats-pause", 5, false);
        settings.tap("notification-sound-stream");
        ListView streams = SettingsDriver.dialog().findViewById(R.id.list);
        // The second row of the stream list is what later reads back as "music".
        streams.getAdapter().getView(1, null, streams).performClick();
        SettingsDriver.accept();
        settings.choose("notification-sound-volume", 4, true);
        settings.choose("notification-sound-volume-increase-time", 15, false);
        typePattern(settings, "100,200,300");
        SettingsDriver.accept();
        settings.choose("notification-vibration-pattern-repeats", 2, false);
        settings.choose("notification-vibration-pattern-repeats-pause", 3, false);
        // Reading with the old value as the default makes the assertion fail if the key was never
        // stored.
        for (String key : CHECK_BOXES) {
            boolean was = ((CheckBoxPreference) settings.find(key)).isChecked();
            settings.tap(key);
            assertEquals(key, !was, ApplicationPreferences.getBoolean(key, was));
        }

        assertEquals(SOUND, ApplicationPreferences.getString("notification-sound", null));
        // A checked box stores the count negated: 3 with the box checked becomes -3, and the
        // summary reads it as repeating until dismissed, while an unchecked 2 stays 2.
        assertEquals(-3, ApplicationPreferences.getInteger("notification-sound-repeats", 0));
        // Seconds chosen on the slider are stored in milliseconds: 5 becomes 5000.
        assertEquals(5000, ApplicationPreferences.getLong("notification-sound-repeats-pause", 0));
        assertEquals("music", ApplicationPreferences.getString("notification-sound-stream", null));
        // Volume 4 with the box checked is stored as -4, and its summary reads as no volume.
        assertEquals(-4, ApplicationPreferences.getInteger("notification-sound-volume", 0));
        assertEquals(15000, ApplicationPreferences.getLong("notification-sound-volume-increase-time", 0));
        assertEquals(2, ApplicationPreferences.getInteger("notification-vibration-pattern-repeats", 0));
        assertEquals(3000, ApplicationPreferences.getLong("notification-vibration-pattern-repeats-pause", 0));
        assertFalse(ApplicationPreferences.getBoolean(ApplicationPreferences.ANIMATE_COUNTDOWN_RUNNING_ICON_KEY, true));

        assertEquals(iContext.getString(R.string.notification_sound_repeats_until_dismissed), settings.summary("notification-sound-repeats"));
        assertEquals("5 seconds pause between sound repeats", settings.summary("notification-sound-repeats-pause"));
        assertEquals(iContext.getString(R.string.notification_sound_stream_music), settings.summary("notification-sound-stream"));
        assertEquals(iContext.getString(R.string.notification_sound_volume_none), settings.summary("notification-sound-volume"));
        assertTrue(settings.summary("notification-sound-volume-increase-time").contains("15"));
        assertEquals("100,200,300", settings.summary("notification-vibration-pattern"));
        assertEquals("Vibrates 2 times", settings.summary("notification-vibration-pattern-repeats"));
        assertTrue(settings.summary("notification-vibration-pattern-repeats-pause").startsWith("3 seconds"));

        // A countdown left on the default sound and vibration plays what the settings say.
        ApplicationDatabase.Countdown countdown = new ApplicationDatabase.Countdown("Tea", null, null, null, 60000, null, null);
        // Each getter returns the stored setting as is, for example -3 repeats and a 3000 ms
        // pause.
        assertEquals(SOUND, EditCountdownActivity.getNotificationSound(iContext, countdown));
        assertEquals(-3, EditCountdownActivity.getNotificationSoundRepeats(iContext, countdown));
        assertEquals("100,200,300", EditCountdownActivity.getVibrationPattern(iContext, countdown));
        assertEquals(3000, EditCountdownActivity.getPauseBeforeRepeatVibrationPattern(iContext, countdown));
    }

    @Test
    public void dependentEntriesAreEnabledOnlyWhenTheyApply() {
        // The storage permission is granted beforehand, so unlike the first test no permission
        // answer comes before the picker.
        SettingsDriver.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsDriver settings = new SettingsDriver().open();

        // With one play and volume 0 the stream entry stays on, while the repeat pause and the
        // volume increase time go off since they have nothing to act on.
        settings.choose("notification-sound-repeats", 1, false);
        settings.choose("notification-sound-volume", 0, false);
        assertTrue(settings.find("notification-sound-stream").isEnabled());
        assertFalse(settings.find("notification-sound-repeats-pause").isEnabled());
        assertFalse(settings.find("notification-sound-volume-increase-time").isEnabled());

        settings.choose("notification-sound-repeats", 2, false);
        settings.choose("notification-sound-volume", 3, true);
        assertTrue(settings.find("notification-sound-repeats-pause").isEnabled());
        assertTrue(settings.find("notification-sound-volume-increase-time").isEnabled());

        settings.tap("notification-sound");
        answerPicker(settings, null);
        // Picking no sound stores an empty value and turns off all five sound entries.
        assertEquals("", ApplicationPreferences.getString("notification-sound", null));
        for (String key : new String[] { "notification-sound-repeats", "notification-sound-repeats-pause", "notification-sound-stream",
                "notification-sound-volume", "notification-sound-volume-increase-time" }) assertFalse(key, settings.find(key).isEnabled());

        // An empty pattern is accepted, shows the none summary and turns off both repeat entries.
        typePattern(settings, "");
        SettingsDriver.accept();
        assertEquals(iContext.getString(R.string.notification_vibration_pattern_none), settings.summary("notification-vibration-pattern"));
        assertFalse(settings.find("notification-vibration-pattern-repeats").isEnabled());
        assertFalse(settings.find("notification-vibration-pattern-repeats-pause").isEnabled());
    }

    @Test
    public void vibrationPatternTakesOnlyNumbersSeparatedByCommasAndTheTryButtonVibratesIt() {
        SettingsDriver settings = new SettingsDriver().open();

        // A character that is not a digit turns off both accept and try, and nothing vibrates.
        EditText text = typePattern(settings, "300,1x0");
        assertFalse(SettingsDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(SettingsDriver.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        assertNull(shadowOf((Vibrator) iContext.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        text.setText("300,100,300");
        // Try vibrates the pattern with a 0 ms delay put in front of 300,100,300, without storing
        // anything; only accept writes the setting.
        SettingsDriver.press(DialogInterface.BUTTON_NEUTRAL);
        assertArrayEquals(new long[] { 0, 300, 100, 300 }, shadowOf((Vibrator) iContext.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertFalse(ApplicationPreferences.hasKey("notification-vibration-pattern"));
        SettingsDriver.accept();
        assertEquals("300,100,300", ApplicationPreferences.getString("notification-vibration-pattern", null));
    }
}
