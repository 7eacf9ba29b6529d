/*
 * Converts times between the wall clock (currentTimeMillis) and elapsedRealtime, and offsets from
 * or measures against either clock's current value.
 */
package com.briravex.utilities;

import android.os.SystemClock;

public class TimeUtilities {

	public static long getCurrentTimeFromElapsedTime(long pElapsedTime) {
		// Applies the same age on both clocks: if elapsedRealtime is 10000 and pElapsedTime is
		// 4000, the result is the current wall time minus 6000 ms. The two clocks are read
		// separately, so results can be off by a millisecond.
		return System.currentTimeMillis () - (SystemClock.elapsedRealtime() - pElapsedTime);
	}
	
	public static long getElapsedTimeFromCurrentTime(long pCurrentTime) {
		return SystemClock.elapsedRealtime() - (System.currentTimeMillis () - pCurrentTime);
	}
	
	public static long getElapsedTime(long pDelta) {
		return SystemClock.elapsedRealtime() + pDelta;
	}
	
	public static long getElapsedTime() {
		return getElapsedTime(0L);
	}
	
	/**
	 * Positive when pTime is still ahead of the current elapsedRealtime, negative once it has
	 * passed.
	 */
	public static long getDeltaFromElapsedTime(long pTime) {
		return pTime - getElapsedTime();
	}
	
	public static long getCurrentTime(long pDelta) {
		return System.currentTimeMillis() + pDelta;
	}
	
	public static long getCurrentTime() {
		return getCurrentTime(0L);
	}
	
	public static long getDeltaFromCurrentTime(long pTime) {
		return pTime - getCurrentTime();
	}
	
	/**
	 * uptimeMillis stops while the device is in deep sleep, unlike elapsedRealtime.
	 */
	public static long getUptimeMillis() {
		return SystemClock.uptimeMillis();
	}

}
