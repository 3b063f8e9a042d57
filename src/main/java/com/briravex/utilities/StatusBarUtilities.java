/*
 * Colors the status bar of one activity's window; the change lasts only for that window, so each
 * activity calls it on its own.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtilities {
	
	/**
	 * Below Lollipop the status bar color can't be changed, so nothing is done.
	 */
	public static void setColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// The window must draw the status bar background itself, and a translucent status bar
			// would ignore the color.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// The color is an ARGB value, not a resource id.
			window.setStatusBarColor(color);
		}
	}
}
