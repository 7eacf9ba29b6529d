/*
 * Wraps service lifecycle calls with LogUtilities logging. It checks whether a service class
 * appears among the running services, stops a service either from inside it or by class, and binds
 * or unbinds while logging exceptions instead of throwing them.
 */
package com.briravex.utilities;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.List;

public class ServiceUtilities {

	public static boolean isRunning(Context pContext, Class<?> pClass) {
		try {
			ActivityManager activityManager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE requests every entry the ActivityManager will report. The match
			// compares only the class name of each entry's ComponentName, not its package.
			List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
				if (runningServiceInfo.service.getClassName().equals(pClass.getName())) {
					LogUtilities.show(ServiceUtilities.class, String.format("Service %s is running", pClass.getName()));
					return true;
				}
			}
		} catch (Exception e){ LogUtilities.show(ServiceUtilities.class, e); }
		// Reached both when no entry matches and after a caught exception, so a failed query
		// reports false.
		LogUtilities.show(ServiceUtilities.class, String.format("Service %s isn't running", pClass.getName()));
		return false;
	}

	public static void stopService(Service pService) {
		LogUtilities.show(ServiceUtilities.class, String.format("Stopping service %s", pService.getClass().getName()));
		pService.stopSelf();
	}

	public static void stopService(Context pContext, Class<?> pClass) {
		LogUtilities.show(ServiceUtilities.class, String.format("Stopping service %s", pClass.getName()));
		pContext.stopService(new Intent(pContext, pClass));
	}

	public static void bindService(Context pContext, Intent pIntent, ServiceConnection pServiceConnection) {
		try {
			// BIND_AUTO_CREATE creates the service if it is not running. The boolean result of
			// bindService is discarded, so callers learn of success only through
			// pServiceConnection.
			pContext.bindService(pIntent, pServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) { LogUtilities.show(ServiceUtilities.class, e); }
	}

	public static void unbindService(Context pContext, ServiceConnection pServiceConnection) {
		try {
			// unbindService throws when the connection is not registered; that is caught and
			// logged, so a repeated unbind only logs.
			pContext.unbindService(pServiceConnection);
		} catch (Exception e) { LogUtilities.show(ServiceUtilities.class, e); }
	}
}
