/*
 * Shows one short-lived dialog over whatever is on screen, chosen by the intent action: a
 * stop-service confirmation, an add-more-time picker, or a countdown options list. The static
 * methods build these intents and start the activity as a new task. Each new intent first
 * broadcasts a dismiss tagged with this instance's id, so any other live instance finishes and
 * only the newest dialog stays. Dismissing the dialog finishes the activity. An inner receiver,
 * live from onCreate to onDestroy, handles dismiss requests, notification-player stops and
 * screen-on/unlock events.
 */
package com.briravex.countdowns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;

import com.briravex.dialogs.SelectEventDurationDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ScreenUtilities;
import com.briravex.utilities.StringUtilities;

public class AlertActionReceiverActivity extends Activity implements OnDismissListener {
	/**
	 * Actions are prefixed with the class name, and the receiver matches them exactly.
	 */
	private static final String ACTION_DISMISS_DIALOG = AlertActionReceiverActivity.class.getName() +  ".DISMISS_DIALOG";
	private static final String ACTION_NOTIFICATION_PLAYER_STOPPED = AlertActionReceiverActivity.class.getName() +  ".NOTIFICATION_PLAYER_STOPPED";
	private static final String ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION = AlertActionReceiverActivity.class.getName() +  ".ABORT_COUNTDOWN_DATASET_EXECUTION";
	private static final String ACTION_REQUEST_FOR_MORE_TIME_DIALOG = AlertActionReceiverActivity.class.getName() +  ".REQUEST_MORE_TIME_DIALOG";
	private static final String ACTION_REQUEST_FOR_RUNNABLE_OPTIONS_DIALOG = AlertActionReceiverActivity.class.getName() +  ".SHOW_RUNNABLE_OPTIONS_DIALOG";

	private static final String EXTRA_SENDER_ID = "sender-id";
	
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME = "current-time-part-activation-time";
	private static final String EXTRA_TEXT = "text";
	private static final String EXTRA_FLAGS = "flags";
	
	/**
	 * Preference key holding the duration last chosen in the more-time dialog, reused as that
	 * dialog's starting value.
	 */
	private static final String LAST_REQUESTED_ADD_TIME_VALUE_KEY = "last-requested-add-time-value";
	/**
	 * Preference key set once the user ticks the dialog's "don't show again" box; while true,
	 * abort requests stop the service with no dialog.
	 */
	private static final String BYPASS_STOP_TIMER_ADVERTISEMENT_DIALOG_KEY = "bypass-stop-countdown-advertisement-dialog";
	
	private AlertActionReceiverBroadcastReceiver iReceiver;
	/**
	 * The dialog currently shown by this instance; each new request replaces it.
	 */
	private AlertDialog iDialog = null;
	/**
	 * Identifies this instance in dismiss broadcasts so it can ignore its own.
	 * SystemClock.elapsedRealtime() is never negative, so it never equals the -1 sent by the
	 * public dismiss(Context).
	 */
	private long iId;
	/**
	 * Set only by a runnable-options request that has no message, so the activity stays alive with
	 * no dialog until the screen comes on.
	 */
	private boolean iDismissOnUserPresent = false;
    
    protected void onCreate(Bundle bundle) {
    	synchronized (this) {
	    	super.onCreate(bundle);
			// The id and receiver are set up before onNewIntent runs, because onNewIntent
			// broadcasts a dismiss carrying iId.
			iId = SystemClock.elapsedRealtime();
	    	iReceiver = new AlertActionReceiverBroadcastReceiver(this);
	    	iReceiver.enable();
	        LogUtilities.show(this, "Class created");
	        // The launching intent goes through the same path as later intents.
	        onNewIntent(getIntent());
		}
    }

    protected void onDestroy() {
    	synchronized (this) {
    		// Unregisters the receiver enabled in onCreate so it can no longer call finish() on a
    		// destroyed activity.
    		iReceiver.disable();
    		super.onDestroy();
            LogUtilities.show(this, "Class destroyed");
    	}
    }
    
    /**
     * Adds the flags that are requested and clears the others. For example, (true, false) adds
     * DISMISS_KEYGUARD and SHOW_WHEN_LOCKED and clears TURN_SCREEN_ON.
     */
    private void setWindowFlags(boolean showOverLockscreen, boolean turnScreenOn) {
		int enableFlags = 0, disableFlags = 0;
		if (showOverLockscreen) enableFlags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		else disableFlags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		if (turnScreenOn) enableFlags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		else disableFlags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		// The service is told before the flag is applied, and only when this call will really wake
		// a screen that is off.
		if ((enableFlags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0 && ! ScreenUtilities.isScreenOn(this))
			MainService.onScreenTurnedOnByTheApp(this);
		if (enableFlags != 0) getWindow().addFlags(enableFlags);
		if (disableFlags != 0) getWindow().clearFlags(disableFlags);
	}
    
	/**
	 * Called from the receiver when the notification sound stops, so the stop-playback button no
	 * longer has a use.
	 */
	private void onNotificationPlayerStopped() {
    	synchronized (this) {
			// Another dialog type may be showing, so the check guards the cast. The neutral
			// stop-playback button exists only when FLAG_IS_NOTIFYING was set.
			if ((iDialog != null) && iDialog.isShowing() && (iDialog instanceof CountdownOptionsDialog))
				((CountdownOptionsDialog) iDialog).setButtonVisibility(AlertDialog.BUTTON_NEUTRAL, false);
		}
    }
	
	@Override
	public synchronized void onDismiss(DialogInterface dialog) {
		// AlertDialog buttons dismiss the dialog, so any button press, back press or outside
		// dismissal ends the activity.
		finish();
	}
	
	protected synchronized void onNewIntent(Intent intent) {
		String action = intent.getAction();
        LogUtilities.show(this, String.format("Received event %s", action));
		// Finishes every other instance (their iId differs) and leaves this one running.
		dismiss(this, iId);
		iDismissOnUserPresent = false;
		// Resets any lockscreen or screen-on flags left by an earlier request; only the
		// countdown-ended path sets them again.
		setWindowFlags(false, false);
		if (ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION.equals(action)) onRequestForAbortCountdownDatasetExecution();
		else if (ACTION_REQUEST_FOR_MORE_TIME_DIALOG.equals(action))
			onRequestForMoreTimeDialog(intent.getStringExtra(EXTRA_TITLE), intent.getLongExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, 0));
		else if (ACTION_REQUEST_FOR_RUNNABLE_OPTIONS_DIALOG.equals(action))
			onRequestForRunnableOptionsDialog(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_TEXT),
					intent.getLongExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, 0), intent.getIntExtra(EXTRA_FLAGS, 0));
	}
	
	/**
	 * With the bypass preference set there is no dialog whose dismissal would finish the activity,
	 * so that branch finishes on its own.
	 */
	private void onRequestForAbortCountdownDatasetExecution() {
		if (! ApplicationPreferences.getBoolean(BYPASS_STOP_TIMER_ADVERTISEMENT_DIALOG_KEY, false)) {
			iDialog = new ShowMessageDialog(this, getString(R.string.stop_service_confirmation_message), false);
			iDialog.setTitle(R.string.warning);
			iDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The preference is saved only on accept, so ticking the box and then
					// cancelling keeps the warning.
					if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked())
						ApplicationPreferences.putBoolean(BYPASS_STOP_TIMER_ADVERTISEMENT_DIALOG_KEY, true);
					MainService.stopService(getBaseContext());
				}
			});
			iDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			iDialog.setOnDismissListener(this);
			iDialog.show();
		} else {
			MainService.stopService(this);
			finish();
		}
	}
	
	private void onRequestForMoreTimeDialog(String title, final long currentTimePartActivationTime) {
		// Starts at the last accepted duration, or the default countdown duration the first time,
		// with COUNTDOWN_MIN_DURATION as the lower limit.
		iDialog = new SelectEventDurationDialog(this, ApplicationPreferences.getLong(LAST_REQUESTED_ADD_TIME_VALUE_KEY, ApplicationPreferences.COUNTDOWN_DURATION_DEFAULT),
				ApplicationPreferences.COUNTDOWN_MIN_DURATION);
		iDialog.setTitle(title);
		iDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button),
				new OnClickListener() {
					public void onClick (DialogInterface dialog, int which) {
						long SelectedTime = ((SelectEventDurationDialog) dialog).getTime();
						ApplicationPreferences.putLong(LAST_REQUESTED_ADD_TIME_VALUE_KEY, SelectedTime);
						// The activation time from the intent goes back with the choice, so the
						// service can relate it to the countdown part that asked.
						MainService.onRequestForMoreTimeDialogFinished(getBaseContext(), SelectedTime, currentTimePartActivationTime);
					}
				});
		iDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
		iDialog.setOnDismissListener(this);
		iDialog.show();
	}
	
	private void showCountdownOptionsDialog(String title, String message, final long currentTimePartActivationTime, int flags) {
		iDialog = new CountdownOptionsDialog(this, message, flags);
		iDialog.setTitle(title);
		iDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.do_selected_action_button),
				new OnClickListener() {
					public void onClick (DialogInterface dialog, int which) {
						// An empty or null selection sends nothing, and the dialog still closes.
						String run = ((CountdownOptionsDialog) dialog).getSelectedAction();
						if (! StringUtilities.isEmptyOrNull(run))
							MainService.onRunnableActionSelected(getBaseContext(), run, currentTimePartActivationTime);
					}
				});
        iDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.hide_button), (OnClickListener) null);
		// FLAG_IS_NOTIFYING asks for a button that stops the notification playback
		if ((flags & MainService.FLAG_IS_NOTIFYING) != 0)
	        iDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.stop_notification_playback_button),
                    new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            MainService.onStopNotifyngRequested(getBaseContext(), currentTimePartActivationTime);
                        }
                    });
		iDialog.setOnDismissListener(this);
		iDialog.show();
	}
	
	/**
	 * With no message and FLAG_COUNTDOWN_ENDED set while the screen is off, the activity stays
	 * alive without a dialog. With no message in any other case it finishes at once.
	 */
	private void onRequestForRunnableOptionsDialog(String title, String message, long currentTimePartActivationTime, int flags) {
		if (message != null) showCountdownOptionsDialog(title, message, currentTimePartActivationTime, flags);
		else {
			if (! ScreenUtilities.isScreenOn(this) && ((flags & MainService.FLAG_COUNTDOWN_ENDED) != 0)) iDismissOnUserPresent = true;
			else finish();
		}
		// FLAG_COUNTDOWN_ENDED lets the activity handle the lockscreen and the screen state
		if (! isFinishing()) {
			// turn-screen-on takes effect only when display-over-lockscreen is also on. For
			// example, lockscreen true and screen-on false gives setWindowFlags(true, false).
			if ((flags & MainService.FLAG_COUNTDOWN_ENDED) != 0) {
				boolean display_over_lockscreen = ApplicationPreferences.getBoolean("display-over-lockscreen",
						ApplicationPreferences.DISPLAY_OVER_LOCKSCREEN_DEFAULT);
				setWindowFlags(display_over_lockscreen, display_over_lockscreen && ApplicationPreferences.getBoolean("turn-screen-on", ApplicationPreferences.TURN_SCREEN_ON_DEFAULT));
			}
		}
	}
	
	private static Intent getBasicIntent (Context context) {
		Intent intent = new Intent(context, AlertActionReceiverActivity.class);
		// Needed because the callers start the activity from a context that may not be an
		// activity, such as a service or a receiver.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	private static void hideNotificationsList (Context context) {
		// ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade, so the dialog started from a
		// notification action can be seen.
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}
	
	public static void onRequestForAbortCountdownDatasetExecution(Context context) {
		hideNotificationsList(context);
		context.startActivity(getBasicIntent(context).setAction(ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION));
	}
	
	public static void onRequestForMoreTimeDialog(Context context, String title, long current_time_part_activation_time) {
		hideNotificationsList(context);
		context.startActivity(getBasicIntent(context).setAction(ACTION_REQUEST_FOR_MORE_TIME_DIALOG).
				putExtra(EXTRA_TITLE, title).putExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, current_time_part_activation_time));
	}
	
	/**
	 * Nothing is started while RunningCountdownDatasetActivity reports itself visible. Only
	 * closing the notification shade, when asked, still happens then.
	 */
	public static void onRequestForRunnableOptionsDialog(Context context, String title, String text, long current_time_part_activation_time, int dialog_flags, boolean hide_notification_list) {
		if (hide_notification_list) hideNotificationsList(context);
		if (! RunningCountdownDatasetActivity.isVisible())
			context.startActivity(getBasicIntent(context).setAction(ACTION_REQUEST_FOR_RUNNABLE_OPTIONS_DIALOG).
					putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TEXT, text).putExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, current_time_part_activation_time).
					putExtra(EXTRA_FLAGS, dialog_flags));
	}
	
	/**
	 * Same request, but the notification shade is left open.
	 */
	public static void onRequestForRunnableOptionsDialog(Context context, String title, String text, long current_time_part_activation_time, int dialog_flags) {
		onRequestForRunnableOptionsDialog(context, title, text, current_time_part_activation_time, dialog_flags, false);
	}
	
	public static void onNotificationPlayerStopped(Context context) {
		// Received by each live instance's receiver, which hides the stop-playback button.
		context.sendBroadcast(new Intent(ACTION_NOTIFICATION_PLAYER_STOPPED));
	}
	
	private static synchronized void dismiss(Context context, long id) {
		// Receivers whose iId differs from the sender id finish.
		context.sendBroadcast(new Intent(ACTION_DISMISS_DIALOG).putExtra(EXTRA_SENDER_ID, id));
	}
	
	public static synchronized void dismiss(Context context) {
		// -1 never matches an elapsedRealtime() id, so every live instance finishes.
		dismiss(context, -1);
	}
	
    private class AlertActionReceiverBroadcastReceiver extends EnhancedBroadcastReceiver {
		AlertActionReceiverBroadcastReceiver (Context context) { super(context); }
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            LogUtilities.show(this, String.format("Received event '%s'", action));
			// Set only when a runnable-options request had no message, FLAG_COUNTDOWN_ENDED was
			// set, and the screen was off. The activity then lives only to wait for the screen to
			// come on or the user to unlock, and finishes then.
			if (iDismissOnUserPresent && (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action))) finish();
			else if (ACTION_DISMISS_DIALOG.equals(action) && (intent.getLongExtra(EXTRA_SENDER_ID, 0) != iId)) finish();
			else if (ACTION_NOTIFICATION_PLAYER_STOPPED.equals(action)) onNotificationPlayerStopped();
		}

		/**
		 * Registers for the two system screen events and the two class-specific actions handled in
		 * onReceive.
		 */
		public void enable() {
			enable(new String[] {
					Intent.ACTION_SCREEN_ON,
					Intent.ACTION_USER_PRESENT,
					ACTION_DISMISS_DIALOG,
					ACTION_NOTIFICATION_PLAYER_STOPPED
				});
		}
	}
}
