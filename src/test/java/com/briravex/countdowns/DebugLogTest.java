/*
 * Drives the settings screen through SettingsDriver to check the debug-mode checkbox: the storage
 * permission it asks for, the summary it shows, and whether dialog activity reaches the log file.
 * The first test grants the permission up front and turns debug mode on and then off. The second
 * test refuses the first request and accepts the second. The file path, its contents and its
 * length are read straight from disk, so the checks see what was actually written.
 */
package com.briravex.countdowns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

import com.briravex.utilities.LogUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    /**
     * The one permission debug mode asks for; it is compared with assertArrayEquals against the
     * request, so both the count and the order must match.
     */
    private static final String[] WRITE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private final Context iContext = RuntimeEnvironment.getApplication();
    /**
     * The path the "on" summary must name, and the file whose text and length show whether logging
     * reached it.
     */
    private final File iLog = LogUtilities.getLogFile(iContext);

    /**
     * Reads the checkbox itself, not the stored preference; the cast fails if "debug-mode" is not
     * a CheckBoxPreference.
     */
    private static boolean checked(SettingsDriver settings) {
        return ((CheckBoxPreference) settings.find("debug-mode")).isChecked();
    }

    /** Opens and closes a dialog of the settings, which the app logs. */
    private static void doSomething(SettingsDriver settings) {
        // Opening this preference creates a RangedIntegerSelectionDialog, whose "Class created"
        // line is the text looked for in the log file; the negative button closes it without
        // changing the value.
        settings.tap("notification-sound-repeats");
        SettingsDriver.press(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void debugModeOnWritesTheLogToTheFileItsSummaryNamesAndOffStopsIt() throws Exception {
        // Granted before the tap, so turning debug mode on raises no permission request that would
        // need an answer.
        SettingsDriver.grant(WRITE);
        SettingsDriver settings = new SettingsDriver().open();
        assertEquals(iContext.getString(R.string.debug_mode_summary_off), settings.summary("debug-mode"));

        settings.tap("debug-mode");
        doSomething(settings);
        assertTrue(checked(settings));
        assertEquals(iContext.getString(R.string.debug_mode_summary_on, iLog.getPath()), settings.summary("debug-mode"));
        assertTrue(new String(Files.readAllBytes(iLog.toPath())).contains("RangedIntegerSelectionDialog: Class created"));

        settings.tap("debug-mode");
        // The length is taken after debug mode is turned off and before more activity; an equal
        // length afterwards shows nothing more was appended.
        long length = iLog.length();
        doSomething(settings);
        assertFalse(checked(settings));
        assertEquals(iContext.getString(R.string.debug_mode_summary_off), settings.summary("debug-mode"));
        assertEquals(length, iLog.length());
        // The default passed is true, so a false result proves false was stored rather than that
        // no value exists.
        assertFalse(ApplicationPreferences.getBoolean(ApplicationPreferences.DEBUG_MODE_KEY, true));
    }

    @Test
    public void debugModeAsksForTheWritePermissionAndStaysOffWhenItIsRefused() {
        SettingsDriver settings = new SettingsDriver().open();

        settings.tap("debug-mode");
        // Without the grant, the tap only requests the permission; the box stays unchecked until
        // an answer comes.
        assertArrayEquals(WRITE, shadowOf(settings.activity()).getLastRequestedPermission().requestedPermissions);
        assertFalse(checked(settings));
        settings.answerPermissions(false);
        assertFalse(checked(settings));
        assertFalse(LogUtilities.isLoggingToFile());

        // A second tap asks again, and accepting checks the box, starts file logging and stores
        // true, which the false default proves was written.
        settings.tap("debug-mode");
        settings.answerPermissions(true);
        assertTrue(checked(settings));
        assertTrue(LogUtilities.isLoggingToFile());
        assertTrue(ApplicationPreferences.getBoolean(ApplicationPreferences.DEBUG_MODE_KEY, false));
    }
}
