/*
 * Runs one countdown dataset at a time as an Android foreground service. It drives a
 * CountdownDatasetExecutor and mirrors its state into an ongoing notification whose buttons send
 * broadcasts back into the service. A static startService call starts the service with a dataset
 * id. onStartCommand stores that id in static running data and passes it to a static handler,
 * which calls back onRunCountdownDatasetRequested to build the executor wrapper, enable the
 * broadcast receiver and start execution. Executor callbacks update the notification, start sound
 * and vibration when time reaches zero, and fan out to bound clients through a Binder. User
 * actions carry the current runnable's start time and are dropped unless it still matches, and
 * every state change replaces the static snapshot and broadcasts
 * ACTION_MAIN_SERVICE_STATE_CHANGED.
 */
package com.briravex.countdowns;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.app.NotificationCompat.BigTextStyle;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.briravex.countdowns.CountdownDatasetExecutor.Runnable;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.EnhancedMediaPlayer;
import com.briravex.utilities.EnhancedVibrator;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ScreenUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.VolumeUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle: onCreate goes foreground at once with a loading notification, the handler message
 * then builds the real executor, and onDestroy aborts it, clears the static snapshot, detaches the
 * handler and broadcasts that the service is no longer running.
 */
public class MainService extends Service {
	/**
	 * Static, so one handler outlives individual service instances; it defers the dataset start to
	 * a queued message instead of running it inside onStartCommand.
	 */
	private static class MainServiceHandler extends EnhancedHandler {
		private static final int RUN_COUNTDOWN_DATASET = 1;

		MainServiceHandler() {
			super(new int[]{ RUN_COUNTDOWN_DATASET }, false);
		}

		@Override
		protected void onHandleMessage(Message pMessage, Object pOwner) {
			// Handling runs under the handler's own monitor.
			synchronized (this) {
				switch (pMessage.what) {
					case RUN_COUNTDOWN_DATASET:
						// The dataset id was autoboxed to Long by obtainMessage in setOwner, so
						// the cast unboxes it back to a long.
						onRunCountdownDatasetRequested((MainService) pOwner, (Long) pMessage.obj);
						break;
				}
			}
		}

		/**
		 * Bridges to the service's private method, which the nested class can reach.
		 */
		private void onRunCountdownDatasetRequested(MainService pService, long pDatasetId) {
			pService.onRunCountdownDatasetRequested(pDatasetId);
		}

		/**
		 * The owner is attached before the run message is queued, and the dataset id travels as
		 * the message object.
		 */
		public void setOwner(Object pOwner, long pRunnableDatasetId) {
			super.setOwner(pOwner);
			sendMessage(obtainMessage(RUN_COUNTDOWN_DATASET, pRunnableDatasetId));
		}
	}

	/**
	 * Boolean extra on ACTION_MAIN_SERVICE_STATE_CHANGED: onRunningDataChanged sends true and
	 * onDestroy sends false.
	 */
	public static final String EXTRA_RUNNING = "running";

	/**
	 * Bit flags for the options dialog. The values 1 to 16 select the state whose options are
	 * offered, and 256, 512 and 1024 are modifiers OR-ed on top. For example, a paused running
	 * countdown that is the last one gives 2 | 1024 | 256 = 1282. getCountdownOptions tests the
	 * state bits in the order BEGIN, RUNNING, ENDED, LOOP_ENTER, LOOP_EXIT, and the first set bit
	 * wins.
	 */
	public static final int FLAG_COUNTDOWN_BEGIN = 1;
	public static final int FLAG_COUNTDOWN_RUNNING = 2;
	public static final int FLAG_COUNTDOWN_ENDED = 4;
	public static final int FLAG_LOOP_ENTER = 8;
	public static final int FLAG_LOOP_EXIT = 16;
	public static final int FLAG_RUNNING_LAST_RUNNABLE = 256;
	public static final int FLAG_IS_NOTIFYING = 512;
	public static final int FLAG_IS_PAUSED = 1024;

	/**
	 * Action names are prefixed with the class name; this one is public so other components can
	 * listen for state changes.
	 */
	public static final String ACTION_MAIN_SERVICE_STATE_CHANGED = MainService.class.getName() + ".STATE_CHANGED";
	/**
	 * Sent by onScreenTurnedOnByTheApp so the receiver can tell an unlock that follows the app's
	 * own screen wake-up from a real one.
	 */
	private static final String ACTION_SCREEN_TURNED_ON_BY_THE_APP = MainService.class.getName() + ".SCREEN_TURNED_ON_BY_THE_APP";

	/**
	 * Delivered as the service start intent and handled by onStartCommand; the remaining actions
	 * are broadcasts handled by MainServiceBroadcastReceiver.
	 */
	private static final String ACTION_START_COUNTDOWN_DATASET_EXECUTION = MainService.class.getName() + ".START_COUNTDOWN_DATASET_EXECUTION";
	private static final String ACTION_RUN_APP = MainService.class.getName() + ".RUN_APP";
	private static final String ACTION_COUNTDOWN_DATASET_DONE = MainService.class.getName() + ".COUNTDOWN_DATASET_DONE";
	private static final String ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION = MainService.class.getName() + ".ABORT_COUNTDOWN_DATASET_EXECUTION";
	private static final String ACTION_START_RUNNABLE = MainService.class.getName() + ".START_RUNNABLE";
	private static final String ACTION_RESTART_RUNNABLE = MainService.class.getName() + ".RESTART_RUNNABLE";
	private static final String ACTION_PAUSE_RUNNABLE = MainService.class.getName() + ".PAUSE_RUNNABLE";
	private static final String ACTION_CONTINUE_RUNNABLE = MainService.class.getName() + ".CONTINUE_RUNNABLE";
	private static final String ACTION_ADD_MORE_TIME_TO_RUNNABLE = MainService.class.getName() + ".ADD_MORE_TIME_TO_RUNNABLE";
	private static final String ACTION_START_NEXT_RUNNABLE = MainService.class.getName() + ".START_NEXT_RUNNABLE";
	private static final String ACTION_STOP_NOTIFICATION_PLAYBACK = MainService.class.getName() + ".STOP_NOTIFICATION_PLAYBACK";
	/**
	 * Opens the options dialog holding the buttons that do not fit on the notification.
	 */
	private static final String ACTION_SHOW_RUNNABLE_OPTIONS = MainService.class.getName() + ".SHOW_RUNNABLE_OPTIONS";

	private static final String EXTRA_COUNTDOWN_DATASET_ID = "dataset-id";
	private static final String EXTRA_DIALOG_TITLE = "dialog-title";
	private static final String EXTRA_DIALOG_TEXT = "dialog-text";
	/**
	 * Carries the start time of the runnable a button or dialog was built for;
	 * refersToCurrentRunnable compares it so that stale buttons from an earlier runnable do
	 * nothing.
	 */
	private static final String EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME = "current-runnable-activation-time";
	/**
	 * Amount of time to add; whether it is present decides between applying the time and first
	 * opening the dialog that asks for it.
	 */
	private static final String EXTRA_TIME = "time";
	/**
	 * Flag bits, as defined by the FLAG_ constants, that tell the options dialog which choices to
	 * offer.
	 */
	private static final String EXTRA_FLAGS = "runnable-flags";

	/**
	 * Shared by startForeground and updateNotification, so the running notification replaces the
	 * loading one in place.
	 */
	private static final int NOTIFICATION_ID = 101;
	private static final int NOTIFICATION_CONTENT_INTENT_ID = 201;
	private static final int NOTIFICATION_DELETE_INTENT_ID = 202;
	/**
	 * Buttons get request codes 203 + their index, so each position has its own PendingIntent.
	 */
	private static final int NOTIFICATION_BUTTONS_FIRST_INTENT_ID = 203;

	/**
	 * Immutable snapshot of what is running: it has no setters, so each change builds a new
	 * instance and stores it in the static field.
	 */
	public class MainServiceRunningData {
			private long iDatasetId;
			private CountdownDatasetExecutor.Runnable iRunnable;
			private boolean iPaused;

			MainServiceRunningData(long pDatasetId, CountdownDatasetExecutor.Runnable pRunnable, boolean pPaused) {
				iDatasetId = pDatasetId;
				iRunnable = pRunnable;
				iPaused = pPaused;
			}

			/**
			 * Used before execution has produced a current runnable.
			 */
			MainServiceRunningData(long pDatasetId) { this(pDatasetId, null, false); }

			public long getDatasetId() { return iDatasetId; }
			public CountdownDatasetExecutor.Runnable getRunnable() { return iRunnable; }
			public boolean isPaused() { return iPaused; }
		}

	/**
	 * Receives screen events plus every notification and dialog action. It is enabled only after
	 * iCountdownDatasetExecutor has been assigned in onRunCountdownDatasetRequested, so
	 * getCountdownDatasetExecutor is non-null whenever an action arrives.
	 */
	private class MainServiceBroadcastReceiver extends EnhancedBroadcastReceiver {
		/**
		 * Milliseconds after an app-made screen wake-up during which an unlock is not treated as
		 * the user's.
		 */
		private static final long SCREEN_TURNED_ON_BY_THE_APP_VALIDITY_INTERVAL = 1000;

		private boolean iScreenOn;
		/**
		 * Zero until the app first wakes the screen, so the first real unlock always falls outside
		 * the window.
		 */
		private long iLastScrenTurnedOnByTheAppTime;

		MainServiceBroadcastReceiver(Context pContext) {
			super(pContext);
			iLastScrenTurnedOnByTheAppTime = 0;
		}

		private void dismissAlerts(boolean pDismissAlertDialog, boolean pStopSoundAndVibratorPlaying) {
			if (pDismissAlertDialog) AlertActionReceiverActivity.dismiss(getBaseContext());
			if (pStopSoundAndVibratorPlaying) getCountdownDatasetExecutor().onStopPlaybackRequested();
		}

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				iScreenOn = true;
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				iScreenOn = false;
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				// Unlocks that follow a screen wake-up made by the app itself are ignored
				if ((SystemClock.elapsedRealtime() - iLastScrenTurnedOnByTheAppTime) > SCREEN_TURNED_ON_BY_THE_APP_VALIDITY_INTERVAL) {
					getCountdownDatasetExecutor().onUserPresent();
				}
			} else if (ACTION_SCREEN_TURNED_ON_BY_THE_APP.equals(action)) {
				iLastScrenTurnedOnByTheAppTime = SystemClock.elapsedRealtime();
			} else {
				// Every action below first stops sound and vibration, and it closes the alert
				// dialog when it carries an activation time. ACTION_STOP_NOTIFICATION_PLAYBACK has
				// no branch of its own; it is handled entirely by these two steps.
				if (pIntent.hasExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME)) AlertActionReceiverActivity.dismiss(getBaseContext());
				getCountdownDatasetExecutor().onStopPlaybackRequested();
				if (ACTION_RUN_APP.equals(action)) {
					// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
					// context.
					startActivity(new Intent(getBaseContext(), RunningCountdownDatasetActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} else if (ACTION_COUNTDOWN_DATASET_DONE.equals(action)) {
					// Private stopService asks bound clients to terminate before the service is
					// stopped.
					stopService();
				} else if (ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION.equals(action)) {
					getCountdownDatasetExecutor().onStopPlaybackRequested();
					// Aborting is not done here; the request goes to AlertActionReceiverActivity
					// instead.
					AlertActionReceiverActivity.onRequestForAbortCountdownDatasetExecution(getBaseContext());
				} else if (ACTION_START_RUNNABLE.equals(action)) {
					// A missing activation time defaults to 0, which refersToCurrentRunnable
					// matches only against a runnable whose start time is 0.
					getCountdownDatasetExecutor().onRequestForStartTimer(pIntent.getLongExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, 0));
				} else if (ACTION_RESTART_RUNNABLE.equals(action)) {
					getCountdownDatasetExecutor().onRequestForRestartTimer(pIntent.getLongExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, 0));
				} else if (ACTION_PAUSE_RUNNABLE.equals(action)) {
					getCountdownDatasetExecutor().onPauseTimerRequested(pIntent.getLongExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, 0));
				} else if (ACTION_CONTINUE_RUNNABLE.equals(action)) {
					getCountdownDatasetExecutor().onContinueTimerRequested(pIntent.getLongExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, 0));
				} else if (ACTION_ADD_MORE_TIME_TO_RUNNABLE.equals(action)) {
					// Notification buttons send no EXTRA_TIME, so a dialog is opened first. Its
					// answer comes back through onRequestForMoreTimeDialogFinished with EXTRA_TIME
					// set and takes the first path.
					if (pIntent.hasExtra(EXTRA_TIME)) {
						getCountdownDatasetExecutor().onAddMoreTimeRequested(
								pIntent.getLongExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, 0),
								pIntent.getLongExtra(EXTRA_TIME, 0));
					} else {
						AlertActionReceiverActivity.onRequestForMoreTimeDialog(getBaseContext(),
								pIntent.getStringExtra(EXTRA_DIALOG_TITLE),
								pIntent.getLongExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, 0));
					}
				} else if (ACTION_START_NEXT_RUNNABLE.equals(action)) {
					getCountdownDatasetExecutor().onStartNextTimerRequested(pIntent.getLongExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, 0));
				} else if (ACTION_SHOW_RUNNABLE_OPTIONS.equals(action)) {
					// The flags are the ones the notification put into the more-options button's
					// extras in NotificationBuilder.recreate.
					AlertActionReceiverActivity.onRequestForRunnableOptionsDialog(getBaseContext(),
							pIntent.getStringExtra(EXTRA_DIALOG_TITLE), pIntent.getStringExtra(EXTRA_DIALOG_TEXT),
							pIntent.getLongExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, 0),
							pIntent.getIntExtra(EXTRA_FLAGS, 0), true);
				}
			}
		}

		/**
		 * Registers for every action the receiver handles.
		 */
		public void enable() {
			enable(new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT,
						ACTION_SCREEN_TURNED_ON_BY_THE_APP, ACTION_RUN_APP, ACTION_COUNTDOWN_DATASET_DONE,
						ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION, ACTION_START_RUNNABLE,
						ACTION_RESTART_RUNNABLE, ACTION_PAUSE_RUNNABLE, ACTION_CONTINUE_RUNNABLE,
						ACTION_ADD_MORE_TIME_TO_RUNNABLE, ACTION_START_NEXT_RUNNABLE,
						ACTION_STOP_NOTIFICATION_PLAYBACK, ACTION_SHOW_RUNNABLE_OPTIONS});
			// Screen broadcasts only report changes, so the current state is sampled once at
			// registration.
			iScreenOn = ScreenUtilities.isScreenOn(getBaseContext());
		}

		public boolean isScreenOn() { return iScreenOn; }
	}

	/**
	 * Describes one notification or dialog button and turns it into a broadcast PendingIntent.
	 * When it is bound to a runnable, it stamps that runnable's start time on the intent.
	 */
	private class RunnableAction {
		private final int iIcon;
		private final String iTitle;
		private final String iAction;
		public final Runnable iCurrentRunnable;

		RunnableAction(int pIcon, String pTitle, String pAction, Runnable pCurrentRunnable) {
			iIcon = pIcon;
			iTitle = pTitle;
			iAction = pAction;
			iCurrentRunnable = pCurrentRunnable;
		}

		/**
		 * Without an icon the value 0 is passed through to the notification Action.
		 */
		RunnableAction(String pTitle, String pAction, Runnable pCurrentRunnable) { this(0, pTitle, pAction, pCurrentRunnable); }
		RunnableAction(int pIcon, String pTitle, String pAction) { this(pIcon, pTitle, pAction, null); }
		RunnableAction(String pTitle, String pAction) { this(0, pTitle, pAction); }

		/**
		 * Caller extras are added first and the activation time last, so the runnable's time wins
		 * over any value under the same key in pExtras.
		 */
		public PendingIntent getBroadcastPendingIntent(int pRequestCode, Bundle pExtras) {
			Intent intent = new Intent(iAction);
			if (pExtras != null) intent.putExtras(pExtras);
			if (iCurrentRunnable != null) intent.putExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, iCurrentRunnable.getStartTime());
			// FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a
			// rebuilt notification carries the new runnable's start time and flags.
			return PendingIntent.getBroadcast(getBaseContext(), pRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		public PendingIntent getBroadcastPendingIntent(int pRequestCode) { return getBroadcastPendingIntent(pRequestCode, null); }

		public Action getNotificationAction(int pRequestCode, Bundle pExtras) {
			return new Action(iIcon, iTitle, getBroadcastPendingIntent(pRequestCode, pExtras));
		}

		public Action getNotificationAction(int pRequestCode) { return getNotificationAction(pRequestCode, null); }
	}

	/**
	 * Callbacks for clients bound through the Binder: per-tick progress, playback stopped, and a
	 * request to let the service terminate.
	 */
	public interface OnCountdownDatasetExecutorBinderListener {
		void onTick(Runnable pCurrentRunnable, long pRemainingTime);
		void onStopNotificationPlayback();
		void onServiceNeedsToBeTerminated();
	}

	/**
	 * Wraps the CountdownDatasetExecutor for one dataset. It receives the executor's callbacks,
	 * owns the notification cache, the sound/vibration player and the Binder, and watches
	 * preferences that change the notification's content.
	 */
	public class MainServiceCountdownDatasetExecutor implements CountdownDatasetExecutor.OnCountdownDatasetExecutorListener, SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Returned by onBind; clients read state through it and register listeners, and the
		 * listener list is guarded by the binder's monitor.
		 */
		public class CountdownDatasetExecutorBinder extends Binder {
			private List<OnCountdownDatasetExecutorBinderListener> iListeners;

			CountdownDatasetExecutorBinder() {
				iListeners = new ArrayList<OnCountdownDatasetExecutorBinderListener>();
			}

			public boolean isPaused() { return iCountdownDatasetExecutor.isPaused(); }
			public boolean isNotifyng() { return iNotificationPlayer.isNotifyng(); }
			/**
			 * Restart is offered only for Countdown runnables whose duration has changed.
			 */
			public boolean currentRunnableCanBeRestarted() {
				if (iCurrentRunnable instanceof CountdownDatasetExecutor.Countdown) {
					return ((CountdownDatasetExecutor.Countdown)iCurrentRunnable).isDurationChanged();
				}
				return false;
			}
			public Runnable getCurrentRunnable() { return iCurrentRunnable; }
			public boolean isRunningLastElement() { return iRunningLastElement; }

			/**
			 * Listeners are called while the binder lock is held, so add and remove calls from
			 * other threads wait until the fan-out ends.
			 */
			protected void onTick(Runnable pRunnable, long pRemainingTime) {
				synchronized (this) {
					for (OnCountdownDatasetExecutorBinderListener listener : iListeners) listener.onTick(pRunnable, pRemainingTime);
				}
			}

			protected void onStopNotificationPlayback() {
				synchronized (this) {
					for (OnCountdownDatasetExecutorBinderListener listener : iListeners) listener.onStopNotificationPlayback();
				}
			}

			public void addListener(OnCountdownDatasetExecutorBinderListener pListener) {
				synchronized (this) {
					if (! iListeners.contains(pListener)) iListeners.add(pListener);
				}
			}

			/**
			 * A synchronized method locks the same monitor as the synchronized(this) blocks around
			 * it.
			 */
			public synchronized void removeListener(OnCountdownDatasetExecutorBinderListener pListener) { iListeners.remove(pListener); }

			/**
			 * Returns true when no client is bound. Otherwise it asks each one to terminate and
			 * returns false. It iterates over a copy, so listeners may remove themselves inside
			 * the callback.
			 */
			protected boolean closeBinders() {
				synchronized (this) {
					if (iListeners.isEmpty()) return true;
					List<OnCountdownDatasetExecutorBinderListener> listeners = new ArrayList<OnCountdownDatasetExecutorBinderListener>();
					listeners.addAll(iListeners);
					for (OnCountdownDatasetExecutorBinderListener listener : listeners) listener.onServiceNeedsToBeTerminated();
				}
				return false;
			}
		}

		/**
		 * Caches the last built Notification together with the inputs it came from. It rebuilds
		 * only when an input changes the icon, text or buttons; on other ticks only the
		 * remaining-time text is patched.
		 */
		private class NotificationBuilder {
			private Notification iNotification;
			private Runnable iNotificationCurrentRunnable;
			private boolean iNotificationCurrentRunnableIsLastElement;
			private long iNotificationCurrentRunnableStartTime;
			private boolean iNotificationCurrentRunnableStarted;
			private boolean iNotificationCurrentRunnableDurationChanged;
			private long iNotificationRemainingTime;
			private boolean iNotificationCountdownDatasetExecutorPaused;
			private boolean iNotificationNotificationPlayerIsNotifyng;
			private String iNotificationShortText;
			private String iNotificationBigText;

			NotificationBuilder() { iNotification = null; }

			/**
			 * Remaining time counts only when it crosses zero: 5000 to 4000 ms keeps the cache,
			 * while 1000 to 0 forces a rebuild. The start-time check catches a restarted runnable
			 * that is the same object.
			 */
			private boolean conditionsHasChanged(Runnable pRunnable, long pRemainingTime, boolean pRunningLastElement,
																						boolean pCountdownDatasetExecutorPaused, boolean pNotificationPlayerIsNotifyng) {
				if (iNotification == null) return true;
				if (iNotificationCurrentRunnable != pRunnable) return true;
				if ((iNotificationRemainingTime <= 0) && (pRemainingTime > 0)) return true;
				if ((iNotificationRemainingTime > 0) && (pRemainingTime <= 0)) return true;
				if (iNotificationCurrentRunnableStartTime != pRunnable.getStartTime()) return true;
				// XOR on booleans is true exactly when the stored and new values differ.
				if (iNotificationCurrentRunnableStarted ^ pRunnable.isStarted()) return true;
				if (iNotificationCurrentRunnableIsLastElement ^ pRunningLastElement) return true;
				if (iNotificationCountdownDatasetExecutorPaused ^ pCountdownDatasetExecutorPaused) return true;
				boolean currentRunnableDurationChanged = (pRunnable instanceof CountdownDatasetExecutor.Countdown) ? ((CountdownDatasetExecutor.Countdown) pRunnable).isDurationChanged() : false;
				if (currentRunnableDurationChanged ^ this.iNotificationCurrentRunnableDurationChanged) return true;
				if (iNotificationNotificationPlayerIsNotifyng ^ pNotificationPlayerIsNotifyng) return true;
				return false;
			}

			/**
			 * Stores the inputs that recreate reads and that the next conditionsHasChanged call
			 * compares against.
			 */
			private void setNotificationParameters(Runnable pRunnable, long pRemainingTime, boolean pRunningLastElement,
																				boolean pCountdownDatasetExecutorPaused, boolean pNotificationPlayerIsNotifyng) {
				iNotificationCurrentRunnable = pRunnable;
				iNotificationRemainingTime = pRemainingTime;
				iNotificationCurrentRunnableStartTime = pRunnable.getStartTime();
				iNotificationCurrentRunnableStarted = pRunnable.isStarted();
				iNotificationCurrentRunnableIsLastElement = pRunningLastElement;
				iNotificationCountdownDatasetExecutorPaused = pCountdownDatasetExecutorPaused;
				iNotificationCurrentRunnableDurationChanged = (pRunnable instanceof CountdownDatasetExecutor.Countdown) ? ((CountdownDatasetExecutor.Countdown) pRunnable).isDurationChanged() : false;
				iNotificationNotificationPlayerIsNotifyng = pNotificationPlayerIsNotifyng;
			}

			/**
			 * Picks one of five layouts, checked in this order: loop-enter text, loop-exit text,
			 * ended, started, not started. Each layout sets the icon, the short text, an ordered
			 * button list and the state flag handed to the options dialog.
			 */
			private void recreate(Runnable pRunnable, long pRemainingTime, boolean pRunningLastElement,
														boolean pCountdownDatasetExecutorPaused, boolean pNotificationPlayerIsNotifyng) {
				setNotificationParameters(pRunnable, pRemainingTime, pRunningLastElement, pCountdownDatasetExecutorPaused, pNotificationPlayerIsNotifyng);
				// The channel id switches once the remaining time reaches zero, so finished
				// countdowns post on their own channel.
				Builder builder = new Builder(getBaseContext(), (iNotificationRemainingTime <= 0) ? "countdown-done" : "countdown-running");

				// Tapping the notification broadcasts ACTION_RUN_APP, which opens the running
				// activity; dismissing it stops sound and vibration.
				builder.setContentIntent(PendingIntent.getBroadcast(getBaseContext(), NOTIFICATION_CONTENT_INTENT_ID, new Intent(ACTION_RUN_APP), PendingIntent.FLAG_UPDATE_CURRENT));
				builder.setDeleteIntent(PendingIntent.getBroadcast(getBaseContext(), NOTIFICATION_DELETE_INTENT_ID, new Intent(ACTION_STOP_NOTIFICATION_PLAYBACK), PendingIntent.FLAG_UPDATE_CURRENT));

				builder.setShowWhen(false);

				List<RunnableAction> dialogItems = new ArrayList<RunnableAction>();

				// Holds the state bit for the options dialog when the buttons overflow into it.
				int nextFallbackFlags;
				String dialogText;
				if (pRunnable instanceof CountdownDatasetExecutor.LoopEnterText) {
					nextFallbackFlags = FLAG_LOOP_ENTER;
					builder.setSmallIcon(R.drawable.ic_loop_enter);
					dialogText = pRunnable.getBeginText(getBaseContext());
					iNotificationShortText = dialogText;

					dialogItems.add(new RunnableAction(getString(R.string.start_next_countdown_button), ACTION_START_NEXT_RUNNABLE, pRunnable));
					dialogItems.add(new RunnableAction(getString(R.string.abort_countdown_dataset_execution_button), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION));
				} else if (pRunnable instanceof CountdownDatasetExecutor.LoopExitText) {
					nextFallbackFlags = FLAG_LOOP_EXIT;
					builder.setSmallIcon(R.drawable.ic_loop_exit);
					dialogText = pRunnable.getDoneText(getBaseContext());
					iNotificationShortText = dialogText;

					// When the loop exit is the last element, a single done button replaces next
					// and abort.
					if (iNotificationCurrentRunnableIsLastElement) {
						dialogItems.add(new RunnableAction(getString(R.string.countdown_dataset_done_button), ACTION_COUNTDOWN_DATASET_DONE));
					} else {
						dialogItems.add(new RunnableAction(getString(R.string.start_next_countdown_button), ACTION_START_NEXT_RUNNABLE, pRunnable));
						dialogItems.add(new RunnableAction(getString(R.string.abort_countdown_dataset_execution_button), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION));
					}
				} else if (iNotificationRemainingTime <= 0) {
					nextFallbackFlags = FLAG_COUNTDOWN_ENDED;

					builder.setSmallIcon(R.drawable.ic_stat_notification_done);
					iNotificationShortText = getString(R.string.countdown_state, getString(R.string.countdown_is_done));
					dialogText = pRunnable.getDoneText(getBaseContext());
					if (dialogText != null) iNotificationShortText = String.format("%s\n\n%s", iNotificationShortText, dialogText);

					// Example: ended, still notifying, not last, duration unchanged. This gives
					// stop, next, add time and abort, four items, so two buttons are shown plus
					// more options.
					if (iNotificationNotificationPlayerIsNotifyng) {
						dialogItems.add(new RunnableAction(getString(R.string.stop_notification_playback_button), ACTION_STOP_NOTIFICATION_PLAYBACK));
					}
					if (iNotificationCurrentRunnableIsLastElement) {
						dialogItems.add(new RunnableAction(getString(R.string.countdown_dataset_done_button), ACTION_COUNTDOWN_DATASET_DONE));
					} else {
						dialogItems.add(new RunnableAction(getString(R.string.start_next_countdown_button), ACTION_START_NEXT_RUNNABLE, pRunnable));
					}
					dialogItems.add(new RunnableAction(getString(R.string.add_more_time_button), ACTION_ADD_MORE_TIME_TO_RUNNABLE, pRunnable));
					if (iNotificationCurrentRunnableDurationChanged) {
						dialogItems.add(new RunnableAction(getString(R.string.restart_countdown_button), ACTION_RESTART_RUNNABLE, pRunnable));
					}
					if (! iNotificationCurrentRunnableIsLastElement) {
						dialogItems.add(new RunnableAction(getString(R.string.abort_countdown_dataset_execution_button), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION));
					}
				} else if (iNotificationCurrentRunnableStarted) {
					nextFallbackFlags = FLAG_COUNTDOWN_RUNNING;
					if (iNotificationCountdownDatasetExecutorPaused) {
						nextFallbackFlags |= FLAG_IS_PAUSED;
					}

					// The animation preference is read only here at build time, which is why
					// onSharedPreferenceChanged invalidates the cache.
					builder.setSmallIcon(iNotificationCountdownDatasetExecutorPaused ? R.drawable.ic_stat_notification_paused :
																		(ApplicationPreferences.getBoolean(ApplicationPreferences.ANIMATE_NOTIFICATION_ICON_KEY,
																																				ApplicationPreferences.ANIMATE_NOTIFICATION_ICON_DEFAULT) ?
																					R.drawable.ic_stat_notification_running_animated :
																					R.drawable.ic_stat_notification_running));

					dialogText = pRunnable.getRunningText(getBaseContext());
					// Without the paused prefix the text begins with two newlines. Because get
					// puts the remaining time and a space in front, the time ends up on its own
					// line above the running text.
					iNotificationShortText = iNotificationCountdownDatasetExecutorPaused ?
																			String.format("%s\n\n%s",
																				getString(R.string.countdown_state, getString(R.string.countdown_is_paused)),
																					dialogText) :
																			String.format("\n\n%s", dialogText);
					if (! iNotificationCurrentRunnableIsLastElement){
						dialogItems.add(new RunnableAction(getString(R.string.skip_countdown_button), ACTION_START_NEXT_RUNNABLE, pRunnable));
					}
					if (iNotificationCountdownDatasetExecutorPaused) {
						dialogItems.add(new RunnableAction(getString(R.string.continue_countdown_button), ACTION_CONTINUE_RUNNABLE, pRunnable));
					} else {
						dialogItems.add(new RunnableAction(getString(R.string.pause_countdown_button), ACTION_PAUSE_RUNNABLE, pRunnable));
					}
					if (iNotificationCurrentRunnableDurationChanged) {
						dialogItems.add(new RunnableAction(getString(R.string.restart_countdown_button), ACTION_RESTART_RUNNABLE, pRunnable));
					}
					dialogItems.add(new RunnableAction(getString(R.string.abort_countdown_dataset_execution_button), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION));
				} else {
					nextFallbackFlags = FLAG_COUNTDOWN_BEGIN;
					builder.setSmallIcon(R.drawable.ic_stat_notification_begin);

					dialogText = pRunnable.getBeginText(getBaseContext());
					iNotificationShortText = String.format("(%s)\n\n%s", getString(R.string.countdown_is_not_started), dialogText);
					dialogItems.add(new RunnableAction(getString(R.string.start_countdown_button), ACTION_START_RUNNABLE, pRunnable));
					dialogItems.add(new RunnableAction(getString(R.string.abort_countdown_dataset_execution_button), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION));
				}

				builder.setContentText(iNotificationShortText);

				// The expanded text adds the countdown name and the dataset name when the
				// preferences ask for them.
				iNotificationBigText = iNotificationShortText;
				if (ApplicationPreferences.getBoolean(ApplicationPreferences.NOTIFICATION_INCLUDES_COUNTDOWN_NAME_KEY, ApplicationPreferences.NOTIFICATION_INCLUDES_COUNTDOWN_NAME_DEFAULT)) {
					iNotificationBigText = iNotificationBigText + String.format("\n\n%s", iNotificationCurrentRunnable.getName(getBaseContext()));
				}
				if (ApplicationPreferences.getBoolean(ApplicationPreferences.NOTIFICATION_INCLUDES_COUNTDOWN_DATASET_NAME_KEY, ApplicationPreferences.NOTIFICATION_INCLUDES_COUNTDOWN_DATASET_NAME_DEFAULT)) {
					iNotificationBigText = iNotificationBigText + String.format("\n\n%s", EditCountdownDatasetActivity.getNameString(getBaseContext(), iDataset));
				}
				builder.setStyle(new BigTextStyle().bigText(iNotificationBigText));

				// With more than three actions only two are shown and the rest go to a "more options" dialog
				int showIndividualItemsCount = Math.min(dialogItems.size() <= 3 ? 3 : 2, dialogItems.size());
				for (int i = 0; i < showIndividualItemsCount; i += 1) {
					builder.addAction(dialogItems.get(i).getNotificationAction(NOTIFICATION_BUTTONS_FIRST_INTENT_ID + i));
				}
				// The options dialog receives title, text and flags as extras, and
				// getCountdownOptions rebuilds its choices from those flags alone.
				if (dialogItems.size() > 3) {
					Bundle extras = new Bundle();
					extras.putString(EXTRA_DIALOG_TITLE, pRunnable.getName(getBaseContext()));
					extras.putString(EXTRA_DIALOG_TEXT, dialogText);
					int flags = nextFallbackFlags;
					if (pRunningLastElement) flags |= FLAG_RUNNING_LAST_RUNNABLE;
					if (pNotificationPlayerIsNotifyng) {
						flags |= FLAG_IS_NOTIFYING;
					}
					extras.putInt(EXTRA_FLAGS, flags);
					// Request code 203 + 2 is free here because only indices 0 and 1 were used as
					// individual buttons.
					builder.addAction(new RunnableAction(getString(R.string.more_options_button), ACTION_SHOW_RUNNABLE_OPTIONS, pRunnable).getNotificationAction(NOTIFICATION_BUTTONS_FIRST_INTENT_ID + 2, extras));
				}
				iNotification = builder.build();
			}

			/**
			 * Synchronized so that a rebuild and a text patch on the cached notification never
			 * interleave.
			 */
			public synchronized Notification get(Runnable pRunnable, long pRemainingTime, boolean pRunningLastElement,
																		boolean pCountdownDatasetExecutorPaused, boolean pNotificationPlayerIsNotifyng) {
				if (conditionsHasChanged(pRunnable, pRemainingTime, pRunningLastElement, pCountdownDatasetExecutorPaused, pNotificationPlayerIsNotifyng)) {
					long time = SystemClock.elapsedRealtime();
					recreate(pRunnable, pRemainingTime, pRunningLastElement, pCountdownDatasetExecutorPaused, pNotificationPlayerIsNotifyng);
					LogUtilities.show(this, String.format("Notification recreated in %s ms", SystemClock.elapsedRealtime() - time));
				}
				// The remaining time is patched into the cached notification texts on every tick
				if (iNotificationCurrentRunnable instanceof CountdownDatasetExecutor.Countdown) {
					// Clamps overrun to zero, so a countdown at -3000 ms displays zero.
					String remainingTime = ((CountdownDatasetExecutor.Countdown) iNotificationCurrentRunnable).getRemainingTimeString(getBaseContext(), Math.max(0, pRemainingTime));
					String shortText = String.format("%s %s", remainingTime, iNotificationShortText);
					String bigText = String.format("%s %s", remainingTime, iNotificationBigText);
					// The texts are always rebuilt from the stored short and big texts, not from
					// these extras, so the time prefix never piles up across ticks.
					iNotification.extras.putString(Notification.EXTRA_TEXT, shortText);
					iNotification.extras.putString(Notification.EXTRA_TEXT_LINES, bigText);
					iNotification.extras.putString(Notification.EXTRA_BIG_TEXT, bigText);
				}
				return iNotification;
			}

			/**
			 * Clearing the cache makes conditionsHasChanged return true, so the next get rebuilds.
			 */
			public synchronized void invalidate() { iNotification = null; }
		}

		/**
		 * Plays the end-of-countdown sound and vibration and shows the message dialog; its
		 * notifying flag decides whether a stop button appears.
		 */
		private class NotificationPlayer {
			private boolean iNotifiyng;
			private final EnhancedMediaPlayer iMediaPlayer;
			private final EnhancedVibrator iVibrator;

			NotificationPlayer() {
				iNotifiyng = false;
				iMediaPlayer = new EnhancedMediaPlayer(getBaseContext());
				iVibrator = new EnhancedVibrator(getBaseContext());
			}

			/**
			 * The two preference arrays are parallel: index i of the logical values maps to index
			 * i of the physical streams. An unknown value falls back to STREAM_MUSIC.
			 */
			private int getSoundStreamFromLogicalValue(String pValue) {
				for (int i=0, length=ApplicationPreferences.NOTIFICATION_SOUND_STREAM_LOGICAL_VALUES.length; i<length; i+=1) {
					if (ApplicationPreferences.NOTIFICATION_SOUND_STREAM_LOGICAL_VALUES[i].equals(pValue)) {
						return ApplicationPreferences.NOTIFICATION_SOUND_STREAM_PHYSICAL_VALUES[i];
					}
				}
				return AudioManager.STREAM_MUSIC;
			}

			// Maps a logical volume in the 0..10 range onto the stream's own volume range
			private int getPhysicalVolume(int pStream, int pLogicalVolume) {
				// Example: stream range 0 to 15 with logical volume 5 gives 0 + 0.5 * 15 = 7.5,
				// which the int cast truncates to 7.
				int minVolume = VolumeUtilities.getMinVolume(getBaseContext(), pStream);
				return (int) (((float) minVolume) + (pLogicalVolume / 10.0f) * ((float) (VolumeUtilities.getMaxVolume(getBaseContext(), pStream) - minVolume)));
			}

			/**
			 * Shows the dialog only when the preference allows it. A Countdown without done text
			 * may show its running text instead. The flags mark it as notifying, ended or loop
			 * exit, and last when applicable.
			 */
			private void showMessageDialog(CountdownDatasetExecutor.Runnable pRunnable, boolean pRunningLastElement) {
				if (ApplicationPreferences.getBoolean("show-message-dialog", ApplicationPreferences.SHOW_MESSAGE_DIALOG_DEFAULT)) {
					String doneText = pRunnable.getDoneText(getBaseContext());
					if ((doneText == null) &&
							ApplicationPreferences.getBoolean("show-running-text-if-done-text-is-not-defined",
																								ApplicationPreferences.SHOW_RUNNING_TEXT_IF_DONE_TEXT_IS_NOT_DEFINED_DEFAULT) &&
							(pRunnable instanceof CountdownDatasetExecutor.Countdown)) {
						doneText = pRunnable.getRunningText(getBaseContext());
					}
					int flags = FLAG_IS_NOTIFYING;
					if (pRunnable instanceof CountdownDatasetExecutor.LoopExitText) {
						flags |= FLAG_LOOP_EXIT;
					} else {
						flags |= FLAG_COUNTDOWN_ENDED;
					}
					if (pRunningLastElement) flags |= FLAG_RUNNING_LAST_RUNNABLE;
					AlertActionReceiverActivity.onRequestForRunnableOptionsDialog(getBaseContext(),
																				pRunnable.getName(getBaseContext()), doneText, pRunnable.getStartTime(), flags);
				}
			}

			/**
			 * The dialog is shown for every runnable type. Sound, vibration and the notifying flag
			 * apply only to Countdown runnables, because the others return early.
			 */
			public synchronized void play(CountdownDatasetExecutor.Runnable pRunnable, boolean pRunningLastElement) {
				showMessageDialog(pRunnable, pRunningLastElement);
				if (! (pRunnable instanceof CountdownDatasetExecutor.Countdown)) return;

				String sound = ((CountdownDatasetExecutor.Countdown)pRunnable).getNotificationSound(getBaseContext());
				if (sound != null) {
					int streamType = getSoundStreamFromLogicalValue(ApplicationPreferences.getString("notification-sound-stream",
																																														ApplicationPreferences.NOTIFICATION_SOUND_STREAM_DEFAULT));
					int soundVolume = ApplicationPreferences.getInteger("notification-sound-volume",
																															ApplicationPreferences.NOTIFICATION_SOUND_VOLUME_DEFAULT);
					// A negative volume preference is passed through unmapped.
					iMediaPlayer.play(Uri.parse(sound), streamType,
														((CountdownDatasetExecutor.Countdown)pRunnable).getNotificationSoundRepeats(getBaseContext()),
														((CountdownDatasetExecutor.Countdown)pRunnable).getPauseBeforeRepeatNotificationSound(getBaseContext()),
														(soundVolume >= 0) ? getPhysicalVolume(streamType, soundVolume) : soundVolume,
														ApplicationPreferences.getLong("notification-sound-volume-increase-time",
																														ApplicationPreferences.NOTIFICATION_SOUND_VOLUME_INCREASE_TIME_DEFAULT));
				}

				String vibrationPattern = ((CountdownDatasetExecutor.Countdown)pRunnable).getVibrationPattern(getBaseContext());
				// With separator S, a pattern a S b becomes 0 S a S b before it is parsed into
				// longs.
				if (vibrationPattern != null) {
					// A leading zero makes the vibration start without delay
					iVibrator.vibrate(StringUtilities.getLongs(String.format("0%s%s", ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR, vibrationPattern), ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR),
														((CountdownDatasetExecutor.Countdown)pRunnable).getVibrationPatternRepeats(getBaseContext()),
														((CountdownDatasetExecutor.Countdown)pRunnable).getPauseBeforeRepeatVibrationPattern(getBaseContext()));
				}
				// Set even when neither sound nor vibration is configured.
				iNotifiyng = true;
			}

			/**
			 * Clears the flag so the next notification rebuild drops the stop button.
			 */
			public void stop() {
				synchronized (this) {
					iMediaPlayer.stop();
					iVibrator.stop();
					iNotifiyng = false;
				}
			}

			public boolean isNotifyng() { return iNotifiyng; }
		}

		/**
		 * Null until the executor first reports a current runnable through
		 * onCurrentRunnableChanged.
		 */
		private Runnable iCurrentRunnable;
		private final CountdownDatasetExecutor iCountdownDatasetExecutor;
		private final NotificationPlayer iNotificationPlayer;
		private final CountdownDatasetExecutorBinder iCountdownDatasetExecutorBinder;
		private final NotificationBuilder iNotificationBuilder;
		private final ApplicationDatabase.CountdownDataset iDataset;
		/**
		 * Zero means the alarm has not played for the current runnable. Runnable change, restart
		 * and add-time reset it, so the alarm fires again at the next zero.
		 */
		private long iNotificationPlaybackStartTime;
		private boolean iRunningLastElement;

		/**
		 * Construction can throw when the executor cannot be built; onRunCountdownDatasetRequested
		 * catches this and stops the service.
		 */
		MainServiceCountdownDatasetExecutor(ApplicationDatabase.CountdownDataset pDataset) throws Exception {
			iCurrentRunnable = null;
			iDataset = pDataset;
			iCountdownDatasetExecutor = new CountdownDatasetExecutor(getBaseContext(), iDataset);
			iNotificationPlayer = new NotificationPlayer();
			iCountdownDatasetExecutorBinder = new CountdownDatasetExecutorBinder();
			iNotificationBuilder = new NotificationBuilder();
		}

		/**
		 * The start time acts as an identity token for the runnable a request was made for.
		 */
		private boolean refersToCurrentRunnable(long pCurrentRunnableActivationTime) {
			return ((iCurrentRunnable != null) && (iCurrentRunnable.getStartTime() == pCurrentRunnableActivationTime));
		}

		private void updateNotification(long pRemainingTime) {
			NotificationManagerCompat.from(getBaseContext()).notify(NOTIFICATION_ID,
					iNotificationBuilder.get(iCurrentRunnable, pRemainingTime, iRunningLastElement, iCountdownDatasetExecutor.isPaused(), iNotificationPlayer.isNotifyng()));
		}

		/**
		 * Plays only on the first tick at or below zero. If playback is stamped at 0 ms remaining,
		 * later ticks at -1000 and -2000 only refresh the notification and listeners.
		 */
		@Override
		public void onTick(long pRemainingTime) {
			if ((pRemainingTime <= 0) && (iNotificationPlaybackStartTime == 0)) {
				iNotificationPlaybackStartTime = SystemClock.elapsedRealtime();
				iNotificationPlayer.play(iCurrentRunnable, iRunningLastElement);
			}
			updateNotification(pRemainingTime);
			iCountdownDatasetExecutorBinder.onTick(iCurrentRunnable, pRemainingTime);
		}

		/**
		 * Dismisses the previous runnable's dialog and publishes the new snapshot. Returns true
		 * only when there is no begin text. Otherwise it posts the notification, ticks listeners,
		 * opens a begin dialog and returns false.
		 */
		@Override
		public boolean onCurrentRunnableChanged(Runnable pRunnable, long pRemainingTime, boolean pRunningLastElement) {
			iCurrentRunnable = pRunnable;
			iNotificationPlaybackStartTime = 0;
			iRunningLastElement = pRunningLastElement;
			AlertActionReceiverActivity.dismiss(getBaseContext());
			onRunningDataChanged(iCurrentRunnable, false);
			String beginText = iCurrentRunnable.getBeginText(getBaseContext());
			if (beginText != null) {
				updateNotification(pRemainingTime);
				iCountdownDatasetExecutorBinder.onTick(iCurrentRunnable, pRemainingTime);
				// Loop-enter texts get their own state bit so their dialog offers next and abort
				// rather than start.
				int extra = FLAG_COUNTDOWN_BEGIN;
				if (iCurrentRunnable instanceof CountdownDatasetExecutor.LoopEnterText) extra = FLAG_LOOP_ENTER;
				AlertActionReceiverActivity.onRequestForRunnableOptionsDialog(getBaseContext(),
						iCurrentRunnable.getName(getBaseContext()), beginText, iCurrentRunnable.getStartTime(), iRunningLastElement ? (extra | FLAG_RUNNING_LAST_RUNNABLE) : extra);
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Starting a waiting runnable resumes the executor and publishes an unpaused snapshot.
		 */
		public void onRequestForStartTimer(long pCurrentRunnableActivationTime) {
			if (refersToCurrentRunnable(pCurrentRunnableActivationTime)) {
				iCountdownDatasetExecutor.resume();
				onRunningDataChanged(iCurrentRunnable, false);
			}
		}

		/**
		 * Resets the playback marker so the alarm sounds again when the restarted countdown ends.
		 */
		public void onRequestForRestartTimer(long pCurrentRunnableActivationTime) {
			if (refersToCurrentRunnable(pCurrentRunnableActivationTime)) {
				iNotificationPlaybackStartTime = 0;
				iCountdownDatasetExecutor.restart(0);
				onRunningDataChanged(iCurrentRunnable, false);
			}
		}

		/**
		 * Only pause publishes a snapshot with paused set to true.
		 */
		public void onPauseTimerRequested(long pCurrentRunnableActivationTime) {
			if (refersToCurrentRunnable(pCurrentRunnableActivationTime)) {
				iCountdownDatasetExecutor.pause();
				onRunningDataChanged(iCurrentRunnable, true);
			}
		}

		public void onContinueTimerRequested(long pCurrentRunnableActivationTime) {
			if (refersToCurrentRunnable(pCurrentRunnableActivationTime)) {
				iCountdownDatasetExecutor.resume();
				onRunningDataChanged(iCurrentRunnable, false);
			}
		}

		/**
		 * Same path as restart, but with the chosen extra time passed to the executor.
		 */
		public void onAddMoreTimeRequested(long pCurrentRunnableActivationTime, long pExtraTime) {
			if (refersToCurrentRunnable(pCurrentRunnableActivationTime)) {
				iNotificationPlaybackStartTime = 0;
				iCountdownDatasetExecutor.restart(pExtraTime);
				onRunningDataChanged(iCurrentRunnable, false);
			}
		}

		/**
		 * Marks the runnable complete and advances. When execute returns false, nothing is left to
		 * run, so the user is told and the service stops.
		 */
		public void onStartNextTimerRequested(long pCurrentRunnableActivationTime) {
			if (refersToCurrentRunnable(pCurrentRunnableActivationTime)) {
				iCurrentRunnable.setHasCompleted();
				if (! execute()) {
					Toast.makeText(getBaseContext(), R.string.countdown_dataset_execution_is_done, Toast.LENGTH_LONG).show();
					stopService();
				}
			}
		}

		/**
		 * Refreshes the notification afterwards; the notifying flag has flipped, so the cache
		 * rebuilds without the stop button.
		 */
		public void onStopPlaybackRequested() {
			iNotificationPlayer.stop();
			iCountdownDatasetExecutorBinder.onStopNotificationPlayback();
			AlertActionReceiverActivity.onNotificationPlayerStopped(getBaseContext());
			if (iCurrentRunnable != null) updateNotification(iCurrentRunnable.getRemainingTime());
		}

		/**
		 * Stops the alarm on unlock only when the preference enables it.
		 */
		public void onUserPresent() {
			if (ApplicationPreferences.getBoolean("stop-sound-and-vibration-when-device-unlocked",
																						ApplicationPreferences.STOP_SOUND_AND_VIBRATION_WHEN_DEVICE_UNLOCKED_DEFAULT)) onStopPlaybackRequested();
		}

		/**
		 * Both branches drop the cache because these preferences are read only while building.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences pPreferences, String pKey) {
			if (ApplicationPreferences.ANIMATE_NOTIFICATION_ICON_KEY.equals(pKey)) {
				iNotificationBuilder.invalidate();
			} else if (ApplicationPreferences.NOTIFICATION_INCLUDES_COUNTDOWN_NAME_KEY.equals(pKey) ||
									ApplicationPreferences.NOTIFICATION_INCLUDES_COUNTDOWN_DATASET_NAME_KEY.equals(pKey)) {
				iNotificationBuilder.invalidate();
			}
		}

		/**
		 * Registers for preference changes before running, so changes made during execution
		 * invalidate the notification.
		 */
		public boolean execute() {
			ApplicationPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
			return iCountdownDatasetExecutor.execute();
		}

		/**
		 * The listener is set before execute so callbacks fired during execution reach this
		 * wrapper.
		 */
		public boolean run() {
			iCountdownDatasetExecutor.setListener(this);
			return execute();
		}

		/**
		 * Unregisters first so no invalidation happens during teardown, then silences the player
		 * and aborts the executor.
		 */
		public void abort() {
			ApplicationPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
			iNotificationPlayer.stop();
			iCountdownDatasetExecutor.abort();
		}

		public boolean isPaused() { return iCountdownDatasetExecutor.isPaused(); }

		public CountdownDatasetExecutorBinder getBinder() { return iCountdownDatasetExecutorBinder; }
	}

	/**
	 * Static, so getRunningServiceData can read it without an instance, and the handler persists
	 * across service instances.
	 */
	private static MainServiceRunningData iMainServiceRunningData = null;
	private static MainServiceHandler iHandler = null;

	private MainServiceBroadcastReceiver iReceiver;
	private MainServiceCountdownDatasetExecutor iCountdownDatasetExecutor;

	public MainService() { iCountdownDatasetExecutor = null; }

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per process and reused by later instances.
		if (iHandler == null) iHandler = new MainServiceHandler();
		// Goes foreground immediately with the loading notification, as required after
		// startForegroundService on Android O and later.
		startForeground(NOTIFICATION_ID, getStartingNotification());
		// Created here but enabled only once the executor exists.
		iReceiver = new MainServiceBroadcastReceiver(this);
		LogUtilities.show(this, "Class created");
	}

	@Override
	public void onDestroy() {
		// Clearing the snapshot and detaching the handler's owner lets a later start pass the
		// hasOwner check in onStartCommand.
		iMainServiceRunningData = null;
		iHandler.unsetOwner(this);
		if (iCountdownDatasetExecutor != null) iCountdownDatasetExecutor.abort();
		AlertActionReceiverActivity.dismiss(getBaseContext());
		iReceiver.disable();
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
		sendBroadcast(new Intent(ACTION_MAIN_SERVICE_STATE_CHANGED).putExtra(EXTRA_RUNNING, false));
	}

	@Override
	public IBinder onBind(Intent pIntent) { return (iCountdownDatasetExecutor == null) ? null : iCountdownDatasetExecutor.getBinder(); }

	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pId) {
		synchronized (this) {
			if (pIntent != null) {
				String action = pIntent.getAction();
				LogUtilities.show(this, String.format("Received event '%s'", action));
				if (ACTION_START_COUNTDOWN_DATASET_EXECUTION.equals(action)) {
					if (! iHandler.hasOwner()) {
						iMainServiceRunningData = new MainServiceRunningData(pIntent.getLongExtra(EXTRA_COUNTDOWN_DATASET_ID, -1));
						iHandler.setOwner(this, iMainServiceRunningData.getDatasetId());
					} else {
						LogUtilities.show(this, "A countdown dataset is startet when another countdown dataset is running...");
					}
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Bound clients are asked to terminate first, because a bound service is not destroyed while
	 * clients remain bound.
	 */
	private void stopService() {
		if (iCountdownDatasetExecutor != null) iCountdownDatasetExecutor.getBinder().closeBinders();
		stopService(getIntent(this));
	}

	/**
	 * Minimal-priority placeholder on the background-service channel, with an abort button, shown
	 * until the dataset is loaded.
	 */
	private Notification getStartingNotification() {
		@SuppressWarnings("deprecation")
		Builder builder = new Builder(this, "background-service");
		builder.setContentText(getString(R.string.loading_countdown_dataset));
		builder.setStyle(new BigTextStyle().bigText(getString(R.string.loading_countdown_dataset)));
		builder.setSmallIcon(R.drawable.ic_stat_notification);
		builder.setWhen(System.currentTimeMillis());
		builder.setShowWhen(true);
		builder.setPriority(Notification.PRIORITY_MIN);
		builder.addAction(new RunnableAction(getString(R.string.abort_button), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION).getNotificationAction(NOTIFICATION_BUTTONS_FIRST_INTENT_ID));
		return builder.build();
	}

	private MainServiceCountdownDatasetExecutor getCountdownDatasetExecutor() { return iCountdownDatasetExecutor; }

	/**
	 * Keeps the dataset id, swaps in the new runnable and pause state, and broadcasts that the
	 * service is running.
	 */
	private synchronized void onRunningDataChanged(Runnable pCurrentRunnable, boolean pPaused) {
		iMainServiceRunningData = new MainServiceRunningData(iMainServiceRunningData.getDatasetId(), pCurrentRunnable, pPaused);
		sendBroadcast(new Intent(ACTION_MAIN_SERVICE_STATE_CHANGED).putExtra(EXTRA_RUNNING, true));
	}

	/**
	 * The dataset is loaded by the id stored in the static snapshot. Failure to load, or a dataset
	 * with nothing to run, shows a message and stops the service.
	 */
	private void onRunCountdownDatasetRequested(long pRunnableDatasetId) {
		synchronized (this) {
			try {
				iCountdownDatasetExecutor = new MainServiceCountdownDatasetExecutor(ApplicationDatabase.get(this, iMainServiceRunningData.getDatasetId()));
				iReceiver.enable();
				if (iCountdownDatasetExecutor.run()) {
					if (ApplicationPreferences.getBoolean("show-running-countdown-dataset-activity-on-background-service-start",
																								ApplicationPreferences.SHOW_RUNNING_COUNTDOWN_DATASET_ACTIVITY_ON_BACKGROUND_SERVICE_START_DEFAULT)) {
						RunningCountdownDatasetActivity.show(this);
					}
				} else {
					Toast.makeText(this, R.string.countdown_dataset_execution_is_done, Toast.LENGTH_LONG).show();
					stopService();
				}
			} catch (Exception exception) {
				LogUtilities.show(this, exception);
				Toast.makeText(this, R.string.error_loading_countdown_dataset, Toast.LENGTH_LONG).show();
				stopService();
			}
		}
	}

	/**
	 * Explicit intent shared by start, stop and bind.
	 */
	private static Intent getIntent(Context pContext) { return new Intent(pContext, MainService.class); }

	public static synchronized boolean isRunning(Context pContext) {
		// A null handler means no instance has been created in this process, so the system service
		// list is not queried.
		return (iHandler == null) ? false : ServiceUtilities.isRunning(pContext, MainService.class);
	}

	public static synchronized MainServiceRunningData getRunningServiceData(Context pContext) {
		// Null when the service is not running, even if a stale snapshot remains.
		return isRunning(pContext) ? iMainServiceRunningData : null;
	}

	/**
	 * Returns false without starting when the service already runs. From Android O on,
	 * startForegroundService is used, which onCreate's startForeground call satisfies.
	 */
	public static boolean startService(Context pContext, long pRunningDatasetId) {
		synchronized (MainService.class) {
			if (isRunning(pContext)) return false;
			Intent intent = getIntent(pContext).
																setAction(ACTION_START_COUNTDOWN_DATASET_EXECUTION).
																putExtra(EXTRA_COUNTDOWN_DATASET_ID, pRunningDatasetId);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				pContext.startService(intent);
			} else {
				pContext.startForegroundService(intent);
			}
		}
		return true;
	}

	public static void stopService(Context pContext) {
		synchronized (MainService.class) {
			pContext.stopService(getIntent(pContext));
		}
	}

	/**
	 * Stops any running instance before starting again with the new dataset id.
	 */
	public static void restartService(Context pContext, long pRunningDatasetId) {
		synchronized (MainService.class) {
			if (isRunning(pContext)) stopService(pContext);
			startService(pContext, pRunningDatasetId);
		}
	}

	/**
	 * Returns false without binding when the service is not running.
	 */
	public static boolean bindService(Context pContext, ServiceConnection pServiceConnection) {
		synchronized (MainService.class) {
			if (! isRunning(pContext)) return false;
			ServiceUtilities.bindService(pContext, getIntent(pContext), pServiceConnection);
		}
		return true;
	}

	public static void onScreenTurnedOnByTheApp(Context pContext) {
		pContext.sendBroadcast(new Intent(ACTION_SCREEN_TURNED_ON_BY_THE_APP));
	}

	/**
	 * Carries both the activation time and EXTRA_TIME, so the receiver applies the time directly
	 * instead of reopening the dialog.
	 */
	public static void onRequestForMoreTimeDialogFinished(Context pContext, long pTimeToAdd, long pRunnableActivationTime) {
		pContext.sendBroadcast(new Intent(ACTION_ADD_MORE_TIME_TO_RUNNABLE).
																putExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, pRunnableActivationTime).
																putExtra(EXTRA_TIME, pTimeToAdd));
	}

	/**
	 * Each helper below sends one action tagged with the runnable's start time, which the receiver
	 * checks against the current runnable.
	 */
	public static void onRunnableActionSelected(Context pContext, String pAction, long pRunnableActivationTime) {
		pContext.sendBroadcast(new Intent(pAction).putExtra(EXTRA_CURRENT_RUNNABLE_ACTIVATION_TIME, pRunnableActivationTime));
	}

	public static void onStopNotifyngRequested(Context pContext, long pRunnableActivationTime) {
		onRunnableActionSelected(pContext, ACTION_STOP_NOTIFICATION_PLAYBACK, pRunnableActivationTime);
	}

	public static void onPauseRequested(Context pContext, long pRunnableActivationTime) {
		onRunnableActionSelected(pContext, ACTION_PAUSE_RUNNABLE, pRunnableActivationTime);
	}

	public static void onContinueRequested(Context pContext, long pRunnableActivationTime) {
		onRunnableActionSelected(pContext, ACTION_CONTINUE_RUNNABLE, pRunnableActivationTime);
	}

	public static void onStartRequested(Context pContext, long pRunnableActivationTime) {
		onRunnableActionSelected(pContext, ACTION_START_RUNNABLE, pRunnableActivationTime);
	}

	public static void onRestartRequested(Context pContext, long pRunnableActivationTime) {
		onRunnableActionSelected(pContext, ACTION_RESTART_RUNNABLE, pRunnableActivationTime);
	}

	public static void onStartNextRequested(Context pContext, long pRunnableActivationTime) {
		onRunnableActionSelected(pContext, ACTION_START_NEXT_RUNNABLE, pRunnableActivationTime);
	}

	private static void addCountdownOption(List<String> pTitles, List<String> pActions, String pTitle, String pAction) {
		pTitles.add(pTitle);
		pActions.add(pAction);
	}

	/**
	 * Returns Object[]{titles, actions} as two parallel lists; entry i of titles labels entry i of
	 * actions. Example: flags 2 | 1024 | 256, for a running, paused, last countdown, yield
	 * continue, restart and abort, with no skip.
	 */
	public static Object[] getCountdownOptions(Context pContext, int pFlags) {
		List<String> titles = new ArrayList<String>();
		List<String> actions = new ArrayList<String>();
		boolean lastRunnable = ((pFlags & FLAG_RUNNING_LAST_RUNNABLE) != 0);
		boolean isNotifyng = ((pFlags & FLAG_IS_NOTIFYING) != 0);
		boolean isPaused = ((pFlags & FLAG_IS_PAUSED) != 0);
		if ((pFlags & FLAG_COUNTDOWN_BEGIN) != 0) {
			addCountdownOption(titles, actions, pContext.getString(R.string.start_countdown_button_expanded), ACTION_START_RUNNABLE);
			addCountdownOption(titles, actions, pContext.getString(R.string.abort_countdown_dataset_execution_button_expanded), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION);
		} else if ((pFlags & FLAG_COUNTDOWN_RUNNING) != 0) {
			if (!lastRunnable) addCountdownOption(titles, actions, pContext.getString(R.string.skip_countdown_button_expanded), ACTION_START_NEXT_RUNNABLE);
			if (isPaused) {
				addCountdownOption(titles, actions, pContext.getString(R.string.continue_countdown_button_expanded), ACTION_CONTINUE_RUNNABLE);
			} else {
				addCountdownOption(titles, actions, pContext.getString(R.string.pause_countdown_button_expanded), ACTION_PAUSE_RUNNABLE);
			}
			// Unlike the notification, the dialog offers restart in the running state whether or
			// not the duration has changed.
			addCountdownOption(titles, actions, pContext.getString(R.string.restart_countdown_button_expanded), ACTION_RESTART_RUNNABLE);
			addCountdownOption(titles, actions, pContext.getString(R.string.abort_countdown_dataset_execution_button_expanded), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION);
		} else if ((pFlags & FLAG_COUNTDOWN_ENDED) != 0) {
			if (lastRunnable) {
				addCountdownOption(titles, actions, pContext.getString(R.string.countdown_dataset_done_button_expanded), ACTION_COUNTDOWN_DATASET_DONE);
			} else {
				addCountdownOption(titles, actions, pContext.getString(R.string.start_next_countdown_button_expanded), ACTION_START_NEXT_RUNNABLE);
			}
			// Add time is always offered for an ended countdown, while abort appears only when
			// more runnables follow.
			addCountdownOption(titles, actions, pContext.getString(R.string.add_more_time_button_expanded), ACTION_ADD_MORE_TIME_TO_RUNNABLE);
			if (! lastRunnable) addCountdownOption(titles, actions, pContext.getString(R.string.abort_countdown_dataset_execution_button_expanded), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION);
		} else if ((pFlags & FLAG_LOOP_ENTER) != 0) {
			addCountdownOption(titles, actions, pContext.getString(R.string.start_next_countdown_button_expanded), ACTION_START_NEXT_RUNNABLE);
			addCountdownOption(titles, actions, pContext.getString(R.string.abort_countdown_dataset_execution_button_expanded), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION);
		} else if ((pFlags & FLAG_LOOP_EXIT) != 0) {
			if (lastRunnable) {
				addCountdownOption(titles, actions, pContext.getString(R.string.countdown_dataset_done_button_expanded), ACTION_COUNTDOWN_DATASET_DONE);
			} else {
				addCountdownOption(titles, actions, pContext.getString(R.string.start_next_countdown_button_expanded), ACTION_START_NEXT_RUNNABLE);
				addCountdownOption(titles, actions, pContext.getString(R.string.abort_countdown_dataset_execution_button_expanded), ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION);
			}
		}
		return new Object[]{titles, actions};
	}
}
