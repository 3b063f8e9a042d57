/*
 * Follows phone-state broadcasts to estimate when a call started and how long it lasted. When the
 * state returns to idle, it starts CallsLogBackupService with that start time and duration. The
 * start time is kept in a static field shared by every receiver instance: the first non-idle state
 * sets it and idle clears it.
 */
package com.briravex.telephonydatabackup.calls;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;

public class PhoneCallStateChangedReceiver extends BroadcastReceiver {
	/**
	 * The start time passed to the service is moved back by this many milliseconds from the first
	 * non-idle broadcast.
	 */
	private static final long ESTIMATED_EVENT_START_DELAY = 3000; // 3 seconds
	/**
	 * Zero means no call in progress; being static, it carries over between broadcasts.
	 */
	private static long iLastCallStart = 0;

	@SuppressLint("UnsafeProtectedBroadcastReceiver")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event '%s'", action));
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			long now = System.currentTimeMillis();
			LogUtilities.show(this, String.format("Phone state is: %s at %d", state, now));
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				// Read and clear before starting the service, so the next call records a fresh
				// start.
				long start_time = iLastCallStart, duration = 0;
				iLastCallStart = 0;
				LogUtilities.show(this, "Trying to start backup phone calls service");
				if (start_time != 0) {
					duration = now - start_time;
					LogUtilities.show(this, String.format("Estimated call duration: %d ms", duration));
					// Whole seconds, truncated: 65400 ms becomes 65, while 800 ms becomes
					// Long.MIN_VALUE. With no recorded start, duration stays 0 and the start sent
					// is 0.
					duration = (duration >= 1000 ? (duration/1000) : Long.MIN_VALUE);
				}
				Intent new_intent = new Intent(context, CallsLogBackupService.class);
				// A call first seen at 100000 ms is sent as 97000 ms.
				new_intent.putExtra(CallsLogBackupService.EXTRA_FROM, (start_time != 0 ? (start_time - ESTIMATED_EVENT_START_DELAY) : 0));
				new_intent.putExtra(CallsLogBackupService.EXTRA_DURATION, duration);
				// From Android O onward the service is started as a foreground service.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(new_intent); else context.startForegroundService(new_intent);
			} else if (iLastCallStart == 0) {
				iLastCallStart = now;
				LogUtilities.show(this, String.format("Call started at %s (%d)", DateTimeUtilities.getStringDateTime(context, 0, now, true), iLastCallStart));
			}
		}
	}
}
