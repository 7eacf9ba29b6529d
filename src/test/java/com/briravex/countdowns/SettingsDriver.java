package com.briravex.countdowns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.vending.billing.InAppBillingService;
import com.briravex.dialogs.RangedIntegerSelectionDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Opens the settings as a person does (the side panel's settings entry of the main list) and
 * taps their entries and the buttons of the dialogs they open.
 */
public class SettingsDriver {
    static final String PRO_VERSION = "pro-version";

    final ActivityController<MainActivity> main;
    ActivityController<PreferencesActivity> settings;

    /**
     * onScreen receives each screen the app start passes through on the way to the main list.
     */
    SettingsDriver(Consumer<Activity> onScreen) {
        main = AppDriver.startApp(onScreen);
    }

    SettingsDriver() {
        this(screen -> { });
    }

    /** Taps the side panel's settings entry and opens the screen it starts. */
    SettingsDriver open() {
        main.get().findViewById(R.id.settings).performClick();
        AppDriver.idle();
        // The click only records the start intent; the settings screen is built from that intent
        // here.
        settings = AppDriver.start(PreferencesActivity.class, AppDriver.nextStartedActivity());
        return this;
    }

    PreferencesActivity activity() {
        return settings.get();
    }

    PreferenceFragment fragment() {
        // The fragment is found by the tag of its class name.
        return (PreferenceFragment) activity().getFragmentManager().findFragmentByTag(PreferencesFragment.class.getName());
    }

    Preference find(String key) {
        return fragment().findPreference(key);
    }

    String summary(String key) {
        // A null summary becomes the text "null" rather than throwing.
        return String.valueOf(find(key).getSummary());
    }

    /** Taps the entry in the settings list, as a finger does (disabled entries ignore it). */
    void tap(String key) {
        ListView list = fragment().getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter can hold rows that are not preferences, hence the type check before
            // comparing keys.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /** Taps an entry that opens a slider, moves it to value, sets its check box and accepts. */
    void choose(String key, int value, boolean checked) {
        tap(key);
        RangedIntegerSelectionDialog dialog = (RangedIntegerSelectionDialog) dialog();
        SeekBar bar = dialog.findViewById(R.id.seekbar);
        // The dialog's value need not equal the bar position, so positions are stepped from 0
        // until the dialog reports value; if none does, the bar stays at its maximum.
        for (int step = 0; step <= bar.getMax() && dialog.getProgress() != value; step++) bar.setProgress(step);
        CheckBox check = dialog.findViewById(R.id.check);
        // Clicks only when the state differs, so the box ends as asked whatever it was.
        if (check.isChecked() != checked) check.performClick();
        accept();
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null once the latest dialog has closed, so a dismissed dialog is never tapped.
        return (dialog != null && dialog.isShowing()) ? (AlertDialog) dialog : null;
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        AppDriver.idle();
    }

    static void accept() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Answers the screen's last permission request as the system's permission dialog does. */
    void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        // Granted before the result is delivered, so a permission check in the result handler
        // already sees it.
        if (granted) grant(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivers the answer in the form Activity passes on to onRequestPermissionsResult, one
        // result per requested permission.
        shadowOf(activity()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        AppDriver.idle();
    }

    /** Withdraws what a test may have recorded in the process-wide billing stand-in. */
    static void unpay() {
        // The billing state outlives a test, so a test that buys clears it for the ones after.
        InAppBillingService.setPurchased(PRO_VERSION, false);
    }
}
