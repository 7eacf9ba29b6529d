/*
 * Keeps a process-wide registry of alarm observers and pending alarms, and delivers each alarm to
 * the observers of its action string. scheduleAtTime and schedule store an AlarmData with a fresh
 * gid and an elapsed-realtime deadline, then register it with AlarmManager as a wakeup broadcast
 * back to this receiver. When a broadcast arrives, onReceive takes out every stored alarm whose
 * deadline has passed and hands its action and argument to the matching observers. Both lists are
 * static and held only in memory, so an observer must be added before its alarm is due to be
 * called.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.briravex.countdowns.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnhancedAlarmsReceiver extends BroadcastReceiver {
	/**
	 * Called with each registered action that fires, along with the parameter given when that
	 * alarm was scheduled.
	 */
	public interface EnhancedAlarmObserver {
		void onAlarm(String identifier, Object argument);
	}

	/**
	 * Implemented by the object returned by Main.getInstance() to hear of a broadcast that reached
	 * no observer; it gets the intent's action extra and the wall-clock time in milliseconds as
	 * the argument.
	 */
	public interface EnhancedAlarmNotNotifiedObserver {
		void onNotNotifiedAlarm(String identifier, Object argument);
	}

	private static final String EXTRA_ACTION = "action";
	/**
	 * Extra key for the gid, which also serves as the PendingIntent request code.
	 */
	private static final String EXTRA_INTERNAL_IDENTIFIER = "gid";

	private static final long DEFAULT_DELTA_TIME = 10l * DateUtils.SECOND_IN_MILLIS;
	/**
	 * Smallest delay scheduleAtTime accepts; earlier or past times are pushed to ten seconds from
	 * now.
	 */
	private static final long MIN_DELTA_TIME = 10l * DateUtils.SECOND_IN_MILLIS;

	/**
	 * Every alarm uses this one intent action; alarms are told apart by their extras and request
	 * code.
	 */
	private static final String ACTION_ALARM_SCHEDULED = EnhancedAlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";

	/**
	 * Binds one observer to the actions it listens to; addObserver keeps at most one such entry
	 * per observer instance.
	 */
	private static class EnhancedAlarmObserverData {
		private final EnhancedAlarmObserver observer;
		private final List<String> actions;

		EnhancedAlarmObserverData(EnhancedAlarmObserver observer, String[] actions) {
			this.actions = new ArrayList<String>();
			this.observer = observer;
			Collections.addAll(this.actions, actions);
		}

		public boolean observes(String identifier) {
			return actions.contains(identifier);
		}

		public void notify(String identifier, Object argument) {
			observer.onAlarm(identifier, argument);
		}

		/**
		 * Merges new actions, skipping nulls and ones already present; the constructor does no
		 * such filtering.
		 */
		public boolean add(String[] actions) {
			if (actions != null) {
				synchronized (this.actions) {
					for (String action : actions) {
						if ((action != null) && (! this.actions.contains(action))) this.actions.add(action);
					}
				}
			}
			return true;
		}
	
		/**
		 * Returns true once the last action is gone, which tells removeObserver to drop the whole
		 * entry.
		 */
		public boolean delete(String action) {
			synchronized (actions) {
				this.actions.remove(action);
				return this.actions.isEmpty();
			}
		}
	}
	/**
	 * One scheduled alarm; when is an elapsed-realtime deadline that onReceive compares with
	 * SystemClock.elapsedRealtime().
	 */
	private static class AlarmData {
		public final int gid;
		public final String action;
		public final Object object;
		public long when;

		AlarmData(int gid, String action, Object parameter, long when) {
			this.gid = gid;
			this.action = action;
			this.object = parameter;
			this.when = when;
		}

		/**
		 * Using the gid as request code keeps each alarm's PendingIntent distinct, because intent
		 * matching ignores extras. cancel rebuilds the same intent so it matches the registered
		 * alarm.
		 */
		private PendingIntent getPendingIntent(Context context) {
			Intent intent = new Intent(context, EnhancedAlarmsReceiver.class);
			intent.setAction(ACTION_ALARM_SCHEDULED);
			intent.putExtra(EXTRA_ACTION, action);
			intent.putExtra(EXTRA_INTERNAL_IDENTIFIER, gid);
			return PendingIntent.getBroadcast(context, gid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}


		@SuppressLint("NewApi")
		public void schedule(Context context) {
			// Exact alarms are used only when enabled through setExactAlarms: on API 23 and up
			// they may also fire while idle, on 19 to 22 setExact is used, and otherwise set,
			// which the system may defer or batch.
			if (iSetExactAlarms && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(context));
			} else if (iSetExactAlarms && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(context));
			} else {
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(context));
			}
			// The logged wall-clock time is now plus the remaining elapsed-realtime delay.
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Added %s alarm identified by %s to be scheduled in %d seconds, at %s (now is %s)", (iSetExactAlarms ? "exact" : "inexact"), action, (when - SystemClock.elapsedRealtime()) / DateUtils.SECOND_IN_MILLIS, DateTimeUtilities.getTimeString(System.currentTimeMillis() + when - SystemClock.elapsedRealtime()), DateTimeUtilities.getNowString()));
		}

		public void cancel(Context context) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context));
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Cancelled alarm identified by %s", action));
		}
	}

	/**
	 * Shared by every receiver instance; each list is guarded by synchronizing on the list itself.
	 */
	private static final List<EnhancedAlarmObserverData> iObservers = new ArrayList<EnhancedAlarmObserverData>();
	/**
	 * Alarms scheduled but not yet delivered or cancelled.
	 */
	private static final List<AlarmData> iAlarmsData = new ArrayList<AlarmData>();
	private static boolean iUseWakeLock = false;
	private static boolean iSetExactAlarms = true;

	/**
	 * Incremented before use, so the first alarm gets 1 and each later one a new gid.
	 */
	private static int iLastGID = 0;

	/**
	 * Calls every observer listening for the action, newest entry first, and reports whether any
	 * was called; observers run while the observer lock is held.
	 */
	private static boolean onReceive(Context context, String action, Object argument) {
		synchronized (iObservers) {
			boolean result = false;
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Received event '%s' at %s", action, DateTimeUtilities.getNowString()));
			for (int i = iObservers.size() - 1; i >= 0; i--) {
				EnhancedAlarmObserverData data = iObservers.get(i);
				if (data.observes(action)) {
					LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Calling observer code for event '%s'", action));
					data.notify(action, argument);
					result = true;
				}
			}
			return result;
		}
	}
	
	private static boolean onReceive(Context context, AlarmData data) {
		return onReceive(context, data.action, data.object);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Holding the alarms lock keeps schedule and cancel from changing the list while due
		// alarms are taken out.
		synchronized (iAlarmsData) {
			PowerManager.WakeLock wakeLock = null;
			if (iUseWakeLock) wakeLock = WakeLockUtilities.acquire(context, PowerManager.PARTIAL_WAKE_LOCK, EnhancedAlarmsReceiver.class.getName());
			try {
				LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
				boolean alarmFound = false;
				long nowElapsedRealTime = SystemClock.elapsedRealtime();
				// Walks backwards so removing index i does not shift items still to visit. Every
				// alarm due by now fires, not only the one named in this intent, so a later
				// broadcast for an alarm already taken out finds nothing due.
				for (int i = iAlarmsData.size() - 1; i >= 0; i--) {
					AlarmData alarmData = iAlarmsData.get(i);
					if (alarmData.when <= nowElapsedRealTime) alarmFound |= onReceive(context, iAlarmsData.remove(i));
				}
				
				// Reached when nothing was due or no observer matched; the action is read from the
				// intent because the stored entry may already be gone.
				if ((! alarmFound) && (Main.getInstance() instanceof EnhancedAlarmNotNotifiedObserver)) {
					((EnhancedAlarmNotNotifiedObserver) Main.getInstance()).onNotNotifiedAlarm(intent.getStringExtra(EXTRA_ACTION), System.currentTimeMillis());
				}
			} catch (Exception e) {
				// Exceptions are logged rather than rethrown, and the wake lock is still released
				// in finally.
				LogUtilities.show(EnhancedAlarmsReceiver.class, e);
			} finally {
				if (wakeLock != null) WakeLockUtilities.release(wakeLock);
			}
		}
	}
	
	/**
	 * Does nothing for a null observer or an empty array. An observer already present gets the
	 * actions merged into its entry instead of a second entry, so it is called once per alarm.
	 */
	public static void addObserver(EnhancedAlarmObserver observer, String[] actions) {
		if ((observer != null) && (actions != null) && (actions.length > 0)) {
			synchronized (iObservers) {
				boolean found = false;
				for (int i = iObservers.size() - 1; (i >= 0) && (!found); i--) {
					EnhancedAlarmObserverData data = iObservers.get(i);
					if (data.observer == observer) {
						data.add(actions);
						found = true;
					}
				}
				if (! found) iObservers.add(new EnhancedAlarmObserverData(observer, actions));
			}
		}
	}

	public static void addObserver(EnhancedAlarmObserver observer, String action) {
		addObserver(observer, new String[] { action });
	}

	/**
	 * Removes one action; the observer's entry is dropped only when that leaves it empty.
	 */
	public static void removeObserver(EnhancedAlarmObserver observer, String action) {
		synchronized (iObservers) {
			for (int i = iObservers.size() - 1; i >= 0; i--) {
				EnhancedAlarmObserverData data = iObservers.get(i);
				if ((data.observer == observer) && data.delete(action)) {
					iObservers.remove(i);
					break;
				}
			}
		}
	}

	public static void removeObserver(EnhancedAlarmObserver observer) {
		synchronized (iObservers) {
			for (int i = iObservers.size() - 1; i >= 0; i--) {
				if (iObservers.get(i).observer == observer) {
					iObservers.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * when is wall-clock milliseconds, turned into a delay and then into an elapsed-realtime
	 * deadline, so later wall-clock changes do not move the alarm. Example: when three seconds
	 * ahead gives 3000, below 10000, so the alarm is set ten seconds ahead. A null action
	 * schedules nothing.
	 */
	public static void scheduleAtTime(Context context, String action, Object parameter, long when) {
		if (action != null) {
			synchronized (iAlarmsData) {
				long time = when - System.currentTimeMillis();
				if (time < MIN_DELTA_TIME) {
					LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Updating schedule time for '%s' due to is set to the past", action));
					time = MIN_DELTA_TIME;
				}
				AlarmData data = new AlarmData(++iLastGID, action, parameter, SystemClock.elapsedRealtime() + time);
				iAlarmsData.add(data);
				data.schedule(context);
			}
		}
	}
	
	/**
	 * deltaTime is relative to now; anything under ten seconds becomes ten seconds in
	 * scheduleAtTime.
	 */
	public static void schedule(Context context, String action, Object parameter, long deltaTime) {
		scheduleAtTime(context, action, parameter, System.currentTimeMillis() + deltaTime);
	}
	
	/**
	 * Removes every pending alarm with this action from the list and from AlarmManager.
	 */
	public static void cancel(Context context, String action) {
		synchronized (iAlarmsData) {
			for (int i = iAlarmsData.size() - 1; i >= 0; i--) {
				AlarmData data = iAlarmsData.get(i);
				if (data.action.equals(action)) {
					iAlarmsData.remove(i);
					data.cancel(context);
				}
			}
		}
	}

	public static void cancel(Context context, String[] actions) {
		if (actions != null) {
			for (String action : actions) {
				cancel(context, action);
			}
		}
	}
	
	/**
	 * Looks only at the in-memory list, not at AlarmManager.
	 */
	public static boolean hasPendingAlarms(Context context, String action) {
		synchronized (iAlarmsData) {
			for (int i = iAlarmsData.size() - 1; i >= 0; i--) {
				AlarmData data = iAlarmsData.get(i);
				if (data.action.equals(action)) return true;
			}
			return false;
		}
	}
	
	/**
	 * Read on each broadcast, so it applies from the next one.
	 */
	public static void setUseWakeLocks(boolean useWakeLock) {
		iUseWakeLock = useWakeLock;
	}

	/**
	 * Applies only to alarms scheduled afterwards; alarms already set keep their mode.
	 */
	public static void setExactAlarms(boolean useExactAlarms) {
		iSetExactAlarms = useExactAlarms;
	}
}
