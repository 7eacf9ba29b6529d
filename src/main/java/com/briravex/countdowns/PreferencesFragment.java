/*
 * Builds the app's main settings screen on top of an inherited editor for notification sound and
 * vibration. It wires the listed preferences to this fragment's click and change handlers, keeps
 * their summaries in step with values in ApplicationPreferences, and stores edited values there
 * through the overridden accessors. Backup and restore run as staged chains, each stage either
 * skipping or showing a warning dialog that calls the next stage, and end in an asynchronous task.
 * After a restore, the fragment is recreated so that the screen reflects the restored settings.
 * Permission requests re-enter these flows from onRequestPermissionsResult.
 */
package com.briravex.countdowns;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StringUtilities;

import java.io.File;

/**
 * Each handler compares the preference key and passes any key it does not know to the parent
 * class, so the parent's own preferences keep working.
 */
public class PreferencesFragment extends NotificationSoundAndVibrationPatternEditionFragment {
	
	private static final String NOTIFICATION_SETTINGS_KEY = "notification-settings";
	private static final String BACKUP_APP_DATA_KEY = "backup-app-data";
	private static final String RESTORE_APP_DATA_KEY = "restore-app-data";
	private static final String BUY_IT_KEY = "buy-it";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
	private static final String USER_DATA_POLICY_KEY = "user-data-policy";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
	private static final String APP_VERSION_KEY = "app-version";

	/**
	 * Counts taps on the version entry; a promo code prompt appears on every seventh tap. The
	 * counter lives in this instance only, so it starts again at zero whenever the fragment is
	 * recreated.
	 */
	private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
	private int iAppVersionKeyClicks = 0;
	
	/**
	 * Flags set to true when the user ticks the "don't show anymore" box on the matching warning;
	 * once set, that warning stage is skipped.
	 */
	private static final String BYPASS_BACKUP_FILE_WILL_BE_OVERWRITTEN_ADVERTISEMENT_DIALOG_KEY = "bypass-backup-file-will-be-overwritten-advertisement-dialog";
	private static final String BYPASS_BACKUP_STORED_IN_SDCARD_ADVERTISEMENT_DIALOG_KEY = "bypass-backup-stored-in-sdcard-advertisement-dialog";
	private static final String BYPASS_RESTORE_IN_DIFFERENT_DEVICE_MAY_RESULT_IN_UNAVAILABLE_SOUNDS_ADVERTISEMENT_DIALOG_KEY = "bypass-restore-in-different-device-may-result-in-unavailable-sounds-advertisement-dialog";
	private static final String BYPASS_RESTORE_WILL_OVERWRITE_CURRENT_SETTINGS_ADVERTISEMENT_DIALOG_KEY = "bypass-restore-will-overwrite-current-settings-advertisement-dialog";
	
	/**
	 * Path relative to the external storage root; getBackupFile joins the two.
	 */
	private static final String BACKUP_LOCAL_FILENAME = "CountDowns/data.bin";
	private static final String DEBUG_MODE_KEY = "debug-mode";
	
	/**
	 * Request codes that let onRequestPermissionsResult tell the debug-mode permission flow from
	 * the backup flow.
	 */
	private static final int REQUESTING_PERMISSIONS_NEEDED_TO_DEBUG_APP = 107;
	private static final int REQUESTING_PERMISSIONS_NEEDED_TO_BACKUP_APP_DATA = 106;
	
	/**
	 * The preference XML must be inflated before initializePreferences runs, because every
	 * findPreference call there expects the keys to exist.
	 */
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_preferences);
		initializePreferences();
	}
	
	/**
	 * Recomputed on each resume because storage permission, the backup file and the logging state
	 * can all change while the screen is hidden.
	 */
	public void onResume () {
		super.onResume();
		setRestoreAppDataSummary();
		setDebugModeSummary();
	}

	/**
	 * Besides attaching listeners, this sets the first summaries of the sound-stream, volume and
	 * increase-time entries, since those only update again when their dialogs are accepted.
	 */
	protected void initializePreferences () {
		super.initializePreferences();
		this.findPreference("notification-sound-stream").setOnPreferenceClickListener(this);
		this.findPreference("notification-sound-volume").setOnPreferenceClickListener(this);
		this.findPreference("notification-sound-volume-increase-time").setOnPreferenceClickListener(this);
		this.findPreference(BACKUP_APP_DATA_KEY).setOnPreferenceClickListener(this);
		this.findPreference(RESTORE_APP_DATA_KEY).setOnPreferenceClickListener(this);
		this.findPreference(DEBUG_MODE_KEY).setOnPreferenceChangeListener(this);
		((CheckBoxPreference) this.findPreference(DEBUG_MODE_KEY)).setChecked(LogUtilities.isLoggingToFile());
		// In a debug release that already holds write permission, the toggle is greyed out.
		if (Main.isDebugRelease(getActivity()) && PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) findPreference(DEBUG_MODE_KEY).setEnabled(false);
		this.findPreference(BUY_IT_KEY).setOnPreferenceClickListener(this);
		// Buying is offered only when a purchase is possible and has not already been made.
		this.findPreference(BUY_IT_KEY).setEnabled(Main.getInstance().canBuyProVersion() && (! Main.getInstance().hasPayedFor()));
		this.findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
		this.findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
		this.findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
		this.findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
		// Appends the pro label to the version summary taken from the XML.
		if (Main.getInstance().canUseProFeatures()) this.findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
		this.findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
		setNotificationSoundStreamSummary();
		setNotificationSoundVolumeSummary();
		setNotificationSoundVolumeIncreaseGraduallySummary();
	}
	
	/**
	 * Gives the inherited code the preference that groups the notification settings.
	 */
	protected Preference getNotificationSettingsContainer () {
		return this.findPreference(NOTIFICATION_SETTINGS_KEY);
	}
	
	@SuppressWarnings("deprecation")
	private void recreateActivity (int step) {
		if (step == 1) {
			if ((! ApplicationPreferences.getBoolean(BYPASS_RESTORE_IN_DIFFERENT_DEVICE_MAY_RESULT_IN_UNAVAILABLE_SOUNDS_ADVERTISEMENT_DIALOG_KEY, false)) &&
					      (! StringUtilities.equals(ApplicationPreferences.getString("device-id", null), ApplicationPreferences.getDeviceId()))) {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.restore_in_a_different_device_may_result_in_unavailable_sounds_warning), false);
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_RESTORE_IN_DIFFERENT_DEVICE_MAY_RESULT_IN_UNAVAILABLE_SOUNDS_ADVERTISEMENT_DIALOG_KEY, true);
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss (DialogInterface dialog) {
						recreateActivity(2);
					}
				});
				dialog.show();
			}else recreateActivity(2);
		}else if (step == 2) {
			// This can run from a dialog dismissal after the fragment was detached, so recreation
			// only happens while it is attached and the activity is not finishing.
			if (isAdded() && (! getActivity().isFinishing()))
				((PreferencesActivity) getActivity()).recreateCurrentFragment();
		}
	}	

	/**
	 * The stream and volume entries need a non-empty sound. The gradual increase entry also needs
	 * a volume other than 0, so a volume of 0 greys it out.
	 */
	protected void setNotificationSoundDependencesAvailability() {
		super.setNotificationSoundDependencesAvailability();
		String sound = getNotificationSound();
		boolean soundSet = ((sound != null) && (! sound.isEmpty()));
		this.findPreference("notification-sound-stream").setEnabled(soundSet);
		this.findPreference("notification-sound-volume").setEnabled(soundSet);
		int volume = ApplicationPreferences.getInteger("notification-sound-volume", ApplicationPreferences.NOTIFICATION_SOUND_VOLUME_DEFAULT);
		this.findPreference("notification-sound-volume-increase-time").setEnabled(soundSet && (volume != 0));
	}
	
	/**
	 * Linear search for the stored stream value; on a match, i is set to the array length to leave
	 * the loop. If no logical value matches, the summary is left as it was.
	 */
	private void setNotificationSoundStreamSummary () {
		String mode = ApplicationPreferences.getString("notification-sound-stream", ApplicationPreferences.NOTIFICATION_SOUND_STREAM_DEFAULT);
		for (int i = 0; i < ApplicationPreferences.NOTIFICATION_SOUND_STREAM_LOGICAL_VALUES.length; i ++) {
			if (ApplicationPreferences.NOTIFICATION_SOUND_STREAM_LOGICAL_VALUES[i].equals(mode)) {
				this.findPreference("notification-sound-stream").setSummary(
						ApplicationPreferences.NOTIFICATION_SOUND_STREAM_DESCRIPTIONS[i]);
				i = ApplicationPreferences.NOTIFICATION_SOUND_STREAM_LOGICAL_VALUES.length;
			}
		}
	}

	/**
	 * A negative stored volume means "none". Otherwise the value is clamped into [MIN_VOLUME,
	 * MAX_VOLUME] before display, so a stored value above the maximum shows as the maximum,
	 * followed by the range limits.
	 */
	private void setNotificationSoundVolumeSummary () {
		int volume = ApplicationPreferences.getInteger("notification-sound-volume", ApplicationPreferences.NOTIFICATION_SOUND_VOLUME_DEFAULT);
		if (volume < 0) this.findPreference("notification-sound-volume").setSummary(R.string.notification_sound_volume_none);
		else this.findPreference("notification-sound-volume").setSummary(getString(R.string.notification_sound_volume_value,
				Integer.valueOf(Math.max(ApplicationPreferences.MIN_VOLUME, Math.min(ApplicationPreferences.MAX_VOLUME, volume))), Integer.valueOf(ApplicationPreferences.MIN_VOLUME), Integer.valueOf(ApplicationPreferences.MAX_VOLUME)));
	}

	/**
	 * The time is stored in milliseconds, with a negative value meaning "none". For example, 15000
	 * gives 15, which selects the plural form and fills the count.
	 */
	private void setNotificationSoundVolumeIncreaseGraduallySummary () {
		long time = ApplicationPreferences.getLong(
				"notification-sound-volume-increase-time",
				ApplicationPreferences.NOTIFICATION_SOUND_VOLUME_INCREASE_TIME_DEFAULT);
		if (time < 0) this.findPreference("notification-sound-volume-increase-time").setSummary(R.string.notification_sound_volume_increase_time_none);
		else this.findPreference("notification-sound-volume-increase-time").setSummary(
				getResources().getQuantityString(R.plurals.notification_sound_volume_increase_time, (int) (time / 1000), Integer.valueOf((int) (time / 1000))));
	}

	/**
	 * These accessors let the inherited sound and vibration editor read and write the app-wide
	 * keys. Each getter falls back to the matching default in ApplicationPreferences.
	 */
	protected String getNotificationSound() {
		return ApplicationPreferences.getString("notification-sound", ApplicationPreferences.NOTIFICATION_SOUND_DEFAULT);
	}

	protected void setNotificationSound(String sound) {
		ApplicationPreferences.putString("notification-sound", sound);
	}

	protected int getNotificationSoundRepeats() {
		return ApplicationPreferences.getInteger("notification-sound-repeats", ApplicationPreferences.NOTIFICATION_SOUND_REPEATS_DEFAULT);
	}

	protected void setNotificationSoundRepeats(int repeats) {
		ApplicationPreferences.putInteger("notification-sound-repeats", repeats);
	}

	protected long getPauseBeforeRepeatNotificationSound() {
		return ApplicationPreferences.getLong("notification-sound-repeats-pause", ApplicationPreferences.NOTIFICATION_SOUND_REPEATS_PAUSE_DEFAULT);
	}

	protected void setPauseBeforeRepeatNotificationSound(long pause) {
		ApplicationPreferences.putLong("notification-sound-repeats-pause", pause);
	}

	protected String getNotificationVibrationPattern() {
		return ApplicationPreferences.getString("notification-vibration-pattern", ApplicationPreferences.NOTIFICATION_VIBRATION_PATTERN_DEFAULT);
	}

	protected void setNotificationVibrationPattern(String pattern) {
		ApplicationPreferences.putString("notification-vibration-pattern", pattern);
	}

	protected int getNotificationVibrationPatternRepeats() {
		return ApplicationPreferences.getInteger("notification-vibration-pattern-repeats", ApplicationPreferences.NOTIFICATION_VIBRATION_PATTERN_REPEATS_DEFAULT);
	}

	protected void setNotificationVibrationPatternRepeats(int repeats) {
		ApplicationPreferences.putInteger("notification-vibration-pattern-repeats", repeats);
	}

	protected long getPauseBeforeRepeatNotificationVibrationPattern() {
		return ApplicationPreferences.getLong("notification-vibration-pattern-repeats-pause", ApplicationPreferences.NOTIFICATION_VIBRATION_PATTERN_REPEATS_PAUSE_DEFAULT);
	}

	protected void setPauseBeforeRepeatNotificationVibrationPattern(long pause) {
		ApplicationPreferences.putLong("notification-vibration-pattern-repeats-pause", pause);
	}
	
	/**
	 * The file is built afresh from the current external storage root on each call; it may not
	 * exist yet.
	 */
	private File getBackupFile () {
		return new File(String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), BACKUP_LOCAL_FILENAME));
	}
	
	/**
	 * Called from the task's completion callback, which can arrive after detachment, so the
	 * summary is only touched while attached.
	 */
	private void setRestoreAppDataAvailability () {
		if (isAdded()) setRestoreAppDataSummary();
	}
	
	/**
	 * Restore has no permission check of its own at click time. It relies on this method to
	 * disable the entry when read permission is missing. When permission is present, the entry is
	 * enabled only if the backup file exists, and the summary then shows the file's last-modified
	 * time.
	 */
	private void setRestoreAppDataSummary () {
		if (! PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
			findPreference(RESTORE_APP_DATA_KEY).setSummary(R.string.restore_settings_summary_no_permission);
			findPreference(RESTORE_APP_DATA_KEY).setEnabled(false);
		}else {
			File f = getBackupFile();
			findPreference(RESTORE_APP_DATA_KEY).setSummary((f.exists() ? getString(R.string.restore_settings_summary,
					DateTimeUtilities.getStringDateTime(getActivity(), 0, f.lastModified(), false)) : getString(R.string.restore_settings_summary_none)));
			findPreference(RESTORE_APP_DATA_KEY).setEnabled(f.exists());
		}
	}
	
	/**
	 * The "on" summary names the current log file so the user can find it.
	 */
	private void setDebugModeSummary () {
		String summary;
		if (LogUtilities.isLoggingToFile()) summary = getString(R.string.debug_mode_summary_on, LogUtilities.getLogFilename(getActivity()));
		else summary = getString(R.string.debug_mode_summary_off);
		findPreference(DEBUG_MODE_KEY).setSummary(summary);
	}
	
	/**
	 * Stage 1 warns that the backup goes to external storage. Stage 2 warns about overwriting only
	 * if a previous backup exists. Stage 3 starts the task with the file passed in object. A
	 * cancel button has no listener, so pressing it ends the chain at that stage.
	 */
	private void backupAppData (int step, Object object) {
		if (step == 1) {
			if (ApplicationPreferences.getBoolean(BYPASS_BACKUP_STORED_IN_SDCARD_ADVERTISEMENT_DIALOG_KEY, false)) backupAppData(2, null);
			else {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.backup_settings_stored_in_sdcard_warning), false);
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_BACKUP_STORED_IN_SDCARD_ADVERTISEMENT_DIALOG_KEY, true);
						backupAppData(2, null);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		}else if (step == 2) {
			// Effectively final, so the anonymous listener can capture it and hand it to stage 3.
			File backup_file = getBackupFile();
			if (backup_file.exists()) {
				if (ApplicationPreferences.getBoolean(BYPASS_BACKUP_FILE_WILL_BE_OVERWRITTEN_ADVERTISEMENT_DIALOG_KEY, false)) backupAppData(3, backup_file);
				else {
					ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.backup_settings_will_be_overwritten_warning), false);
					dialog.setTitle(R.string.warning);
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_BACKUP_FILE_WILL_BE_OVERWRITTEN_ADVERTISEMENT_DIALOG_KEY, true);
							backupAppData(3, backup_file);
						}
					});
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
					dialog.show();
				}
			}else backupAppData(3, backup_file);
		}else if (step == 3) AsyncTaskUtilities.execute(new BackupAppDataTask((File) object));
	}
	
	/**
	 * Stage 1 warns that current settings will be replaced. Stage 2 deals with a running service.
	 * Stage 3 receives a Boolean in object saying whether to stop the service before restoring.
	 */
	private void restoreAppData (int step, Object object) {
		if (step == 1) {
			if (ApplicationPreferences.getBoolean(BYPASS_RESTORE_WILL_OVERWRITE_CURRENT_SETTINGS_ADVERTISEMENT_DIALOG_KEY, false)) restoreAppData(2, null);
			else {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.restore_settings_will_overwritte_current_settings_warning), false);
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_RESTORE_WILL_OVERWRITE_CURRENT_SETTINGS_ADVERTISEMENT_DIALOG_KEY, true);
						restoreAppData(2, null);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		}else if (step == 2) {
			// When the service is running, "continue" passes false and keeps the service running;
			// "abort" passes true, which stops it in stage 3. Neutral cancels the restore.
			if (MainService.isRunning(getActivity())) {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.question_about_stop_running_countdown_dataset_after_restore_settings));
				dialog.setTitle(R.string.information);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						restoreAppData(3, Boolean.valueOf(false));
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.abort_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						restoreAppData(3, Boolean.valueOf(true));
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}else restoreAppData(3, Boolean.valueOf(false));
		}else if (step == 3) {
			if (((Boolean) object).booleanValue()) MainService.stopService(getActivity());
			// The flags are passed as operateAppSettings and operateAppDatabases, and this is
			// what turns the backup task into a restore.
			AsyncTaskUtilities.execute(new BackupAppDataTask(getBackupFile(), true, true));
		}
	}
	
	/**
	 * Only the first chain handles the sound and backup keys. The second chain handles the
	 * remaining keys, and any unknown key goes to super. For handled keys the method returns
	 * false.
	 */
	public boolean onPreferenceClick (Preference preference){
		if ("notification-sound-stream".equals(preference.getKey())) {
			// The dialog is given the display descriptions and logical values as parallel arrays,
			// with the current value preselected. Accepting stores the chosen logical value and
			// refreshes the summary.
			ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), ApplicationPreferences.NOTIFICATION_SOUND_STREAM_DESCRIPTIONS,
					ApplicationPreferences.NOTIFICATION_SOUND_STREAM_LOGICAL_VALUES, ApplicationPreferences.getString("notification-sound-stream",
							ApplicationPreferences.NOTIFICATION_SOUND_STREAM_DEFAULT), null);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.putString("notification-sound-stream", ((ListSelectionDialog) dialog).getSelected());
					setNotificationSoundStreamSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}else if ("notification-sound-volume".equals(preference.getKey())) {
			int volume = ApplicationPreferences.getInteger("notification-sound-volume", ApplicationPreferences.NOTIFICATION_SOUND_VOLUME_DEFAULT); 
			// The "none" state is folded into the sign. A negative stored value opens with the box
			// checked, and Math.abs keeps the last level; for example, -7 opens checked at 7.
			// Accepting checked at 7 stores -7 again, and the dependent entries are re-evaluated.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), preference.getTitle().toString(),
					getString(R.string.notification_sound_volume_description), getString(R.string.notification_sound_volume_none),
					(volume < 0), true, ApplicationPreferences.MIN_VOLUME, Math.abs(volume), ApplicationPreferences.MAX_VOLUME, 1, 0);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					RangedIntegerSelectionDialog selector = (RangedIntegerSelectionDialog) dialog;
					int value = selector.getProgress();
					ApplicationPreferences.putInteger("notification-sound-volume", (selector.isChecked() ? (value * - 1) : value));
					setNotificationSoundVolumeSummary();
					setNotificationSoundDependencesAvailability();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}else if ("notification-sound-volume-increase-time".equals(preference.getKey())) {
			long time = ApplicationPreferences.getLong("notification-sound-volume-increase-time",
					ApplicationPreferences.NOTIFICATION_SOUND_VOLUME_INCREASE_TIME_DEFAULT);
			// The selector works in seconds from 5 to 30 in steps of 5, while the stored value is
			// in milliseconds with the sign meaning "none". For example, 20 unchecked stores
			// 20000, and 20 checked stores -20000.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), preference.getTitle().toString(),
					getString(R.string.notification_sound_volume_increase_time_description), getString(R.string.notification_sound_volume_increase_time_none), (time < 0),
					true, 5, (int) (Math.abs(time) / 1000), 30, 5, R.plurals.seconds);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					RangedIntegerSelectionDialog selector = (RangedIntegerSelectionDialog) dialog;
					int value = selector.getProgress();
					ApplicationPreferences.putLong("notification-sound-volume-increase-time", 1000L * (selector.isChecked() ? (value * - 1) : value));
					setNotificationSoundVolumeIncreaseGraduallySummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}else if (BACKUP_APP_DATA_KEY.equals(preference.getKey())) {
			// Both read and write access are required. If either is missing, a permission request
			// is made, and the flow resumes at stage 1 only when onRequestPermissionsResult sees
			// it granted.
			if (! PermissionUtilities.permissionsGranted(getActivity(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
				PermissionUtilities.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUESTING_PERMISSIONS_NEEDED_TO_BACKUP_APP_DATA);
			}else backupAppData(1, null);
		}else if (RESTORE_APP_DATA_KEY.equals(preference.getKey())) restoreAppData(1, null);
		if (BUY_IT_KEY.equals(preference.getKey())) Main.getInstance().buyProVersion(getActivity());
		else if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
			// Opens the developer's listing in an outside viewer as a new task.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		}else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "http://developer.example/android-apps-privacy.html#user-data-policy");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}else if (CHANGELOG_KEY.equals(preference.getKey())) {
			// Loads the localized changelog asset through the asset file scheme.
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), new StringBuilder("file:///android_asset/").append(Main.getInstance().getLocalizedAsset("changelog", "html")).toString());
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}else if (preference.getKey().equals(FREE_SOFTWARE_LICENSES_KEY)) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}else if (APP_VERSION_KEY.equals(preference.getKey())) {
			iAppVersionKeyClicks ++;
			// The modulo makes taps 7, 14, 21 and so on trigger the prompt, and only for users who
			// have not paid.
			if (((iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS) == 0) && (! Main.getInstance().hasPayedFor())) {
				PreferencesActivity.onPromoCodeEnterRequired(getActivity(), false);
			}
		}else return super.onPreferenceClick(preference);
		return false;
	}
	
	/**
	 * Turning debug mode on without write permission only requests it and returns false, so the
	 * checkbox stays unchecked until permission arrives. Otherwise the flag is saved, logging is
	 * set up again, and true accepts the change.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (DEBUG_MODE_KEY.equals(preference.getKey())) {
			Boolean enabled = (Boolean) newValue;
			if ((enabled.booleanValue()) && (! PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)))
				PermissionUtilities.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUESTING_PERMISSIONS_NEEDED_TO_DEBUG_APP);
			else {
				ApplicationPreferences.putBoolean(DEBUG_MODE_KEY, enabled.booleanValue());
				Main.getInstance().initializeLog();
				setDebugModeSummary();
				return true;
			}
		}else return super.onPreferenceChange(preference, newValue);
		return false;
	}
	
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantedResults) {
		// On a grant, the checkbox is ticked by hand and the change handler runs again; with
		// permission now held, it saves the flag and starts file logging. A denial, or any other
		// request code, goes to super.
		if ((requestCode == REQUESTING_PERMISSIONS_NEEDED_TO_DEBUG_APP) && (PermissionUtilities.permissionsGranted(permissions, grantedResults))) {
			((CheckBoxPreference) findPreference(DEBUG_MODE_KEY)).setChecked(true);
			onPreferenceChange(findPreference(DEBUG_MODE_KEY), true);
		}else if ((requestCode == REQUESTING_PERMISSIONS_NEEDED_TO_BACKUP_APP_DATA) && (PermissionUtilities.permissionsGranted(permissions, grantedResults))) {
			backupAppData(1, null);
		}else super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
	}
	
	
	/**
	 * Runs the inherited backup or restore work with a progress dialog, then reports the outcome
	 * and refreshes the screen. The constructor with one argument runs the superclass's default
	 * operation.
	 */
	private class BackupAppDataTask extends BackupAppDataAsyncTask {

		BackupAppDataTask(File backupFile) {
			super(PreferencesFragment.this.getActivity(), backupFile);
		}

		BackupAppDataTask(File backupFile, boolean operateAppSettings, boolean operateAppDatabases) {
			super(PreferencesFragment.this.getActivity(), backupFile, operateAppSettings, operateAppDatabases);
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background work starts; it is hidden again in
			// onPostExecute.
			ProgressDialogViewer.show(PreferencesFragment.this.getActivity());
		}

		@Override
		protected Boolean doInBackground(Void... _null) {
			return super.doInBackground();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The superclass result handling runs before the progress dialog closes and the toast
			// appears.
			super.onPostExecute(result);
			ProgressDialogViewer.hide(PreferencesFragment.this.getActivity());
			// BACKUP_DATA means backup; any other operation is treated as restore.
			if (! result) Toast.makeText(PreferencesFragment.this.getActivity(), iOperation == BACKUP_DATA ? R.string.cant_complete_backup : R.string.cant_complete_restore, Toast.LENGTH_LONG).show();
			else Toast.makeText(PreferencesFragment.this.getActivity(), iOperation == BACKUP_DATA ? R.string.backup_done : R.string.restore_done, Toast.LENGTH_SHORT).show();
			// After a backup, the restore entry is refreshed to show the new file's date. After a
			// restore, the warn-then-recreate chain reloads the screen, but only while the
			// fragment is still attached.
			if (iOperation == BACKUP_DATA) setRestoreAppDataAvailability();
			else if (PreferencesFragment.this.isAdded()) recreateActivity(1);
		}
	}
}
