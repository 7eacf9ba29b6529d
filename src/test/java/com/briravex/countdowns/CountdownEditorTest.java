/*
 * Exercises the countdown editor opened from a dataset editor. Typed texts and a picked duration
 * come back into the dataset's row, and edits survive activity re-creation. A zero duration cannot
 * be accepted, custom notification settings need the purchase, and the sound, repeat and vibration
 * editors open at the stored values. DatasetsDriver opens screens, taps preferences and answers
 * dialogs, while pick turns the duration dialog's pickers.
 */
package com.briravex.countdowns;

import static com.briravex.countdowns.DatasetsDriver.countdown;
import static com.briravex.countdowns.DatasetsDriver.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.media.RingtoneManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.NumberPicker;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.SelectEventDurationDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CountdownEditorTest {

    @After
    public void tearDown() {
        DatasetsDriver.reset();
    }


    /** Turns the duration pickers to the given time, as a person scrolling them does. */
    private static void pick(int hours, int minutes, int seconds) {
        SelectEventDurationDialog dialog = (SelectEventDurationDialog) DatasetsDriver.dialog();
        int[] ids = { R.id.hours, R.id.minutes, R.id.seconds };
        int[] values = { hours, minutes, seconds };
        for (int i = 0; i < 3; i++) {
            NumberPicker picker = dialog.findViewById(ids[i]);
            int old = picker.getValue();
            // NumberPicker.setValue does not notify listeners, so the dialog's onValueChange is
            // called by hand with the old and new values, as a scroll would.
            picker.setValue(values[i]);
            dialog.onValueChange(picker, old, values[i]);
        }
    }

    private static Preference preference(DatasetsDriver driver, String key) {
        // Finds the preference in the PreferenceFragment held by the top activity's R.id.list
        // container.
        return ((PreferenceFragment) driver.top().getFragmentManager().findFragmentById(R.id.list)).findPreference(key);
    }

    @Test
    public void newCountdownTextsAndDurationComeBackIntoItsRow() throws Exception {
        // Boil already fills row 0, so the added countdown is row 1 in the columns read below.
        store("Tea", null, countdown("Boil", 60));
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        driver.addElement(R.id.countdown);
        driver.follow(EditCountdownActivity.class);
        String[] keys = { "name", "begin-text", "running-text", "done-text" };
        // Each text preference takes its key plus "!", and its summary must echo that at once.
        for (String key : keys) {
            driver.preference(key);
            driver.typeAndAccept(key + "!");
            assertEquals(key + "!", driver.summary(key));
        }
        driver.preference("duration");
        // 0 h 2 min 30 s, which the summary writes out in words.
        pick(0, 2, 30);
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2 minutes and 30 seconds", driver.summary("duration"));
        driver.back();

        assertEquals("name!", driver.column(R.id.name).get(1));
        assertEquals(Arrays.asList("begin-text!", "running-text!", "done-text!"), Arrays.asList(
                driver.column(R.id.begin_text).get(1), driver.column(R.id.running_text).get(1), driver.column(R.id.done_text).get(1)));
        assertEquals("Duration: 2 minutes and 30 seconds", driver.column(R.id.countdown_duration).get(1));

        // A second new countdown opens with the duration chosen last, 2 min 30 s.
        driver.addElement(R.id.countdown);
        driver.follow(EditCountdownActivity.class);
        assertEquals("2 minutes and 30 seconds", driver.summary("duration"));
    }

    @Test
    public void editsOutliveTurningTheDeviceAndOneBackReturnsThem() throws Exception {
        store("Tea", null, countdown("Boil", 60));
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        driver.tapRow(0, R.id.main_layout);
        driver.follow(EditCountdownActivity.class);
        driver.preference("name");
        driver.typeAndAccept("Steep");
        // recreate rebuilds the activity as a rotation does; the typed name must still show.
        driver.recreate();
        assertEquals("Steep", driver.summary("name"));
        // One back leaves the countdown editor, and the dataset editor's row shows the new name.
        driver.back();

        assertTrue(driver.top() instanceof EditCountdownDatasetActivity);
        assertEquals(Arrays.asList("Steep"), driver.column(R.id.name));
    }

    @Test
    public void durationUnderTheMinimumCannotBeAccepted() {
        DatasetsDriver driver = new DatasetsDriver();
        driver.click(R.id.add_countdown_dataset);
        driver.follow(EditCountdownDatasetActivity.class);
        driver.addElement(R.id.countdown);
        driver.follow(EditCountdownActivity.class);
        driver.preference("duration");
        // Zero seconds disables OK and one second enables it, so one second is the lowest duration
        // accepted.
        pick(0, 0, 0);
        assertFalse(DatasetsDriver.dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        pick(0, 0, 1);
        assertTrue(DatasetsDriver.dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void ownNotificationSettingsNeedThePurchase() throws Exception {
        store("Tea", null, countdown("Boil", 60));
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        driver.tapRow(0, R.id.main_layout);
        driver.follow(EditCountdownActivity.class);
        // While unpaid, tapping the checkbox shows the premium dialog, and the box stays ticked
        // after it is dismissed.
        driver.preference("use-default-notification-sound-settings");
        assertEquals(driver.top().getString(R.string.premium_feature_description), DatasetsDriver.dialogMessage());
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(((CheckBoxPreference) preference(driver, "use-default-notification-sound-settings")).isChecked());

        // After the purchase, the same tap unticks the box and enables the sound preference. The
        // row then reports custom notification settings with default vibration.
        DatasetsDriver.purchase(true);
        driver.preference("use-default-notification-sound-settings");
        assertFalse(((CheckBoxPreference) preference(driver, "use-default-notification-sound-settings")).isChecked());
        assertTrue(preference(driver, "notification-sound").isEnabled());
        driver.back();
        assertEquals(driver.top().getString(R.string.countdown_uses_custom_notification_settings_and_default_vibration_settings),
                driver.column(R.id.notification_settings).get(0));
    }

    @Test
    public void ownSoundAndVibrationOpenTheirEditorsAtTheCountdownsValues() throws Exception {
        // The sound string's first field, 5, is the repeat count the dialog opens at, and its last
        // field is the ringtone URI handed to the picker. The vibration editor shows only 100,200,
        // leaving out the two leading fields.
        store("Tea", null, new ApplicationDatabase.Countdown("Boil", null, null, null, 60000, "5,2000,content://media/internal/audio/media/7", "2,1000,100,200"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        driver.tapRow(0, R.id.main_layout);
        driver.follow(EditCountdownActivity.class);

        driver.preference("notification-sound");
        // The ringtone picker intent carries the stored URI as its existing selection.
        assertEquals("content://media/internal/audio/media/7", String.valueOf(shadowOf(driver.top()).getNextStartedActivity().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI)));
        driver.preference("notification-sound-repeats");
        assertEquals(5, ((RangedIntegerSelectionDialog) DatasetsDriver.dialog()).getProgress());
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        driver.preference("notification-vibration-pattern");
        assertEquals("100,200", ((MultiEditTextDialog) DatasetsDriver.dialog()).getText());
    }
}
