/*
 * Wraps Android runtime permissions: it requests the ones not yet held and reads the arrays passed
 * to a permission result callback. Below Android M permissions are granted at install time, so
 * every check there reports granted and nothing is requested.
 */
package com.briravex.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionUtilities {
	/**
	 * Returns true only when a request was actually launched; its outcome then arrives later under
	 * requestId. False means the device is below M or everything is already granted.
	 */
	public static boolean requestPermissions(Activity activity, String[] permissions, int requestId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissionsToBeRequested = new ArrayList<>();
			// Only missing permissions are requested, so granted ones are not asked for again.
			for (String permission : permissions)
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) permissionsToBeRequested.add(permission);
			if (! permissionsToBeRequested.isEmpty()) {
				LogUtilities.show(PermissionUtilities.class, String.format("Requesting permission for %d not granted permission/s", permissionsToBeRequested.size()));
				activity.requestPermissions(permissionsToBeRequested.toArray(new String[permissionsToBeRequested.size()]), requestId);
				return true;
			} else LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
		}
		return false;
	}
	
	public static boolean requestPermission(Activity activity, String permission, int requestId) {
		return requestPermissions(activity, new String[] { permission }, requestId);
	}
	
	/**
	 * Fails only if a denied entry is also listed in permissionsToCheck; denials of other
	 * permissions are ignored. Null, empty or mismatched arrays skip the check and give true.
	 */
	public static boolean permissionsGranted(String[] permissions, String[] permissionsToCheck, int[] grantResults) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (permissionsToCheck != null) && (permissionsToCheck.length != 0) && (permissions != null) && (grantResults != null) && (permissions.length == grantResults.length)) {
			for (int i = 0; i < permissions.length; i++) if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				boolean found = false;
				for (int j = 0; (!found) && (j < permissionsToCheck.length); j++) if (permissions[i].equals(permissionsToCheck[j])) found = true;
				if (found) {
					LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", permissions[i]));
					return false;
				}
			}
			LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
		}
		return true;
	}
	
	/**
	 * Any single denial fails; if the arrays are null or differ in length the loop is skipped and
	 * the result is true.
	 */
	public static boolean permissionsGranted(String[] permissions, int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((permissions != null) && (grantResults != null) && (permissions.length == grantResults.length)) {
				for (int i = 0; i < permissions.length; i++) if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", permissions[i]));
					return false;
				}
			}
			LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
		}
		return true;
	}
	
	/**
	 * Returns the result recorded for the first matching entry; a permission that does not appear
	 * in the arrays counts as not granted.
	 */
	public static boolean permissionGranted(String permission, String[] permissions, int[] grantResults) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (permissions != null) && (grantResults != null) && (permissions.length == grantResults.length)) {
			for (int i = 0; i < permissions.length; i++) if (permissions[i].equals(permission)) {
				LogUtilities.show(PermissionUtilities.class, String.format("Permission %s %s granted", permission, (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "has" : "hasn't")));
				return grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}
			LogUtilities.show(PermissionUtilities.class, "Permission hasn't requested");
			return false;
		} else return true;
	}
	
	public static boolean permissionGranted(Context context, String permission) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED : true);
	}
	
	/**
	 * Stops at the first permission not held; a null array counts as all granted.
	 */
	public static boolean permissionsGranted(Context context, String[] permissions) {
		if (permissions != null) {
			for (String permission : permissions) {
				if (! permissionGranted(context, permission)) return false;
			}
		}
		return true;
	}
}
