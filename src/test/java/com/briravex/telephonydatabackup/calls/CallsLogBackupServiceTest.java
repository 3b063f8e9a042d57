/*
 * Checks the call backup end to end. The test broadcasts a ringing phone state and then an idle
 * one, with a missed call added to the device log in between. It then runs the intent service that
 * the receiver started and reads the app's stored calls. The ring time must replace the missed
 * call's zero duration, and the retention setting must drop stored calls older than 30 days.
 */
package com.briravex.telephonydatabackup.calls;

import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.HostProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallsLogBackupServiceTest {
	/**
	 * One day in milliseconds, which is 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Broadcasts a phone-state change carrying the given state, then lets Device.idle run before
	 * the test goes on.
	 */
	private void phoneState(String state) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		Device.idle();
	}

	@Test
	public void theCallThatEndedIsStoredWithItsRingingTimeAndOldCallsGo() throws Exception {
		HostProviders.register();
		long now = System.currentTimeMillis();
		// With a limit of 30 days, the call stored 40 days ago must go and the one stored 20 days
		// ago must stay.
		ApplicationPreferences.putInteger("automatically-remove-old-calls-from-callslog", 30);
		Device.storeCall("600000001", CallLog.Calls.INCOMING_TYPE, now - 40 * DAY, 10);
		Device.storeCall("600000002", CallLog.Calls.INCOMING_TYPE, now - 20 * DAY, 10);

		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		// Keeping the phone ringing for more than a second gives a ring time of at least one
		// second, which the [1-3] in the final pattern allows for.
		Thread.sleep(1100);
		// The missed call is added with duration 0, so any non-zero duration stored for it comes
		// from the measured ring time.
		Device.addCall("600000003", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 1000, 0);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		// The host runs the service that the receiver started
		Device.runStartedIntentService(CallsLogBackupService.class);

		String calls = Device.storedCalls();
		// Each entry reads number/type/duration, newest first. Type 3 is CallLog.Calls.MISSED_TYPE
		// and type 1 is INCOMING_TYPE. The 40-day-old call 600000001 must be absent.
		assertTrue(calls, calls.matches("600000003/3/[1-3] 600000002/1/10"));
	}
}
