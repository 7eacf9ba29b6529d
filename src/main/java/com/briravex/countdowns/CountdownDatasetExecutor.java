/*
 * Turns a countdown dataset's flat list of countdowns and loop begin/end markers into a tree of
 * elements and steps through it one runnable at a time, reporting to a single listener. The
 * constructor builds the tree through readElements and processLoopData; each call to execute()
 * then advances to the first element that is not yet completed, which makes its runnable the
 * current one through onCurrentRunnableChanged. A handler shared by all executors delivers a tick
 * every second, tagged with its executor, while the current runnable has time left and is not
 * paused. Timing is kept as start times on the elapsed-realtime clock, which pause, resume and
 * restart shift, and the executor's state-changing methods and its tick run while holding
 * iSynchronizationObject.
 */
package com.briravex.countdowns;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;

import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class CountdownDatasetExecutor {
	/**
	 * Created by the first executor constructed and shared by every later one; each message
	 * carries its executor, so removing messages for one executor leaves the others' ticks alone.
	 */
	private static CountdownDatasetExecutorHandler iHandler = null;
	
	/**
	 * Base of every node in the executed tree, wrapping one database element.
	 */
	public abstract class Element {
		private final ApplicationDatabase.Element iElement;
		
		Element(ApplicationDatabase.Element element) {
			iElement = element;
		}
		
		public long getId() {
			return iElement.getId();
		}
		
		public ApplicationDatabase.Element getElement() {
			return iElement;
		}

		protected abstract void getLogInfo(List<String> entries, int intentation);

		/**
		 * Puts the element back in its not-run state; a Loop calls this on all its children at the
		 * start of each repeat.
		 */
		protected abstract void resetCompletion();
		public abstract boolean isCompleted();

		/**
		 * Returns false only when the element is already completed, which makes the caller move to
		 * the next position; true means something is now current.
		 */
		protected abstract boolean execute(int[] loopData);
		protected abstract boolean execute();
	}

	/**
	 * A timed node that can become the executor's current runnable. It starts only when the
	 * listener accepts it, and it is completed once started and its start time plus duration has
	 * passed on the elapsed-realtime clock.
	 */
	public abstract class Runnable extends Element {
		private long iStartTime;
		private boolean iStarted;
		/**
		 * Iteration numbers {current, total} passed down by the enclosing loop, or null at the top
		 * level.
		 */
		private int[] iLoopData;
		
		public Runnable(ApplicationDatabase.Element element) {
			super(element);
			resetCompletion();
		}
		
		protected String addLoopDataToText(Context context, String text) {
			// Top-level runnables return the text unchanged; inside loops the two iteration
			// numbers, for example {5, 12}, are formatted in.
			return (iLoopData == null) ? text : context.getString(R.string.countdown_text_with_iteration_numbers, text, iLoopData[0], iLoopData[1]);
		}
		
		public abstract String getName(Context context);
		public abstract String getText(Context context);
		protected abstract int getIconResource(boolean light);
		
		public int getIconResource(int backgroundColor){
			// Only the low 24 colour bits are compared, so a white background counts as light
			// whatever its alpha: 0xFFFFFFFF gives true, 0xFFEEEEEE gives false.
			return getIconResource((backgroundColor&0xffffff)==0xffffff);
		}
		
		protected boolean isStarted() { return iStarted; }
		public long getStartTime() { return iStartTime; }
		
		protected void setStartTime(boolean started, long startTime) {
			iStarted = started;
			iStartTime = startTime;
		}
		
		/**
		 * Delegates to the executor because only the current runnable's time depends on the pause
		 * state.
		 */
		public long getRemainingTime() { return getCountdownDatasetExecutor().getRemainingTime(this); }
		
		public abstract String getBeginText(Context context);
		public abstract String getRunningText(Context context);
		public abstract String getDoneText(Context context);
		
		@Override protected void resetCompletion() {
			// A start time of zero with the flag cleared marks a runnable never made current;
			// execute and resume test for this.
			setStartTime(false, 0);
		}
		
		protected void setHasCompleted() {
			// Back-dates the start by one duration so the runnable counts as completed at once:
			// with a duration of 60333 and a clock of 100000 the start becomes 39667, and 39667 +
			// 60333 <= 100000.
			setStartTime(true, SystemClock.elapsedRealtime() - getDuration());
		}
		
		protected abstract long getDuration();
		
		@Override public boolean isCompleted() {
			return isStarted() && ((iStartTime + getDuration()) <= SystemClock.elapsedRealtime());
		}
		
		@Override protected boolean execute(int[] loopData) {
			// Completed runnables report false so the enclosing loop or the executor advances past
			// them.
			if (isCompleted()) return false;
			iLoopData = loopData;
			long time = SystemClock.elapsedRealtime();
			// An earlier start time is kept when the listener declined a previous call, so the
			// remaining time passed on below shrinks between such calls.
			if (iStartTime == 0) setStartTime(false, time);
			// The listener's answer decides whether the runnable starts. If it declines, iStarted
			// stays false, isCompleted cannot become true, and each later execute call keeps this
			// runnable current and returns true; resume can start it afterwards.
			if (CountdownDatasetExecutor.this.onCurrentRunnableChanged(this, (iStartTime + getDuration()) - time)) {
				if (! isStarted()) {
					iStarted = true;
				}
			}
			// True even when not started, because the runnable still holds the current position.
			return true;
		}
		
		/**
		 * Used at the top level, where no loop numbers apply.
		 */
		@Override protected boolean execute() { return execute(null); }
	}

	public class Countdown extends Runnable {
		/**
		 * Added to every countdown duration by getDuration; restart subtracts it again so a
		 * restarted countdown shows exactly the requested time.
		 */
		private static final long DELTA_ADDED_DURATION = 333;
		
		protected static final int TYPE = 1;
		
		/**
		 * Override duration in milliseconds; zero means the stored element duration applies.
		 */
		private long iDuration;

		public Countdown(ApplicationDatabase.Countdown element) {
			super(element);
			iDuration = 0;
		}
		
		@Override public ApplicationDatabase.Countdown getElement() { return (ApplicationDatabase.Countdown) super.getElement(); }
		
		@Override protected void getLogInfo(List<String> entries, int intentation) {
			// The duration is logged in whole seconds, truncating the milliseconds.
			entries.add(String.format("%sCountdown identified by %d and name='%s' has a duration of %d seconds", StringUtilities.multiply(" ", intentation), getId(), getElement().getName(), getElement().getDuration()/1000l));
		}
		
		/**
		 * A stored 60000 with no override gives 60333.
		 */
		@Override protected long getDuration() { return ((iDuration == 0) ? getElement().getDuration() : iDuration) + DELTA_ADDED_DURATION; }
		
		/**
		 * Passing the stored value clears the override, so isDurationChanged stays false when
		 * restart is given the original duration.
		 */
		protected void setDuration(long value) { iDuration = (value == getElement().getDuration()) ? 0 : value; }
		
		public boolean isDurationChanged() { return (iDuration != 0); }
		
		@Override protected void resetCompletion() {
			super.resetCompletion();
			// A fresh repeat of an enclosing loop uses the stored duration again.
			iDuration = 0;
		}

		@Override public String getName(Context context) { return EditCountdownActivity.getNameString(context, getElement()); }
		@Override public String getBeginText(Context context) {
			String text = getElement().getBeginText();
			return StringUtilities.isEmptyOrNull(text) ? null :
					addLoopDataToText(context, text);
		}
		@Override public String getRunningText(Context context) { return addLoopDataToText(context, EditCountdownActivity.getRunningTextString(context, getElement().getRunningText())); }
		@Override public String getDoneText(Context context) {
			String text = getElement().getDoneText();
			return StringUtilities.isEmptyOrNull(text) ? null :
					addLoopDataToText(context, text);
		}

		@Override public String getText(Context context) {
			// Not started gives the begin text, started with time left the running text, otherwise
			// the done text; begin and done texts are null when empty.
			if (! isStarted()) return getBeginText(context);
			else return (getRemainingTime() > 0) ? getRunningText(context) : getDoneText(context);
		}
		
		@Override protected int getIconResource(boolean light) {
			// Same three states as getText; the light flag picks between the two drawable sets.
			if (! isStarted()) return (light) ? R.drawable.ic_countdown_begin : R.drawable.ic_actionbar_countdown_begin;
			else return (getRemainingTime() > 0) ? ((light) ? R.drawable.ic_countdown_running : R.drawable.ic_actionbar_countdown_running) : ((light) ? R.drawable.ic_countdown_done : R.drawable.ic_actionbar_countdown_done);
		}
		
		public String getRemainingTimeString(Context context, long remainingTime) {
			return EditCountdownActivity.getRemainingTimeString(context, getElement(), remainingTime);
		}
		
		public String getNotificationSound(Context context) { return EditCountdownActivity.getNotificationSound(context, getElement()); }
		public int getNotificationSoundRepeats(Context context) { return EditCountdownActivity.getNotificationSoundRepeats(context, getElement()); }
		public long getPauseBeforeRepeatNotificationSound(Context context) { return EditCountdownActivity.getPauseBeforeRepeatNotificationSound(context, getElement()); }
		public String getVibrationPattern(Context context) { return EditCountdownActivity.getVibrationPattern(context, getElement()); }
		public int getVibrationPatternRepeats(Context context) { return EditCountdownActivity.getVibrationPatternRepeats(context, getElement()); }
		public long getPauseBeforeRepeatVibrationPattern(Context context) { return EditCountdownActivity.getPauseBeforeRepeatVibrationPattern(context, getElement()); }
	}

	/**
	 * Zero-length runnables carrying a loop's enter or exit text; once started they are completed
	 * at once because getDuration is zero.
	 */
	public abstract class LoopText extends Runnable {
		LoopText(ApplicationDatabase.LoopBegin element) {
			super(element);
		}
		
		@Override public ApplicationDatabase.LoopBegin getElement() { return (ApplicationDatabase.LoopBegin) super.getElement(); }
		
		/**
		 * Left empty, so enter and exit texts are not listed in the log.
		 */
		@Override public void getLogInfo(List<String> entries, int intentation) {
		}

		@Override public String getName(Context context) { return EditLoopActivity.getNameString(context, getElement().getName()); }
		@Override public String getBeginText(Context context) { return null; }
		@Override public String getRunningText(Context context) { return null; }
		@Override public String getDoneText(Context context) { return null; }
		@Override protected long getDuration() { return 0; };
	}
	
	/**
	 * processLoopData places it before its Loop as a sibling, so it runs once per pass of the
	 * enclosing level, not on every repeat.
	 */
	public class LoopEnterText extends LoopText {
		protected static final int TYPE = 2;
		
		LoopEnterText(ApplicationDatabase.LoopBegin element) {
			super(element);
		}
	
		@Override public String getBeginText(Context context) {
			String text = getElement().getEnterText();
			return StringUtilities.isEmptyOrNull(text) ? null :
					addLoopDataToText(context, text);
		}
		
		@Override public String getText(Context context) { return getBeginText(context); }
		
		@Override protected int getIconResource(boolean light) { return (light) ? R.drawable.ic_loop_enter : R.drawable.ic_actionbar_loop_enter; }
	}
	
	/**
	 * processLoopData places it after its Loop, so it runs once all repeats have ended.
	 */
	public class LoopExitText extends LoopText {
		protected static final int TYPE = 3;
		
		LoopExitText(ApplicationDatabase.LoopBegin element) {
			super(element);
		}
	
		@Override public String getDoneText(Context context) {
			String text = getElement().getExitText();
			return StringUtilities.isEmptyOrNull(text) ? null :
					addLoopDataToText(context, text);
		}
		
		@Override public String getText(Context context) { return getDoneText(context); }
		
		@Override protected int getIconResource(boolean light) { return (light)? R.drawable.ic_loop_exit : R.drawable.ic_actionbar_loop_exit; }
	}
	
	/**
	 * Runs its children in order, repeats times; iCurrentIndex and iCurrentRepeat hold the
	 * position reached between calls to execute.
	 */
	public class Loop extends Element {
		protected static final int TYPE = 4;
		
		private final List<Element> iElements;
		private int iCurrentIndex;
		private int iCurrentRepeat;
		
		Loop(ApplicationDatabase.LoopBegin loop, List<Element> elements) {
			super(loop);
			iElements = new ArrayList<Element>();
			iElements.addAll(elements);
			// Must follow the copy, since it resets every child in iElements; repeats are counted
			// from zero.
			resetCompletion();
		}
		
		@Override public ApplicationDatabase.LoopBegin getElement() { return (ApplicationDatabase.LoopBegin) super.getElement(); }
		
		public String getName(Context context) { return EditLoopActivity.getNameString(context, getElement()); }
		public int getRepeats() { return getElement().getRepeats(); }
		
		@Override public void getLogInfo(List<String> entries, int intentation) {
			entries.add(String.format("%sBegin of loop identified by %d (name='%s', repeats=%d) elements enumeration", StringUtilities.multiply(" ", intentation), getId(), getElement().getName(), getElement().getRepeats()));
			// Children are logged one level deeper.
			for (Element element : iElements) element.getLogInfo(entries, intentation + 1);
			entries.add(String.format("%sEnd of loop identified by %d elements enumeration", StringUtilities.multiply(" ", intentation), getId()));
		}
		
		private void resetChildsCompletion() {
			for (Element element : iElements) element.resetCompletion();
		}
		
		@Override protected void resetCompletion() {
			iCurrentIndex = 0;
			iCurrentRepeat = 0;
			resetChildsCompletion();
		}
		
		@Override public boolean isCompleted() {
			// A loop with zero or negative repeats counts as completed before running anything.
			return (iCurrentRepeat >= getRepeats());
		}
		
		@Override protected boolean execute(int[] loopData) {
			int repeats = getRepeats();
			if (isCompleted()) return false;
			else if (iCurrentIndex >= iElements.size()) {
				iCurrentIndex = 0;
				iCurrentRepeat++;
				resetChildsCompletion();
				return execute(loopData);
			} else {
				LogUtilities.show(this, String.format("Trying to execute position %d of %d (iteration %d of %d) from loop identified by %d", iCurrentIndex + 1, iElements.size(), iCurrentRepeat + 1, repeats, getId()));
				// Iteration numbers are counted through nesting as {(parent current - 1) × repeats +
				// repeat + 1, parent total × repeats}. A top-level loop of 3 repeats on its second pass
				// gives {2, 3}. An inner loop of 4 repeats on its first pass inside that gives {5, 12}.
				if (! iElements.get(iCurrentIndex).execute(new int[] { (loopData[0] - 1) * repeats + iCurrentRepeat + 1, loopData[1] * repeats })) {
					LogUtilities.show(this, String.format("Position %d of %d (iteration %d of %d) from loop identified by %d is already completed", iCurrentIndex + 1, iElements.size(), iCurrentRepeat + 1, repeats, getId()));
					// A completed child moves the position on and the same call tries the next
					// one, so one call reaches the next element that can be current.
					iCurrentIndex++;
					return execute(loopData);
				} else {
					return true;
				}
			}
		}
		
		/**
		 * Starting from {1, 1} gives direct children plain {repeat + 1, repeats}.
		 */
		@Override public boolean execute() { return execute(new int[] { 1, 1 }); }
		
		/**
		 * This looks ahead from this loop's current position without changing it. The current
		 * repeat is scanned from the current index, skipping the current runnable, and later
		 * repeats from index 0. A nested loop is asked about its own current state, or in a later
		 * repeat, when it starts again, about its first runnable, and a nested loop that yields
		 * nothing is skipped.
		 */
		protected Runnable getFollowingRunnable() {
			// Local copies, so the scan leaves the loop's own position untouched.
			int repeat = iCurrentRepeat;
			int index = iCurrentIndex;
			int repeats = getRepeats();
			while (repeat < repeats) {
				while (index < iElements.size()) {
					Element element = iElements.get(index);
					if (element instanceof Loop) {
						// In a later repeat the nested loop will have been reset, so its first
						// runnable is asked for instead of its current state.
						Runnable runnable = (repeat > iCurrentRepeat) ? ((Loop) element).getFirstRunnable() : ((Loop) element).getFollowingRunnable();
						if (runnable != null) return runnable;
					} else if ((element instanceof Runnable) && ((repeat > iCurrentRepeat) || (element != iCurrentRunnable))) {
						return (Runnable) element;
					}
					index++;
				}
				index = 0;
				repeat++;
			}
			return null;
		}
		
		/**
		 * The first runnable this loop runs when it starts from its beginning, or null when it
		 * runs nothing.
		 */
		protected Runnable getFirstRunnable() {
			// The repeats test makes a loop that never runs return null.
			for (int index = 0; (index < iElements.size()) && (getRepeats() > 0); index++) {
				Element element = iElements.get(index);
				Runnable runnable = (element instanceof Loop) ? ((Loop) element).getFirstRunnable() : (Runnable) element;
				if (runnable != null) return runnable;
			}
			return null;
		}
		
		public List<Element> getElements() {
			// A copy, so callers cannot change the loop's children.
			List<Element> elements = new ArrayList<Element>();
			elements.addAll(iElements);
			return elements;
		}
	}
	
	private class CountdownDatasetExecutorHandler extends EnhancedHandler {
		private static final int TICK = 1;
		
		public CountdownDatasetExecutorHandler() {
			super(new int[] { TICK }, true);
		}
		
		@Override protected void onHandleMessage(Message message, Object owner) {
			// The next tick is queued only while the executor's onTick reports more time to count,
			// so the chain ends by itself.
			if ((message.what == TICK) && (((CountdownDatasetExecutor) message.obj).onTick())) {
				sendMessageDelayed(obtainMessage(TICK, message.obj), 1000);
			}
		}
		
		public void sendTick(CountdownDatasetExecutor executor, boolean delayed) {
			// Pending ticks of this executor are dropped first, keeping a single tick chain per
			// executor.
			removeMessages(TICK, executor);
			Message message = obtainMessage(TICK, executor);
			if (delayed) sendMessageDelayed(message, 1000);
			else sendMessage(message);
		}
		
		public void abort(CountdownDatasetExecutor executor) {
			removeMessages(TICK, executor);
		}
	}
	
	/**
	 * onCurrentRunnableChanged returns whether the runnable should start; noMoreRunnables tells
	 * whether any runnable follows it.
	 */
	public interface OnCountdownDatasetExecutorListener {
		public void onTick(long remainingTime);
		public boolean onCurrentRunnableChanged(Runnable currentElement, long remainingTime, boolean noMoreRunnables);
	}
	
	private Object iSynchronizationObject;
	private final long iId;
	private final List<Element> iElements;
	/**
	 * Top-level position; it only moves forward.
	 */
	private int iCurrentIndex;
	/**
	 * The runnable execute last made current, or null while execute searches or when nothing is
	 * left.
	 */
	private Runnable iCurrentRunnable;
	/**
	 * Elapsed-realtime moment of pausing, or zero while running; timing code reads it instead of
	 * the clock, so the remaining time freezes.
	 */
	private long iPauseTime;
	private OnCountdownDatasetExecutorListener iListener;
	
	public CountdownDatasetExecutor(Context context, ApplicationDatabase.CountdownDataset dataset) throws Exception {
		if (iHandler == null) iHandler = new CountdownDatasetExecutorHandler();
		iSynchronizationObject = new Object();
		iElements = new ArrayList<Element>();
		iCurrentRunnable = null;
		iListener = null;
		iId = dataset.getId();
		iCurrentIndex = 0;
		iPauseTime = 0;
		// dataset.get supplies the flat element list that readElements turns into the tree.
		iElements.addAll(readElements(dataset.get(context)));
		showLogInfo();
	}

	private void showLogInfo() {
		List<String> entries = new ArrayList<String>();
		for (Element element : iElements) {
			element.getLogInfo(entries, 0);
		}
		LogUtilities.show(this, String.format("Starting to log runnable dataset identified by %d elements enumeration", iId));
		for (String entry : entries) LogUtilities.show(this, entry);
		LogUtilities.show(this, String.format("Runnable dataset identified by %d elements elements enumeration done", iId));
	}
	
	protected CountdownDatasetExecutor getCountdownDatasetExecutor() { return this; }

	// Returns the elements built for the loop (null when it holds no countdown) and the position of its end
	@SuppressWarnings("unchecked")
	private Object[] processLoopData(ApplicationDatabase.LoopBegin loop, List<ApplicationDatabase.Element> elements, int position) {
		// Collects only this loop's children; position walks the flat list from just after the
		// begin marker.
		List<Element> result = new ArrayList<Element>();
	
		while(true) {
			position++;
			// Needs a matching end marker; without one get throws IndexOutOfBoundsException at the
			// end of the list.
			ApplicationDatabase.Element current = elements.get(position);
			if (current instanceof ApplicationDatabase.LoopBegin) {
				Object[] returned = processLoopData((ApplicationDatabase.LoopBegin) current, elements, position);
				if (returned[0] != null) for (Element item : ((List<Element>) returned[0])) result.add(item);
				// Continues after the nested loop's end marker.
				position = (Integer) returned[1];
			} else if (current instanceof ApplicationDatabase.LoopEnd) {
				break;
			} else if (current instanceof ApplicationDatabase.Countdown) {
				result.add(new Countdown((ApplicationDatabase.Countdown) current));
			}
		}
		// A loop with no countdown, even in nested loops, produces nothing, its texts included.
		if (result.isEmpty()) return new Object[] { null, position };
		
		List<Element> elementsList = new ArrayList<Element>();
		// Enter and exit texts become separate siblings around the Loop, each only when non-empty.
		if (! StringUtilities.isEmptyOrNull(loop.getEnterText())) {
			elementsList.add(new LoopEnterText(loop));
		}
		elementsList.add(new Loop(loop, result));
		if (! StringUtilities.isEmptyOrNull(loop.getExitText())) {
			elementsList.add(new LoopExitText(loop));
		}
		// Element [0] is the element list and [1] the index of this loop's end marker.
		return new Object[] { elementsList, position };
	}
	
	@SuppressWarnings("unchecked")
	private List<Element> readElements(List<ApplicationDatabase.Element> elements) {
		List<Element> result = new ArrayList<Element>();
		// Null or empty input gives an empty list, so execute returns false at once.
		if ((elements != null) && (! elements.isEmpty())) {
			for (int i = 0; i < elements.size(); i++) {
				ApplicationDatabase.Element current = elements.get(i);
				if (current instanceof ApplicationDatabase.LoopBegin) {
					Object[] returned = processLoopData((ApplicationDatabase.LoopBegin) current, elements, i);
					if (returned[0] != null) for (Element item : ((List<Element>) returned[0])) result.add(item);
					// The for loop's increment then steps past the end marker; other element
					// types, such as an end marker without a begin, are skipped.
					i = (Integer) returned[1];
				} else if (current instanceof ApplicationDatabase.Countdown) {
					result.add(new Countdown((ApplicationDatabase.Countdown) current));
				}
			}
		}
		return result;
	}
	
	private boolean onTick() {
		synchronized(iSynchronizationObject) {
			// No current runnable ends the tick chain.
			if (iCurrentRunnable == null) return false;
			long time = (iPauseTime == 0) ? SystemClock.elapsedRealtime() : iPauseTime;
			// A runnable not yet started reports its full duration. With start 10000, duration
			// 60333 and clock 70000 this gives 333 and another tick; at 71000 it gives -667, which
			// the listener still receives before the chain stops.
			long remaining = (iCurrentRunnable.isStarted()) ? ((iCurrentRunnable.getStartTime() + iCurrentRunnable.getDuration()) - time) : iCurrentRunnable.getDuration();
			if (iListener != null) iListener.onTick(remaining);
			// A paused executor gets one tick with the frozen time and then stops until resume
			// sends a new one.
			return ((remaining > 0) && (iPauseTime == 0));
		}
	}

	/**
	 * Scans the top level from the current position: a Runnable there is the current one and is
	 * skipped, and a Loop is asked what follows inside it before moving on.
	 */
	private Runnable getFollowingRunnable() {
		int position = iCurrentIndex;
		while (position < iElements.size()) {
			Element element = iElements.get(position);
			if (element instanceof Loop) {
				Runnable runnable = ((Loop) element).getFollowingRunnable();
				if (runnable != null) return runnable;
			} else if (element instanceof Runnable) {
				if (position > iCurrentIndex) return (Runnable) element;
			}
			position++;
		}
		return null;
	}

	private boolean onCurrentRunnableChanged(Runnable runnable, long remainingTime) {
		synchronized(iSynchronizationObject) {
			// Set before getFollowingRunnable, which skips this runnable.
			iCurrentRunnable = runnable;
			// A newly current runnable never starts paused.
			iPauseTime = 0;
			boolean noMoreRunnables = (getFollowingRunnable() == null);
			LogUtilities.show(this, String.format("Current runnable has changed id is %d and %s the last runnable element", iCurrentRunnable.getId(), (noMoreRunnables) ? "is" : "isn't"));
			// With no listener the runnable always starts.
			boolean returned = (iListener != null) ? iListener.onCurrentRunnableChanged(runnable, remainingTime, noMoreRunnables) : true;
			// Started runnables get an immediate tick, which then repeats every second.
			if (returned) iHandler.sendTick(this, false);
			return returned;
		}
	}
	
	public void setListener(OnCountdownDatasetExecutorListener listener) {
		synchronized(iSynchronizationObject) {
			iListener = listener;
		}
	}
	
	private long getRemainingTime(Runnable runnable) {
		synchronized(iSynchronizationObject) {
			// Any other runnable is either done (started, so 0) or pending (full duration).
			if (iCurrentRunnable != runnable) return (runnable.isStarted()) ? 0 : runnable.getDuration();
			long time = (iPauseTime == 0) ? SystemClock.elapsedRealtime() : iPauseTime;
			return (runnable.isStarted()) ? ((runnable.getStartTime() + runnable.getDuration()) - time) : runnable.getDuration();
		}
	}
	
	public boolean isPaused() {
		// Read without the lock.
		return (iPauseTime != 0);
	}
	
	public long getPauseTime() {
		return iPauseTime;
	}
	
	public void pause() {
		synchronized(iSynchronizationObject) {
			// Only a started, unpaused current runnable can be paused; pending ticks are not
			// removed, so the next tick ends the chain.
			if ((iCurrentRunnable != null) && (iPauseTime == 0) && (iCurrentRunnable.isStarted())) {
				iPauseTime = SystemClock.elapsedRealtime();
				LogUtilities.show(this, String.format("Current runnable execution has been paused"));
			}
		}
	}

	public void resume() {
		synchronized(iSynchronizationObject) {
			// Resumes either a paused runnable or one the listener declined to start, which still
			// has its recorded start time.
			if ((iCurrentRunnable != null) && ((iPauseTime != 0) || ((! iCurrentRunnable.isStarted()) && (iCurrentRunnable.getStartTime() != 0)))) {
				long time = SystemClock.elapsedRealtime();
				// Started at 1000 and paused at 21000 gives 20000 consumed; resuming at 50000 sets
				// the start to 30000, leaving the same remaining time as at the pause. A declined
				// runnable consumes nothing and gets its full duration.
				long consumedTime = (iPauseTime == 0) ? 0 : iPauseTime - iCurrentRunnable.getStartTime();
				LogUtilities.show(this, String.format("Runnable identified by %d has been resumed and has already %d compsumed seconds of %d seconds", iCurrentRunnable.getId(), consumedTime/1000l, iCurrentRunnable.getDuration()/1000l));
				iCurrentRunnable.setStartTime(true, time - consumedTime);
				iPauseTime = 0;
				iHandler.sendTick(this, false);
			}
		}
	}

	public void restart(long duration) {
		synchronized(iSynchronizationObject) {
			if (iCurrentRunnable != null) {
				iPauseTime = 0;
				// Zero or less means the stored duration: getDuration minus the countdown delta,
				// so a stored 60000 gives 60000.
				if (duration <= 0) duration = iCurrentRunnable.getDuration() - ((iCurrentRunnable instanceof Countdown) ? Countdown.DELTA_ADDED_DURATION : 0);
				if (iCurrentRunnable instanceof Countdown) ((Countdown) iCurrentRunnable).setDuration(duration);
				LogUtilities.show(this, String.format("Runnable identified by %d has been started for %d seconds", iCurrentRunnable.getId(), duration/1000l));
				// For a countdown getDuration is now duration + 333, so the start becomes now -
				// 333 and the remaining time is exactly duration; loop texts with zero duration
				// start now.
				iCurrentRunnable.setStartTime(true, SystemClock.elapsedRealtime() + (duration - iCurrentRunnable.getDuration()));
				iHandler.sendTick(this, false);
			}
		}
	}
	
	public boolean execute() {
		synchronized(iSynchronizationObject) {
			// Cleared first, so reaching the end leaves it null and the tick chain stops.
			iCurrentRunnable = null;
			if (iCurrentIndex >= iElements.size()) return false;
			LogUtilities.show(this, String.format("Trying to execute element identified by %d at position %d of %d", iElements.get(iCurrentIndex).getId(), iCurrentIndex + 1, iElements.size()));
			// Completed elements advance the index and the call repeats, once per completed
			// element, until one becomes current or the list ends.
			if (! iElements.get(iCurrentIndex).execute()) {
				LogUtilities.show(this, String.format("Element identified by %d at position %d of %d is already completed", iElements.get(iCurrentIndex).getId(), iCurrentIndex + 1, iElements.size()));
				iCurrentIndex++;
				return execute();
			}
			return true;
		}
	}
	
	public void abort() {
		synchronized(iSynchronizationObject) {
			// Stops this executor's ticks only; its position and timing are kept.
			iHandler.abort(this);
		}
	}
}
