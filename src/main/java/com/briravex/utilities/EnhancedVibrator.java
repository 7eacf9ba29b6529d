/*
 * Plays a vibration pattern a set number of times, with an optional gap after each pass, by
 * vibrating once per pass and using a delayed handler tick to start the next. The Vibrator service
 * and the handler are static and shared by all instances, while each instance keeps its own
 * pattern, pass count and running flag. Ticks carry the instance, so stop() removes only its own
 * pending tick.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Message;
import android.os.Vibrator;

public class EnhancedVibrator {
	private class EnhancedVibratorHandler extends EnhancedHandler {
		private static final int TICK = 1;
		
		public EnhancedVibratorHandler() { super(new int[] {TICK}, true); }
		
		@Override
		protected void onHandleMessage(Message message, Object lock) {
			switch (message.what) {
			case TICK:
				((EnhancedVibrator) message.obj).onTick();
				break;
			}
		}
		
		public void requestTick(EnhancedVibrator enhancedVibrator, long tick) {
			sendMessageDelayed(obtainMessage(TICK, enhancedVibrator), tick);
		}
		
		public void cancelTickRequest(EnhancedVibrator enhancedVibrator) {
			removeMessages(TICK, enhancedVibrator);
		}
	}
	
	private static boolean iHasVibratorInitialized = false;
	private static boolean iHasVibrator;
	
	private static EnhancedVibratorHandler iHandler = null;
	private static Vibrator iVibrator;
	
	private long[] iVibrationPattern;
	private int iRepeats;
	private long iDuration;
	private boolean iVibrating = false;
	
	public EnhancedVibrator(Context context) {
		if (iHandler == null) iHandler = new EnhancedVibratorHandler();
		if (iVibrator == null) iVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	private void onTick() {
		if (iVibrating && iRepeats != 0) vibrate();
	}
	
	private synchronized void vibrate() {
		if (iRepeats > 0) {
			iRepeats--;
			// A repeat index of -1 plays the pattern once; repetition runs through the tick
			// instead, so each pass can be followed by the extra interval.
			iVibrator.vibrate(iVibrationPattern, -1);
			iHandler.requestTick(this, iDuration);
		}
	}
	
	/**
	 * Returns the total time in ms: pattern {0, 500, 200, 500} with interval 1000 gives a 2200 ms
	 * pass, so repeats 3 returns 6600. Negative repeats returns Long.MAX_VALUE. A null or empty
	 * pattern, or zero repeats, returns 0 after still stopping any current vibration.
	 */
	public synchronized long vibrate(long[] pattern, int repeats, long interval) {
		stop();
		if (pattern != null && pattern.length > 0 && repeats != 0) {
			iDuration = 0;
			iVibrationPattern = new long[pattern.length];
			for (int i=0, length=pattern.length; i<length; iDuration+=pattern [i++]) iVibrationPattern [i] = pattern [i];
			iDuration += Math.max(0, interval);
			iRepeats = repeats < 0 ? Integer.MAX_VALUE : repeats;
			iVibrating = true;
			vibrate();
			return repeats < 0 ? Long.MAX_VALUE : repeats * iDuration;
		} else return 0L;
	}
	
	public synchronized void stop() {
		iVibrating = false;
		iVibrator.cancel();
		iHandler.cancelTickRequest(this);
	}
	
	private static Vibrator getVibrator(Context context) {
		if (iVibrator == null) iVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		return iVibrator;
	}
	
	public static boolean hasVibrator(Context context) {
		return getVibrator(context).hasVibrator();
	}
}
