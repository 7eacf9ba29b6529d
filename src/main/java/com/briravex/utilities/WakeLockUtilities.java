/*
 * Creates and acquires a PowerManager wake lock with the given flags and tag, returning null if
 * that fails, and releases a lock while tolerating null.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtilities {
	
	public static PowerManager.WakeLock acquire(Context pContext, int pFlags, String pTag) {
		try {
			PowerManager powerManager = (PowerManager) pContext.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(pFlags, pTag);
			// acquire() without a timeout holds the lock until release is called.
			wakeLock.acquire();
			return wakeLock;
		} catch (Exception e) { LogUtilities.show(WakeLockUtilities.class, e); }
		return null;
	}
	
	public static void release(PowerManager.WakeLock pWakeLock) {
		if (pWakeLock != null) {
			// Releasing a lock that is no longer held throws; the exception is caught and logged.
			try { pWakeLock.release(); } catch (Exception e) { LogUtilities.show(WakeLockUtilities.class, e); }
		}
	}

}
