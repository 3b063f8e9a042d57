/*
 * Blocks the calling thread; an interruption during the wait is set again afterwards, so later
 * blocking calls still see it.
 */
package com.briravex.utilities;

import android.os.SystemClock;

public class ThreadUtilities {
	
	/**
	 * Interruptions are ignored, so the full time always elapses and nothing is thrown.
	 */
	public static void sleep(long milliseconds) {
		SystemClock.sleep(milliseconds);
	}
}
