/*
 * Edits one countdown's name, three texts, duration and notification sound and vibration settings
 * on a preference screen, then hands the edited values back to the caller as result extras.
 * onCreate copies the incoming extras into static fields, or loads app-wide preference values
 * where the sound or vibration extra is absent. The nested EditCountdownFragment reads and writes
 * those same fields through its dialogs and through the getter and setter overrides its superclass
 * uses, and finish packs them into the result Intent. Static helpers turn stored countdown values
 * into display strings and decode the "repeats,pause,value" encoding used for custom sound and
 * vibration settings. Ad visibility is reapplied on creation and whenever billing or pro state
 * changes.
 */
package com.briravex.countdowns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.SelectEventDurationDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Launch this with the EXTRA_ keys. The same keys carry the edited values back in the RESULT_OK
 * Intent built by finish, together with the EXTRA_COUNTDOWN_ID it was given.
 */
public class EditCountdownActivity extends AppCompatActivity {
	public static final String EXTRA_COUNTDOWN_ID = "id";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_BEGIN_TEXT = "begin-text";
	public static final String EXTRA_RUNNING_TEXT = "running-text";
	public static final String EXTRA_DONE_TEXT = "done-text";
	public static final String EXTRA_DURATION = "duration";
	public static final String EXTRA_NOTIFICATION_SOUND = "notification-sound";
	public static final String EXTRA_VIBRATION_PATTERN = "vibration-pattern";

	/**
	 * Preference key for the last duration accepted in the duration dialog, used as the starting
	 * duration when the launching Intent has no EXTRA_DURATION.
	 */
	private static final String LAST_REQUESTED_DURATION_VALUE_KEY = "last-requested-duration-value";

	/**
	 * Handles events only while the activity is resumed, since it is enabled in onResume and
	 * disabled in onPause. On a billing-availability or pro-version change it reapplies ad
	 * visibility, reusing the listener created in onCreate.
	 */
	private class InAppEventsObserverBroadcastReceiver extends EnhancedBroadcastReceiver {
		InAppEventsObserverBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(InAppEventsObserverBroadcastReceiver.this, String.format("Received event '%s'", action));
			if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) ||
					InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
				AdsUtilities.setAdsVisibility(EditCountdownActivity.this.getActivity(), EditCountdownActivity.this.iAdLoadedListener);
			}
		}

		/**
		 * Subscribes to the two actions that onReceive checks; an action added here also needs a
		 * branch there to have any effect.
		 */
		public void enable() {
			enable(new String[] {
					InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED,
					InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED
			});
		}
	}

	/**
	 * Working copy of the countdown being edited. The fields are static so the static nested
	 * EditCountdownFragment can read and change them directly. finish reads them to build the
	 * result, so onCreate must set them before the fragment is shown.
	 */
	private static String iTimerName, iTimerBeginText, iTimerRunningText, iTimerDoneText;
	private static long iDuration;
	/**
	 * True means the countdown uses the app-wide sound settings. The three sound fields then only
	 * mirror those values for display, and finish sends a null sound extra instead of encoding
	 * them.
	 */
	private static boolean iUseDefaultNotificationSoundValues;
	private static String iNotificationSound;
	private static int iNotificationSoundRepeats;
	private static long iPauseBeforeRepeatNotificationSound;
	/**
	 * Same role as the sound flag above, for the vibration pattern fields below.
	 */
	private static boolean iUseDefaultVibrationPatternValues;
	private static String iVibrationPattern;
	private static int iVibrationPatternRepeats;
	private static long iPauseBeforeRepeatVibrationPattern;

	private InAppEventsObserverBroadcastReceiver iReceiver;
	/**
	 * Assigned in onCreate and kept so the receiver passes the same listener when it reapplies ad
	 * visibility.
	 */
	private AdLoadedListener iAdLoadedListener = null;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		iReceiver = new InAppEventsObserverBroadcastReceiver(this);
		// A recreated screen keeps the edited values and its restored fragment, so both are set up
		// only on a first start.
		if (savedInstanceState == null) {
			iTimerName = getIntent().getStringExtra(EXTRA_NAME);
			iTimerBeginText = getIntent().getStringExtra(EXTRA_BEGIN_TEXT);
			iTimerRunningText = getIntent().getStringExtra(EXTRA_RUNNING_TEXT);
			iTimerDoneText = getIntent().getStringExtra(EXTRA_DONE_TEXT);
			// A missing duration extra falls back to the saved last-requested duration, with
			// COUNTDOWN_DURATION_DEFAULT as the preference default.
			iDuration = getIntent().getLongExtra(EXTRA_DURATION, ApplicationPreferences.getLong(LAST_REQUESTED_DURATION_VALUE_KEY, ApplicationPreferences.COUNTDOWN_DURATION_DEFAULT));
			String tmp = getIntent().getStringExtra(EXTRA_NOTIFICATION_SOUND);
			// A null sound extra marks a countdown that follows the app-wide settings, so those
			// values are loaded for display. Otherwise the stored string is decoded, e.g.
			// "3,2000,tone" gives repeats 3, pause 2000 and sound "tone".
			if (tmp == null) {
				iUseDefaultNotificationSoundValues = true;
				iNotificationSound = ApplicationPreferences.getString("notification-sound", ApplicationPreferences.NOTIFICATION_SOUND_DEFAULT);
				iNotificationSoundRepeats = ApplicationPreferences.getInteger("notification-sound-repeats", ApplicationPreferences.NOTIFICATION_SOUND_REPEATS_DEFAULT);
				iPauseBeforeRepeatNotificationSound = ApplicationPreferences.getLong("notification-sound-repeats-pause", ApplicationPreferences.NOTIFICATION_SOUND_REPEATS_PAUSE_DEFAULT);
			} else {
				iUseDefaultNotificationSoundValues = false;
				iNotificationSound = getNotificationSound(this, tmp);
				iNotificationSoundRepeats = getNotificationSoundRepeats(this, tmp);
				iPauseBeforeRepeatNotificationSound = getPauseBeforeRepeatNotificationSound(this, tmp);
			}
			tmp = getIntent().getStringExtra(EXTRA_VIBRATION_PATTERN);
			if (tmp == null) {
				iUseDefaultVibrationPatternValues = true;
				iVibrationPattern = ApplicationPreferences.getString("notification-vibration-pattern", ApplicationPreferences.NOTIFICATION_VIBRATION_PATTERN_DEFAULT);
				iVibrationPatternRepeats = ApplicationPreferences.getInteger("notification-vibration-pattern-repeats", ApplicationPreferences.NOTIFICATION_VIBRATION_PATTERN_REPEATS_DEFAULT);
				iPauseBeforeRepeatVibrationPattern = ApplicationPreferences.getLong("notification-vibration-pattern-repeats-pause", ApplicationPreferences.NOTIFICATION_VIBRATION_PATTERN_REPEATS_PAUSE_DEFAULT);
			} else {
				iUseDefaultVibrationPatternValues = false;
				iVibrationPattern = getVibrationPattern(this, tmp);
				iVibrationPatternRepeats = getVibrationPatternRepeats(this, tmp);
				iPauseBeforeRepeatVibrationPattern = getPauseBeforeRepeatVibrationPattern(this, tmp);
			}
			// The fragment's class name is used both as its tag and as its back-stack name;
			// getCurrentFragmentName and the result forwarding below rely on the two matching.
			EditCountdownFragment fragment = new EditCountdownFragment();
			getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).
					addToBackStack(fragment.getClass().getName()).commit();
		}
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		// The listener is stored in iAdLoadedListener as it is passed, so later visibility updates
		// from the receiver use the same instance.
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
		// Pairs with disable in onPause, so billing events are handled only while this screen is
		// in front.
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
		intent.putExtra(EXTRA_COUNTDOWN_ID, getIntent().getLongExtra(EXTRA_COUNTDOWN_ID, -1));
		intent.putExtra(EXTRA_NAME, iTimerName);
		intent.putExtra(EXTRA_BEGIN_TEXT, iTimerBeginText);
		intent.putExtra(EXTRA_RUNNING_TEXT, iTimerRunningText);
		intent.putExtra(EXTRA_DONE_TEXT, iTimerDoneText);
		intent.putExtra(EXTRA_DURATION, iDuration);
		// Null tells the caller to keep the app-wide defaults. Otherwise the three values are
		// packed, e.g. repeats 2, pause 500 and sound "s" become "2,500,s".
		intent.putExtra(EXTRA_NOTIFICATION_SOUND, iUseDefaultNotificationSoundValues ? null :
				toStoreable(iNotificationSound, iNotificationSoundRepeats, iPauseBeforeRepeatNotificationSound));
		intent.putExtra(EXTRA_VIBRATION_PATTERN, iUseDefaultVibrationPatternValues ? null :
				toStoreable(iVibrationPattern, iVibrationPatternRepeats, iPauseBeforeRepeatVibrationPattern));
		setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home (up) behaves like back, so it closes the screen only from the first fragment. Every
		// item is reported as handled.
		if (item.getItemId() == android.R.id.home) onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// A single entry means only the edit fragment added in onCreate remains. Rather than pop
		// it and leave an empty screen, the activity finishes and returns its result.
		if (getFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else {
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Returns the name of the top back-stack entry. With an empty stack the index would be -1, so
	 * callers need at least one entry.
	 */
	private String getCurrentFragmentName() {
		return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are routed to the fragment on top of the back stack, found by the tag that
		// matches its entry name.
		getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Framework Fragment.onRequestPermissionsResult exists only from API 23, so the result is
		// forwarded to the top fragment only on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Lets the inner receiver pass this activity as an Activity to AdsUtilities.
	 */
	public Activity getActivity() {
		return this;
	}

	// Stored as "repeats,pause,value"
	private static String toStoreable(String value, int repeats, long pause) {
		return String.format("%d,%d,%s", repeats, pause, value);
	}

	/**
	 * Reverses toStoreable. The split limit of 3 keeps any commas inside the value, e.g.
	 * "2,500,a,b" gives [2, 500L, "a,b"]. Element 0 is an Integer, element 1 a Long and element 2
	 * the String, which the getters below cast accordingly. Input with fewer than three parts, or
	 * with non-numeric leading fields, throws.
	 */
	private static Object[] fromStoreable(String value) {
		String[] values = value.split(",", 3);
		return new Object[]{ Integer.parseInt(values[0]), Long.parseLong(values[1]), values[2]};
	}

	/**
	 * Empty or null names show a placeholder string. The text getters below follow the same
	 * pattern, each with its own placeholder.
	 */
	private static String getNameString(Context context, String name) {
		return StringUtilities.isEmptyOrNull(name) ? context.getString(R.string.countdown_name_none) : name;
	}

	public static String getNameString(Context context, ApplicationDatabase.Countdown countdown) {
		return getNameString(context, countdown.getName());
	}

	public static String getBeginTextString(Context context, String beginText) {
		return StringUtilities.isEmptyOrNull(beginText) ? context.getString(R.string.countdown_begin_text_none) : beginText;
	}

	public static String getBeginTextString(Context context, ApplicationDatabase.Countdown countdown) {
		return getBeginTextString(context, countdown.getBeginText());
	}

	public static String getRunningTextString(Context context, String runningText) {
		return StringUtilities.isEmptyOrNull(runningText) ? context.getString(R.string.countdown_running_text_none) : runningText;
	}

	public static String getRunningTextString(Context context, ApplicationDatabase.Countdown countdown) {
		return getRunningTextString(context, countdown.getRunningText());
	}

	public static String getDoneTextString(Context context, String doneText) {
		return StringUtilities.isEmptyOrNull(doneText) ? context.getString(R.string.countdown_done_text_none) : doneText;
	}

	public static String getDoneTextString(Context context, ApplicationDatabase.Countdown countdown) {
		return getDoneTextString(context, countdown.getDoneText());
	}

	/**
	 * Builds a duration phrase from whole hours, minutes and seconds, skipping zero units and
	 * dropping leftover milliseconds. For 3725000 ms: 1 hour, then the remainder 125000 gives 2
	 * minutes, then 5000 gives 5 seconds. The three plural strings are joined with the middle and
	 * final separators. For 60000, only the minute part is added.
	 */
	private static String getDurationString(Context context, long duration) {
		List<String> durations = new ArrayList<>();
		Resources resources = context.getResources();
		if (duration >= DateUtils.HOUR_IN_MILLIS) {
			int hour = (int)(duration / DateUtils.HOUR_IN_MILLIS);
			durations.add(resources.getQuantityString(R.plurals.hours, hour, hour));
			duration %= DateUtils.HOUR_IN_MILLIS;
		}
		if (duration >= DateUtils.MINUTE_IN_MILLIS) {
			int minute = (int)(duration / DateUtils.MINUTE_IN_MILLIS);
			durations.add(resources.getQuantityString(R.plurals.minutes, minute, minute));
			duration %= DateUtils.MINUTE_IN_MILLIS;
		}
		if (duration >= DateUtils.SECOND_IN_MILLIS) {
			int second = (int)(duration / DateUtils.SECOND_IN_MILLIS);
			durations.add(resources.getQuantityString(R.plurals.seconds, second, second));
		}
		return StringUtilities.join(durations, context.getString(R.string.strings_middle_separator),
					context.getString(R.string.strings_and_separator));
	}

	public static String getDurationString(Context context, ApplicationDatabase.Countdown countdown) {
		return getDurationString(context, countdown.getDuration());
	}

	/**
	 * Formats a clock-style remaining time. A negative remaining time keeps its magnitude and gets
	 * a leading minus. Hours show when any remain, or when the total duration is strictly over one
	 * hour. So total 5400000 and remaining -65000 give "-00:01:05", while total 1800000 gives
	 * "-01:05". Sub-second parts are truncated.
	 */
	private static String getRemainingTimeString(Context context, long totalDuration, long remaining) {
		long hours = 0, minutes = 0, seconds;
		String sign = "";
		if (remaining < 0) {
			sign = "-";
			remaining = Math.abs(remaining);
		}
		if (remaining >= DateUtils.HOUR_IN_MILLIS) {
			hours = remaining / DateUtils.HOUR_IN_MILLIS;
			remaining %= DateUtils.HOUR_IN_MILLIS;
		}
		if (remaining >= DateUtils.MINUTE_IN_MILLIS) {
			minutes = remaining / DateUtils.MINUTE_IN_MILLIS;
			remaining %= DateUtils.MINUTE_IN_MILLIS;
		}
		if (remaining >= DateUtils.SECOND_IN_MILLIS) {
			seconds = remaining / DateUtils.SECOND_IN_MILLIS;
		} else {
			seconds = 0;
		}
		if ((hours > 0) || (totalDuration > DateUtils.HOUR_IN_MILLIS)) {
			return String.format("%s%02d:%02d:%02d", sign, hours, minutes, seconds);
		} else {
			return String.format("%s%02d:%02d", sign, minutes, seconds);
		}
	}

	public static String getRemainingTimeString(Context context, ApplicationDatabase.Countdown countdown, long remaining) {
		return getRemainingTimeString(context, countdown.getDuration(), remaining);
	}

	/**
	 * A null value means the countdown uses app-wide settings, so the app-wide preference is
	 * returned; otherwise the value part of the stored string is used. The getters below apply the
	 * same null rule to their own fields.
	 */
	private static String getNotificationSound(Context context, String value) {
		return (value == null) ? ApplicationPreferences.getString("notification-sound", ApplicationPreferences.NOTIFICATION_SOUND_DEFAULT) :
				(String) fromStoreable(value)[2];
	}

	public static String getNotificationSound(Context context, ApplicationDatabase.Countdown countdown) {
		return getNotificationSound(context, countdown.getNotificationSound());
	}

	private static int getNotificationSoundRepeats(Context context, String value) {
		return (value == null) ?
				ApplicationPreferences.getInteger("notification-sound-repeats", ApplicationPreferences.NOTIFICATION_SOUND_REPEATS_DEFAULT) :
				(Integer) fromStoreable(value)[0];
	}

	/**
	 * The sound repeats and pause are both decoded from the countdown's notification sound string,
	 * not read from separate columns.
	 */
	public static int getNotificationSoundRepeats(Context context, ApplicationDatabase.Countdown countdown) {
		return getNotificationSoundRepeats(context, countdown.getNotificationSound());
	}

	private static long getPauseBeforeRepeatNotificationSound(Context context, String value) {
		return (value == null) ?
				ApplicationPreferences.getLong("notification-sound-repeats-pause", ApplicationPreferences.NOTIFICATION_SOUND_REPEATS_PAUSE_DEFAULT) :
				(Long) fromStoreable(value)[1];
	}

	public static long getPauseBeforeRepeatNotificationSound(Context context, ApplicationDatabase.Countdown countdown) {
		return getPauseBeforeRepeatNotificationSound(context, countdown.getNotificationSound());
	}

	private static String getVibrationPattern(Context context, String value) {
		return (value == null) ? ApplicationPreferences.getString("notification-vibration-pattern", ApplicationPreferences.NOTIFICATION_VIBRATION_PATTERN_DEFAULT) :
				(String) fromStoreable(value)[2];
	}

	public static String getVibrationPattern(Context context, ApplicationDatabase.Countdown countdown) {
		return getVibrationPattern(context, countdown.getVibrationPattern());
	}

	private static int getVibrationPatternRepeats(Context context, String value) {
		return (value == null) ?
				ApplicationPreferences.getInteger("notification-vibration-pattern-repeats", ApplicationPreferences.NOTIFICATION_VIBRATION_PATTERN_REPEATS_DEFAULT) :
				(Integer) fromStoreable(value)[0];
	}

	/**
	 * Likewise, the vibration repeats and pause come from the vibration pattern string.
	 */
	public static int getVibrationPatternRepeats(Context context, ApplicationDatabase.Countdown countdown) {
		return getVibrationPatternRepeats(context, countdown.getVibrationPattern());
	}

	private static long getPauseBeforeRepeatVibrationPattern(Context context, String value) {
		return (value == null) ?
				ApplicationPreferences.getLong("notification-vibration-pattern-repeats-pause", ApplicationPreferences.NOTIFICATION_VIBRATION_PATTERN_REPEATS_PAUSE_DEFAULT) :
				(Long) fromStoreable(value)[1];
	}

	public static long getPauseBeforeRepeatVibrationPattern(Context context, ApplicationDatabase.Countdown countdown) {
		return getPauseBeforeRepeatVibrationPattern(context, countdown.getVibrationPattern());
	}


	/**
	 * Preference screen over the activity's static working values. The text and duration
	 * preferences open dialogs, while the sound and vibration preferences go through the
	 * superclass and the accessor overrides here.
	 */
	public static class EditCountdownFragment extends NotificationSoundAndVibrationPatternEditionFragment {
		private static final String NAME_KEY = "name";
		private static final String BEGIN_TEXT_KEY = "begin-text";
		private static final String RUNNING_TEXT_KEY = "running-text";
		private static final String DONE_TEXT_KEY = "done-text";
		private static final String DURATION_KEY = "duration";
		private static final String USE_DEFAULT_NOTIFICATION_SOUND_SETTINGS_KEY = "use-default-notification-sound-settings";
		private static final String USE_DEFAULT_NOTIFICATION_VIBRATION_SETTINGS_KEY = "use-default-notification-vibration-settings";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The preferences must be inflated before initializePreferences looks them up by key.
			addPreferencesFromResource(R.xml.countdown_preferences);
			initializePreferences();
		}

		@Override
		protected void initializePreferences() {
			super.initializePreferences();
			// Click listeners open the edit dialogs. Change listeners guard the two use-default
			// checkboxes, which are set from the static flags.
			findPreference(NAME_KEY).setOnPreferenceClickListener(this);
			findPreference(BEGIN_TEXT_KEY).setOnPreferenceClickListener(this);
			findPreference(RUNNING_TEXT_KEY).setOnPreferenceClickListener(this);
			findPreference(DONE_TEXT_KEY).setOnPreferenceClickListener(this);
			findPreference(DURATION_KEY).setOnPreferenceClickListener(this);
			findPreference(USE_DEFAULT_NOTIFICATION_SOUND_SETTINGS_KEY).setOnPreferenceChangeListener(this);
			((CheckBoxPreference)findPreference(USE_DEFAULT_NOTIFICATION_SOUND_SETTINGS_KEY)).setChecked(iUseDefaultNotificationSoundValues);
			findPreference(USE_DEFAULT_NOTIFICATION_VIBRATION_SETTINGS_KEY).setOnPreferenceChangeListener(this);
			((CheckBoxPreference)findPreference(USE_DEFAULT_NOTIFICATION_VIBRATION_SETTINGS_KEY)).setChecked(iUseDefaultVibrationPatternValues);
			// On devices without a vibrator, the use-default vibration checkbox is removed from
			// the screen.
			Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			if (! vibrator.hasVibrator()) {
				getPreferenceScreen().removePreference(findPreference(USE_DEFAULT_NOTIFICATION_VIBRATION_SETTINGS_KEY));
			}
			setNameSummary();
			setBeginTextSummary();
			setRunningTextSummary();
			setDoneTextSummary();
			setDurationSummary();
			setNotificationSoundAvailability();
			setNotificationVibrationPatternAvailability();
		}

		@Override
		protected Preference getNotificationSettingsContainer() {
			return getPreferenceScreen();
		}

		private void setNameSummary() {
			findPreference(NAME_KEY).setSummary(getNameString(getActivity(), iTimerName));
		}

		private void setBeginTextSummary() {
			findPreference(BEGIN_TEXT_KEY).setSummary(getBeginTextString(getActivity(), iTimerBeginText));
		}

		private void setRunningTextSummary() {
			findPreference(RUNNING_TEXT_KEY).setSummary(getRunningTextString(getActivity(), iTimerRunningText));
		}

		private void setDoneTextSummary() {
			findPreference(DONE_TEXT_KEY).setSummary(getDoneTextString(getActivity(), iTimerDoneText));
		}

		private void setDurationSummary() {
			findPreference(DURATION_KEY).setSummary(getDurationString(getActivity(), iDuration));
		}
		
		private void setNotificationSoundAvailability() {
			// The custom sound controls are editable only when the countdown does not use the
			// app-wide sound settings; the dependent controls follow.
			findPreference("notification-sound").setEnabled(! iUseDefaultNotificationSoundValues);
			setNotificationSoundDependencesAvailability();
		}

		private void setNotificationVibrationPatternAvailability() {
			// The IfExists variant tolerates a screen that has no vibration pattern preference.
			setPreferenceEnabledIfExists("notification-vibration-pattern", ! iUseDefaultVibrationPatternValues);
			setNotificationVibrationPatternDependencesAvailability();
		}

		/**
		 * The superclass edits sound and vibration through these accessors. They read and write
		 * the activity's static fields directly, so its changes reach finish without copying.
		 */
		@Override
		protected String getNotificationSound() {
			return iNotificationSound;
		}

		@Override
		protected void setNotificationSound(String value) {
			iNotificationSound = value;
		}

		@Override
		protected int getNotificationSoundRepeats() {
			return iNotificationSoundRepeats;
		}

		@Override
		protected void setNotificationSoundRepeats(int value) {
			iNotificationSoundRepeats = value;
		}

		@Override
		protected long getPauseBeforeRepeatNotificationSound() {
			return iPauseBeforeRepeatNotificationSound;
		}

		@Override
		protected void setPauseBeforeRepeatNotificationSound(long value) {
			iPauseBeforeRepeatNotificationSound = value;
		}

		@Override
		protected String getNotificationVibrationPattern() {
			return iVibrationPattern;
		}

		@Override
		protected void setNotificationVibrationPattern(String value) {
			iVibrationPattern = value;
		}

		@Override
		protected int getNotificationVibrationPatternRepeats() {
			return iVibrationPatternRepeats;
		}

		@Override
		protected void setNotificationVibrationPatternRepeats(int value) {
			iVibrationPatternRepeats = value;
		}

		@Override
		protected long getPauseBeforeRepeatNotificationVibrationPattern() {
			return iPauseBeforeRepeatVibrationPattern;
		}

		@Override
		protected void setPauseBeforeRepeatNotificationVibrationPattern(long value) {
			iPauseBeforeRepeatVibrationPattern = value;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (NAME_KEY.equals(preference.getKey())) {
				// Accept stores the dialog text and refreshes the summary; cancel leaves the field
				// untouched. The three text branches below work the same way and also cap the
				// input at five lines.
				MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), iTimerName, true,
						getString(R.string.countdown_name_description));
				dialog.setTitle(R.string.countdown_name_title);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								iTimerName = ((MultiEditTextDialog)dialog).getText();
								setNameSummary();
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
				dialog.show();
			} else if (BEGIN_TEXT_KEY.equals(preference.getKey())) {
				MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), iTimerBeginText, true,
						getString(R.string.countdown_begin_text_description));
				dialog.setTitle(R.string.countdown_begin_text_title);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								iTimerBeginText = ((MultiEditTextDialog)dialog).getText();
								setBeginTextSummary();
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
				dialog.setMaxLines(5);
				dialog.show();
			} else if (RUNNING_TEXT_KEY.equals(preference.getKey())) {
				MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), iTimerRunningText, true,
						getString(R.string.countdown_running_text_description));
				dialog.setTitle(R.string.countdown_running_text_title);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								iTimerRunningText = ((MultiEditTextDialog)dialog).getText();
								setRunningTextSummary();
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
				dialog.setMaxLines(5);
				dialog.show();
			} else if (DONE_TEXT_KEY.equals(preference.getKey())) {
				MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), iTimerDoneText, true,
						getString(R.string.countdown_done_text_description));
				dialog.setTitle(R.string.countdown_done_text_title);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								iTimerDoneText = ((MultiEditTextDialog)dialog).getText();
								setDoneTextSummary();
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
				dialog.setMaxLines(5);
				dialog.show();
			} else if (DURATION_KEY.equals(preference.getKey())) {
				// The dialog starts from the current duration, with COUNTDOWN_MIN_DURATION as its
				// lower bound. An accepted value is also saved as the last requested duration, so
				// the next launch without EXTRA_DURATION starts from it.
				SelectEventDurationDialog dialog = new SelectEventDurationDialog(getActivity(), iDuration, ApplicationPreferences.COUNTDOWN_MIN_DURATION);
				dialog.setTitle(R.string.countdown_duration);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								iDuration = ((SelectEventDurationDialog)dialog).getTime();
								ApplicationPreferences.putLong(LAST_REQUESTED_DURATION_VALUE_KEY, iDuration);
								setDurationSummary();
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
				dialog.show();
			} else return super.onPreferenceClick(preference);
			return false;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Unchecking a use-default box switches to custom settings, which needs a purchase.
			// Without one, the premium dialog is shown and returning false rejects the change, so
			// the box stays checked. Checking a box again skips this gate.
			if (USE_DEFAULT_NOTIFICATION_SOUND_SETTINGS_KEY.equals(preference.getKey())) {
				Boolean tmp = (Boolean)newValue;
				if ((! tmp) && (! Main.getInstance().hasPayedFor())) {
					Main.getInstance().showPremiumFeatureDialog(getActivity());
					return false;
				}
				iUseDefaultNotificationSoundValues = tmp;
				setNotificationSoundAvailability();
			} else if (USE_DEFAULT_NOTIFICATION_VIBRATION_SETTINGS_KEY.equals(preference.getKey())) {
				Boolean tmp = (Boolean)newValue;
				if ((! tmp) && (! Main.getInstance().hasPayedFor())) {
					Main.getInstance().showPremiumFeatureDialog(getActivity());
					return false;
				}
				iUseDefaultVibrationPatternValues = tmp;
				setNotificationVibrationPatternAvailability();
			} else return super.onPreferenceChange(preference, newValue);
			return true;
		}
	}
}
