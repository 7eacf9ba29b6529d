/*
 * Edits a countdown's notification sound, vibration pattern, repeat counts and pauses on a
 * preference screen, while subclasses store the values through the abstract getters and setters. A
 * subclass calls initializePreferences, which attaches this fragment as listener to six
 * preferences found by key, removes the vibration entries when the device has no vibrator, then
 * fills every summary and enabled state. A click opens a dialog, and accepting it calls the
 * matching setter before refreshing that summary and any dependent enabled states. Picking a sound
 * first needs external storage read permission and then runs through a ringtone dialog whose
 * result comes back through onActivityResult.
 */
package com.briravex.countdowns;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.RingtoneSelectionDialog;
import com.briravex.utilities.EnhancedVibrator;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StringUtilities;

public abstract class NotificationSoundAndVibrationPatternEditionFragment extends PreferenceFragment implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Request codes that let onActivityResult and onRequestPermissionsResult tell their own
	 * callbacks apart from others delivered to this fragment.
	 */
	private static final int SHOWING_RINGTONE_SELECTION_DIALOG = 101;
	private static final int REQUESTING_PERMISSIONS_NEEDED_TO_SELECT_RINGTONE = 108;
	
	/**
	 * Created in onCreate and reused by selectNotificationSound and onActivityResult, so the
	 * instance that opened the picker is the one given its result.
	 */
	private RingtoneSelectionDialog iRingtoneSelectionDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once per fragment creation with the alarm ringtone type; a click before onCreate
		// would find this field still null.
		iRingtoneSelectionDialog = new RingtoneSelectionDialog(
				RingtoneManager.TYPE_ALARM, true, true);
	}
	/**
	 * Does nothing when the key is absent, which is the normal case for the vibration keys once
	 * removeVibrationSettings has run.
	 */
	protected void setPreferenceSummaryIfExists(String preferenceKey, String summary) {
		Preference preference = findPreference(preferenceKey);
		if (preference != null) preference.setSummary(summary);
	}
	
	protected void setPreferenceEnabledIfExists(String preferenceKey, boolean enabled) {
		Preference preference = findPreference(preferenceKey);
		if (preference != null) preference.setEnabled(enabled);
	}
	
	/**
	 * The three sound keys are looked up without null checks, so they must exist in the loaded
	 * preferences before this is called.
	 */
	protected void initializePreferences() {
		findPreference("notification-sound").setOnPreferenceClickListener(this);
		findPreference("notification-sound").setOnPreferenceChangeListener(this);
		findPreference("notification-sound-repeats").setOnPreferenceClickListener(this);
		findPreference("notification-sound-repeats-pause").setOnPreferenceClickListener(this);
		findPreference("notification-vibration-pattern").setOnPreferenceClickListener(this);
		findPreference("notification-vibration-pattern-repeats").setOnPreferenceClickListener(this);
		findPreference("notification-vibration-pattern-repeats-pause").setOnPreferenceClickListener(this);
		// Removal runs before the summary and availability setters, so the vibration ones find no
		// preference and skip through their IfExists or null-checked paths.
		if (! EnhancedVibrator.hasVibrator(getActivity())) removeVibrationSettings();
		setNotificationSoundSummary();
		setNotificationSoundRepeatsSummary();
		setNotificationSoundRepeatsPauseSummary();
		setNotificationSoundDependencesAvailability();
		setNotificationVibrationPatternSummary();
		setNotificationVibrationPatternRepeatsSummary();
		setNotificationVibrationPatternRepeatsPauseSummary();
		setNotificationVibrationPatternDependencesAvailability();
	}
	
	/**
	 * Only a PreferenceScreen or PreferenceCategory container is handled; any other type leaves
	 * the vibration entries in place.
	 */
	private void removeVibrationSettings() {
		String keys[] = new String[] {"notification-vibration-pattern","notification-vibration-pattern-repeats","notification-vibration-pattern-repeats-pause"};
		Preference container = getNotificationSettingsContainer();
		if (container instanceof PreferenceScreen) {
			for (String key : keys) ((PreferenceScreen) container).removePreference(findPreference(key));
		} else if (container instanceof PreferenceCategory) {
			for (String key : keys) ((PreferenceCategory) container).removePreference(findPreference(key));
		}
	}
	
	/**
	 * Supplied by the subclass as the group that directly holds the three vibration preferences,
	 * since removal goes through that parent.
	 */
	protected abstract Preference getNotificationSettingsContainer();

	/**
	 * Repeats are enabled only while the sound preference is enabled and a sound is set; the pause
	 * also needs repeats other than 1, so 1 disables it while 3 or -1 (until dismissed) enable it.
	 */
	protected void setNotificationSoundDependencesAvailability() {
		String value = getNotificationSound();
		int repeats = getNotificationSoundRepeats();
		Preference preference = findPreference("notification-sound");
		findPreference("notification-sound-repeats").setEnabled(preference.isEnabled() && (value != null) && !value.isEmpty());
		findPreference("notification-sound-repeats-pause").setEnabled(preference.isEnabled() && (value != null) && !value.isEmpty() && (repeats != 1));
	}

	/**
	 * A set sound shows its title, or the stored string itself when getSoundTitle returns null; a
	 * null or empty value shows the none text.
	 */
	protected void setNotificationSoundSummary() {
		String summary = getNotificationSound();
		if ((summary != null) && !summary.isEmpty()) {
			String tmp = RingtoneSelectionDialog.getSoundTitle(getActivity(), summary);
			if (tmp != null) summary = tmp;
		} else {
			summary = getString(R.string.notification_sound_none);
		}
		findPreference("notification-sound").setSummary(summary);
	}
	
	/**
	 * A negative count reads as until dismissed; otherwise the count selects the plural form and
	 * fills it, so 3 gives the form for 3 with 3 inserted.
	 */
	protected void setNotificationSoundRepeatsSummary() {
		int repeats = getNotificationSoundRepeats();
		findPreference("notification-sound-repeats").setSummary(
				repeats < 0 ? getString(R.string.notification_sound_repeats_until_dismissed) :
					getResources().getQuantityString(R.plurals.notification_sound_repeats, repeats, repeats));
	}
	
	/**
	 * The pause is stored in milliseconds and shown in whole seconds, truncated by integer
	 * division: 2500 shows as 2; any negative value means no pause.
	 */
	protected void setNotificationSoundRepeatsPauseSummary() {
		long pause = getPauseBeforeRepeatNotificationSound();
		Preference preference = findPreference("notification-sound-repeats-pause");
        if (pause < 0) {
    		preference.setSummary(getString(R.string.pause_before_repeat_notification_sound_none));
        } else {
    		preference.setSummary(getResources().getQuantityString(R.plurals.pause_before_repeat_notification_sound,
    				(int) (pause / 1000), (pause / 1000)));
        }
	}
	
	/**
	 * Contract used throughout: a negative repeat count means repeat until dismissed, a negative
	 * pause means no pause, pauses are in milliseconds, and an empty sound or pattern means none.
	 */
	protected abstract String getNotificationSound();
	protected abstract int getNotificationSoundRepeats();
	protected abstract long getPauseBeforeRepeatNotificationSound();
	protected abstract String getNotificationVibrationPattern();
	protected abstract int getNotificationVibrationPatternRepeats();
	protected abstract long getPauseBeforeRepeatNotificationVibrationPattern();
	
	protected abstract void setNotificationSound(String sound);
	protected abstract void setNotificationSoundRepeats(int repeats);
	protected abstract void setPauseBeforeRepeatNotificationSound(long pause);
	protected abstract void setNotificationVibrationPattern(String pattern);
	protected abstract void setNotificationVibrationPatternRepeats(int repeats);
	protected abstract void setPauseBeforeRepeatNotificationVibrationPattern(long pause);

	/**
	 * Same rules as the sound version, but guarded because the vibration preferences may have been
	 * removed.
	 */
	protected void setNotificationVibrationPatternDependencesAvailability() {
		String pattern = getNotificationVibrationPattern();
		int repeats = getNotificationVibrationPatternRepeats();
		Preference preference = findPreference("notification-vibration-pattern");
		if (preference != null) {
			setPreferenceEnabledIfExists("notification-vibration-pattern-repeats",preference.isEnabled() && (pattern != null) && !pattern.isEmpty());
			setPreferenceEnabledIfExists("notification-vibration-pattern-repeats-pause",preference.isEnabled() && (pattern != null) && !pattern.isEmpty() && (repeats != 1));
		}
	}
	
	/**
	 * A non-empty pattern is shown as its raw comma-separated text; only null or empty is replaced
	 * by the none text.
	 */
	protected void setNotificationVibrationPatternSummary() {
		String summary = getNotificationVibrationPattern();
		if ((summary != null) && !summary.isEmpty()) {
		} else {
			summary = getString(R.string.notification_vibration_pattern_none);
		}
		setPreferenceSummaryIfExists("notification-vibration-pattern", summary);
	}
	
	protected void setNotificationVibrationPatternRepeatsSummary() {
		int repeats = getNotificationVibrationPatternRepeats();
		setPreferenceSummaryIfExists("notification-vibration-pattern-repeats",
				repeats < 0 ? getString(R.string.notification_vibration_pattern_repeats_until_dismissed) :
					getResources().getQuantityString(R.plurals.notification_vibration_repeats, repeats, repeats));
	}
	
	protected void setNotificationVibrationPatternRepeatsPauseSummary() {
		String summary;
		long pause = getPauseBeforeRepeatNotificationVibrationPattern();
        if (pause < 0) {
    		summary = getString(R.string.pause_before_repeat_notification_vibration_pattern_none);
        } else {
    		summary = getResources().getQuantityString(R.plurals.pause_before_repeat_notification_vibration_pattern,
    				(int) (pause / 1000), (pause / 1000));
        }
		setPreferenceSummaryIfExists("notification-vibration-pattern-repeats-pause", summary);
	}
	/**
	 * The current sound is handed to the dialog, and the request code routes the picker's result
	 * back through onActivityResult.
	 */
	private void selectNotificationSound(Preference preference) {
		iRingtoneSelectionDialog.show(getActivity(), getNotificationSound(),
				SHOWING_RINGTONE_SELECTION_DIALOG, preference, preference.getTitle().toString());
	}
	
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		// Dispatches on the preference key; keys not listed fall through with no action.
		if ("notification-sound".equals(preference.getKey())) {
			// Without the permission, the request is sent instead and the picker is opened later
			// from onRequestPermissionsResult.
			if (PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
				selectNotificationSound(preference);
			} else {
				PermissionUtilities.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUESTING_PERMISSIONS_NEEDED_TO_SELECT_RINGTONE);
			}
		} else if ("notification-sound-repeats".equals(preference.getKey())) {
			int value = getNotificationSoundRepeats();
			// The stored sign becomes the checkbox state and its magnitude the starting count, so
			// -5 opens checked at 5.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(
					getActivity(), preference.getTitle().toString(),
					getString(R.string.notification_sound_repeats_description),
					getString(R.string.repeat_until_notification_dismissed),
					(value < 0), true, 1, Math.abs(value),
					16, 1, R.plurals.times);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int progress = ((RangedIntegerSelectionDialog) dialog).getProgress();
					// Encodes the checkbox back into the sign: 4 with the box checked is stored as
					// -4, which the summary reads as until dismissed.
					if (((RangedIntegerSelectionDialog) dialog).isChecked()) progress *= -1;
					setNotificationSoundRepeats(progress);
					setNotificationSoundRepeatsSummary();
					// Refreshed because switching to or from a count of 1 changes whether the
					// pause preference is enabled.
					setNotificationSoundDependencesAvailability();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("notification-sound-repeats-pause".equals(preference.getKey())) {
			long value = getPauseBeforeRepeatNotificationSound();
			// The dialog works in seconds, so a stored -3000 opens checked at 3.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(
					getActivity(), preference.getTitle().toString(),
					getString(R.string.pause_before_repeat_notification_sound_description),
					getString(R.string.pause_before_repeat_notification_sound_none_checkbox),
					(value < 0), true, 1, (int) (Math.abs(value) / 1000),
					30, 1, R.plurals.seconds);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int progress = ((RangedIntegerSelectionDialog) dialog).getProgress();
					if (((RangedIntegerSelectionDialog) dialog).isChecked()) progress *= -1;
					// Multiplying by 1000L converts seconds back to milliseconds in long
					// arithmetic: 3 checked is stored as -3000.
					setPauseBeforeRepeatNotificationSound(progress * 1000L);
					setNotificationSoundRepeatsPauseSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("notification-vibration-pattern".equals(preference.getKey())) {
			String value = getNotificationVibrationPattern();
			// Edits the pattern as free comma-separated text, checked by the button state listener
			// below.
			MultiEditTextDialog dialog = new MultiEditTextDialog(
					getActivity(), value, true, getString(R.string.notification_vibration_pattern_description));
			dialog.setTitle(preference.getTitle());
			// The Try handler is attached to the button itself once the dialog is shown, rather
			// than through the neutral DialogInterface listener, which is set to null.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					((MultiEditTextDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The leading 0 is the delay before the first vibration, so
							// "200,100,300" becomes {0,200,100,300}: on 200 ms, off 100, on 300,
							// played once because of -1; parsing or vibrator errors are only
							// logged.
							try {
								((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(StringUtilities.
										getLongs(String.format("0,%s", ((MultiEditTextDialog) dialog).getText()),","), -1);
							} catch (Exception e) { LogUtilities.show(this, e); }
						}
					});
				}
			});
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the raw text; the validator has already checked that every
					// comma-separated piece parses as a long.
					setNotificationVibrationPattern(((MultiEditTextDialog) dialog).getText());
					setNotificationVibrationPatternSummary();
					setNotificationVibrationPatternDependencesAvailability();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.try_button), (DialogInterface.OnClickListener) null);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			// Lowers the state to false when any piece fails to parse, so "100,abc" fails; empty
			// text skips the loop and passes the state through, but Try stays disabled.
			dialog.setOnButtonStateChanged(new MultiEditTextDialog.OnButtonStateChanged() {
				@Override
				public boolean onButtonStateChanged(MultiEditTextDialog dialog, boolean currentState) {
					String text = dialog.getText();
					if (currentState && (text != null) && !text.isEmpty()) {
						for (String value : text.split(",")) {
							if (!StringUtilities.isLong(value)) {
								currentState = false;
								break;
							}
						}
					}
					// Try is enabled only for valid, non-empty text, so a pattern is played only
					// after it has passed the parse check.
					dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(currentState && (text != null) && !text.isEmpty());
					return currentState;
				}
			});
			dialog.show();
		} else if ("notification-vibration-pattern-repeats".equals(preference.getKey())) {
			int value = getNotificationVibrationPatternRepeats();
			// Same sign encoding as the sound repeats: negative means until dismissed, with a
			// starting count of the magnitude.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(
					getActivity(), preference.getTitle().toString(),
					getString(R.string.notification_vibration_pattern_repeats_description),
					getString(R.string.repeat_until_notification_dismissed),
					(value < 0), true, 1, Math.abs(value),
					16, 1, R.plurals.times);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int progress = ((RangedIntegerSelectionDialog) dialog).getProgress();
					if (((RangedIntegerSelectionDialog) dialog).isChecked()) progress *= -1;
					setNotificationVibrationPatternRepeats(progress);
					setNotificationVibrationPatternRepeatsSummary();
					// Refreshed because a count of 1 disables the vibration pause preference.
					setNotificationVibrationPatternDependencesAvailability();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("notification-vibration-pattern-repeats-pause".equals(preference.getKey())) {
			long value = getPauseBeforeRepeatNotificationVibrationPattern();
			// Stored milliseconds become whole seconds for the dialog, as for the sound pause.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(
					getActivity(), preference.getTitle().toString(),
					getString(R.string.pause_before_repeat_notification_vibration_pattern_description),
					getString(R.string.pause_before_repeat_notification_vibration_pattern_none_checkbox),
					(value < 0), true, 1, (int) (Math.abs(value) / 1000),
					30, 1, R.plurals.seconds);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int progress = ((RangedIntegerSelectionDialog) dialog).getProgress();
					if (((RangedIntegerSelectionDialog) dialog).isChecked()) progress *= -1;
					// Seconds are converted back to milliseconds, and a checked box makes the
					// value negative, meaning no pause.
					setPauseBeforeRepeatNotificationVibrationPattern(progress * 1000L);
					setNotificationVibrationPatternRepeatsPauseSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
		// False is returned for every key, handled or not, so the preference's own click handling
		// still runs after the dialog opens.
		return false; // Return true to indicate you have handled this event.
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		if ("notification-sound".equals(preference.getKey())) {
			// Only the sound key is handled; a null value is stored as an empty string, which the
			// summary and availability code treat as no sound.
			setNotificationSound(value == null ? "" : (String) value);
			setNotificationSoundSummary();
			setNotificationSoundDependencesAvailability();
		}
		return true; // Return true to update state
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Opens the picker once the request for this code has been answered with the permission
		// granted; a denial leaves the picker closed.
		if ((requestCode == REQUESTING_PERMISSIONS_NEEDED_TO_SELECT_RINGTONE) && PermissionUtilities.permissionsGranted(permissions, results)) selectNotificationSound(findPreference("notification-sound"));
	}

	/**
	 * Only the ringtone request code with RESULT_OK is passed on to the dialog; other codes and
	 * cancelled or failed results are ignored here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SHOWING_RINGTONE_SELECTION_DIALOG) {
			if (resultCode == Activity.RESULT_OK) iRingtoneSelectionDialog.onActivityResult(requestCode, resultCode, data);
		}
	}
}
