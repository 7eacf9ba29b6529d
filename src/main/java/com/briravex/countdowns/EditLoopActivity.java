/*
 * Lets the user edit a loop's name, enter text, exit text and repeat count, which come from the
 * launching intent's extras and go back as the result when the screen finishes. The values live in
 * static fields that the preference fragment reads to build its summaries and writes when a dialog
 * is accepted, so the activity and fragment share one copy. The fragment is pushed as the single
 * back stack entry. Back or up with that one entry finishes the activity, and finish returns
 * RESULT_OK with the current values and the original loop id. Ads and an in-app purchase event
 * receiver follow the activity's lifecycle.
 */
package com.briravex.countdowns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;

public class EditLoopActivity extends AppCompatActivity {
    public static final String EXTRA_LOOP_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ENTER_TEXT = "enter-text";
    public static final String EXTRA_EXIT_TEXT = "exit-text";
    public static final String EXTRA_REPEATS = "repeats";
    public static final String EXTRA_ELEMENTS = "elements";

    /**
     * Static so the static fragment class can reach them; they keep edited values across
     * recreation because onCreate reloads them from the intent only on a first start.
     */
    private static String iName;
    private static String iEnterText;
    private static String iExitText;
    private static int iRepeats;

    private InAppEventsObserverBroadcastReceiver iReceiver;
    private AdLoadedListener iAdLoadedListener = null;

    /**
     * Preference screen for the four loop fields. Each click opens an editing dialog whose accept
     * button updates the shared static value and refreshes that preference's summary, while cancel
     * leaves the value unchanged.
     */
    public static class EditLoopPartFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        private static final String NAME_KEY = "name";
        private static final String ENTER_TEXT_KEY = "enter-text";
        private static final String EXIT_TEXT_KEY = "exit-text";
        private static final String REPEATS_KEY = "repeats";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.loop_preferences);
            initializePreferences();
        }

        /**
         * Needs all four keys to exist in R.xml.loop_preferences, since each findPreference result
         * is used without a null check.
         */
        protected void initializePreferences() {
            findPreference(NAME_KEY).setOnPreferenceClickListener(this);
            findPreference(ENTER_TEXT_KEY).setOnPreferenceClickListener(this);
            findPreference(EXIT_TEXT_KEY).setOnPreferenceClickListener(this);
            findPreference(REPEATS_KEY).setOnPreferenceClickListener(this);
            setNameSummary();
            setEnterTextSummary();
            setExitTextSummary();
            setRepeatsSummary();
        }

        private void setNameSummary() {
            findPreference(NAME_KEY).setSummary(getNameString(getActivity(), EditLoopActivity.iName));
        }

        private void setEnterTextSummary() {
            findPreference(ENTER_TEXT_KEY).setSummary(getEnterTextString(getActivity(), EditLoopActivity.iEnterText));
        }

        private void setExitTextSummary() {
            findPreference(EXIT_TEXT_KEY).setSummary(getExitTextString(getActivity(), EditLoopActivity.iExitText));
        }

        private void setRepeatsSummary() {
            findPreference(REPEATS_KEY).setSummary(getRepeatsString(getActivity(), EditLoopActivity.iRepeats));
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (NAME_KEY.equals(preference.getKey())) {
                MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), EditLoopActivity.iName, true, getString(R.string.loop_name_description));
                dialog.setTitle(R.string.loop_name);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener's dialog argument is the dialog that was clicked, so the
                        // cast reads the text the user just entered.
                        EditLoopActivity.iName = ((MultiEditTextDialog) dialog).getText();
                        setNameSummary();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                dialog.show();
            } else if (ENTER_TEXT_KEY.equals(preference.getKey())) {
                MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), EditLoopActivity.iEnterText, true, getString(R.string.loop_enter_text_description));
                dialog.setTitle(R.string.loop_enter_text);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditLoopActivity.iEnterText = ((MultiEditTextDialog) dialog).getText();
                        setEnterTextSummary();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                // Enter and exit texts allow up to five lines in the editor; the name dialog sets
                // no such limit.
                dialog.setMaxLines(5);
                dialog.show();
            } else if (EXIT_TEXT_KEY.equals(preference.getKey())) {
                MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), EditLoopActivity.iExitText, true, getString(R.string.loop_exit_text_description));
                dialog.setTitle(R.string.loop_exit_text);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditLoopActivity.iExitText = ((MultiEditTextDialog) dialog).getText();
                        setExitTextSummary();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                dialog.setMaxLines(5);
                dialog.show();
            } else if (REPEATS_KEY.equals(preference.getKey())) {
                // Math.abs opens the picker on the magnitude of the stored count, so a stored -3
                // shows as 3; accepting replaces the stored count with the dialog's getProgress
                // value.
                RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), getString(R.string.loop_repeats), getString(R.string.loop_repeats_description),
                        1, Math.abs(EditLoopActivity.iRepeats), 16, 1, R.plurals.times);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditLoopActivity.iRepeats = ((RangedIntegerSelectionDialog) dialog).getProgress();
                        setRepeatsSummary();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                dialog.show();
            }
            // Returns false for every key, so the click is not marked as handled.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        iReceiver = new InAppEventsObserverBroadcastReceiver(this);
        // A recreated screen keeps the edited values and its restored fragment, so both are set up
        // only on a first start.
        if (savedInstanceState == null) {
            iName = getIntent().getStringExtra(EXTRA_NAME);
            iEnterText = getIntent().getStringExtra(EXTRA_ENTER_TEXT);
            iExitText = getIntent().getStringExtra(EXTRA_EXIT_TEXT);
            // A missing repeats extra falls back to ApplicationPreferences.LOOP_REPEATS_DEFAULT;
            // missing text extras stay null, which the summary helpers show as their "none"
            // strings.
            iRepeats = getIntent().getIntExtra(EXTRA_REPEATS, ApplicationPreferences.LOOP_REPEATS_DEFAULT);
            EditLoopPartFragment fragment = new EditLoopPartFragment();
            // The fragment's class name serves as both its tag and its back stack name, which
            // getCurrentFragmentName and findFragmentByTag rely on to find it again.
            getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).
                    addToBackStack(fragment.getClass().getName()).commit();
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));

        // The listener is kept in a field so the receiver can reapply ad visibility with the same
        // instance.
        AdsUtilities.setAdsVisibility(this, iAdLoadedListener = new AdLoadedListener(this));
    }

    @Override
    protected void onDestroy() {
        AdsUtilities.destroyAds(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
        // Paired with disable in onPause, so the receiver is registered only while the screen is
        // resumed.
        iReceiver.enable();
    }

    @Override
    protected void onPause() {
        iReceiver.disable();
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // The id is echoed back unchanged from the launching intent, or -1 if it had none, so the
        // caller can tell which loop the result belongs to.
        intent.putExtra(EXTRA_LOOP_ID, getIntent().getLongExtra(EXTRA_LOOP_ID, -1));
        intent.putExtra(EXTRA_NAME, iName);
        intent.putExtra(EXTRA_ENTER_TEXT, iEnterText);
        intent.putExtra(EXTRA_EXIT_TEXT, iExitText);
        intent.putExtra(EXTRA_REPEATS, iRepeats);
        // Every exit, including back and up, reports RESULT_OK, so the caller receives the values
        // even when nothing was changed.
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Consumes every menu item; only home acts, and it takes the same path as the back key.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Popping the only entry would undo the fragment's replace and leave the container empty,
        // so the activity finishes and returns its result instead.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    private EditLoopActivity getActivity() {
        return this;
    }

    /**
     * Falls back to the loop_name_none string for a null or empty name. For example, "" gives that
     * string, while "Warm-up" comes back unchanged.
     */
    static public String getNameString(Context context, String name) {
        return StringUtilities.isEmptyOrNull(name)?
                context.getString(R.string.loop_name_none) : name;
    }

    /**
     * Applies the same fallback to a stored loop's name, so this text matches the summary the edit
     * screen shows; the enter text, exit text and repeats overloads below do likewise.
     */
    static public String getNameString(Context context, ApplicationDatabase.LoopBegin loopBegin) {
        return getNameString(context, loopBegin.getName());
    }

    static private String getEnterTextString(Context context, String text) {
        return StringUtilities.isEmptyOrNull(text)?
                context.getString(R.string.loop_enter_text_none) : text;
    }

    static public String getEnterTextString(Context context, ApplicationDatabase.LoopBegin loopBegin) {
        return getEnterTextString(context, loopBegin.getEnterText());
    }

    static private String getExitTextString(Context context, String text) {
        return StringUtilities.isEmptyOrNull(text)?
                context.getString(R.string.loop_exit_text_none) : text;
    }

    static public String getExitTextString(Context context, ApplicationDatabase.LoopBegin loopBegin) {
        return getExitTextString(context, loopBegin.getExitText());
    }

    static private String getRepeatsString(Context context, int repeats) {
        // The count serves as both the plural quantity and the format argument, so 3 picks the
        // resource's form for 3 and fills in 3.
        return context.getResources().getQuantityString(R.plurals.loop_repeats, repeats, repeats);
    }

    static public String getRepeatsString(Context context, ApplicationDatabase.LoopBegin loopBegin) {
        return getRepeatsString(context, loopBegin.getRepeats());
    }

    private String getCurrentFragmentName() {
        // Reads the topmost back stack entry, so at least one entry must exist; with an empty
        // stack the index would be -1.
        return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the fragment on top of the stack rather than handling them in the
        // activity.
        getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Fragment.onRequestPermissionsResult exists only from Android M, so older versions skip
        // the forwarding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getFragmentManager().findFragmentByTag(getCurrentFragmentName()).
                onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Listens for billing availability and pro version changes from InAppPurchaseObserver and
     * reapplies ad visibility when either one arrives.
     */
    private class InAppEventsObserverBroadcastReceiver extends EnhancedBroadcastReceiver {
        InAppEventsObserverBroadcastReceiver(Context context) {
            super(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtilities.show(this, String.format("Received event '%s'", action));
            if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) || InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
                AdsUtilities.setAdsVisibility(EditLoopActivity.this.getActivity(), iAdLoadedListener);
            }
        }

        public void enable() {
            // Only these two actions are registered, matching the two that onReceive checks for.
            super.enable(new String[]{InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED, InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED});
        }
    }
}
