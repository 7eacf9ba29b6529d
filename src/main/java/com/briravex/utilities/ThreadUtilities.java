/*
 * Blocks the calling thread for at least pDelay milliseconds of elapsed real time. It loops in
 * case Thread.sleep returns early, and on interrupt it restores the interrupt flag and returns at
 * once.
 */
package com.briravex.utilities;

import android.os.SystemClock;

public class ThreadUtilities {
	
	public static void sleep(long pDelay) {
		if (pDelay > 0L) {
			long end = SystemClock.elapsedRealtime() + pDelay;
			while (SystemClock.elapsedRealtime() < end) {
				try { Thread.sleep(pDelay); } catch(InterruptedException e) { Thread.currentThread().interrupt(); return; }
			}
		}
	}
	
}
