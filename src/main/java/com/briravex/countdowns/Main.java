package com.briravex.countdowns;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;

import java.util.Arrays;
import java.util.Locale;

/**
 * The application: it sets up the database, the preferences, the log and the notification
 * channels, and answers the questions about the pro version and the ads.
 */
public class Main extends Application {
	/**
	 * Set in onCreate; null until the application has been created.
	 */
	private static Main iInstance = null;

	private InAppPurchaseObserver iInAppPurchaseObserver;
	private boolean iTerminated = false;

	public static Main getInstance() {
		return iInstance;
	}

	public static boolean isDebugRelease(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, so getInstance works from here on.
		iInstance = this;
		// The database handler is created here, on the main thread, before any database is built.
		EnhancedDatabase.initialize(this);
		// The preferences come before initializeLog, which reads the debug-mode setting.
		ApplicationPreferences.initialize(this);
		initializeLog();
		createNotificationChannels();
		// Until this line canBuyProVersion and the pro version checks cannot be answered.
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
	}

	/**
	 * Logging to file follows the debug-mode setting, and is always on in a debug release; either
	 * way only while the app may write external storage, where the log file lives.
	 */
	public void initializeLog() {
		boolean debugRelease = isDebugRelease(this);
		boolean logToFile = (debugRelease || ApplicationPreferences.getBoolean(ApplicationPreferences.DEBUG_MODE_KEY, false)) &&
				PermissionUtilities.permissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// All messages are logged in a debug release or when writing to file, otherwise only
		// errors. Example: debug mode on without the storage permission logs only errors and
		// writes no file.
		LogUtilities.initialize(this, (debugRelease || logToFile) ? LogUtilities.DEBUG_ALL : LogUtilities.DEBUG_ERRORS, logToFile);
	}

	/**
	 * The channels MainService posts on. The sound and vibration are played by the app itself, so
	 * the channels are silent.
	 */
	private void createNotificationChannels() {
		// Notification channels exist only from O; earlier versions have nothing to create.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// These ids are the ones the posts name. Creating a channel that already exists keeps
			// the user's choices, so its importance cannot be changed here later.
			createNotificationChannel(manager, "background-service", R.string.background_service_notification_channel, NotificationManager.IMPORTANCE_MIN);
			createNotificationChannel(manager, "countdown-running", R.string.countdown_running_notification_channel, NotificationManager.IMPORTANCE_LOW);
			createNotificationChannel(manager, "countdown-done", R.string.countdown_done_notification_channel, NotificationManager.IMPORTANCE_HIGH);
		}
	}

	private void createNotificationChannel(NotificationManager manager, String id, int name, int importance) {
		NotificationChannel channel = new NotificationChannel(id, getString(name), importance);
		channel.setSound(null, null);
		channel.enableVibration(false);
		manager.createNotificationChannel(channel);
	}

	public boolean canBuyProVersion() {
		return iInAppPurchaseObserver.isBillingAvailable();
	}

	public boolean hasPayedFor() {
		return iInAppPurchaseObserver.isProVersionPurchased();
	}

	/**
	 * Pro features and ads depend on the purchase alone, not on whether billing is available.
	 */
	public boolean canUseProFeatures() {
		return hasPayedFor();
	}

	public boolean isShowingAds() {
		return ! hasPayedFor();
	}

	public void buyProVersion(Activity activity) {
		iInAppPurchaseObserver.purchaseProVersion(activity);
	}

	public void showPremiumFeatureDialog(Activity activity) {
		showPremiumFeatureDialog(activity, activity.getString(R.string.premium_feature_description));
	}

	/**
	 * The buy button is offered only while the pro version can be bought.
	 */
	public void showPremiumFeatureDialog(final Activity activity, String message) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(R.string.information);
		// A user who already paid gets only the accept button, even while billing works.
		if (canBuyProVersion() && (! hasPayedFor())) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.buy_it), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					buyProVersion(activity);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		} else dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * Asked by an activity before it loads. While ads are shown without the cookies consent, the
	 * consent page opens and the activity waits for its next resume. After terminate (a refused
	 * consent) the activity finishes, which closes the app; the next start asks again.
	 */
	public boolean checkRunnable(Activity activity) {
		// Cleared as it is read, so only the activity being checked finishes and a later start is
		// checked afresh.
		if (iTerminated) {
			iTerminated = false;
			activity.finish();
			return false;
		}
		// False while the consent page is being opened; a paid user never gets it.
		return ! (isShowingAds() && AdsUtilities.showCookiesConsentDialogIfNeeded(activity));
	}

	public void terminate() {
		iTerminated = true;
	}

	public boolean terminated() {
		return iTerminated;
	}

	/**
	 * The asset name for the current language when the assets hold one (for example
	 * changelog-es.html), otherwise the plain one (changelog.html). Callers put it after
	 * file:///android_asset/.
	 */
	public String getLocalizedAsset(String name, String extension) {
		String localized = String.format("%s-%s.%s", name, Locale.getDefault().getLanguage(), extension);
		try {
			// Only the root of the assets is searched. Example: language "es" finds
			// changelog-es.html. An error falls back to the plain name.
			if (Arrays.asList(getAssets().list("")).contains(localized)) return localized;
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return String.format("%s.%s", name, extension);
	}

	/**
	 * Called by ApplicationPreferences.restore on the restore task's thread, while the task holds
	 * the database lock. The restored debug-mode setting is applied, and the datasets
	 * ApplicationDatabase has cached are dropped so that only restored data is read from now on.
	 */
	public void onBackupRestored() {
		initializeLog();
		ApplicationDatabase.clearCache();
	}
}
