package com.briravex.telephonydatabackup.calls;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.HostProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsLogBackupServiceTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(app);

	private void store(String number, int type, long start_time, long duration) {
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
		driver.CallsLog.add(database, number, type, start_time, duration);
		driver.close(database);
	}

	/** The app's calls as "number/type/duration", newest first. */
	private String storedCalls() {
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
		StringBuilder calls = new StringBuilder();
		try (Cursor cursor = driver.CallsLog.get(database, "start_time DESC")) {
			while (cursor.moveToNext()) calls.append(cursor.getString(1)).append('/').append(cursor.getInt(2)).append('/').append(cursor.getLong(4)).append(' ');
		} finally {
			driver.close(database);
		}
		return calls.toString().trim();
	}

	private void phoneState(String state) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		Device.idle();
	}

	@Test
	public void theCallThatEndedIsStoredWithItsRingingTimeAndOldCallsGo() throws Exception {
		HostProviders.register();
		long now = System.currentTimeMillis();
		ApplicationPreferences.putInteger("automatically-remove-old-calls-from-callslog", 30);
		store("600000001", CallLog.Calls.INCOMING_TYPE, now - 40 * DAY, 10);
		store("600000002", CallLog.Calls.INCOMING_TYPE, now - 20 * DAY, 10);

		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		Thread.sleep(1100);
		Device.addCall("600000003", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 1000, 0);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		// The host runs the service that the receiver started
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(CallsLogBackupService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(CallsLogBackupService.class, intent).create().get().onHandleIntent(intent);

		String calls = storedCalls();
		assertTrue(calls, calls.matches("600000003/3/[1-3] 600000002/1/10"));
	}
}
