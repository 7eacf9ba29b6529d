/*
 * Keeps the app's settings in the default SharedPreferences and offers typed get, put, one-time
 * get and remove helpers over them. initialize must run first: it stores the Context that every
 * helper uses to reach the preferences, fills the *_DEFAULT fields and sound stream tables from
 * string resources, rewrites the device ID and then migrates the stored version marker. backup
 * writes the whole preference map to a file with Java serialization. restore reads such a file
 * back through a class allow-list, replaces every stored entry, stamps the restore time, reruns
 * migration and notifies Main. Every write uses commit, so each helper returns only after its
 * change has been written.
 */
package com.briravex.countdowns;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.briravex.dialogs.RingtoneSelectionDialog;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ApplicationPreferences {
	/**
	 * Rewritten on every initialize call with the value of getDeviceId.
	 */
	public static final String DEVICE_ID_KEY = "device-id";
	
	public static final String PRO_VERSION_KEY = "pro-key";
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
	
	/**
	 * Float version marker for the stored settings; an absent entry reads as VERSION_VALUE, so a
	 * fresh install never triggers migration.
	 */
	private static final String VERSION_KEY = "version";
	
	private static final float VERSION_VALUE = 1.0f;
	
	public static final String LAST_APP_DATA_BACKUP_TIME_KEY = "last-app-data-backup-time";
	public static final String LAST_APP_DATA_RESTORE_TIME_KEY = "last-app-data-restore-time";
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	public static final String LAST_DATABASE_UPDATE_TIME_KEY = "last-database-update-time";
	
	public static final String DEBUG_MODE_KEY = "debug-mode";
	
	public static final String ANIMATE_COUNTDOWN_RUNNING_ICON_KEY = "animate-icons";
	/**
	 * This key and NOTIFICATION_INCLUDES_COUNTDOWN_DATASET_NAME_KEY hold the same string, so both
	 * settings read and write one stored boolean.
	 */
	public static final String NOTIFICATION_INCLUDES_COUNTDOWN_NAME_KEY = "notification-includes-dataset-and-countdown-names";
	public static final String NOTIFICATION_INCLUDES_COUNTDOWN_DATASET_NAME_KEY = "notification-includes-dataset-and-countdown-names";
    /**
     * Same string as ANIMATE_COUNTDOWN_RUNNING_ICON_KEY, so writing either setting changes what
     * the other reads.
     */
    public static final String ANIMATE_NOTIFICATION_ICON_KEY = "animate-icons";
	public static final String SHOW_RUNNING_COUNTDOWN_DATASET_ACTIVITY_ON_BACKGROUND_SERVICE_START_KEY = "show-running-countdown-dataset-activity-on-background-service-start";
	public static final String NOTIFICATION_SOUND_KEY = "notification-sound";
	public static final String NOTIFICATION_SOUND_VOLUME_KEY = "notification-sound-volume";
	public static final String NOTIFICATION_SOUND_VOLUME_INCREASE_TIME_KEY = "notification-sound-volume-increase-time";
	/**
	 * Holds one of NOTIFICATION_SOUND_STREAM_LOGICAL_VALUES, that is alarm or music.
	 */
	public static final String NOTIFICATION_SOUND_STREAM_KEY = "notification-sound-stream";
	public static final String NOTIFICATION_SOUND_REPEATS_KEY = "notification-sound-repeats";
	public static final String NOTIFICATION_SOUND_REPEATS_PAUSE_KEY = "notification-sound-repeats-pause";
	public static final String NOTIFICATION_VIBRATION_PATTERN_KEY = "notification-vibration-pattern";
	public static final String NOTIFICATION_VIBRATION_PATTERN_REPEATS_KEY = "notification-vibration-pattern-repeats";
	public static final String NOTIFICATION_VIBRATION_PATTERN_REPEATS_PAUSE_KEY = "notification-vibration-pattern-repeats-pause";
	public static final String STOP_SOUND_AND_VIBRATION_WHEN_DEVICE_UNLOCKED_KEY = "stop-sound-and-vibration-when-device-unlocked";
	public static final String SHOW_MESSAGE_DIALOG_KEY = "show-message-dialog";
	public static final String SHOW_RUNNING_TEXT_IF_DONE_TEXT_IS_NOT_DEFINED_KEY = "show-running-text-if-done-text-is-not-defined";
	
	public static final String DISPLAY_OVER_LOCKSCREEN_KEY = "display-over-lockscreen";
	public static final String TURN_SCREEN_ON_KEY = "turn-screen-on";
	
	public static final String USE_ALTERNATIVE_SORT_METHOD_KEY = "use-alternative-sort-method";
	
	/**
	 * Logical stream names as stored; index 0 is alarm and index 1 music, matching the description
	 * and AudioManager tables built in initializeConstants.
	 */
	public static final String NOTIFICATION_SOUND_STREAM_ALARM = "alarm";
	public static final String NOTIFICATION_SOUND_STREAM_MUSIC = "music";

	/**
	 * A vibration pattern is stored as a single string with its values joined by this comma.
	 */
	public static final String VIBRATION_PATTERN_VALUES_SEPARATOR = ",";
	
	public static final int MIN_VOLUME = 0;
	public static final int MAX_VOLUME = 10;

	/**
	 * 3 * 60 * 60 * 1000 = 10,800,000 ms, which is three hours; the product fits in an int before
	 * it is widened to long.
	 */
	public static final long LICENSE_GRACE_TIME = 3 * 60 * 60 * 1000;
	
	/**
	 * These *_DEFAULT fields hold false, zero or null until initialize calls initializeConstants,
	 * because their values come from string resources.
	 */
	public static boolean ANIMATE_COUNTDOWN_RUNNING_ICON_DEFAULT, ANIMATE_NOTIFICATION_ICON_DEFAULT;
	public static boolean NOTIFICATION_INCLUDES_COUNTDOWN_NAME_DEFAULT, NOTIFICATION_INCLUDES_COUNTDOWN_DATASET_NAME_DEFAULT;
	public static boolean SHOW_RUNNING_COUNTDOWN_DATASET_ACTIVITY_ON_BACKGROUND_SERVICE_START_DEFAULT;
	public static String NOTIFICATION_SOUND_DEFAULT;
	public static int NOTIFICATION_SOUND_VOLUME_DEFAULT;
	public static long NOTIFICATION_SOUND_VOLUME_INCREASE_TIME_DEFAULT;
	public static String NOTIFICATION_SOUND_STREAM_DEFAULT;
	public static int NOTIFICATION_SOUND_REPEATS_DEFAULT;
	public static long NOTIFICATION_SOUND_REPEATS_PAUSE_DEFAULT;
	public static String NOTIFICATION_VIBRATION_PATTERN_DEFAULT;
	public static int NOTIFICATION_VIBRATION_PATTERN_REPEATS_DEFAULT;
	public static long NOTIFICATION_VIBRATION_PATTERN_REPEATS_PAUSE_DEFAULT;
	public static boolean STOP_SOUND_AND_VIBRATION_WHEN_DEVICE_UNLOCKED_DEFAULT;
	public static boolean SHOW_MESSAGE_DIALOG_DEFAULT;
	public static boolean SHOW_RUNNING_TEXT_IF_DONE_TEXT_IS_NOT_DEFINED_DEFAULT;
	
	public static boolean DISPLAY_OVER_LOCKSCREEN_DEFAULT;
	public static boolean TURN_SCREEN_ON_DEFAULT;
	
	/**
	 * Also loaded from resources in initializeConstants, so they are zero until initialize runs.
	 */
	public static long COUNTDOWN_DURATION_DEFAULT, COUNTDOWN_MIN_DURATION;
	public static int LOOP_REPEATS_DEFAULT;
	
	public static boolean USE_ALTERNATIVE_SORT_METHOD_DEFAULT;
	
	/**
	 * Parallel arrays, each with the alarm stream at index 0 and the music stream at index 1:
	 * display label, stored name and AudioManager stream constant.
	 */
	public static String[] NOTIFICATION_SOUND_STREAM_DESCRIPTIONS, NOTIFICATION_SOUND_STREAM_LOGICAL_VALUES;
	public static int[] NOTIFICATION_SOUND_STREAM_PHYSICAL_VALUES;
	
	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Sample+Studio";
	
	/**
	 * Allow-list for restore's resolveClass: only the map, set, boxed value and String classes
	 * that a serialized preference map needs may be loaded, and any other class name ends the read
	 * with InvalidClassException.
	 */
	private static final Set<String> BACKUP_CLASS_NAMES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap",
			"java.util.LinkedHashMap",
			"java.util.HashSet",
			"java.util.LinkedHashSet",
			"java.lang.Boolean",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Float",
			"java.lang.Number",
			"java.lang.String"
		));
	
	/**
	 * Set by initialize and read by every accessor through getContext, so initialize must run
	 * before any get, put, backup or restore.
	 */
	private static Context iContext;
	
	private static Context getContext() {
		return iContext;
	}
	
    /**
     * Parses each default from its string resource; parseInt and parseLong throw
     * NumberFormatException on a non-numeric resource, and parseBoolean gives false for anything
     * other than "true" in any case.
     */
    private static void initializeConstants(Context context) {
    	ANIMATE_COUNTDOWN_RUNNING_ICON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.animate_icons_default));
   	    ANIMATE_NOTIFICATION_ICON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.animate_icons_default));
   	    SHOW_RUNNING_COUNTDOWN_DATASET_ACTIVITY_ON_BACKGROUND_SERVICE_START_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_running_countdown_dataset_activity_on_background_service_start_default));
   	    NOTIFICATION_INCLUDES_COUNTDOWN_NAME_DEFAULT = Boolean.parseBoolean(context.getString(R.string.notification_includes_dataset_and_countdown_names_default));
   	    NOTIFICATION_INCLUDES_COUNTDOWN_DATASET_NAME_DEFAULT = Boolean.parseBoolean(context.getString(R.string.notification_includes_dataset_and_countdown_names_default));
		// The default sound is the alarm-type default ringtone from RingtoneSelectionDialog, and
		// the default stream is alarm to match it.
		NOTIFICATION_SOUND_DEFAULT = RingtoneSelectionDialog.getDefaultRingtone(context, RingtoneManager.TYPE_ALARM);
		NOTIFICATION_SOUND_STREAM_DEFAULT = NOTIFICATION_SOUND_STREAM_ALARM;
	    NOTIFICATION_SOUND_STREAM_DESCRIPTIONS = new String[] {
	        	context.getString(R.string.notification_sound_stream_alarms),
	        	context.getString(R.string.notification_sound_stream_music)
	        };
		NOTIFICATION_SOUND_STREAM_LOGICAL_VALUES =  new String[] {
	        	ApplicationPreferences.NOTIFICATION_SOUND_STREAM_ALARM,
	        	ApplicationPreferences.NOTIFICATION_SOUND_STREAM_MUSIC
	        };
		NOTIFICATION_SOUND_STREAM_PHYSICAL_VALUES =  new int[] {
	        	AudioManager.STREAM_ALARM,
	        	AudioManager.STREAM_MUSIC
	        };
	    NOTIFICATION_SOUND_VOLUME_DEFAULT = Integer.parseInt(context.getString(R.string.notification_sound_volume_default));
	    NOTIFICATION_SOUND_VOLUME_INCREASE_TIME_DEFAULT = Long.parseLong(context.getString(R.string.notification_sound_volume_increase_time_default));
	    NOTIFICATION_SOUND_REPEATS_DEFAULT = Integer.parseInt(context.getString(R.string.notification_sound_repeats_default));
	    NOTIFICATION_SOUND_REPEATS_PAUSE_DEFAULT = Long.parseLong(context.getString(R.string.notification_sound_repeats_pause_default));
	    // The resource is split on the separator and joined back with the same separator;
	    // String.split drops trailing empty parts, so a trailing comma in the resource is not
	    // kept.
	    NOTIFICATION_VIBRATION_PATTERN_DEFAULT = StringUtilities.join(context.getString(R.string.notification_vibration_pattern_default).split(ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR), ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR);
	    NOTIFICATION_VIBRATION_PATTERN_REPEATS_DEFAULT = Integer.parseInt(context.getString(R.string.notification_vibration_pattern_repeats_default));
	    NOTIFICATION_VIBRATION_PATTERN_REPEATS_PAUSE_DEFAULT = Long.parseLong(context.getString(R.string.notification_vibration_pattern_repeats_pause_default));
	    STOP_SOUND_AND_VIBRATION_WHEN_DEVICE_UNLOCKED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.stop_sound_and_vibration_when_device_unlocked_default));
	    SHOW_MESSAGE_DIALOG_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_message_dialog_default));	        	
	    SHOW_RUNNING_TEXT_IF_DONE_TEXT_IS_NOT_DEFINED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_running_text_if_done_text_is_not_defined_default));	        	
	    DISPLAY_OVER_LOCKSCREEN_DEFAULT = Boolean.parseBoolean(context.getString(R.string.display_over_the_lockscreen_default));
	    TURN_SCREEN_ON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.turn_screen_on_default));
	    COUNTDOWN_DURATION_DEFAULT = Long.parseLong(context.getString(R.string.countdown_duration_default));
	    COUNTDOWN_MIN_DURATION = Long.parseLong(context.getString(R.string.countdown_min_duration));
	    LOOP_REPEATS_DEFAULT = Integer.parseInt(context.getString(R.string.loop_repeats_default));
	    USE_ALTERNATIVE_SORT_METHOD_DEFAULT = Boolean.parseBoolean(context.getString(R.string.use_alternative_sort_method_default));
    }
	
	// Migrates stored preferences when their version differs from the current one
	private static void upgradeOrDowngrade(Context context) {
		// A missing entry reads as VERSION_VALUE, so nothing changes on first run; any other
		// stored value goes to upgrade or downgrade and is then overwritten with VERSION_VALUE, so
		// migration runs once per change, e.g. a stored 0.5 leads to upgrade(context, 0.5) and
		// then 1.0 is written.
		float version = getPreferencesVersion();
		if (version != VERSION_VALUE) {
			if (version < VERSION_VALUE) upgrade(context, version);
			else if (version > VERSION_VALUE) downgrade(context, version);
			putFloat(VERSION_KEY, VERSION_VALUE);
		}
	}
	
	/**
	 * The Context is stored before anything else because putString and getPreferencesVersion reach
	 * the preferences through it; migration runs last, after the defaults and the device ID are in
	 * place.
	 */
	public static void initialize(Context context) {
		iContext = context;
		initializeConstants(context);
		putString(DEVICE_ID_KEY, getDeviceId());
		upgradeOrDowngrade(context);
	}
	
	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}
	
	public static boolean getBoolean(String key, boolean defaultValue) {
		return getPreferences().getBoolean(key, defaultValue);
	}
	
	/**
	 * Each one-time getter reads the value, or the default when the key is absent, and then
	 * removes the key, so a second call returns the default.
	 */
	public static boolean getOneTimeBoolean(String key, boolean defaultValue) { boolean value = getBoolean(key, defaultValue); getPreferences().edit().remove(key).commit(); return value; }
	public static void putBoolean(String key, boolean value) { getPreferences().edit().putBoolean(key, value).commit(); }
	
	public static int getInteger(String key, int defaultValue) {
		return getPreferences().getInt(key, defaultValue);
	}
	
	public static int getOneTimeInteger(String key, int defaultValue) { int value = getInteger(key, defaultValue); getPreferences().edit().remove(key).commit(); return value; }
	public static void putInteger(String key, int value) { getPreferences().edit().putInt(key, value).commit(); }

	public static long getLong(String key, long defaultValue) {
		return getPreferences().getLong(key, defaultValue);
	}

	public static long getOneTimeLong(String key, long defaultValue) { long value = getLong(key, defaultValue); getPreferences().edit().remove(key).commit(); return value; }
	public static void putLong(String key, long value) { getPreferences().edit().putLong(key, value).commit(); }
	
	public static String getString(String key, String defaultValue) {
		return getPreferences().getString(key, defaultValue);
	}

	public static String getOneTimeString(String key, String defaultValue) { String value = getString(key, defaultValue); getPreferences().edit().remove(key).commit(); return value; }
	public static void putString(String key, String value) { getPreferences().edit().putString(key, value).commit(); }

	public static Set<String> getStrings(String key, Set<String> defaultValue) {
		return getPreferences().getStringSet(key, defaultValue);
	}

	public static Set<String> getOneTimeStrings(String key, Set<String> defaultValue) { Set<String> value = getStrings(key, defaultValue); getPreferences().edit().remove(key).commit(); return value; }
	/**
	 * Stored through putStringSet and read back with getStrings; restore also writes any Set value
	 * from a backup this way.
	 */
	public static void putStrings(String key, Set<String> value) { getPreferences().edit().putStringSet(key, value).commit(); }

	public static float getFloat(String key, float defaultValue) {
		return getPreferences().getFloat(key, defaultValue);
	}

	public static float getOneTimeFloat(String key, float defaultValue) { float value = getFloat(key, defaultValue); getPreferences().edit().remove(key).commit(); return value; }
	public static void putFloat(String key, float value) { getPreferences().edit().putFloat(key, value).commit(); }
	
	public static boolean hasKey(String key) {
		return getPreferences().contains(key);
	}
	
	public static void removeKey(String key) {
		// Commits at once, like the put helpers.
		getPreferences().edit().remove(key).commit();
	}

	/**
	 * Serializes the whole preference map with Java serialization. Returns true only when
	 * writeObject completed and the file was flushed and closed; any failure is logged rather
	 * than thrown.
	 */
	public static boolean backup(Context context, String filePath) {
		boolean result = false;
		FileOutputStream fos = null;
		try {
			// fos is assigned inside the constructor call, so the finally block can close the file
			// even when the ObjectOutputStream constructor throws after the file was opened.
			ObjectOutputStream oos = new ObjectOutputStream(fos = new FileOutputStream(new File(filePath)));
			if (oos != null) {
				try {
					// getAll yields every stored entry, including the version marker and device
					// ID, so a restore brings those back too.
					oos.writeObject(getPreferences().getAll());
					result = true;
				} catch (Exception e) {
					LogUtilities.show(ApplicationPreferences.class, e);
				}
				// flush and close run whether or not writeObject succeeded; if either throws, the
				// outer catch sets result back to false.
				oos.flush();
				oos.close();
			}
		} catch (Exception e) { LogUtilities.show(ApplicationPreferences.class, e); result = false; }
		finally { try { if (fos != null) fos.close(); } catch (IOException e) { LogUtilities.show(ApplicationPreferences.class, e); } }
		return result;
	}
	
	/**
	 * Reads a map written by backup and replaces all stored settings with it; returns true only
	 * when the read, the commit, migration and the Main notification all succeed, and otherwise
	 * logs the error and returns false.
	 */
	@SuppressWarnings("unchecked")
	public static boolean restore(Context context, String filePath) {
		boolean result = false;
		FileInputStream fis = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(fis = new FileInputStream(new File(filePath))) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Called for every class descriptor in the stream, superclasses included,
					// which is why java.lang.Number is listed with Integer, Long and Float.
					if (!BACKUP_CLASS_NAMES.contains(desc.getName())) throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
					return super.resolveClass(desc);
				}
			};
			if (ois != null) {
				try {
					// clear is queued on the same editor as the puts, so commit drops the old
					// entries and writes the backup's entries in one step; a failure before commit
					// leaves the stored settings unchanged.
					SharedPreferences.Editor editor = getPreferences().edit();
					editor.clear();
					Map<String, ?> entries = (Map<String, ?>) ois.readObject();
		            for (Map.Entry<String, ?>entry : entries.entrySet()) {
		            	String key = entry.getKey();
		                Object v = entry.getValue();
		                // Values of any other type are skipped without error.
		                if (v instanceof Boolean) editor.putBoolean(key, ((Boolean) v).booleanValue());
		                else if (v instanceof Integer) editor.putInt(key, ((Integer) v).intValue());
		                else if (v instanceof Long) editor.putLong(key, ((Long) v).longValue());
		                else if (v instanceof String) editor.putString(key, ((String) v));
		                else if (v instanceof Float) editor.putFloat(key, ((Float) v).floatValue());
		                else if (v instanceof java.util.Set) editor.putStringSet(key, (Set<String>) v);
		            }
		            // Written after the restored entries, so it replaces any restore time that the
		            // backup itself carried.
		            editor.putLong(LAST_APP_DATA_RESTORE_TIME_KEY, System.currentTimeMillis());
		            editor.commit();
		            // Migration reruns because the restored map brings its own version marker,
		            // which may differ from VERSION_VALUE.
		            upgradeOrDowngrade(context);
		            Main.getInstance().onBackupRestored();
		            result = true;
				} catch (Exception e) {
					LogUtilities.show(ApplicationPreferences.class, e);
				}
				// ois is closed after either outcome of the read; the finally block still closes
				// fis for the case where the ObjectInputStream constructor throws.
				ois.close();
			}
		} catch (Exception e) { LogUtilities.show(ApplicationPreferences.class, e); }
		finally { try { if (fis != null) fis.close(); } catch (IOException e) { LogUtilities.show(ApplicationPreferences.class, e); } }
		return result;
	}
	
	public static String getDeviceId() {
		// Reads Settings.Secure.ANDROID_ID through the Context saved by initialize.
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static float getPreferencesVersion() {
		// Defaults to VERSION_VALUE, so a missing marker counts as already current.
		return getFloat(VERSION_KEY, VERSION_VALUE);
	}
	
	@SuppressLint("CommitPrefEdits")
	private static void downgrade(Context context, float version) {
	}
	
	@SuppressLint("CommitPrefEdits")
	private static void upgrade(Context context, float version) {
	}

}
