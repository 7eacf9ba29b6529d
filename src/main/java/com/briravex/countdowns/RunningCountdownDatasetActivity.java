/*
 * Shows the progress of the running countdown dataset and offers up to five floating buttons to
 * control it. The screen binds to MainService's executor binder in onResume and unbinds in
 * onPause. Once connected, it draws the current runnable and registers itself as a listener, so
 * each onTick call rebuilds the texts, the ring progress, the icon animation and the button
 * actions. Each button's tag carries an action code, which onClick forwards to MainService keyed
 * by the runnable's start time. At creation it broadcasts a dismiss event with its own id, and
 * every other instance that receives it finishes.
 */
package com.briravex.countdowns;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.ImageViewAnimator;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ScreenUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import java.util.ArrayList;
import java.util.List;

public class RunningCountdownDatasetActivity extends Activity implements ServiceConnection, MainService.OnCountdownDatasetExecutorBinderListener, View.OnClickListener {
    /**
     * Action of the dismiss broadcast, built from the class name. A receiving instance finishes
     * only when the sender id differs from its own iId.
     */
    private static final String ACTION_DISMISS_ACTIVITY = RunningCountdownDatasetActivity.class.getName() + ".DISMISS_ACTIVITY";
    private static final String EXTRA_SENDER_ID = "sender-id";
    
    /**
     * Action codes stored as button tags. ACTION_NONE marks a button that has not been given an
     * action yet.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_SKIP_COUNTDOWN_EXECUTION = 21;
    private static final int ACTION_START_COUNTDOWN = 22;
    private static final int ACTION_RESTART_COUNTDOWN = 23;
    private static final int ACTION_PAUSE_COUNTDOWN = 24;
    private static final int ACTION_CONTINUE_COUNTDOWN = 25;
    private static final int ACTION_ADD_TIME_TO_COUNTDOWN = 26;
    private static final int ACTION_SILENCE_COUNTDOWN = 27;
    private static final int ACTION_START_NEXT_COUNTDOWN = 11;
    private static final int ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION = 101;
    private static final int ACTION_COUNTDOWN_DATASET_DONE = 102;
    
    /**
     * Slot i of the action list set by setFloatingActionButtonsActions goes to
     * ACTION_BUTTONS_IDS[i]. Actions past the fifth are not shown.
     */
    private static final int[] ACTION_BUTTONS_IDS = new int[] { R.id.action_1, R.id.action_2, R.id.action_3, R.id.action_4, R.id.action_5 };

    /**
     * Static, so it is shared by all instances. It is true between onResume and onPause and is
     * read by isVisible and the receiver.
     */
    private static boolean iVisible = false;
    
    /**
     * Creation time from elapsedRealtime, sent as the sender id of this instance's dismiss
     * broadcast so that its own broadcast is ignored.
     */
    private long iId;
    private InAppEventsObserverBroadcastReceiver iReceiver;
    /**
     * Set after the first bind attempt, so the failure toast appears at most once per instance.
     */
    private boolean iServiceBindedAnyTime = false;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. onClick does nothing
     * while it is null.
     */
    private MainService.MainServiceCountdownDatasetExecutor.CountdownDatasetExecutorBinder iMainServiceBinder = null;
    /**
     * The animator currently driving the icon view, or null when a static icon is shown.
     */
    private ImageViewAnimator iActiveAnimator = null;
    /**
     * Cycles the eight running icons with a step value of 300 while a started countdown is not
     * paused.
     */
    private ImageViewAnimator iCountdownRunningAnimator = new ImageViewAnimator(
    		new int[] {
    		    R.drawable.ic_actionbar_countdown_running_1,
    		    R.drawable.ic_actionbar_countdown_running_2,
    		    R.drawable.ic_actionbar_countdown_running_3,
    		    R.drawable.ic_actionbar_countdown_running_4,
    		    R.drawable.ic_actionbar_countdown_running_5,
    		    R.drawable.ic_actionbar_countdown_running_6,
    		    R.drawable.ic_actionbar_countdown_running_7,
    		    R.drawable.ic_actionbar_countdown_running_8 },
    		    300);
    private AdLoadedListener iAdLoadedListener = null;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.running_countdown_dataset_activity);
        // The elapsedRealtime value is stored in iId and also sent as the broadcast extra in the
        // same expression.
        sendBroadcast(new Intent(ACTION_DISMISS_ACTIVITY).putExtra(EXTRA_SENDER_ID, iId = SystemClock.elapsedRealtime()));
        for (int id : ACTION_BUTTONS_IDS) {
        	View button = findViewById(id);
        	// An initial tag is needed because onClick and onStopNotificationPlayback cast the tag
        	// to int, and a null tag would fail to unbox before the first tick.
        	button.setTag(ACTION_NONE);
        	button.setOnClickListener(this);
        }
        iReceiver = new InAppEventsObserverBroadcastReceiver(this);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        AdsUtilities.setAdsVisibility(this, iAdLoadedListener = new AdLoadedListener(this));
        // The receiver is enabled last, after iId has been set. The dismiss broadcast above was
        // sent before registration, so this instance does not receive its own broadcast.
        iReceiver.enable();
    }
    
    @Override
    protected void onDestroy() {
    	// Holds the same monitor as onTick, onClick and the binder callbacks, so teardown does not
    	// interleave with them.
    	synchronized(this) {
	        iReceiver.disable();
	        AdsUtilities.destroyAds(this);
	        super.onDestroy();
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
        iVisible = true;
        AdsUtilities.resumeAds(this);
        bindService();
    }
    
    @Override
    protected void onPause() {
    	iVisible = false;
        // Stops the animation and unbinds while hidden, so no ticks update an invisible screen.
        // onResume binds again and gets a fresh onTick.
        unsetAnimator();
        unbindService();
        AdsUtilities.pauseAds(this);
        super.onPause();
    }
    
    private void bindService() {
    	synchronized(this) {
	        // When binding fails, the toast text depends on whether the service is running or not.
	        // The screen then finishes.
	        if (! MainService.bindService(this, this)) {
	        	if (! iServiceBindedAnyTime) Toast.makeText(this, MainService.isRunning(this) ? R.string.cannot_bind_countdown_dataset_executor_background_service : R.string.countdown_dataset_executor_background_service_is_not_running, Toast.LENGTH_LONG).show();
	        	finish();
	        }
	        iServiceBindedAnyTime= true;
    	}
    }
    
    private void unbindService() {
    	synchronized(this) {
	        if (iMainServiceBinder != null) {
	        	// The listener is removed first so the executor stops calling onTick on this
	        	// screen.
	        	iMainServiceBinder.removeListener(this);
	        }
	        // A binding whose connection has not arrived yet is released too.
	        ServiceUtilities.unbindService(this, this);
	    }
    }
    
    @Override
	public void onServiceConnected(ComponentName componentName, IBinder service) {
    	synchronized(this) {
    		LogUtilities.show(this, "On service connected event");
	        // Must be assigned before onTick, which reads iMainServiceBinder throughout.
	        iMainServiceBinder = (MainService.MainServiceCountdownDatasetExecutor.CountdownDatasetExecutorBinder) service;
	        CountdownDatasetExecutor.Runnable runnable = iMainServiceBinder.getCurrentRunnable();
	        // Draws the current state right away instead of waiting for the next tick. This runs
	        // before addListener, under the same monitor as onTick.
	        if (runnable != null) onTick(runnable, runnable.getRemainingTime());
	        iMainServiceBinder.addListener(this);
    	}
    }
    
    @Override
	public void onServiceDisconnected(ComponentName name) {
    	synchronized(this) {
	    	LogUtilities.show(this, "On service disconnected event");
	        // With the binder cleared, clicks are ignored until the next connection.
	        iMainServiceBinder = null;
    	}
	}
    
    private void setAnimator(ImageViewAnimator animator) {
    	synchronized(this) {
	        // Passing the same animator on every tick leaves it running and does not restart it.
	        // Passing null only stops the current one.
	        if (iActiveAnimator != animator) {
	            unsetAnimator();
	            if ((iActiveAnimator = animator) != null) iActiveAnimator.start((ImageView) findViewById(R.id.icon));
	        }
    	}
    }
    
    private void unsetAnimator() {
    	synchronized(this) {
	    	if (iActiveAnimator != null) {
	    		iActiveAnimator.stop();
	    		iActiveAnimator = null;
	    	}
    	}
    }
    
    /**
     * Each button's tag holds the action code set by setFloatingActionButtonsActions. Every
     * request is keyed by the current runnable's start time. Nothing happens when there is no
     * current runnable, or no service connected.
     */
    @Override
    public void onClick(View view) {
    	synchronized(this) {
    		CountdownDatasetExecutor.Runnable runnable = (iMainServiceBinder == null) ? null : iMainServiceBinder.getCurrentRunnable();
	    	if (runnable != null) {
		    	// Only the five action buttons are matched. The inner break stops the loop once
		    	// the clicked one has been handled.
		    	for (int id : ACTION_BUTTONS_IDS) {
		    		if (id == view.getId()) {
		    			switch((int) view.getTag()) {
		    				case ACTION_PAUSE_COUNTDOWN:
		    					MainService.onPauseRequested(this, runnable.getStartTime());
		    					break;
		    				case ACTION_CONTINUE_COUNTDOWN:
		    					MainService.onContinueRequested(this, runnable.getStartTime());
		    					break;
		    				case ACTION_RESTART_COUNTDOWN:
		    					MainService.onRestartRequested(this, runnable.getStartTime());
		    					break;
		    				case ACTION_START_COUNTDOWN:
								MainService.onStartRequested(this, runnable.getStartTime());
		    					break;
		    				// Skipping while a countdown is running and starting the next one
		    				// after it expires both issue the same start-next request. They differ
		    				// only in when onTick offers them.
		    				case ACTION_SKIP_COUNTDOWN_EXECUTION:
		    					MainService.onStartNextRequested(this, runnable.getStartTime());
		    					break;
		    				case ACTION_ADD_TIME_TO_COUNTDOWN:
		    					AlertActionReceiverActivity.onRequestForMoreTimeDialog(this, null, runnable.getStartTime());
		    					break;
		    				case ACTION_SILENCE_COUNTDOWN:
		    					MainService.onStopNotifyngRequested(this, runnable.getStartTime());
		    					break;
		    				case ACTION_START_NEXT_COUNTDOWN:
		    					MainService.onStartNextRequested(this, runnable.getStartTime());
		    					break;
		    				case ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION:
		    					AlertActionReceiverActivity.onRequestForAbortCountdownDatasetExecution(this);
		    					break;
		    				case ACTION_COUNTDOWN_DATASET_DONE:
		    					MainService.stopService(this);
		    					// A bound service is not destroyed while this screen stays bound to it
		    					finish();
		    					break;
		    			}
		    			break;
		    		}
		    	}
	    	}
    	}
    }
    
    /**
     * Slots with an index at or beyond actions.size() are hidden and keep their old tag. For that
     * reason onStopNotificationPlayback reads tags only from visible buttons.
     */
    private void setFloatingActionButtonsActions(List<Integer> actions) {
    	for (int i=0;i<ACTION_BUTTONS_IDS.length;i++) {
    		FloatingActionButton button = (FloatingActionButton) findViewById(ACTION_BUTTONS_IDS[i]);
    		// Stays 0 for a code not listed below, such as ACTION_NONE.
    		int icon = 0;
    		boolean visible = (i < actions.size());
    		if (visible) {
	    		switch(actions.get(i)) {
	    		    case ACTION_PAUSE_COUNTDOWN:
	    				icon = R.drawable.ic_actionbar_pause;
		    			break;
	    			case ACTION_CONTINUE_COUNTDOWN:
	    				icon = R.drawable.ic_actionbar_continue;
		    			break;
	    			case ACTION_RESTART_COUNTDOWN:
	    				icon = R.drawable.ic_actionbar_restart;
		    			break;
	    			case ACTION_START_COUNTDOWN:
	    				icon = R.drawable.ic_actionbar_start;
		    			break;
	    			case ACTION_SKIP_COUNTDOWN_EXECUTION:
		    			icon = R.drawable.ic_actionbar_next;
		    			break;
	    			case ACTION_ADD_TIME_TO_COUNTDOWN:
		    			icon = R.drawable.ic_actionbar_add_time;
		    			break;
	    			case ACTION_SILENCE_COUNTDOWN:
		    			icon = R.drawable.ic_actionbar_silence;
		    			break;
	    			case ACTION_START_NEXT_COUNTDOWN:
		    			icon = R.drawable.ic_actionbar_next;
		    			break;
	    			case ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION:
	    			case ACTION_COUNTDOWN_DATASET_DONE:
		    			icon = R.drawable.ic_actionbar_close;
		    			break;
	    		}
	    		// The central button(s) keep the normal size, the rest become mini when there are three or more
	    		boolean mini =
	    				(actions.size() >= 3) && ! ((actions.size() == 3) ? (i == 1) :
	    										  (actions.size() == 4) ? ((i == 1) || (i == 2)) :
	    										  ((actions.size() == 5) && (i == 2)));
	    		button.setSize(mini ? FloatingActionButton.SIZE_MINI : FloatingActionButton.SIZE_NORMAL);
	    		Resources resources = getResources();
	    		// Margins follow the chosen size, so mini and normal buttons each use their own
	    		// set of dimensions.
	    		ScreenUtilities.setMargins(button.getLayoutParams(),
	    				(int) resources.getDimension(mini ? R.dimen.runtime_countdown_fab_button_mini_left_margin : R.dimen.runtime_countdown_fab_button_normal_left_margin),
	    				(int) resources.getDimension(mini ? R.dimen.runtime_countdown_fab_button_mini_top_margin : R.dimen.runtime_countdown_fab_button_normal_top_margin),
	    				(int) resources.getDimension(mini ? R.dimen.runtime_countdown_fab_button_mini_right_margin : R.dimen.runtime_countdown_fab_button_normal_right_margin),
	    				(int) resources.getDimension(mini ? R.dimen.runtime_countdown_fab_button_mini_bottom_margin : R.dimen.runtime_countdown_fab_button_normal_bottom_margin));
	    		button.setImageResource(icon);
	    		// This tag is what onClick dispatches on.
	    		button.setTag(actions.get(i));
    		}
    		button.setVisibility(visible ? View.VISIBLE : View.GONE);
    	}
    }
    
    @Override
    public synchronized void onTick(CountdownDatasetExecutor.Runnable runnable, long remainingTime) {
    	String state = null;
    	String remainingTimeString = null;
    	int consumedPercent = 0;
    	List<Integer> actions = new ArrayList<Integer>();
    	ImageViewAnimator next = null;
    	
    	if (runnable instanceof CountdownDatasetExecutor.Countdown) {
    		// Paused takes priority over not started. For a running countdown the state is null,
    		// which hides the state view.
    		state = iMainServiceBinder.isPaused() ? getResources().getString(R.string.countdown_is_paused) :
    				(runnable.isStarted() ? null : getResources().getString(R.string.countdown_is_not_started));
    		// Example: duration 60000 and remaining 15000 give (45000*100)/60000 = 75. After an
    		// overrun, remaining -5000 gives 108, which is capped at 100. A countdown that has not
    		// started shows 0.
    		consumedPercent = (int) Math.min(100, (! runnable.isStarted() ? 0 :
    					((runnable.getDuration() - remainingTime) * 100) / runnable.getDuration()));
    		remainingTimeString = EditCountdownActivity.getRemainingTimeString(this,
    				(ApplicationDatabase.Countdown) runnable.getElement(), Math.max(0, remainingTime));
    		// There are three phases: not started, running (remaining > 0) and expired (remaining
    		// <= 0). Example: running, not paused and restartable gives [abort, restart, pause,
    		// skip].
    		if (! runnable.isStarted()) {
    			ListUtilities.add(actions, ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION);
    			ListUtilities.add(actions, ACTION_START_COUNTDOWN);
    		} else if (remainingTime > 0) {
    			// Animates only when the preference allows it and the countdown is not paused.
    			// Otherwise next stays null and a static icon is drawn.
    			if (ApplicationPreferences.getBoolean("animate-icons", ApplicationPreferences.ANIMATE_COUNTDOWN_RUNNING_ICON_DEFAULT) && (! iMainServiceBinder.isPaused())) next = iCountdownRunningAnimator;
    			ListUtilities.add(actions, ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION);
    			ListUtilities.addIf(iMainServiceBinder.currentRunnableCanBeRestarted(), actions, ACTION_RESTART_COUNTDOWN);
    			ListUtilities.add(actions, iMainServiceBinder.isPaused() ? ACTION_CONTINUE_COUNTDOWN : ACTION_PAUSE_COUNTDOWN);
    			ListUtilities.add(actions, ACTION_SKIP_COUNTDOWN_EXECUTION);
    		} else {
    			// On the last element, done replaces abort. Silence is offered only while a
    			// notification is playing.
    			ListUtilities.add(actions, iMainServiceBinder.isRunningLastElement() ? ACTION_COUNTDOWN_DATASET_DONE : ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION);
    			ListUtilities.addIf(iMainServiceBinder.currentRunnableCanBeRestarted(), actions, ACTION_RESTART_COUNTDOWN);
    			ListUtilities.add(actions, ACTION_START_NEXT_COUNTDOWN);
    			ListUtilities.add(actions, ACTION_ADD_TIME_TO_COUNTDOWN);
    			ListUtilities.addIf(iMainServiceBinder.isNotifyng(), actions, ACTION_SILENCE_COUNTDOWN);
    		}
    	} else {
    		// Any runnable that is not a Countdown shows the not-started state. Start-next is
    		// offered only when there is a later element.
    		state = getResources().getString(R.string.countdown_is_not_started);
			ListUtilities.add(actions, iMainServiceBinder.isRunningLastElement() ? ACTION_COUNTDOWN_DATASET_DONE : ACTION_ABORT_COUNTDOWN_DATASET_EXECUTION);
			ListUtilities.addIf(! iMainServiceBinder.isRunningLastElement(), actions, ACTION_START_NEXT_COUNTDOWN);
    	}
    	setFloatingActionButtonsActions(actions);
    	
    	// The text is set only when the state is non-null. Visibility is updated in both cases.
    	if (state != null) ((TextView) findViewById(R.id.state)).setText(state);
    	((TextView) findViewById(R.id.state)).setVisibility((state == null) ? View.GONE : View.VISIBLE);
    	
    	((ColorfulRingProgressView) findViewById(R.id.compsumed_percent)).setPercent(consumedPercent);
    	
    	((TextView) findViewById(R.id.remaining_time)).setText(remainingTimeString);
    	((TextView) findViewById(R.id.remaining_time)).setVisibility((remainingTimeString == null) ? View.GONE : View.VISIBLE);
    	
    	// The static icon is drawn only when no animation runs: the paused icon, or the runnable's
    	// own icon tinted with the primary color.
    	setAnimator(next);
    	if (iActiveAnimator == null) {
			((ImageView) findViewById(R.id.icon)).setImageResource(
					iMainServiceBinder.isPaused() ? R.drawable.ic_actionbar_countdown_paused :
						runnable.getIconResource(ColorUtilities.getColorFromResource(this, R.color.primary)));
    	}
    	((TextView) findViewById(R.id.name)).setText(runnable.getName(this));
    	((TextView) findViewById(R.id.text)).setText(runnable.getText(this));
    }

	@Override
	public void onStopNotificationPlayback() {
		synchronized(this) {
			List<Integer> actions = new ArrayList<Integer>();
			for (int id : ACTION_BUTTONS_IDS) {
	    		View button = findViewById(id);
	    		if (((int) button.getTag() != ACTION_SILENCE_COUNTDOWN) && (button.getVisibility() == View.VISIBLE)) actions.add((int) button.getTag());
			}
			setFloatingActionButtonsActions(actions);
		}
	}

	@Override
	public synchronized void onServiceNeedsToBeTerminated() {
		finish();
	}

    /**
     * Reflects whether any instance is currently between onResume and onPause.
     */
    public static boolean isVisible() {
    	return iVisible;
    }
    
    public static void show(Context context) {
    	// NEW_TASK is needed when the context is not an Activity, for example a service.
    	context.startActivity(new Intent(context, RunningCountdownDatasetActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    
    /**
     * Lets the inner receiver pass the outer activity to AdsUtilities.
     */
    protected Activity getActivity() {
        return this;
    }

    private class InAppEventsObserverBroadcastReceiver extends EnhancedBroadcastReceiver {
        InAppEventsObserverBroadcastReceiver(Context context) {
            super(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtilities.show(this, String.format("Received event '%s'", action));
            // Billing and pro-version changes refresh the ads only while the screen is visible.
            if ((iVisible) && (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) || (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)))) {
                AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
        	} else if (ACTION_DISMISS_ACTIVITY.equals(action)) {
        		// A missing extra reads as 0. Any id other than this instance's creation time
        		// means another instance was created, so this one closes.
        		if (intent.getLongExtra(EXTRA_SENDER_ID, 0) != iId) finish();
            }
        }

        public void enable() {
            // Subscribes to the two purchase events and the dismiss event handled in onReceive.
            enable(new String[]{InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED, InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED, ACTION_DISMISS_ACTIVITY});
        }
    }
}
