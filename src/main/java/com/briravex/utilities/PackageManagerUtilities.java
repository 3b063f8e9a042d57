/*
 * Checks whether a package is installed and opens its launcher activity. The check logs the lookup
 * failure and returns false, while execute lets any failure reach the caller.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.Intent;

public class PackageManagerUtilities {
	
	public static boolean isPackageInstalled(Context context, String package_name) {
		try {
			context.getPackageManager().getPackageInfo(package_name, 0);
			return true;
		} catch (Exception e) {
			// Thrown as NameNotFoundException when the package isn't installed.
			LogUtilities.show(PackageManagerUtilities.class, String.format("%s package isn't installed", package_name));
		}
		return false;
	}
	
	/**
	 * Starts the launcher activity of the package. Throws when the package has no launcher
	 * activity or it can't be started.
	 */
	public static void execute(Context context, String package_name) {
		// getLaunchIntentForPackage returns null when the package has no launcher entry, which is
		// when startActivity throws.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
		context.startActivity(intent);
	}
}
