/*
 * Drives the settings screen's backup and restore entries under Robolectric. A backup writes
 * CountDowns/data.bin on external storage, and a restore brings back that backup's settings and
 * datasets. The storage permission, warning dialogs with don't-show-again boxes, a running
 * MainService, a purchase and a damaged or missing archive each change the path. SettingsDriver
 * opens the screen, taps preferences and answers dialogs, and AppDriver reads the main list.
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
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CheckBox;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Both storage permissions in a fixed order; the permission test compares the requested array
     * with this one element by element.
     */
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private final Context iContext = RuntimeEnvironment.getApplication();
    /**
     * The archive is checked for, overwritten with junk, given an old modified time and deleted to
     * steer the flows under test.
     */
    private final File iArchive = new File(Environment.getExternalStorageDirectory(), "CountDowns/data.bin");

    @After
    public void tearDown() {
        SettingsDriver.unpay();
        ApplicationDatabase.clearCache();
    }

    private ApplicationDatabase.CountdownDataset addDataset(String name) throws Exception {
        ApplicationDatabase.CountdownDataset dataset = new ApplicationDatabase.CountdownDataset(name, null);
        dataset.set(iContext, Collections.singletonList(new ApplicationDatabase.Countdown(name, null, null, null, 60000, null, null)));
        return dataset;
    }

    /** The names the main list shows once the settings screen closes. */
    private static List<String> mainList(SettingsDriver settings) {
        // Delivers RESULT_OK for the request the main activity started, then idles the looper so
        // the list read afterward reflects that result.
        shadowOf(settings.main.get()).receiveResult(shadowOf(settings.main.get()).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppDriver.idle();
        return AppDriver.texts(settings.main.get().findViewById(R.id.list));
    }

    private static List<String> texts() {
        // Every text in the open dialog's window, used to tell which warning is showing.
        return AppDriver.texts(SettingsDriver.dialog().getWindow().getDecorView());
    }

    /** Ticks the warning's "don't show again" box when asked, and accepts it. */
    private static void acceptWarning(boolean dontShowAgain) {
        if (dontShowAgain) ((CheckBox) SettingsDriver.dialog().findViewById(R.id.checkbox)).setChecked(true);
        SettingsDriver.accept();
    }

    @Test
    public void restoreBringsBackTheSettingsAndDatasetsOfTheBackup() throws Exception {
        // Granting storage up front lets the backup go straight to its warning, with no permission
        // request.
        SettingsDriver.grant(STORAGE);
        ApplicationDatabase.CountdownDataset tea = addDataset("Tea");
        ApplicationPreferences.putInteger("notification-sound-repeats", 5);
        SettingsDriver settings = new SettingsDriver().open();

        // The first backup shows one warning, accepted without ticking its box.
        settings.tap("backup-app-data");
        acceptWarning(false);
        assertEquals(iContext.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
        assertTrue(iArchive.isFile());
        // Once an archive exists, restore is enabled and its summary names where the backup is.
        assertTrue(settings.find("restore-app-data").isEnabled());
        assertTrue(settings.summary("restore-app-data").startsWith("Restore the backup from "));

        // After the backup, Tea is renamed Coffee and saved, Eggs is added and the repeat count
        // changes; the restore must undo all three.
        tea.setName("Coffee");
        tea.set(iContext, tea.get(iContext));
        addDataset("Eggs");
        ApplicationPreferences.putInteger("notification-sound-repeats", 9);
        settings.tap("restore-app-data");
        acceptWarning(false);

        assertEquals(iContext.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
        // 5 is the value at backup time, not the 9 set afterward.
        assertEquals(5, ApplicationPreferences.getInteger("notification-sound-repeats", 0));
        assertEquals("Plays 5 times", settings.summary("notification-sound-repeats"));
        List<String> names = mainList(settings);
        assertTrue(names.toString(), names.contains("Tea"));
        assertFalse(names.contains("Coffee"));
        assertFalse(names.contains("Eggs"));
    }

    @Test
    public void backupAsksForTheStoragePermissionWhenMissingAndRestoreNeedsIt() {
        SettingsDriver settings = new SettingsDriver().open();
        // Without the storage permission, restore is disabled and its summary says why.
        assertFalse(settings.find("restore-app-data").isEnabled());
        assertEquals(iContext.getString(R.string.restore_settings_summary_no_permission), settings.summary("restore-app-data"));

        settings.tap("backup-app-data");
        // Tapping backup without permission requests both permissions instead of showing a dialog.
        assertNull(SettingsDriver.dialog());
        assertArrayEquals(STORAGE, shadowOf(settings.activity()).getLastRequestedPermission().requestedPermissions);
        // Granting them carries on to the storage warning.
        settings.answerPermissions(true);

        assertTrue(texts().contains(iContext.getString(R.string.backup_settings_stored_in_sdcard_warning)));
        acceptWarning(false);
        assertTrue(iArchive.isFile());
    }

    @Test
    public void eachWarningShowsUntilItsDontShowAgainBoxIsTicked() {
        SettingsDriver.grant(STORAGE);
        SettingsDriver settings = new SettingsDriver().open();

        settings.tap("backup-app-data");
        // Declining the first warning writes nothing.
        SettingsDriver.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(iArchive.exists());
        settings.tap("backup-app-data");
        // With the storage warning's box ticked, the next backup finds an archive already there
        // and shows the overwrite warning instead.
        acceptWarning(true);
        assertTrue(iArchive.isFile());
        settings.tap("backup-app-data");
        assertTrue(texts().contains(iContext.getString(R.string.backup_settings_will_be_overwritten_warning)));
        acceptWarning(true);
        // With both boxes ticked, a backup runs with no dialog; a modified time reset to 0 and
        // then found above 0 shows the file was rewritten.
        iArchive.setLastModified(0);
        settings.tap("backup-app-data");
        assertNull(SettingsDriver.dialog());
        assertTrue(iArchive.lastModified() > 0);

        // A different ANDROID_ID makes the restore come from another device, which adds the
        // unavailable-sounds warning after the first restore warning.
        Settings.Secure.putString(iContext.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        settings.tap("restore-app-data");
        acceptWarning(false);
        assertTrue(texts().contains(iContext.getString(R.string.restore_in_a_different_device_may_result_in_unavailable_sounds_warning)));
        acceptWarning(true);
        // The different-device warning no longer appears: its box was ticked, and the backup was
        // also just made under the current id.
        settings.tap("backup-app-data");
        settings.tap("restore-app-data");
        acceptWarning(false);
        assertNull(SettingsDriver.dialog());
        assertEquals(iContext.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherDeviceWarningClosesAfterAPurchaseRebuiltTheSettings() {
        SettingsDriver.grant(STORAGE);
        SettingsDriver settings = new SettingsDriver().open();
        settings.tap("backup-app-data");
        acceptWarning(true);
        Settings.Secure.putString(iContext.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        settings.tap("restore-app-data");
        acceptWarning(false);

        // The purchase completes and the looper idles while the different-device warning is open.
        // The warning can still be accepted and closed, and the version summary gains the pro
        // label.
        InAppBillingService.setPurchased(SettingsDriver.PRO_VERSION, true);
        AppDriver.idle();
        acceptWarning(false);
        assertNull(SettingsDriver.dialog());
        assertEquals("1.0 " + iContext.getString(R.string.pro), settings.summary("app-version"));
    }

    @Test
    public void restoreWhileADatasetRunsAsksWhetherToStopItFirst() {
        SettingsDriver.grant(STORAGE);
        SettingsDriver settings = new SettingsDriver().open();
        settings.tap("backup-app-data");
        acceptWarning(true);
        // A created MainService, listed as running in the ActivityManager shadow, makes restore
        // ask whether to stop it first.
        Robolectric.buildService(MainService.class).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(iContext, MainService.class);
        shadowOf((ActivityManager) iContext.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Counted so the cancelled restore can be shown to add no toast.
        int toasts = ShadowToast.shownToastCount();

        settings.tap("restore-app-data");
        acceptWarning(false);
        // Neutral cancels: no restore and no toast.
        SettingsDriver.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(toasts, ShadowToast.shownToastCount());
        settings.tap("restore-app-data");
        acceptWarning(false);
        // Positive restores without stopping the service.
        SettingsDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertEquals(iContext.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
        settings.tap("restore-app-data");
        acceptWarning(false);
        // Negative stops MainService, which the stopped-service check confirms.
        SettingsDriver.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aDamagedOrMissingArchiveGivesTheFailureMessageAndChangesNothing() throws Exception {
        SettingsDriver.grant(STORAGE);
        addDataset("Tea");
        SettingsDriver settings = new SettingsDriver().open();
        // With no archive, restore is disabled and shows the "none" summary.
        assertFalse(settings.find("restore-app-data").isEnabled());
        assertEquals(iContext.getString(R.string.restore_settings_summary_none), settings.summary("restore-app-data"));
        iArchive.getParentFile().mkdirs();
        // Junk bytes stand in for the archive; the screen is paused and resumed before restore is
        // tapped.
        try (FileOutputStream out = new FileOutputStream(iArchive)) {
            out.write("not an archive".getBytes());
        }
        settings.settings.pause().resume();
        ApplicationPreferences.putInteger("notification-sound-repeats", 9);

        settings.tap("restore-app-data");
        // Ticking the box here lets the second tap, on the deleted archive, reach the failure with
        // no warning in between.
        acceptWarning(true);
        assertEquals(iContext.getString(R.string.cant_complete_restore), ShadowToast.getTextOfLatestToast());
        iArchive.delete();
        settings.tap("restore-app-data");
        assertEquals(iContext.getString(R.string.cant_complete_restore), ShadowToast.getTextOfLatestToast());

        // Neither failure changed the settings or the datasets.
        assertEquals(9, ApplicationPreferences.getInteger("notification-sound-repeats", 0));
        assertTrue(mainList(settings).contains("Tea"));
    }
}
