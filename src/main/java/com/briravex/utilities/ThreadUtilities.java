package com.briravex.utilities;

import android.os.SystemClock;

public class ThreadUtilities {
	
	public static void sleep(long pDelay) {
		if (pDelay > 0L) {
			long rDelta = pDelay;
			long rEnd = SystemClock.elapsedRealtime() + rDelta;
			while (SystemClock.elapsedRealtime() < rEnd) {
				try { Thread.sleep(rDelta); } catch(InterruptedException e) { Thread.currentThread().interrupt(); return; }
			}
		}
	}
	
}
