/*
 * Wake lock helpers that never throw: acquire returns null on any failure, and release accepts
 * that null, so acquire's result can go straight to release.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtilities {
	
	public static PowerManager.WakeLock acquire(Context context, int level, String tag) {
		PowerManager.WakeLock lock = null;
		try {
			PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = manager.newWakeLock(level, tag);
			lock.acquire();
		} catch(Exception e) {
			LogUtilities.show(WakeLockUtilities.class, e);
			// Drops a lock that was created but not acquired.
			lock = null;
		}
		return lock;
	}
	
	public static void release(PowerManager.WakeLock lock) {
		try {
			if (lock != null) {
				lock.release();
			}
		} catch(Exception e) {
			LogUtilities.show(WakeLockUtilities.class, e);
		}
	}
}
