/*
 * Wraps Android runtime permissions for an Activity: requestPermissions asks only for permissions
 * not yet held, and the permissionsGranted and permissionGranted variants read the permissions and
 * grantResults arrays delivered with the request result. Below API level 23 (M) nothing is
 * requested and the checks report success, since permissions are then granted at install time.
 * Null or unequal-length result arrays also count as success in all three result checks.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtilities {
	
	/**
	 * Filters out permissions already granted and requests the rest with requestCode; returns true
	 * only when a request was actually sent, so false means either all are held or the API level
	 * is below M.
	 */
	public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissionRequest = new ArrayList<String>();
			for (String permission : permissions)
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
					permissionRequest.add(permission);
			if (! permissionRequest.isEmpty()) {
				LogUtilities.show(PermissionUtilities.class, String.format("Requesting permission for %d not granted permission/s", permissionRequest.size()));
				activity.requestPermissions(permissionRequest.toArray(new String[permissionRequest.size()]), requestCode);
				return true;
			} else LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
		}
		return false;
	}
	
	public static boolean requestPermission(Activity activity, String permission, int requestCode) {
		return requestPermissions(activity, new String[] { permission }, requestCode);
	}
	
	/**
	 * Returns false only when a permission denied in grantResults also appears in
	 * mandatoryPermissions; denied optional permissions are ignored, and a null or empty mandatory
	 * list yields true. Example: permissions {A,B} with results {granted, denied} gives false for
	 * mandatory {B} and true for mandatory {A}.
	 */
	public static boolean permissionsGranted(String[] permissions, String[] mandatoryPermissions, int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((mandatoryPermissions != null) && (mandatoryPermissions.length != 0)) {
				if ((permissions != null) && (grantResults != null) && (permissions.length == grantResults.length)) {
					for (int i = 0; i < permissions.length; i++) {
				        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				        	boolean error = false;
				        	// Linear search for permissions[i] among the mandatory permissions.
				        	for (int j = 0; j < mandatoryPermissions.length; j++) {
				        		if (permissions[i].equals(mandatoryPermissions[j])) {
				        			error = true;
				        			break;
				        		}
				        	}
				        	if (error) {
				        		LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", permissions[i]));
								return false;
				        	}
				        }
					}
					LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
				}
			}
		}
		return true;
	}
	
	/**
	 * Every entry in grantResults must be granted; the first denied one is logged and makes the
	 * result false.
	 */
	public static boolean permissionsGranted(String[] permissions, int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((permissions != null) && (grantResults != null) && (permissions.length == grantResults.length))
				for (int i = 0; i < permissions.length; i++) {
			        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
			        	LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", permissions[i]));
			        	return false;
			        }
				}
			// Also logged when the arrays were null or mismatched and the loop was skipped.
			LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
		}
		return true;
	}

	/**
	 * Finds permission by name in the result arrays: its grant result decides when it is present,
	 * false when it was not part of the request, true below M or when the arrays are unusable.
	 */
	public static boolean permissionGranted(String permission, String[] permissions, int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((permissions != null) && (grantResults != null) && (permissions.length == grantResults.length)) {
				for (int i = 0; i < permissions.length; i++) {
					if (permissions[i].equals(permission)) {
						LogUtilities.show(PermissionUtilities.class, String.format("Permission %s %s granted", permission, (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "has" : "hasn't")));
						return grantResults[i] == PackageManager.PERMISSION_GRANTED;
					}
				}
				LogUtilities.show(PermissionUtilities.class, "Permission hasn't requested");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks the Activity's current state instead of a request result; always true below M.
	 */
	public static boolean permissionGranted(Activity activity, String permission) {
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));
	}
}
